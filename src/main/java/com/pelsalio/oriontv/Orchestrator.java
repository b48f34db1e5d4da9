/*
 * Defines what the hosting screen must expose to fragments and adapters. This covers navigation,
 * the toolbar title and switch, and the active remote control. It also covers the selected
 * remote's image name, raw file path and type, the remote list, Firebase analytics, billing, the
 * ad service and the ads-free purchase state.
 */
package com.pelsalio.oriontv;

import android.widget.Switch;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.model.RemoteMetadata;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.service.ads.AdService;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public interface Orchestrator {

    NavController getNavigation();

    TextView getToolbarTitle();

    Switch getActionBarSwitch();

    IRemoteControl getRemoteControl();

    void setRemoteControl(IRemoteControl remoteControl);

    String getRemoteImageFileName();

    void setRemoteImageFileName(String imageFileName);

    String getRemoteRawFilePath();

    void setRemoteRawFilePath(String rawPath);

    RemoteType getRemoteType();

    RemoteType getOriginalRemoteType();

    /**
     * Takes the string form of a type; RecyclerViewAdapter passes either a smart device type or
     * RemoteType.IR.getValue().
     */
    void setRemoteType(String remoteType);

    ArrayList<RemoteMetadata> getAppRemotes();

    FirebaseAnalytics getFirebaseAnalyticsInstance();

    BillingClient getBillingClient();

    AdService getAdService();

    boolean isAdsFree();

    SkuDetails getAdsFreeVersionSku();


}
