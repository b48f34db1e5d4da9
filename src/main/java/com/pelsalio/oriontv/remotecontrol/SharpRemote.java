/*
 * Controls a Sharp TV over a raw TCP socket on port 10002. `connect` probes the port once on a
 * background thread and reports the result through the callback. After that, each button press is
 * looked up in `keyMappings` and handed to a new `CommandThread`. The thread turns the mapped
 * value into a command string ending in a carriage return, then opens its own socket and writes
 * the command. It reads one reply chunk and logs the outcome to Firebase Analytics. The
 * `isConnected` flag is shared between these threads and gates both `connect` and
 * `tryToTransmitButton`.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.model.RemoteButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SharpRemote implements IRemoteControl {

    private static final int port = 10002;
    /**
     * The values are either plain numbers or ready-made prefix-plus-digit commands such as
     * "MUTE0". `CommandThread.run` turns the plain numbers into "RCKY" commands.
     */
    private static Map<String, String> keyMappings;

    private boolean isConnected = false;
    /**
     * Only changed through `updateConnectionRetries` and `resetConnectionRetries`; this class
     * never reads it itself.
     */
    private int connectionRetries = 0;
    private FirebaseAnalytics firebaseAnalytics;

    private String host;
    private String deviceName;

    static {
        keyMappings = new HashMap<>();
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "12");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "14");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "15");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "16");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "17");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "18");
        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "19");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "20");
        keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "21");
        keyMappings.put(ButtonKeyCode.MEDIA_RECORD.getValue(), "22");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "MUTE0");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "32");
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "33");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "39");
        keyMappings.put(ButtonKeyCode.SETTINGS.getValue(), "23");
        keyMappings.put(ButtonKeyCode.SLEEP.getValue(), "24");
        keyMappings.put(ButtonKeyCode.CC.getValue(), "27");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "38");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "40");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "CHUP1");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "CHDW1");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "41");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "42");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "43");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "44");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "45");
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "46");
        keyMappings.put(ButtonKeyCode.THREE_D.getValue(), "58");
        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), "59");
        keyMappings.put(ButtonKeyCode.AVR_INPUT.getValue(), "28");
        keyMappings.put(ButtonKeyCode.VIEW.getValue(), "28");
        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "0");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "1");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "2");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "3");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "4");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "5");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "6");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "7");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "8");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "9");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOT.getValue(), "10");
        keyMappings.put(ButtonKeyCode.DISPLAY.getValue(), "13");
        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "50");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "51");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "52");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "53");
        keyMappings.put(ButtonKeyCode.FREEZE.getValue(), "54");
    }

    @Override
    public void init(Context context) {
        // The context must be an `Orchestrator`, otherwise the cast throws `ClassCastException`.
        setFirebaseAnalytics((Orchestrator) context);
    }

    @Override
    public void start() {
    }

    private void setFirebaseAnalytics(Orchestrator context) {
        if (context != null && firebaseAnalytics == null) {
            firebaseAnalytics = context.getFirebaseAnalyticsInstance();
        }
    }

    @Override
    public void connect(String host, Context context, ICallback connectionFinishCallback) {
        setFirebaseAnalytics((Orchestrator) context);
        this.host = host;

        // While the flag is true a new `connect` starts no probe and never calls its callback,
        // though `host` has already been replaced above.
        if (!isConnected) {
            // The blocking socket connect runs off the caller's thread, so the callback is invoked
            // on this new thread.
            new Thread() {
                @Override
                public void run() {
                    tryToConnect(connectionFinishCallback);
                }
            }.start();
        }
    }

    private void tryToConnect(ICallback connectionFinishCallback) {
        Bundle bundle = new Bundle();
        // Set before the attempt, so while the probe is in flight `isConnected()` already reports
        // true. Repeated `connect` calls are therefore skipped and buttons are accepted during
        // that time.
        isConnected = true;
        Socket socket = new Socket();
        try {
            // The socket is only a reachability probe with a 1000 ms timeout; it is closed right
            // after, and commands open their own sockets.
            socket.connect(new InetSocketAddress(host, port), 1000);
        } catch (IOException e) {
            bundle.putString("open_socket", "failed to connect");
            isConnected = false;
        } finally {
            // A failure while closing also counts as a failed connection, even if the connect
            // itself succeeded.
            try {
                socket.close();
            } catch (IOException e) {
                bundle.putString("close_socket", "failed close socket");
                isConnected = false;
            }
        }

        if (isConnected) {
            bundle.putString("open_socket", "succeed open socket");
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", "succeed connecting", "true");
            connectionFinishCallback.onSuccess();
        } else {
            EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "open_connect_event", "failed connecting", "false");
            connectionFinishCallback.onFailure();
        }

    }

    @Override
    public void stop() {
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {

        if (!isConnected()) {
            return false;
        }
        return sendCommand(button.getKeyCode());
    }

    private boolean sendCommand(String keyCode) {
        if (isButtonTransmitValid(keyCode)) {
            // Each accepted press gets its own thread and socket, so the order of two quick
            // presses on the wire is not guaranteed.
            CommandThread command = new CommandThread(keyCode);
            new Thread(command).start();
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
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String getDeviceIp() {
        return host;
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

    private boolean isButtonTransmitValid(String keyCode) {
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    /**
     * Runs one button press. It maps the app code to the remote value, formats that value into a
     * command and sends it. The outcome is logged with the original, mapped and formatted values.
     */
    class CommandThread implements Runnable {

        private final String keyCodeOnRemote;

        CommandThread(String keyCode) {
            // Looked up at construction, on the caller's thread.
            this.keyCodeOnRemote = keyMappings.get(keyCode);
        }

        @Override
        public void run() {
            String command = keyCodeOnRemote;

            // Returns without sending or logging if the key code has no mapping.
            if (command == null) {
                return;
            }
            // For example "12" is padded to "12  " and becomes "RCKY12  "; values such as "MUTE0"
            // skip this step.
            if (TextUtils.isDigitsOnly(command)) {
                command = "RCKY" + formatNumber(command);
            }
            // Calls this inner class's own `sendCommand(String)`, which shadows the outer method
            // of the same name.
            sendCommand(command);
        }

        private void sendCommand(String keyCode) {

            Bundle bundle = new Bundle();
            bundle.putString("button_value", keyCodeOnRemote);
            bundle.putString("mapped_button_value", keyCode);

            String formattedKeyCode = formatCommand(keyCode);
            bundle.putString("formatted_button_value", formattedKeyCode);

            byte[] bytes = new byte[1024];
            // Stays true whenever no exception occurs, even if the read returns -1 because the TV
            // closed the stream without replying.
            boolean connected = true;
            // Logged as "res_length": 0 if an exception struck before the read, otherwise the byte
            // count returned by `read`.
            int res = 0;

            Socket socket = new Socket();
            try {
                // Every command opens a new connection with a 1000 ms connect timeout, and closes
                // it in the `finally` block.
                socket.connect(new InetSocketAddress(host, port), 1000);
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                DataInputStream dis = new DataInputStream(socket.getInputStream());

                byte[] commandBytes = formattedKeyCode.getBytes(StandardCharsets.UTF_8);

                dos.write(commandBytes);

                // Only one read is made, of at most 1024 bytes; the reply content itself is never
                // inspected.
                res = dis.read(bytes);
            } catch (IOException e) {
                e.printStackTrace();
                connected = false;
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            bundle.putString("res_length", String.valueOf(res));
            if (connected) {
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "send_key_event", "success sending key", "true");
            } else {
                EventsHelper.saveLogEvent(firebaseAnalytics, bundle, "send_key_event", "failed sending key", "false");
            }
        }

        // commands are 4-char prefix plus space-padded number, terminated by CR
        private String formatCommand(String keyCode) {
            // Input that already ends in a carriage return is returned unchanged. For example
            // "MUTE0" becomes "MUTE" plus "0   " plus a carriage return. "RCKY12  " only gains the
            // carriage return, because its number part "12  " contains spaces.
            if (!keyCode.endsWith("\r")) {
                // The string must have at least four characters, or `substring` throws; every
                // value reaching here has at least five.
                String numberPart = keyCode.substring(4);
                if (TextUtils.isDigitsOnly(numberPart)) {
                    keyCode = keyCode.substring(0, 4) + formatNumber(numberPart);
                }
                keyCode += "\r";
            }
            return keyCode;
        }

        private String formatNumber(String strNumber) {
            return padSpaces(strNumber, 4);
        }

        /**
         * Right-pads with spaces up to `length`: "12" becomes "12  ", while "1234" or longer is
         * returned as is.
         */
        private String padSpaces(String str, int length) {
            if (str.length() >= length) {
                return str;
            }

            StringBuilder builder = new StringBuilder();
            builder.append(str);
            while (builder.length() < length) {
                builder.append(' ');
            }

            return builder.toString();
        }
    }
}
