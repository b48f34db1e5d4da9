/*
 * Translates app button key codes into Panasonic command names or app identifiers and sends them
 * through a PanasonicService that each instance holds. connect stores the address, creates the
 * service only if none exists, and asks it for a host response through the caller's callback.
 * tryToTransmitButton works only once isConnected reports true, which needs a service that itself
 * reports connected. It then routes each code to sendCommand or launchApp, depending on which
 * table holds it. disconnect drops the service, so the next connect builds a new one for the
 * address it is given.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.PanasonicService;

import java.util.HashMap;
import java.util.Map;

/**
 * Panasonic processing branch.
 */

public class PanasonicRemote implements IRemoteControl {
    /**
     * App ID mapping.
     */
    private static Map<String, String> appMappings = new HashMap<String, String>() {{
        // Codes in this table are dispatched through launchApp instead of sendCommand, and each
        // value is passed to the service unchanged.
        put(ButtonKeyCode.NETFLIX.getValue(), "0010000200000001");
        put(ButtonKeyCode.YOUTUBE.getValue(), "0070000200180001");
        put(ButtonKeyCode.AMAZON.getValue(), "0010000100180001");
    }};

    /**
     * Key mapping.
     */
    private static Map<String, String> keyMappings = new HashMap<String, String>() {{
        // This table is checked before appMappings, so a code placed in both tables would always
        // be sent as a key command and would never launch an app.
        put(ButtonKeyCode.THREE_D.getValue(), "NRC_3D-ONOFF");
        put(ButtonKeyCode.APP_LIST.getValue(), "NRC_APPS-ONOFF");
        put(ButtonKeyCode.ASPECT.getValue(), "NRC_ASPECT-ONOFF");
        put(ButtonKeyCode.BACK.getValue(), "NRC_RETURN-ONOFF");
        put(ButtonKeyCode.PROG_BLUE.getValue(), "NRC_BLUE-ONOFF");
        put(ButtonKeyCode.EXIT.getValue(), "NRC_CANCEL-ONOFF");
        put(ButtonKeyCode.CC.getValue(), "NRC_CC-ONOFF");
        put(ButtonKeyCode.CHAT.getValue(), "NRC_CHAT_MODE-ONOFF");
        put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "NRC_CH_DOWN-ONOFF");
        put(ButtonKeyCode.TV.getValue(), "NRC_CHG_INPUT-ONOFF");
        put(ButtonKeyCode.NETWORK.getValue(), "NRC_CHG_NETWORK-ONOFF");
        put(ButtonKeyCode.CHANNEL_UP.getValue(), "NRC_CH_UP-ONOFF");
        put(ButtonKeyCode.KEYCODE_0.getValue(), "NRC_D0-ONOFF");
        put(ButtonKeyCode.KEYCODE_1.getValue(), "NRC_D1-ONOFF");
        put(ButtonKeyCode.KEYCODE_2.getValue(), "NRC_D2-ONOFF");
        put(ButtonKeyCode.KEYCODE_3.getValue(), "NRC_D3-ONOFF");
        put(ButtonKeyCode.KEYCODE_4.getValue(), "NRC_D4-ONOFF");
        put(ButtonKeyCode.KEYCODE_5.getValue(), "NRC_D5-ONOFF");
        put(ButtonKeyCode.KEYCODE_6.getValue(), "NRC_D6-ONOFF");
        put(ButtonKeyCode.KEYCODE_7.getValue(), "NRC_D7-ONOFF");
        put(ButtonKeyCode.KEYCODE_8.getValue(), "NRC_D8-ONOFF");
        put(ButtonKeyCode.KEYCODE_9.getValue(), "NRC_D9-ONOFF");
        put(ButtonKeyCode.DIGA.getValue(), "NRC_DIGA_CTL-ONOFF");
        put(ButtonKeyCode.DISPLAY.getValue(), "NRC_DISP_MODE-ONOFF");
        put(ButtonKeyCode.DPAD_DOWN.getValue(), "NRC_DOWN-ONOFF");
        put(ButtonKeyCode.ENTER.getValue(), "NRC_ENTER-ONOFF");
        put(ButtonKeyCode.EZ_SYNC.getValue(), "NRC_EZ_SYNC-ONOFF");
        put(ButtonKeyCode.FAV.getValue(), "NRC_FAVORITE-ONOFF");
        put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "NRC_FF-ONOFF");
        put(ButtonKeyCode.GAME.getValue(), "NRC_GAME-ONOFF");
        put(ButtonKeyCode.PROG_GREEN.getValue(), "NRC_GREEN-ONOFF");
        put(ButtonKeyCode.GUIDE.getValue(), "NRC_GUIDE-ONOFF");
        put(ButtonKeyCode.HOLD.getValue(), "NRC_HOLD-ONOFF");
        put(ButtonKeyCode.HOME.getValue(), "NRC_HOME-ONOFF");
        put(ButtonKeyCode.INDEX.getValue(), "NRC_INDEX-ONOFF");
        put(ButtonKeyCode.INFO.getValue(), "NRC_INFO-ONOFF");
        put(ButtonKeyCode.CONNECT.getValue(), "NRC_INTERNET-ONOFF");
        put(ButtonKeyCode.DPAD_LEFT.getValue(), "NRC_LEFT-ONOFF");
        put(ButtonKeyCode.MENU.getValue(), "NRC_MENU-ONOFF");
        put(ButtonKeyCode.MPX.getValue(), "NRC_MPX-ONOFF");
        put(ButtonKeyCode.VOLUME_MUTE.getValue(), "NRC_MUTE-ONOFF");
        put(ButtonKeyCode.NET_BS.getValue(), "NRC_NET_BS-ONOFF");
        put(ButtonKeyCode.NET_CS.getValue(), "NRC_NET_CS-ONOFF");
        put(ButtonKeyCode.NET_TD.getValue(), "NRC_NET_TD-ONOFF");
        put(ButtonKeyCode.OFF_TIMER.getValue(), "NRC_OFFTIMER-ONOFF");
        put(ButtonKeyCode.MEDIA_PAUSE.getValue(), "NRC_PAUSE-ONOFF");
        put(ButtonKeyCode.PICTAI.getValue(), "NRC_PICTAI-ONOFF");
        put(ButtonKeyCode.MEDIA_PLAY.getValue(), "NRC_PLAY-ONOFF");
        put(ButtonKeyCode.P_NR.getValue(), "NRC_P_NR-ONOFF");
        put(ButtonKeyCode.POWER.getValue(), "NRC_POWER-ONOFF");
        put(ButtonKeyCode.PROGRAM.getValue(), "NRC_PROG-ONOFF");
        put(ButtonKeyCode.MEDIA_RECORD.getValue(), "NRC_REC-ONOFF");
        put(ButtonKeyCode.PROG_RED.getValue(), "NRC_RED-ONOFF");
        put(ButtonKeyCode.MEDIA_REWIND.getValue(), "NRC_REW-ONOFF");
        put(ButtonKeyCode.DPAD_RIGHT.getValue(), "NRC_RIGHT-ONOFF");
        put(ButtonKeyCode.R_SCREEN.getValue(), "NRC_R_SCREEN-ONOFF");
        put(ButtonKeyCode.LAST_CHANNEL.getValue(), "NRC_R_TUNE-ONOFF");
        put(ButtonKeyCode.SAP.getValue(), "NRC_SAP-ONOFF");
        put(ButtonKeyCode.SD_CARD.getValue(), "NRC_SD_CARD-ONOFF");
        put(ButtonKeyCode.MEDIA_NEXT.getValue(), "NRC_SKIP_NEXT-ONOFF");
        put(ButtonKeyCode.MEDIA_PREV.getValue(), "NRC_SKIP_PREV-ONOFF");
        put(ButtonKeyCode.SPLIT.getValue(), "NRC_SPLIT-ONOFF");
        put(ButtonKeyCode.MEDIA_STOP.getValue(), "NRC_STOP-ONOFF");
        put(ButtonKeyCode.SUBTITLE.getValue(), "NRC_STTL-ONOFF");
        put(ButtonKeyCode.SETTINGS.getValue(), "NRC_SUBMENU-ONOFF");
        put(ButtonKeyCode.MUSIC.getValue(), "NRC_SURROUND-ONOFF");
        put(ButtonKeyCode.SWAP.getValue(), "NRC_SWAP-ONOFF");
        put(ButtonKeyCode.TELE_TXT.getValue(), "NRC_TEXT-ONOFF");
        put(ButtonKeyCode.DPAD_UP.getValue(), "NRC_UP-ONOFF");
        put(ButtonKeyCode.LINK.getValue(), "NRC_VIERA_LINK-ONOFF");
        put(ButtonKeyCode.VOLUME_DOWN.getValue(), "NRC_VOLDOWN-ONOFF");
        put(ButtonKeyCode.VOLUME_UP.getValue(), "NRC_VOLUP-ONOFF");
        put(ButtonKeyCode.VTOOLS.getValue(), "NRC_VTOOLS-ONOFF");
        put(ButtonKeyCode.PROG_YELLOW.getValue(), "NRC_YELLOW-ONOFF");
    }};


    /**
     * Null until the first connect and again after disconnect; every transmit path goes through
     * isConnected, which guards against the null.
     */
    private PanasonicService panasonicService;
    /**
     * Only ever set through setDeviceName; until that is called, getDeviceName returns null.
     */
    private String deviceName;
    /**
     * The last address passed to connect, returned as is by getDeviceIp even when a reused service
     * was built for an earlier address.
     */
    private String ip;
    /**
     * Changed only by updateConnectionRetries and resetConnectionRetries; this class never reads
     * it to limit its own connect attempts.
     */
    private int connectionRetries = 0;


    /**
     * Does nothing; all setup happens in connect.
     */
    public void init(Context context) {
    }


    @Override
    public void connect(String ip, Context context, ICallback callback) {

        // Stored before the service check, so the recorded address always reflects the latest call
        // even when the service below is reused.
        this.ip = ip;
        // An existing service is kept as is; only disconnect clears it, so a second connect to a
        // different address without disconnecting reuses the first service.
        if (panasonicService == null) {
            this.panasonicService = new PanasonicService(ip, context);
        }
        // Runs on every connect, including repeat calls with a reused service, so each call
        // queries the host again and reports through the callback.
        panasonicService.getResponseFromHost(callback);
    }

    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        String action;
        String value;

        // Returning here keeps the null service from being used after disconnect or before any
        // connect.
        if (!isConnected()) {
            return false;
        }

        // May be null or empty; isButtonTransmitValid rejects both cases before any dispatch.
        value = remoteButton.getKeyCode();

        // Check to see if this is known/implemented keyCode
        if (isButtonTransmitValid(value)) {
            // containsKey is repeated here only to choose the branch; validation has already
            // guaranteed that one of the two tables matches.
            if (keyMappings.containsKey(value)) {
                action = keyMappings.get(value);
                panasonicService.sendCommand(action);
            } else if (appMappings.containsKey(value)) {
                action = appMappings.get(value);
                panasonicService.launchApp(action);
            }
            // True means only that a mapping existed and was handed to the service, not that the
            // television accepted it.
            return true;
        } else {
            return false;
        }

    }

    /**
     * Example: an empty code fails the length test, and a code present in neither table fails the
     * last test, so both return false and nothing is sent.
     */
    private boolean isButtonTransmitValid(String value) {
        return (value != null)
                && (value.length() > 0)
                && (keyMappings.containsKey(value) || appMappings.containsKey(value));
    }

    @Override
    public void start() {
    }

    @Override
    public boolean isConnected() {
        // The service is null before connect and after disconnect, so that state reports not
        // connected instead of failing.
        if (panasonicService != null) {
            return panasonicService.isConnected();
        }
        return false;
    }

    @Override
    public void stop() {
    }

    /**
     * Clears only the service reference; ip, deviceName and the retry count keep their values.
     */
    public void disconnect() {
        panasonicService = null;
    }


    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    @Override
    public String getDeviceIp() {
        return ip;
    }

    /**
     * Callers increment and reset this through the two methods below; this class only stores the
     * count.
     */
    public int getConnectionRetries() {
        return connectionRetries;
    }

    public void updateConnectionRetries() {
        connectionRetries++;
    }

    public void resetConnectionRetries() {
        connectionRetries = 0;
    }
}
