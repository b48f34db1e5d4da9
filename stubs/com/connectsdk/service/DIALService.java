// Stand-in for the Connect SDK's DIAL service registry.
package com.connectsdk.service;

public class DIALService {

    /** The stand-in TVs launch no DIAL apps, so there is nothing to register the app with. */
    public static void registerApp(String appId) {
    }
}
