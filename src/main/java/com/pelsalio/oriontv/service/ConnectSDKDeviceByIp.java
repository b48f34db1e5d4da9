/*
 * Finds a device on the local network by its IP address and hands it to a remote-control wrapper.
 * discoverAndConnect stores the refresh callback, attaches the listener to the shared discovery
 * manager and starts discovery. Each device that discovery adds is checked against the stored IP.
 * The first match is wrapped in a ConnectSDKRemote, given the callback and connected, after which
 * the listener is detached and discovery stopped.
 */
package com.pelsalio.oriontv.service;

import android.content.Context;
import android.util.Log;

import com.pelsalio.oriontv.RemoteRefreshCallback;
import com.pelsalio.oriontv.remotecontrol.ConnectSDKRemote;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

public class ConnectSDKDeviceByIp {

    private RemoteRefreshCallback remoteRefreshCallback;
    private String ip;
    private Context context;
    private DiscoveryManager connectSDKDiscoveryManager;
    /**
     * One listener instance is kept for the object's lifetime, so the same reference given to
     * addListener can later be given to removeListener.
     */
    private final ConnectSDKDiscoveryListener connectSDKDiscoveryListener = new ConnectSDKDiscoveryListener();

    private class ConnectSDKDiscoveryListener implements DiscoveryManagerListener {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("TAG", "found device");
            // Exact string comparison, so the IP passed to the constructor must be written the
            // same way the discovery layer reports it; devices that do not match are only logged.
            if (device.getIpAddress().equals(ip)) {
                ConnectSDKRemote connectSDKRemote = new ConnectSDKRemote(context, device);

                connectSDKRemote.setRemoteRefreshCallback(remoteRefreshCallback);

                connectSDKRemote.connect(device.getIpAddress(), context, null);

                // Detaching and stopping right after the first match keeps later added devices,
                // including a repeat report of the same address, from creating another remote.
                connectSDKDiscoveryManager.removeListener(connectSDKDiscoveryListener);

                connectSDKDiscoveryManager.stop();
            }

        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("TAG", "found onDeviceUpdated");
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            Log.i("TAG", "found onDeviceRemoved");
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            Log.i("TAG", "found onDeviceRemoved");
        }
    }

    public ConnectSDKDeviceByIp(String ip, Context context) {
        this.ip = ip;
        this.context = context;
    }

    public void discoverAndConnect(RemoteRefreshCallback remoteRefreshCallback) {
        // Stored before discovery starts because onDeviceAdded reads it as soon as a matching
        // device arrives.
        this.remoteRefreshCallback = remoteRefreshCallback;
        // start discovering devices that are available for remote control
        connectSDKDiscoveryManager = DiscoveryManager.getInstance();
        connectSDKDiscoveryManager.addListener(connectSDKDiscoveryListener);
        connectSDKDiscoveryManager.registerDefaultDeviceTypes();
        connectSDKDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        connectSDKDiscoveryManager.start();
    }

}
