// Stand-in for the Android TV remote library's Device (a TV): a plain TCP connection to the
// DeviceInfo's host:port. The first connection to a host in this process asks for pairing; once
// connected, each key event or intent is written to the socket as one text line.
package com.google.android.tv.support.remote.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.google.android.tv.support.remote.discovery.DeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Device {

    private static final int DEFAULT_PORT = 6466;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int CONNECT_FAILED = 2;
    private static final int DISCONNECTED = 3;
    private static final int PAIRING_REQUIRED = 4;

    /** Hosts paired with in this process. */
    private static final Set<String> pairedHosts = Collections.synchronizedSet(new HashSet<String>());

    private final DeviceInfo deviceInfo;
    private final Listener listener;
    private final Handler handler;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile String host;
    private volatile boolean connected;
    private volatile boolean closed;

    private Device(DeviceInfo deviceInfo, Listener listener, Handler handler) {
        this.deviceInfo = deviceInfo;
        this.listener = listener;
        this.handler = handler;
    }

    public static Device from(Context context, DeviceInfo deviceInfo, Listener listener, Handler handler) {
        final Device device = new Device(deviceInfo, listener, handler);
        new Thread(new Runnable() {
            @Override
            public void run() {
                device.run();
            }
        }).start();
        return device;
    }

    private void run() {
        report(CONNECTING);
        Socket s = new Socket();
        try {
            Uri uri = deviceInfo.getUri();
            host = uri.getHost();
            s.connect(new InetSocketAddress(host, uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT),
                    CONNECT_TIMEOUT_MILLIS);
        } catch (IOException | RuntimeException e) {
            close(s);
            disconnect();
            report(CONNECT_FAILED);
            return;
        }
        socket = s;
        if (closed) {
            close(s);
            return;
        }
        if (pairedHosts.contains(host)) {
            connected = true;
            report(CONNECTED);
        } else {
            report(PAIRING_REQUIRED);
        }
        // Reads until the TV closes the connection.
        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
            }
        } catch (IOException e) {
            // closed
        }
        if (!closed) {
            disconnect();
            report(DISCONNECTED);
        }
    }

    public void setPairingSecret(String secret) {
        if (socket == null || connected || closed) {
            return;
        }
        if (secret == null || secret.isEmpty()) {
            disconnect();
            report(CONNECT_FAILED);
            return;
        }
        // Any non-empty secret pairs the host here, with no check by the TV. The real library
        // sends the secret to the TV, which accepts or rejects it.
        pairedHosts.add(host);
        connected = true;
        report(CONNECTED);
    }

    public void cancelPairing() {
        if (!connected) {
            disconnect();
        }
    }

    public void sendKeyEvent(int keyCode, int action) {
        sendLine("KEY " + action + " " + keyCode);
    }

    public void sendIntent(Intent intent) {
        sendLine("INTENT " + intent.toUri(0));
    }

    public boolean isConnected() {
        return connected && !closed;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public synchronized void disconnect() {
        closed = true;
        connected = false;
        close(socket);
        writer.shutdown();
    }

    private synchronized void sendLine(final String line) {
        if (!isConnected()) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    socket.getOutputStream().flush();
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(Device.this, e);
                        }
                    });
                }
            }
        });
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void report(final int event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case CONNECTING:
                        listener.onConnecting(Device.this);
                        break;
                    case CONNECTED:
                        listener.onConnected(Device.this);
                        break;
                    case CONNECT_FAILED:
                        listener.onConnectFailed(Device.this);
                        break;
                    case DISCONNECTED:
                        listener.onDisconnected(Device.this);
                        break;
                    default:
                        listener.onPairingRequired(Device.this);
                        break;
                }
            }
        });
    }

    public abstract static class Listener {
        public abstract void onConnecting(Device device);

        public abstract void onConnected(Device device);

        public abstract void onConnectFailed(Device device);

        public abstract void onDisconnected(Device device);

        public abstract void onPairingRequired(Device device);

        /**
         * This stub never calls this callback or the others below except onException. The real
         * library reports the TV's keyboard, voice, configuration and asset events through them.
         */
        public abstract void onShowIme(Device device, EditorInfo editorInfo, boolean fullEditor,
                                       ExtractedText extractedText);

        public abstract void onHideIme(Device device);

        public abstract void onCompletionInfo(Device device, CompletionInfo[] completions);

        public abstract void onStartVoice(Device device);

        public abstract void onVoiceSoundLevel(Device device, int noiseLevel);

        public abstract void onStopVoice(Device device);

        public abstract void onConfigureSuccess(Device device);

        public abstract void onConfigureFailure(Device device, int errorCode);

        public abstract void onException(Device device, Exception ex);

        public abstract void onDeveloperStatus(Device device, boolean gatorBug);

        public abstract void onBugReportStatus(Device device, int bugReportInfoOfFlags);

        public abstract void onAsset(Device device, String name, Map<String, String> attributes, byte[] data);
    }
}
