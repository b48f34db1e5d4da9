// Stand-in for the Android TV remote library's Discoverer: browses DNS-SD for the Android TV remote
// service through the platform's NsdManager, resolves each service found (one at a time) and
// reports it as a DeviceInfo for the resolved host and port, on the caller's Handler.
package com.google.android.tv.support.remote.discovery;

import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class Discoverer {

    private static final String SERVICE_TYPE = "_androidtvremote._tcp";

    private final NsdManager nsdManager;
    private Browse browse;

    public Discoverer(Context context) {
        nsdManager = (NsdManager) context.getApplicationContext().getSystemService(Context.NSD_SERVICE);
    }

    public void startDiscovery(DiscoveryListener listener, Handler handler) {
        stopDiscovery();
        browse = new Browse(listener, handler);
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, browse);
    }

    public void stopDiscovery() {
        if (browse != null) {
            Browse stopped = browse;
            browse = null;
            if (stopped.started) {
                nsdManager.stopServiceDiscovery(stopped);
            }
        }
    }

    public void destroy() {
        stopDiscovery();
    }

    public abstract static class DiscoveryListener {
        public abstract void onDiscoveryStarted();

        public abstract void onDiscoveryStopped();

        public abstract void onStartDiscoveryFailed(int error);

        public abstract void onDeviceFound(DeviceInfo device);

        public abstract void onDeviceLost(DeviceInfo device);
    }

    /** One browse; its NsdManager callbacks are handled on the caller's Handler. */
    private class Browse implements NsdManager.DiscoveryListener {

        private final DiscoveryListener listener;
        private final Handler handler;
        private final Map<String, DeviceInfo> found = new HashMap<>();
        private final LinkedList<NsdServiceInfo> toResolve = new LinkedList<>();
        private boolean resolving;
        private volatile boolean started = true;

        Browse(DiscoveryListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDiscoveryStarted();
                }
            });
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, final int errorCode) {
            started = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartDiscoveryFailed(errorCode);
                }
            });
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDiscoveryStopped();
                }
            });
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onServiceFound(final NsdServiceInfo service) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    toResolve.add(service);
                    resolveNext();
                }
            });
        }

        @Override
        public void onServiceLost(final NsdServiceInfo service) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo device = found.remove(service.getServiceName());
                    if (device != null && browse == Browse.this) {
                        listener.onDeviceLost(device);
                    }
                }
            });
        }

        private void resolveNext() {
            if (resolving || toResolve.isEmpty() || browse != this) {
                return;
            }
            resolving = true;
            nsdManager.resolveService(toResolve.removeFirst(), new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo service, int errorCode) {
                    resolved(null);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo service) {
                    resolved(service);
                }
            });
        }

        private void resolved(final NsdServiceInfo service) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    resolving = false;
                    if (service != null && service.getHost() != null && browse == Browse.this
                            && !found.containsKey(service.getServiceName())) {
                        String host = service.getHost().getHostAddress();
                        if (host.indexOf(':') >= 0) {
                            host = "[" + host + "]";
                        }
                        DeviceInfo device = new DeviceInfo(
                                Uri.parse("tcp://" + host + ":" + service.getPort()), service.getServiceName());
                        found.put(service.getServiceName(), device);
                        listener.onDeviceFound(device);
                    }
                    resolveNext();
                }
            });
        }
    }
}
