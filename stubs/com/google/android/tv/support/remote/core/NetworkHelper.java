// Stand-in for the Android TV remote library's NetworkHelper: answers from the platform's
// ConnectivityManager and BluetoothAdapter.
package com.google.android.tv.support.remote.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    /** Devices can be found over Wi-Fi, Ethernet or Bluetooth. */
    public static boolean canDiscover(Context context) {
        return isConnectedToWifi(context) || isConnectedToEthernet(context) || isBluetoothAvailable(context);
    }

    public static boolean isConnectedToNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedToWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedToEthernet(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_ETHERNET;
    }

    /** Whether the phone has Bluetooth at all. */
    public static boolean isBluetoothPossible(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** Whether Bluetooth is switched on. */
    public static boolean isBluetoothAvailable(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
