/*
 * Translates app button codes into commands for a TV service object and forwards them to it.
 * `init` fills a per-instance table mapping each `ButtonKeyCode` value either to a code-set/code
 * pair, sent with `sendCommand`, or to an app entry with namespace, app id and optional message,
 * sent with `launchApp`. The table stays null until `init` runs. `connect` creates the service
 * once and reuses it until `disconnect` drops it. Connection state, host and pairing listener all
 * come from that service.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.VizioService;
import com.pelsalio.oriontv.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;

public class VizioRemote implements IRemoteControl {
    private String deviceName;
    /**
     * Built per instance in `init`; calling `init` again replaces it with a fresh table.
     */
    private Map<String, VizioButtonData> keyMappings;
    private int connectionRetries = 0;

    private VizioService vizioService;
    /**
     * Copied from the service on each `connect` and exposed through `getPairingListener`.
     */
    private CustomizedPairingFragment.Listener pairingListener;

    @Override
    public void init(Context context) {
        // Plain entries use the two-argument constructor, which leaves `isApp` false.
        keyMappings = new HashMap<>();
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), new VizioButtonData(2, 0));
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), new VizioButtonData(2, 1));
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), new VizioButtonData(2, 2));
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), new VizioButtonData(2, 3));

        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), new VizioButtonData(3, 0));
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), new VizioButtonData(3, 1));
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), new VizioButtonData(3, 2));
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), new VizioButtonData(3, 3));
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), new VizioButtonData(3, 5));

        keyMappings.put(ButtonKeyCode.BACK.getValue(), new VizioButtonData(4, 0));
        keyMappings.put(ButtonKeyCode.SMARTCAST.getValue(), new VizioButtonData(4, 3));
        keyMappings.put(ButtonKeyCode.CC.getValue(), new VizioButtonData(4, 4));
        keyMappings.put(ButtonKeyCode.INFO.getValue(), new VizioButtonData(4, 6));
        keyMappings.put(ButtonKeyCode.MENU.getValue(), new VizioButtonData(4, 8));
        keyMappings.put(ButtonKeyCode.HOME.getValue(), new VizioButtonData(4, 15));

        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), new VizioButtonData(5, 0));
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), new VizioButtonData(5, 1));
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), new VizioButtonData(5, 4));

        keyMappings.put(ButtonKeyCode.VIEW.getValue(), new VizioButtonData(6, 0));
        keyMappings.put(ButtonKeyCode.PIC_SIZE.getValue(), new VizioButtonData(6, 2));
        keyMappings.put(ButtonKeyCode.INPUT_NEXT.getValue(), new VizioButtonData(7, 1));

        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), new VizioButtonData(8, 0));
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), new VizioButtonData(8, 1));
        keyMappings.put(ButtonKeyCode.LAST_CHANNEL.getValue(), new VizioButtonData(8, 2));

        keyMappings.put(ButtonKeyCode.EXIT.getValue(), new VizioButtonData(9, 0));

        keyMappings.put(ButtonKeyCode.POWER.getValue(), new VizioButtonData(11, 2));

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), new VizioButtonData(0, 48));
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), new VizioButtonData(0, 49));
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), new VizioButtonData(0, 50));
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), new VizioButtonData(0, 51));
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), new VizioButtonData(0, 52));
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), new VizioButtonData(0, 53));
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), new VizioButtonData(0, 54));
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), new VizioButtonData(0, 55));
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), new VizioButtonData(0, 56));
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), new VizioButtonData(0, 57));

        // App entries use the four-argument constructor. Their `codeSet` and `code` stay 0, and
        // only `isApp` routes them to `launchApp`.
        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), new VizioButtonData(3, "1", null, true));
        keyMappings.put(ButtonKeyCode.VUDU.getValue(), new VizioButtonData(4, "31", "https://my.vudu.com/castReceiver/index.html?launch-source=app-icon", true));
        keyMappings.put(ButtonKeyCode.YOUTUBE.getValue(), new VizioButtonData(5, "1", null, true));
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void connect(String address, Context context, ICallback onConnectionFinishCallback) {
        // The `address` and `context` are used only when no service exists yet; once one exists,
        // later calls reuse it until `disconnect` clears it.
        if (vizioService == null) {
            vizioService = new VizioService(address, context);
        }
        // The listener is captured before the connection attempt starts.
        pairingListener = vizioService.getPairingListener();
        vizioService.connect(onConnectionFinishCallback);
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        if (!isConnected()) {
            return false;
        }

        String buttonKeyCode = remoteButton.getKeyCode();
        if (isButtonTransmitValid(buttonKeyCode)) {
            VizioButtonData buttonData = keyMappings.get(buttonKeyCode);
            if (buttonData == null) {
                return false;
            }

            // Trace: VOLUME_UP maps to `sendCommand(5, 1)`, while YOUTUBE maps to `launchApp(5,
            // "1", null)`.
            if (buttonData.isApp) {
                vizioService.launchApp(buttonData.nameSpace, buttonData.appId, buttonData.message);
            } else {
                vizioService.sendCommand(buttonData.codeSet, buttonData.code);
            }
            // True means the command was handed to the service, not that the TV confirmed it.
            return true;
        }
        return false;
    }

    private boolean isButtonTransmitValid(String buttonKeyCode) {
        // Null, empty or unmapped key codes make `tryToTransmitButton` return false without
        // contacting the service.
        return buttonKeyCode != null && buttonKeyCode.length() > 0 && keyMappings.containsKey(buttonKeyCode);
    }

    @Override
    public boolean isConnected() {
        // After `disconnect` the service is null, so this reports not connected.
        return vizioService != null && vizioService.isConnected();
    }

    @Override
    public void disconnect() {
        // Only the reference is dropped; nothing is called on the service. The next `connect`
        // builds a new service from the address it is given.
        this.vizioService = null;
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
        if (vizioService != null) {
            return vizioService.getHost();
        }
        // Returns an empty string rather than null when no service exists.
        return "";
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        connectionRetries += 1;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }

    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }

    /**
     * Holds one of two shapes, a code-set/code pair or an app launch, and `isApp` tells
     * `tryToTransmitButton` which fields apply.
     */
    private class VizioButtonData {
        private int codeSet;
        private int code;

        private boolean isApp = false;
        private int nameSpace;
        private String appId;
        private String message;

        VizioButtonData(int codeSet, int code) {
            this.codeSet = codeSet;
            this.code = code;
        }

        VizioButtonData(int nameSpace, String appId, String message, boolean isApp) {
            this.nameSpace = nameSpace;
            this.appId = appId;
            this.message = message;
            this.isApp = isApp;
        }
    }
}
