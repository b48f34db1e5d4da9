/*
 * Declares the ad operations the app calls: SDK start-up, banner loading, a cached native ad shown
 * on request, and interstitials shown by chance, with an ads-free flag on most calls.
 */
package com.pelsalio.oriontv.service.ads;

import android.widget.LinearLayout;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdView;

public interface AdService {

    void start(boolean isAdsFree);

    void createAndLoadBannerAd(AdView adView, boolean isAdsFree);

    void createAndLoadNativeAd();

    void showNativeAd(LinearLayout nativeAdContainer, boolean isAdsFree, TemplateView templateView);

    String getRemoteActivityInterstitial();

    void createInterstitialAd(String adUnit, boolean isAdsFree);

    void loadAndShowInterstitial(int probability, int currentNavigationCount, boolean isAdsFree);
}
