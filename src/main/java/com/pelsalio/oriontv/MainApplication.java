/*
 * Runs once when the app process starts. It counts an app usage in the private
 * "remotesAppSettings" preferences and starts AdMob ads with the ads-free flag read from those
 * same preferences. It then sets up the rate-app service and registers a DIAL app name before
 * ConnectSDK discovery is initialised.
 */
package com.pelsalio.oriontv;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.service.RateAppService;
import com.pelsalio.oriontv.service.ads.AdService;
import com.pelsalio.oriontv.service.ads.AdServiceFactory;
import com.pelsalio.oriontv.service.ads.ServiceType;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DIALService;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences pref = getSharedPreferences(
                "remotesAppSettings", Context.MODE_PRIVATE);

        //Update number of app usages
        Utils.updateNumOfAppUsages(pref);

        //Initiate ads
        AdService adService = new AdServiceFactory().getAdService(ServiceType.ADMOB, this);
        // The flag is read after the usage counter is updated, and both use the same preferences
        // object.
        adService.start(Utils.getAdsFreeDevice(pref));

        //Init rate app service
        RateAppService.init(new RateAppService.Config(1, 4));
        RateAppService.onCreate(this);

        // Initialize ConnectSDK with a DIALService
        DIALService.registerApp("Levak");
        DiscoveryManager.init(getApplicationContext());
    }
}
