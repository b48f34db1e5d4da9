/*
 * Wraps the Google Mobile Ads SDK behind AdService, keeping one context and the ad state for this
 * instance. Native ads are loaded through an AdLoader that is built lazily, and the latest result
 * is cached. showNativeAd records the container, template and ads-free flag so that a later load
 * callback can fill the view. Interstitials are created for a given ad unit; each navigation call
 * may show the loaded one after a percentage roll, with at least two navigations between shows,
 * and otherwise reloads it. Every method that takes the ads-free flag returns early when the flag
 * is set.
 */
package com.pelsalio.oriontv.service.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.pelsalio.oriontv.R;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Random;

public class AdmobService implements AdService {

    private Context context;
    private AdLoader nativeAdLoader;
    private UnifiedNativeAd nativeAd;
    /**
     * Set true by the load callback and false on load failure; showNativeAd uses it to choose
     * between showing the cached ad and requesting a new one.
     */
    private boolean nativeAdLoaded = false;
    private InterstitialAd interstitialAd;
    private AdView adView;
    private LinearLayout nativeAdContainer;
    /**
     * Navigation count at the last shown interstitial; starting at 0 means the first show needs a
     * count of at least 2.
     */
    private int showedInterstitialOnNavNum = 0;
    /**
     * Ads-free flag saved by the last showNativeAd, so the asynchronous load callback does not
     * reveal the container for ads-free users.
     */
    private boolean adsFreeNative;
    private final Random rand = new Random();
    /**
     * Stays null until showNativeAd runs, so a load that finishes earlier only caches the ad.
     */
    private TemplateView templateView;

    public AdmobService(Context context) {
        this.context = context;
        // Gives getInterstitialAd and loadAndShowInterstitial an object before
        // createInterstitialAd runs; it has no ad unit until then.
        this.interstitialAd = new InterstitialAd(context);
    }

    @Override
    public void start(boolean isAdsFree) {
        // Ads-free users skip SDK initialisation; the empty listener means nothing waits for it to
        // complete.
        if(isAdsFree)
            return;

        MobileAds.initialize(this.context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
    }

    @Override
    public void createAndLoadBannerAd(AdView adView, boolean isAdsFree) {
        if(isAdsFree) {
            // The banner is hidden and not stored, so this.adView keeps any earlier value.
            adView.setVisibility(View.GONE);
            return;
        }

        this.adView = adView;

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        this.adView.loadAd(adRequest);
    }

    @Override
    public void createAndLoadNativeAd() {
        // The callback keeps only the newest native ad and releases the previous one, so showing
        // always uses the most recent result.
        this.nativeAdLoader = new AdLoader.Builder(context, context.getResources().getString(R.string.ad_unit_id_native_drawer))
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {

                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = unifiedNativeAd;
                        nativeAdLoaded = true;
                        // Covers the case where showNativeAd ran before the load finished and hid
                        // the container; the ad is placed now and the container revealed.
                        if(templateView != null) {
                            setNativeAdOnTemplateView(templateView);
                            if(!adsFreeNative)
                                nativeAdContainer.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // Clearing the flag makes the next showNativeAd send a new request instead
                        // of showing a stale ad.
                        nativeAdLoaded = false;
                    }
                })
                .build();


        loadNativeAd();
    }

    /**
     * Needs nativeAdLoader to be built already, which createAndLoadNativeAd does before calling
     * this.
     */
    private void loadNativeAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        this.nativeAdLoader.loadAd(adRequest);
    }

    @Override
    public void showNativeAd(LinearLayout nativeAdContainer, boolean isAdsFree, TemplateView templateView) {
        this.nativeAdContainer = nativeAdContainer;
        this.adsFreeNative = isAdsFree;
        this.templateView = templateView;

        if (isAdsFree) {
            nativeAdContainer.setVisibility(View.GONE);
            return;
        }

        // The loader is built on first use; createAndLoadNativeAd also sends a request.
        if(this.nativeAdLoader == null)
            createAndLoadNativeAd();

        //if ad weren't loaded yet, load it again
        if(!nativeAdLoaded) {
            loadNativeAd();
            // Stays hidden until the load callback above makes it visible.
            nativeAdContainer.setVisibility(View.GONE);

        //if ad were loaded, set it on view holder
        } else {
            nativeAdContainer.setVisibility(View.VISIBLE);
            setNativeAdOnTemplateView(templateView);
        }
    }

    private void setNativeAdOnTemplateView(TemplateView templateView) {
        // The call-to-action background uses the app's pink colour; the style is rebuilt on every
        // call.
        ColorDrawable colorDrawable = new ColorDrawable(context.getResources().getColor(R.color.pink_color));
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withCallToActionBackgroundColor(colorDrawable).build();

        templateView.setStyles(styles);
        templateView.setNativeAd(nativeAd);
    }

    @Override
    public String getRemoteActivityInterstitial() {
        return this.context.getString(R.string.ad_unit_id_remote_activity_interstitial);
    }

    @Override
    public void createInterstitialAd(String unitID, boolean isAdsFree) {
        if(isAdsFree)
            return;

        // Replaces any earlier interstitial; its close listener is attached by
        // loadAndShowInterstitial, which sets it again on every call.
        this.interstitialAd = new InterstitialAd(this.context);
        this.interstitialAd.setAdUnitId(unitID);

        AdRequest adRequest = new AdRequest.Builder().build();
        this.interstitialAd.loadAd(adRequest);

    }

    public InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }

    @Override
    public void loadAndShowInterstitial(int probabilitiesPercent, int currentNavigationCount, boolean isAdsFree) {
        if(isAdsFree)
            return;

        if(this.interstitialAd == null) return;

        // After the user closes an ad, a new one is requested so the next navigation has one
        // ready.
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });

        // If no ad has loaded yet, nothing happens and any pending request continues.
        if(this.interstitialAd.isLoaded()) {
            int r = rand.nextInt(100);
            // r runs from 0 to 99, so the ad shows for probabilitiesPercent of the 100 outcomes:
            // with 30, r from 70 to 99 shows it; 0 never shows and 100 always passes. The count
            // check needs two navigations since the last show, e.g. last shown at 3 needs a count
            // of 5 or more.
            if (r >= (100 - probabilitiesPercent) && currentNavigationCount >= this.showedInterstitialOnNavNum + 2) {
                this.interstitialAd.show();
                // Records where the ad was shown, so the spacing check counts from here.
                this.showedInterstitialOnNavNum = currentNavigationCount;
            } else {
                // When the roll or spacing fails, a fresh request replaces the loaded ad.
                AdRequest adRequest = new AdRequest.Builder().build();
                this.interstitialAd.loadAd(adRequest);
            }
        }
    }

}
