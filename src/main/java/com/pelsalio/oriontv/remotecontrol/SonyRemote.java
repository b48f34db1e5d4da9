/*
 * Controls a TV through a SonyService: connect builds the service, hands it the callback and keeps
 * its pairing listener. Each button press is translated through a static table of command names
 * before the service sends it. A press goes out only when the remote is connected, the key is in
 * the table and the command name is also in the service's IRC code map, which init asks the
 * service to fetch. Connection state lives in the service, so disconnect simply drops it and the
 * next connect creates a new one.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.SonyService;
import com.pelsalio.oriontv.ui.connect.CustomizedPairingFragment;

import java.util.HashMap;
import java.util.Map;

public class SonyRemote implements IRemoteControl {
    private SonyService sonyService;
    private String deviceName;
    /**
     * Maps the app's button key strings to command names; a key missing here is never sent.
     */
    private static Map<String, String> keyMappings = new HashMap<>();
    private int connectionRetries = 0;
    /**
     * Taken from the service on each connect and kept after disconnect, so getPairingListener
     * returns the most recent service's listener.
     */
    private CustomizedPairingFragment.Listener pairingListener;

    static {
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "Power");
        keyMappings.put(ButtonKeyCode.TV.getValue(), "Input");
        keyMappings.put(ButtonKeyCode.SYNC_MENU.getValue(), "SyncMenu");
        keyMappings.put(ButtonKeyCode.HDMI_1.getValue(), "Hdmi1");
        keyMappings.put(ButtonKeyCode.HDMI_2.getValue(), "Hdmi2");
        keyMappings.put(ButtonKeyCode.HDMI_3.getValue(), "Hdmi3");
        keyMappings.put(ButtonKeyCode.HDMI_4.getValue(), "Hdmi4");

        keyMappings.put(ButtonKeyCode.KEYCODE_0.getValue(), "Num0");
        keyMappings.put(ButtonKeyCode.KEYCODE_1.getValue(), "Num1");
        keyMappings.put(ButtonKeyCode.KEYCODE_2.getValue(), "Num2");
        keyMappings.put(ButtonKeyCode.KEYCODE_3.getValue(), "Num3");
        keyMappings.put(ButtonKeyCode.KEYCODE_4.getValue(), "Num4");
        keyMappings.put(ButtonKeyCode.KEYCODE_5.getValue(), "Num5");
        keyMappings.put(ButtonKeyCode.KEYCODE_6.getValue(), "Num6");
        keyMappings.put(ButtonKeyCode.KEYCODE_7.getValue(), "Num7");
        keyMappings.put(ButtonKeyCode.KEYCODE_8.getValue(), "Num8");
        keyMappings.put(ButtonKeyCode.KEYCODE_9.getValue(), "Num9");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOT.getValue(), "Dot(.)");

        keyMappings.put(ButtonKeyCode.CC.getValue(), "CC");

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "Red");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "Green");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "Yellow");
        keyMappings.put(ButtonKeyCode.PROG_BLUE.getValue(), "Blue");

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "Up");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "Down");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "Right");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "Left");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "Confirm");

        keyMappings.put(ButtonKeyCode.HELP.getValue(), "Help");
        keyMappings.put(ButtonKeyCode.DISPLAY.getValue(), "Display");
        keyMappings.put(ButtonKeyCode.SETTINGS.getValue(), "Options");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "Back");
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "Home");

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "VolumeUp");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "VolumeDown");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "Mute");
        keyMappings.put(ButtonKeyCode.MUSIC.getValue(), "Audio");

        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "ChannelUp");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "ChannelDown");

        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "Play");
        keyMappings.put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "Pause");
        keyMappings.put(ButtonKeyCode.MEDIA_STOP.getValue(), "Stop");

        keyMappings.put(ButtonKeyCode.FLASH_PLUS.getValue(), "FlashPlus");
        keyMappings.put(ButtonKeyCode.FLASH_MINUS.getValue(), "FlashMinus");

        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "Prev");
        keyMappings.put(ButtonKeyCode.MEDIA_NEXT.getValue(), "Next");
    }

    @Override
    public void init(Context context) {
        // Skipped when there is no connected service; sonyService may be null here.
        if (isConnected()) {
            sonyService.fetchIrcCodesFromTv();
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void connect(String host, Context context,  ICallback callback) {
        // The service is built only on the first connect after construction or disconnect; later
        // calls reuse it, so a changed host reaches it only through the setHost branch below, and
        // a changed device name never does.
        if (sonyService == null) {
            // Falls back to "SonyTV" when no name has been set.
            String name = getDeviceName() == null ? "SonyTV" : getDeviceName();
            sonyService = new SonyService(host, name, context);
        }

        // Once the count set by callers through updateConnectionRetries is above two, every ":80"
        // in the host is removed and the service is updated; with a count of 3, a host "tv:80"
        // becomes "tv".
        if (connectionRetries > 2 && host.contains(":80")) {
            host = host.replace(":80","");
            sonyService.setHost(host);
        }

        pairingListener = sonyService.getPairingListener();
        sonyService.connect(callback);
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        if (!isConnected()) {
            return false;
        }

        String keyCodeOnRemote = remoteButton.getKeyCode();

        if (isButtonTransmitValid(keyCodeOnRemote)) {
            String command = keyMappings.get(keyCodeOnRemote);
            // A mapped key is still refused unless the service's code map also holds its name;
            // true means only that the command was handed to the service.
            if (sonyService.getIrcCodes().containsKey(command)) {
                sonyService.sendCommand(command);
                return true;
            }
        }

        return false;
    }

    private boolean isButtonTransmitValid(String button) {
        return button != null
                && button.length() > 0
                && keyMappings.containsKey(button);
    }

    @Override
    public boolean isConnected() {
        // Null-checked because disconnect discards the service.
        return sonyService != null && sonyService.isConnected();
    }

    @Override
    public void disconnect() {
        // Dropping the service makes isConnected false and makes the next connect build a new
        // service.
        sonyService = null;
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
        // Returns an empty string, not null, while no service exists.
        if(sonyService != null)
            return sonyService.getHost();
        return "";
    }

    @Override
    public int getConnectionRetries() {
        return connectionRetries;
    }

    @Override
    public void updateConnectionRetries() {
        // connect reads this count to decide when to strip ":80" from the host.
        connectionRetries++;
    }

    @Override
    public void resetConnectionRetries() {
        connectionRetries = 0;
    }

    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }
}
