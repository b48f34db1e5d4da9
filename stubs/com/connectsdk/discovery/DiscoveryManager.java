// Stand-in for the Connect SDK's DiscoveryManager (LG TVs). It scans no network: the TVs on it are
// the ones a run announces, and each scan (start) reports every one of them, on the main thread, to
// the listeners, as does announce while a scan runs.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {

    public enum PairingLevel { ON }

    private static DiscoveryManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ConnectableDevice> devices =
            Collections.synchronizedMap(new LinkedHashMap<String, ConnectableDevice>());
    private volatile boolean running;

    /** An app start begins with no TV found yet. */
    public static synchronized void init(Context context) {
        instance = new DiscoveryManager();
    }

    /**
     * Null before init here; the SDK throws instead.
     */
    public static synchronized DiscoveryManager getInstance() {
        return instance;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /** Every announced TV is of a known type here, so there is nothing to register. */
    public void registerDefaultDeviceTypes() {
    }

    /** Every stand-in TV pairs by PIN, which is what pairing level ON allows. */
    public void setPairingLevel(PairingLevel pairingLevel) {
    }

    public void start() {
        running = true;
        List<ConnectableDevice> found;
        synchronized (devices) {
            found = new ArrayList<>(devices.values());
        }
        mainHandler.post(() -> {
            for (ConnectableDevice device : found) {
                report(device);
            }
        });
    }

    public void stop() {
        running = false;
    }

    /** For a run or a test: a TV comes up on the network (replacing any TV known at its IP). */
    public void announce(ConnectableDevice device) {
        devices.put(device.getIpAddress(), device);
        if (running) {
            mainHandler.post(() -> report(device));
        }
    }

    private void report(ConnectableDevice device) {
        for (DiscoveryManagerListener listener : listeners) {
            if (running) {
                listener.onDeviceAdded(this, device);
            }
        }
    }
}
