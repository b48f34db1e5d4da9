// Stand-in for the Connect SDK's ConnectableDevice: an LG TV reached over one TCP socket at its IP
// and port. The first connection to a TV (per IP and port, in this process) asks for a PIN; once
// paired, each command of its capabilities goes to the TV as one text line, e.g. "KeyControl.up".
// Listeners hear of the connection on the main thread.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PlaylistControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectableDevice {

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static final Set<String> PAIRED = Collections.synchronizedSet(new HashSet<String>());

    private interface Event {
        void to(ConnectableDeviceListener listener);
    }

    private final String ipAddress;
    private final String friendlyName;
    private final int port;
    private final DeviceService service;
    private final Commands commands = new Commands();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Connecting, pairing and commands run one after another, off the main thread.
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tv-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private DeviceService.PairingType pairingType;
    private volatile Socket socket;
    private volatile boolean ready;

    /** For a run or a test: a TV at ipAddress:port offering one service, e.g. "webOS TV" or "DIAL". */
    public ConnectableDevice(String ipAddress, String friendlyName, int port, String serviceId) {
        this.ipAddress = ipAddress;
        this.friendlyName = friendlyName;
        this.port = port;
        ServiceDescription description = new ServiceDescription();
        description.setPort(port);
        this.service = new DeviceService(serviceId, description);
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public DeviceService getServiceByName(String serviceName) {
        // Only the one service given to the constructor can be found, whereas a real device can
        // hold several services and looks one up by its name.
        return service.getServiceId().equals(serviceName) ? service : null;
    }

    /** The pairing the TV asks for; null leaves it to the TV, which asks for a PIN. */
    public void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public void addListener(ConnectableDeviceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        io.execute(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT_MS);
            } catch (IOException e) {
                closeQuietly(s);
                ServiceCommandError error = new ServiceCommandError(
                        "cannot reach " + ipAddress + ":" + port + ": " + e.getMessage());
                deliver(listener -> listener.onConnectionFailed(this, error));
                return;
            }
            drop(socket);
            socket = s;
            watch(s);
            if (PAIRED.contains(pairingKey())) {
                becomeReady();
            } else {
                DeviceService.PairingType type =
                        pairingType != null ? pairingType : DeviceService.PairingType.PIN_CODE;
                deliver(listener -> listener.onPairingRequired(this, service, type));
            }
        });
    }

    /** The TV takes any non-empty PIN; an empty one ends the connection. */
    public void sendPairingKey(String pin) {
        io.execute(() -> {
            // No check by the TV happens here: any non-empty PIN marks this ip:port as paired for
            // the rest of the process. The real device instead hands the key to its services, and
            // the TV accepts or rejects it.
            if (socket != null && pin != null && !pin.isEmpty()) {
                PAIRED.add(pairingKey());
                becomeReady();
            } else {
                drop(socket);
                ServiceCommandError error = new ServiceCommandError("pairing refused by " + ipAddress);
                deliver(listener -> listener.onConnectionFailed(this, error));
            }
        });
    }

    /** Closing the TV's pairing prompt ends a connection that is not paired yet. */
    public void cancelPairing() {
        if (!ready) {
            disconnect();
        }
    }

    public void disconnect() {
        if (drop(socket)) {
            deliver(listener -> listener.onDeviceDisconnected(this));
        }
    }

    public boolean isConnected() {
        return ready && socket != null;
    }

    /** A capability is named by its interface, alone or with a feature after a dot ("Launcher.Netflix"). */
    public boolean hasCapability(String capability) {
        // Any feature after a known interface name counts. For example, "KeyControl.anything"
        // gives true, and capabilities never change, so onCapabilityUpdated is never called. The
        // real device checks the capability strings its services report.
        for (Class<?> type : Commands.class.getInterfaces()) {
            String name = type.getSimpleName();
            if (capability.equals(name) || capability.startsWith(name + ".")) {
                return true;
            }
        }
        return false;
    }

    public <T> T getCapability(Class<T> capability) {
        // Every TV here gives the same object for each of these interfaces, whatever its service,
        // whereas the real device asks its services which of them supports the capability.
        return capability.isInstance(commands) ? capability.cast(commands) : null;
    }

    private String pairingKey() {
        return ipAddress + ":" + port;
    }

    private void becomeReady() {
        ready = true;
        deliver(listener -> listener.onDeviceReady(this));
    }

    /** Closes s if it is the current connection; false if it was not. */
    private synchronized boolean drop(Socket s) {
        if (s == null || s != socket) {
            return false;
        }
        socket = null;
        ready = false;
        closeQuietly(s);
        return true;
    }

    /** A TV that closes the connection is reported as a disconnect. */
    private void watch(Socket s) {
        Thread thread = new Thread(() -> {
            try {
                InputStream in = s.getInputStream();
                while (in.read() != -1) {
                    // the stand-in TV sends nothing the app reads
                }
            } catch (IOException ignored) {
                // closed
            }
            if (drop(s)) {
                deliver(listener -> listener.onDeviceDisconnected(this));
            }
        }, "tv-stand-in-watch");
        thread.setDaemon(true);
        thread.start();
    }

    private void deliver(Event event) {
        mainHandler.post(() -> {
            for (ConnectableDeviceListener listener : listeners) {
                event.to(listener);
            }
        });
    }

    private void send(String line, ResponseListener<Object> listener) {
        io.execute(() -> {
            Socket s = socket;
            try {
                if (s == null || !ready) {
                    throw new IOException("not connected and paired");
                }
                OutputStream out = s.getOutputStream();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (listener != null) {
                    mainHandler.post(() -> listener.onSuccess(null));
                }
            } catch (IOException e) {
                if (listener != null) {
                    ServiceCommandError error = new ServiceCommandError(line + ": " + e.getMessage());
                    mainHandler.post(() -> listener.onError(error));
                }
            }
        });
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** The TV's capabilities: each command is one line "Capability.command [argument]". */
    private class Commands implements KeyControl, VolumeControl, TVControl, MediaControl,
            PlaylistControl, PowerControl, Launcher, TextInputControl, MouseControl,
            ExternalInputControl, ToastControl, WebAppLauncher, MediaPlayer {

        @Override public KeyControl getKeyControl() { return this; }
        @Override public void up(ResponseListener<Object> l) { send("KeyControl.up", l); }
        @Override public void down(ResponseListener<Object> l) { send("KeyControl.down", l); }
        @Override public void left(ResponseListener<Object> l) { send("KeyControl.left", l); }
        @Override public void right(ResponseListener<Object> l) { send("KeyControl.right", l); }
        @Override public void ok(ResponseListener<Object> l) { send("KeyControl.ok", l); }
        @Override public void back(ResponseListener<Object> l) { send("KeyControl.back", l); }
        @Override public void home(ResponseListener<Object> l) { send("KeyControl.home", l); }

        @Override public VolumeControl getVolumeControl() { return this; }
        @Override public void volumeUp(ResponseListener<Object> l) { send("VolumeControl.volumeUp", l); }
        @Override public void volumeDown(ResponseListener<Object> l) { send("VolumeControl.volumeDown", l); }
        @Override public void setMute(boolean isMute, ResponseListener<Object> l) {
            send("VolumeControl.setMute " + isMute, l);
        }

        @Override public TVControl getTVControl() { return this; }
        @Override public void channelUp(ResponseListener<Object> l) { send("TVControl.channelUp", l); }
        @Override public void channelDown(ResponseListener<Object> l) { send("TVControl.channelDown", l); }
        @Override public void set3DEnabled(boolean enabled, ResponseListener<Object> l) {
            send("TVControl.set3DEnabled " + enabled, l);
        }

        @Override public MediaControl getMediaControl() { return this; }
        @Override public void play(ResponseListener<Object> l) { send("MediaControl.play", l); }
        @Override public void pause(ResponseListener<Object> l) { send("MediaControl.pause", l); }
        @Override public void stop(ResponseListener<Object> l) { send("MediaControl.stop", l); }
        @Override public void rewind(ResponseListener<Object> l) { send("MediaControl.rewind", l); }
        @Override public void fastForward(ResponseListener<Object> l) { send("MediaControl.fastForward", l); }

        @Override public PlaylistControl getPlaylistControl() { return this; }
        @Override public void previous(ResponseListener<Object> l) { send("PlaylistControl.previous", l); }
        @Override public void next(ResponseListener<Object> l) { send("PlaylistControl.next", l); }

        @Override public PowerControl getPowerControl() { return this; }
        @Override public void powerOff(ResponseListener<Object> l) { send("PowerControl.powerOff", l); }

        @Override public Launcher getLauncher() { return this; }
        @Override public void launchYouTube(String contentId, ResponseListener<Object> l) {
            send("Launcher.launchYouTube " + contentId, l);
        }
        @Override public void launchNetflix(String contentId, ResponseListener<Object> l) {
            send("Launcher.launchNetflix " + contentId, l);
        }

        @Override public TextInputControl getTextInputControl() { return this; }
        @Override public void sendText(String input) { send("TextInputControl.sendText " + input, null); }
    }
}
