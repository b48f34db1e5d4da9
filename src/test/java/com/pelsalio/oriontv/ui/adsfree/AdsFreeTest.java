/*
 * Covers the ad-free purchase screen through the billing client MainActivity exposes. One test
 * pays without a delivered purchase and finds ads still shown. The other delivers a purchase and
 * checks that the flag is stored, the purchase acknowledged, and ads stopped, including on a fresh
 * start. openAdsFree reaches the screen from home, openRemote reaches the remote screen through
 * the drawer, and prefs reads the settings file where the flag is kept.
 */
package com.pelsalio.oriontv.ui.adsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.pelsalio.oriontv.MainActivity;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.TestSupport;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.service.ads.AdmobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsFreeTest {

    private static SharedPreferences prefs(MainActivity activity) {
        // The file the ad-free flag is read from through Utils.getAdsFreeDevice.
        return activity.getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
    }

    private static MainActivity openAdsFree() {
        MainActivity activity = TestSupport.launch();
        activity.findViewById(R.id.btn_layout_no_ads).performClick();
        TestSupport.idle();
        assertEquals(R.id.nav_ads_free, TestSupport.destination(activity));
        return activity;
    }

    /** Opens the first remote through the drawer's Choose remote and a tap on its card. */
    private static void openRemote(MainActivity activity) {
        activity.findViewById(R.id.menu_choose_remote).performClick();
        TestSupport.idle();
        TestSupport.layOut(activity, 1080, 1920);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // getChildAt(0) only exists after the layOut call above.
        list.getChildAt(0).findViewById(R.id.remoteImageView).performClick();
        TestSupport.idle();
        assertEquals(R.id.nav_remote, TestSupport.destination(activity));
    }

    @Test
    public void storePriceOnPayAndUnpaidFlowLeavesAds() {
        MainActivity activity = openAdsFree();

        Button pay = activity.findViewById(R.id.button_pay_ads_free);
        // The label is the pay string followed by the price the billing client reports.
        assertEquals(activity.getString(R.string.pay) + " $1.99", pay.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_content).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.coming_soon_layout).getVisibility());

        // Paying with no purchase delivered leaves the screen where it is.
        pay.performClick();
        TestSupport.idle();
        assertEquals(R.id.nav_ads_free, TestSupport.destination(activity));

        // The next navigation checks the store's cached purchases: there are none.
        openRemote(activity);
        assertFalse(Utils.getAdsFreeDevice(prefs(activity)));
        assertFalse(activity.isAdsFree());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void deliveredPurchaseIsStoredAcknowledgedAndStopsAds() {
        MainActivity activity = openAdsFree();
        // A purchase of the lifetime SKU with its own token, as the store would hand it over.
        Purchase purchase = new Purchase(MainActivity.NOADS_LIFETIME_PURCHASE_SKU_ID, "token-1");

        activity.getBillingClient().deliverPurchase(purchase);
        TestSupport.idle();

        assertTrue(Utils.getAdsFreeDevice(prefs(activity)));
        // True only if the app acknowledged the delivered purchase.
        assertTrue(purchase.isAcknowledged());
        // A successful purchase returns to home.
        assertEquals(R.id.nav_home, TestSupport.destination(activity));

        // Later screens: the remote's banner is not loaded and stays hidden.
        openRemote(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        // A later start reads the stored flag before creating ads: no interstitial is set up.
        MainActivity restarted = TestSupport.launch();
        assertTrue(restarted.isAdsFree());
        // A null ad unit id shows the interstitial was never configured.
        assertNull(((AdmobService) restarted.getAdService()).getInterstitialAd().getAdUnitId());
    }
}
