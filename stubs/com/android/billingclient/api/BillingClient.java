// Stand-in for the Play Billing library's BillingClient: a store that answers unpaid. Setup is OK,
// each product asked for is listed with a price, there are no purchases and launchBillingFlow
// completes nothing. Only a test's call to deliverPurchase brings a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final String PRICE = "$1.99";

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Answers OK at once on the calling thread, whereas the library connects and calls back
        // later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            skuDetailsList.add(new SkuDetails(sku, PRICE));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), skuDetailsList);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    /** Opens no store page: nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    /** For tests only: the store reports this purchase to the listener and keeps it. */
    public void deliverPurchase(Purchase purchase) {
        purchases.add(purchase);
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                Collections.singletonList(purchase));
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener or pending purchases not enabled, which the library
         * rejects.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
