/*
 * Holds a discovered device's friendly name and IP address, set once in the constructor with no
 * setters.
 */
package com.pelsalio.oriontv.model;

public class DiscoveredDevice {

    private String friendlyName;
    private String ipAddress;


    public DiscoveredDevice(String friendlyName, String ipAddress) {
        this.friendlyName = friendlyName;
        this.ipAddress = ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
