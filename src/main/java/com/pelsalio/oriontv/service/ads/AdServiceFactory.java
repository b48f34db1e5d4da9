/*
 * Builds an ad service for a ServiceType; the default branch also returns AdmobService, so every
 * value gets the same implementation.
 */
package com.pelsalio.oriontv.service.ads;

import android.content.Context;

public class AdServiceFactory {

    public AdService getAdService(ServiceType service, Context context) {
        switch (service) {
            case ADMOB: return new AdmobService(context);
            default: return new AdmobService(context);
        }
    }

}
