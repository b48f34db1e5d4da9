/*
 * Maps app button key codes onto Philips key names and sends them through a PhilipsService that
 * each instance holds. connect creates the service only if none exists, copies the service's
 * pairing listener, and then starts the service with the caller's callback. There is no app-launch
 * table, so transmission succeeds only for codes in keyMappings, and only while the service
 * reports connected. The device address is read back from the service, not stored here.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.PhilipsService;
import com.pelsalio.oriontv.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Philips processing branch.
 */

public class PhilipsRemote implements IRemoteControl {
    /**
     * Key mapping.
     */
    private static Map<String, String> keyMappings = new HashMap<String, String>() {{

        // A code missing here, such as the app shortcuts that have no Philips entry, makes
        // tryToTransmitButton return false.
        put(ButtonKeyCode.STANDBY.getValue(), "Standby");
        put(ButtonKeyCode.VOLUME_MUTE.getValue(), "Mute");
        put(ButtonKeyCode.VOLUME_UP.getValue(), "VolumeUp");
        put(ButtonKeyCode.VOLUME_DOWN.getValue(), "VolumeDown");
        put(ButtonKeyCode.CHANNEL_UP.getValue(), "ChannelStepUp");
        put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "ChannelStepDown");
        put(ButtonKeyCode.MEDIA_PLAY.getValue(), "Play");
        put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "Pause");
        put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), "PlayPause");
        put(ButtonKeyCode.MEDIA_STOP.getValue(), "Stop");
        put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "FastForward");
        put(ButtonKeyCode.MEDIA_REWIND.getValue(), "Rewind");
        put(ButtonKeyCode.MEDIA_NEXT.getValue(), "Next");
        put(ButtonKeyCode.MEDIA_PREV.getValue(), "Previous");
        put(ButtonKeyCode.DPAD_UP.getValue(), "CursorUp");
        put(ButtonKeyCode.DPAD_DOWN.getValue(), "CursorDown");
        put(ButtonKeyCode.DPAD_LEFT.getValue(), "CursorLeft");
        put(ButtonKeyCode.DPAD_RIGHT.getValue(), "CursorRight");
        put(ButtonKeyCode.ENTER.getValue(), "Confirm");
        put(ButtonKeyCode.BACK.getValue(), "Back");
        put(ButtonKeyCode.SEARCH.getValue(), "Find");
        put(ButtonKeyCode.PROG_RED.getValue(), "RedColour");
        put(ButtonKeyCode.PROG_GREEN.getValue(), "GreenColour");
        put(ButtonKeyCode.PROG_YELLOW.getValue(), "YellowColour");
        put(ButtonKeyCode.PROG_BLUE.getValue(), "BlueColour");
        put(ButtonKeyCode.HOME.getValue(), "Home");
        put(ButtonKeyCode.SETTINGS.getValue(), "Options");
        put(ButtonKeyCode.KEYCODE_0.getValue(), "Digit0");
        put(ButtonKeyCode.KEYCODE_1.getValue(), "Digit1");
        put(ButtonKeyCode.KEYCODE_2.getValue(), "Digit2");
        put(ButtonKeyCode.KEYCODE_3.getValue(), "Digit3");
        put(ButtonKeyCode.KEYCODE_4.getValue(), "Digit4");
        put(ButtonKeyCode.KEYCODE_5.getValue(), "Digit5");
        put(ButtonKeyCode.KEYCODE_6.getValue(), "Digit6");
        put(ButtonKeyCode.KEYCODE_7.getValue(), "Digit7");
        put(ButtonKeyCode.KEYCODE_8.getValue(), "Digit8");
        put(ButtonKeyCode.KEYCODE_9.getValue(), "Digit9");
        put(ButtonKeyCode.INFO.getValue(), "Info");
        put(ButtonKeyCode.ADJUST.getValue(), "Adjust");
        put(ButtonKeyCode.WATCH_TV.getValue(), "WatchTV");
        put(ButtonKeyCode.VIEW.getValue(), "Viewmode");
        put(ButtonKeyCode.TELE_TXT.getValue(), "Teletext");
        put(ButtonKeyCode.SUBTITLE.getValue(), "Subtitle");
        put(ButtonKeyCode.TV.getValue(), "Source");
        put(ButtonKeyCode.MEDIA_RECORD.getValue(), "Record");
        put(ButtonKeyCode.ONLINE.getValue(), "Online");

    }};

    /**
     * Null before the first connect and after disconnect; isConnected and getDeviceIp both check
     * for null before using it.
     */
    private PhilipsService philipsService;
    /**
     * Copied from the service on each connect and not cleared by disconnect, so getPairingListener
     * can still return it afterwards.
     */
    private CustomizedPairingFragment.Listener pairingListener;
    private int connectionRetries = 0;

    private String deviceName;

    /**
     * Does nothing; all setup happens in connect.
     */
    public void init(Context context) {

    }

    @Override
    public void connect(String ip, Context context, ICallback callback) {
        // inicjalizacja service
        if (philipsService == null) {
            // The ip argument only matters when a new service is created; until disconnect clears
            // the service, later calls keep using the original host.
            this.philipsService = new PhilipsService(ip, context);
        }

        // Read again on every connect, including with a reused service, so the stored listener
        // follows whatever the service currently supplies.
        pairingListener = philipsService.getPairingListener();

        // Called on every connect, so repeat calls start the service again with the new callback.
        philipsService.init(callback);
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        String action;
        String value;


        // This check comes first so a null service is never used after disconnect.
        if (!isConnected()) {
            return false;
        }

        value = remoteButton.getKeyCode();

        // Check to see if this is known/implemented keyCode
        if (isButtonTransmitValid(value)) {
            // get cannot return null here, because validation already confirmed the key is present
            // and no value in the table is null.
            action = keyMappings.get(value);
            philipsService.sendCommand(action);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns false for a null code, an empty code, or any code without a Philips key name.
     */
    private boolean isButtonTransmitValid(String value) {
        return (value != null)
                && (value.length() > 0)
                && (keyMappings.containsKey(value));
    }

    @Override
    public void start() {
    }

    @Override
    public boolean isConnected() {
        // The short-circuit stops isConnected from being called on a null service.
        return philipsService != null && philipsService.isConnected();
    }


    @Override
    public void stop() {
    }

    /**
     * Only the service reference is dropped; the pairing listener, device name and retry count are
     * kept.
     */
    public void disconnect() {
        philipsService = null;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    @Override
    public String getDeviceIp() {
        // The address comes from the service, so it matches the host that was used when the
        // service was first created.
        if (philipsService != null) {
            return philipsService.getHost();
        }
        // An empty string rather than null is returned when there is no service.
        return "";
    }

    @Override
    public int getConnectionRetries() {
        // Only the two methods below change this count; nothing here uses it to limit connect
        // attempts.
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
     * Returns null until the first connect, and afterwards returns the listener copied at the most
     * recent connect.
     */
    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }
}
