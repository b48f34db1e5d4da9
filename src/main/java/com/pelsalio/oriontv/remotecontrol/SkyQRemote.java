/*
 * Drives a set-top box over raw TCP: each button is looked up in a static table of integer codes,
 * and a background thread opens a fresh socket, answers the box's handshake and writes a key-down
 * and a key-up message. connect opens no socket; it only records the host and marks the remote
 * connected, so the box is first reached on the first key press. That first press also finds the
 * port by trying the main port and then the legacy one. The worker threads write port and
 * isConnected, and a send failure clears both.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;
import android.os.Bundle;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.model.RemoteButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SkyQRemote implements IRemoteControl {
    private String ip;
    private String deviceName;
    private boolean isConnected;
    /**
     * Maps the app's button key strings to the box's integer commands; several buttons share a
     * code (BACK, ESCAPE and EXIT all send 2; GUIDE and HOME send 11), and only keys present here
     * can be sent.
     */
    private static Map<String, Integer> keyMappings = new HashMap<>();

    private FirebaseAnalytics firebaseAnalytics;

    private static final int UNKNOWN = -1;
    private static final int MAIN_PORT = 49160;
    private static final int LEGACY_PORT = 5900;
    /**
     * Holds the port found by the first successful send; UNKNOWN means the next command must
     * probe, and every send failure puts it back to UNKNOWN.
     */
    private int port = UNKNOWN;
    /**
     * Changed only through the retry methods below; nothing else in this class reads it.
     */
    private int connectionRetries = 0;

    /**
     * Lists the main and legacy ports in the same order the probe in CommandThread tries them.
     */
    public static final int[] AVAILABLE_PORTS = {MAIN_PORT, LEGACY_PORT};

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), 0);
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), 1);
        keyMappings.put(ButtonKeyCode.BACK.getValue(), 2);
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), 2);
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), 2);
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), 6);
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), 7);
        keyMappings.put(ButtonKeyCode.SETTINGS.getValue(), 8);
        keyMappings.put(ButtonKeyCode.HELP.getValue(), 9);
        keyMappings.put(ButtonKeyCode.SEARCH.getValue(), 10);
        keyMappings.put(ButtonKeyCode.GUIDE.getValue(), 11);
        keyMappings.put(ButtonKeyCode.HOME.getValue(), 11);
        keyMappings.put(ButtonKeyCode.INFO.getValue(), 14);

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), 16);
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), 17);
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), 18);
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), 19);

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), 32);
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), 33);
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), 34);
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), 35);

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), 48);
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), 49);
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), 50);
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), 51);
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), 52);
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), 53);
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), 54);
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), 55);
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), 56);
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), 57);

        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), 64);
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), 65);
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), 66);
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), 67);
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), 69);
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), 71);

        // This key is a literal string rather than a ButtonKeyCode value.
        keyMappings.put("sky", 0xF1);
    }

    @Override
    public void init(Context context) {
        // The cast throws ClassCastException unless the context is an Orchestrator; a null context
        // passes the cast and setFirebaseAnalytics then skips it.
        setFirebaseAnalytics((Orchestrator) context);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void connect(String host, Context context, ICallback callback) {
        setFirebaseAnalytics((Orchestrator) context);
        // No network contact happens here, so onSuccess below runs whether or not the host is
        // reachable; the first key press is what reaches the box.
        this.isConnected = true;
        this.ip = host;
        Bundle bundle = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", "succeed connecting", "true");
        callback.onSuccess();
    }

    private void setFirebaseAnalytics(Orchestrator context) {
        // Keeps the first analytics instance obtained; later calls leave it unchanged.
        if(context != null && firebaseAnalytics == null)
            firebaseAnalytics = context.getFirebaseAnalyticsInstance();
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        if (!isConnected()) {
            return false;
        }

        String keyCodeOnRemote = remoteButton.getKeyCode();

        // Returns true as soon as a worker thread is started, not when the box has received the
        // key; a delivery failure shows up only later, as isConnected turning false.
        return sendCommand(keyCodeOnRemote);
    }

    private boolean sendCommand(String keyCode) {
        if (isButtonTransmitValid(keyCode)) {
            CommandThread commandThread = new CommandThread(keyCode);
            // Each command gets its own thread and socket, so rapid presses can run at the same
            // time and their order on the wire is not fixed.
            new Thread(commandThread).start();
            return true;
        }

        return false;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void disconnect() {
        isConnected = false;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String name) {
        deviceName = name;
    }

    @Override
    public String getDeviceIp() {
        return ip;
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }

    /**
     * Rejects null, empty and unmapped keys, which ensures keyMappings.get in CommandThread.run
     * finds a value to unbox.
     */
    private boolean isButtonTransmitValid(String button) {
        return button != null
                && button.length() > 0
                && keyMappings.containsKey(button);
    }

    /**
     * Sends one command; it reads and writes the enclosing remote's port and isConnected fields.
     */
    class CommandThread implements Runnable {
        private final String keyCodeOnRemote;

        CommandThread(String key) {
            keyCodeOnRemote = key;
        }

        @Override
        public void run() {
            int command = keyMappings.get(keyCodeOnRemote);

            // With no known port, this send doubles as the port probe.
            if (port == UNKNOWN) {
                obtainPortFromFirstMessage(command);
            } else {
                Bundle bundle = new Bundle();
                try {
                    sendCommandToPort(command, port);
                    EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "send_key_event", "success sending key", "true");
                } catch (IOException e) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "send_key_event", e.getMessage(), "false");
                    // After a failure on a known port, presses are refused until connect runs
                    // again, and the next press after that probes both ports.
                    isConnected = false;
                    port = UNKNOWN;
                }
            }
        }

        /**
         * Sends to MAIN_PORT and, only if that throws, to LEGACY_PORT; the first port that works
         * is stored, and try_v in the logged bundle records which attempt worked (1 or 2) or -1
         * when both failed.
         */
        private void obtainPortFromFirstMessage(int command) {
            Bundle bundle = new Bundle();
            try {
                // port 49160
                sendCommandToPort(command, MAIN_PORT);
                bundle.putString("try_v", "1");
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "send_key_event", "success sending key", "true");
                port = MAIN_PORT;
                return;
            } catch (IOException e) {
                // fall back to the legacy port
            }

            try {
                // legacy port
                sendCommandToPort(command, LEGACY_PORT);
                bundle.putString("try_v", "2");
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "send_key_event", "success sending key", "true");
                port = LEGACY_PORT;
            } catch (IOException e) {
                bundle.putString("try_v", "-1");
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "send_key_event", "failed sending key", "false");
                isConnected = false;
                port = UNKNOWN;
            }
        }

        /**
         * Builds an 8-byte key message, then on a new socket with a 1000 ms connect timeout waits
         * out the handshake and writes the message twice.
         */
        private void sendCommandToPort(int command, int port) throws IOException {
            byte[] keyMessage = new byte[8];

            keyMessage[0] = 0x04;
            keyMessage[1] = 0x01;
            keyMessage[2] = 0x00;
            keyMessage[3] = 0x00;
            keyMessage[4] = 0x00;
            keyMessage[5] = 0x00;
            // Integer division runs before Math.floor, so for DPAD_UP (16) byte 6 is 16/16 + 0xE0
            // = 0xE1 and byte 7 is 16 % 16 = 0; for key 5 (53) they are 3 + 0xE0 = 0xE3 and 5.
            keyMessage[6] = (byte) Math.floor(command / 16 + 0xe0);
            keyMessage[7] = (byte) (command % 16);

            Socket socket = new Socket();
            // A connect that does not finish within 1000 ms throws SocketTimeoutException, an
            // IOException that both callers handle as a failed send.
            socket.connect(new InetSocketAddress(ip, port), 1000);
            OutputStream out = socket.getOutputStream();
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

            // echo the handshake back until the box sends a message of at least 24 bytes
            for (int n = 12; ; ) {
                byte[] buf = new byte[100];
                if (in.read(buf) < 24) {
                    // The first short reply is answered with its first 12 bytes, and each later
                    // short reply with just its first byte.
                    out.write(buf, 0, n);
                    n = 1;
                } else {
                    break;
                }
            }

            // key down, then key up
            out.write(keyMessage);
            // Clearing byte 1 turns the key-down message (0x01) into the key-up message (0x00); no
            // other byte changes.
            keyMessage[1] = 0x00;
            out.write(keyMessage);
            socket.close();
        }
    }
}
