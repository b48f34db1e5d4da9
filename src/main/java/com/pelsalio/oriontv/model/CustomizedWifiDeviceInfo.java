/*
 * Describes one TV found on the network as a DeviceInfo, built either from a Connect SDK device or
 * from a bare IP and name. Both constructors fix port 6466 and service type "_androidtvremote" and
 * resolve the IP into mHost. getUri then assembles a tcp URI from those values. Service location,
 * its XML and the Vestel port start as null or 0 and are filled in later through setters.
 */
package com.pelsalio.oriontv.model;

import android.net.Uri;

import com.connectsdk.device.ConnectableDevice;
import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class CustomizedWifiDeviceInfo extends DeviceInfo {

    private InetAddress mHost;
    private int mPort;
    public String mServiceName;
    private String mServiceType;
    private boolean isConnectSDKDevice = false;
    private boolean isConnectAndroidBasedDevice = false;
    private ConnectableDevice connectSDKDevice;
    private String ip;
    private String serviceLocation;
    private String serviceLocationXML;
    private int vestelPort;

    /** Creates a device info from the given Connect SDK device. */
    public CustomizedWifiDeviceInfo(ConnectableDevice device) {

        this.connectSDKDevice = device;
        isConnectSDKDevice = true;

        ip = device.getIpAddress();

        mHost = null;
        try {
            mHost = InetAddress.getByName(ip);

        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }

        mPort = 6466;
        mServiceType = "_androidtvremote";
        mServiceName = "~" + device.getFriendlyName();
    }

    /**
     * Leaves connectSDKDevice null and isConnectSDKDevice false, and uses the name as given
     * without the "~" prefix.
     */
    public CustomizedWifiDeviceInfo(String deviceIP, String deviceName) {

        ip = deviceIP;

        mHost = null;
        try {
            mHost = InetAddress.getByName(deviceIP);

        }
        catch (UnknownHostException e) {
            e.printStackTrace();
        }

        mPort = 6466;
        mServiceType = "_androidtvremote";
        mServiceName = deviceName;

    }



    public boolean isConnectAndroidBasedDevice() {
        return isConnectAndroidBasedDevice;
    }

    public void setConnectAndroidBasedDevice(boolean connectAndroidBasedDevice) {
        isConnectAndroidBasedDevice = connectAndroidBasedDevice;
    }

    public ConnectableDevice getConnectSDKDevice() {
        return connectSDKDevice;
    }

    @Override
    public CharSequence getName() {
        return mServiceName;
    }

    @Override
    public Uri getUri() {

        return new Uri.Builder()
                .scheme("tcp")
                .encodedAuthority(mHost.getHostAddress() + ":" + mPort)
                .encodedPath(mServiceType)
                .fragment(mServiceName)
                .build();
    }

    public InetAddress getHost() {
        return mHost;
    }

    public String getIp() {
        return ip;
    }

    public boolean isConnectSDKDevice() {
        return isConnectSDKDevice;
    }

    public void setServiceLocation(String serviceLocation) {
        this.serviceLocation = serviceLocation;
    }

    public String getServiceLocation() {
        return serviceLocation;
    }

    public int getVestelPort() {
        return vestelPort;
    }

    public void setVestelPort(int vestelPort) {
        this.vestelPort = vestelPort;
    }

    public String getServiceLocationXML() {
        return serviceLocationXML;
    }

    public void setServiceLocationXML(String serviceLocationXML) {
        this.serviceLocationXML = serviceLocationXML;
    }
}
