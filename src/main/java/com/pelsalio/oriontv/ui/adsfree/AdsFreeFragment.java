/*
 * Shows the purchase screen for the ad-free product, reading the product details and billing
 * client from the host activity, which must implement Orchestrator. onAttach stores that host
 * before onCreateView reads from it, so the fragment lifecycle order is required. If no product
 * details are available, a coming-soon layout replaces the main content. Otherwise the pay button
 * shows the price, and tapping it starts the billing flow for that product.
 */
package com.pelsalio.oriontv.ui.adsfree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

/**
 * Display ads free
 */
public class AdsFreeFragment extends Fragment {

    /**
     * Set in onAttach from the host activity, and dereferenced in onCreateView with no null check.
     */
    private Orchestrator orchestrator;
    private Context context;

    @Override
    public View onCreateView(


            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ads_free, container, false);

        // Null means no purchasable product is known, and that decides which layout is shown
        // below.
        SkuDetails adsFreeVersionSku = orchestrator.getAdsFreeVersionSku();
        Button adsFreePayBtn = (Button) root.findViewById(R.id.button_pay_ads_free);
        LinearLayout comingSoonLayout = (LinearLayout) root.findViewById(R.id.coming_soon_layout);
        ScrollView mainContent = (ScrollView) root.findViewById(R.id.main_content);

        // no ads free product available: show the coming soon layout instead
        if(adsFreeVersionSku == null){
            comingSoonLayout.setVisibility(View.VISIBLE);
            mainContent.setVisibility(View.GONE);
        } else {
            // In this branch mainContent keeps the visibility the layout file gives it.
            comingSoonLayout.setVisibility(View.GONE);

            String currencyStr = adsFreeVersionSku.getPrice();
            // Label is the pay string, a space, then the price text from getPrice, e.g. "Pay
            // $2.99" if the pay string were "Pay".
            adsFreePayBtn.setText(getResources().getString(R.string.pay)+" "+currencyStr);

            final Activity activity = getActivity();
            // With no activity the button gets no listener, so tapping it does nothing.
            if(activity != null) {
                adsFreePayBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(adsFreeVersionSku)
                                .build();
                        // The returned response code is not kept, so this handler takes no action
                        // based on the launch result.
                        orchestrator.getBillingClient().launchBillingFlow(activity, billingFlowParams).getResponseCode();
                    }
                });
            }
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails when the host does not implement Orchestrator, and the failure is
            // rethrown with a message naming the host.
            orchestrator = (Orchestrator) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Orchestrator");
        }
    }
}
