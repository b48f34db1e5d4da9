/*
 * Common contract for the app's remote back ends, here an infrared one and a networked-TV one.
 * Callers set up, connect or start, send buttons through tryToTransmitButton, and track connection
 * retries with the last three methods.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.model.RemoteButton;

public interface IRemoteControl {

    // Lifecycle
    void init(Context context);
    void connect(String deviceName, Context context, ICallback callback);

    boolean isConnected();
    void disconnect();
    void start();
    void stop();

    // Device
    void setDeviceName(String deviceName);
    String getDeviceName();
    String getDeviceIp();

    // Service
    boolean tryToTransmitButton(RemoteButton remoteButton);

    int getConnectionRetries();
    void updateConnectionRetries();
    void resetConnectionRetries();

}
