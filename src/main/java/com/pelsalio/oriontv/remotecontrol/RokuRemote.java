/*
 * Sends remote-control button presses to a Roku device over plain HTTP on port 8060. The device is
 * a remote that `connect` (step 1) marks as reachable, using one GET request to
 * `/query/device-info`. Its buttons go through `tryToTransmitButton` (step 2), which looks up each
 * app button code in the static `keyMappings` table. The result is passed to `sendCommand`, which
 * either POSTs a keypress or launches an app by numeric id. All requests are asynchronous OkHttp
 * calls, and their results are only logged to Firebase Analytics.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RokuRemote implements IRemoteControl {

    private static final MediaType JSON = MediaType.parse("application/json;charset=UTF-8");
    /**
     * Maps the app's `ButtonKeyCode` values to Roku key names or numeric launch ids. It is filled
     * once in the static block and shared by every instance. Several buttons map to the same
     * target, e.g. `MENU` and `HOME` both send "Home", and `AMAZON` and `AMAZON_PRiME` both send
     * "13".
     */
    private static Map<String, String> keyMappings;

    private final int port = 8060;
    /**
     * Only changed through `updateConnectionRetries` and `resetConnectionRetries`; nothing in this
     * class reads it to decide anything.
     */
    private int connectionRetries = 0;
    private FirebaseAnalytics firebaseAnalytics;

    private String ip;
    /**
     * Written from OkHttp's callback thread in `connect` and cleared by `disconnect`;
     * `tryToTransmitButton` refuses every button while it is false.
     */
    private boolean isConnected;
    private String deviceName;

    public RokuRemote() {

    }

    static {
        keyMappings = new HashMap<>();
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "Home");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "Home");
        keyMappings.put(ButtonKeyCode.MEDIA_REWIND.getValue(), "Rev");
        keyMappings.put(ButtonKeyCode.MEDIA_FAST_FORWARD.getValue(), "Fwd");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY_PAUSE.getValue(), "Play");
        keyMappings.put(ButtonKeyCode.MEDIA_PLAY.getValue(), "Play");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "Select");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "Left");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "Right");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "Down");
        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "Up");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "Back");
        keyMappings.put(ButtonKeyCode.EXIT.getValue(), "Back");
        keyMappings.put(ButtonKeyCode.MEDIA_PREV.getValue(), "InstantReplay");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "Info");
        keyMappings.put(ButtonKeyCode.DELETE.getValue(), "Backspace");
        keyMappings.put(ButtonKeyCode.SEARCH.getValue(), "Search");

        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "VolumeDown");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "VolumeMute");
        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "VolumeUp");
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "PowerOff");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "ChannelUp");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "ChannelDown");
        keyMappings.put(ButtonKeyCode.INPUT_NEXT.getValue(), "InputTuner");
        keyMappings.put(ButtonKeyCode.HDMI_1.getValue(), "InputHDMI1");
        keyMappings.put(ButtonKeyCode.HDMI_2.getValue(), "InputHDMI2");
        keyMappings.put(ButtonKeyCode.HDMI_3.getValue(), "InputHDMI3");
        keyMappings.put(ButtonKeyCode.HDMI_4.getValue(), "InputHDMI4");
        keyMappings.put(ButtonKeyCode.AVR_INPUT.getValue(), "InputAV1");

        // Values made only of digits are routed by `sendCommand` to the `/launch/` endpoint
        // instead of `/keypress/`.
        keyMappings.put(ButtonKeyCode.NETFLIX.getValue(), "12");
        keyMappings.put(ButtonKeyCode.YOUTUBE.getValue(), "837");
        keyMappings.put(ButtonKeyCode.AMAZON.getValue(), "13");
        keyMappings.put(ButtonKeyCode.AMAZON_PRiME.getValue(), "13");
    }

    @Override
    public void init(Context context) {
        // The context must be an `Orchestrator`, otherwise the cast throws `ClassCastException`.
        setFirebaseAnalytics((Orchestrator) context);
    }

    @Override
    public void connect(String ip, Context context, ICallback onConnectionFinishCallback) {
        setFirebaseAnalytics((Orchestrator) context);
        Bundle params = new Bundle();
        // Stored before the request is sent, because `sendCommand` builds every later URL from
        // this field.
        this.ip = ip;

        String url = "http://" + ip + ":" + port + "/query/device-info";

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        // `enqueue` returns at once, so `connect` finishes before the result is known; the
        // callback later runs on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP response, whatever its status code, counts as connected; the code is
                // only recorded in the logged bundle.
                params.putString("response_code", String.valueOf(response.code()));
                // The body is never read, so closing the response here releases its connection.
                response.close();
                isConnected = true;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "roku_connect_event", "succeed connecting", "true");
                onConnectionFinishCallback.onSuccess();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                isConnected = false;
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "roku_connect_event", "failed to connect", "false");
                call.cancel();
                onConnectionFinishCallback.onFailure();
            }
        });
    }

    private void setFirebaseAnalytics(Orchestrator context) {
        if (context != null && firebaseAnalytics == null) {
            firebaseAnalytics = context.getFirebaseAnalyticsInstance();
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean tryToTransmitButton(RemoteButton button) {

        if (!isConnected()) {
            return false;
        }
        String keyCode = button.getKeyCode();

        // True means the request was queued, not that the device received it.
        if (isButtonTransmitValid(keyCode)) {
            sendCommand(keyMappings.get(keyCode));
            return true;
        }
        return false;
    }

    private void sendCommand(String key) {

        // numeric keys are app ids to launch, the rest are key presses
        String url;
        if (TextUtils.isDigitsOnly(key)) {
            url = "http://" + ip + ":" + port + "/launch/" + key;
        } else {
            url = "http://" + ip + ":" + port + "/keypress/" + key;
        }

        final Bundle params = new Bundle();

        OkHttpClient client = new OkHttpClient();

        // `post()` needs a body, so an empty one is built; the null media type means no content
        // type is attached.
        RequestBody body = RequestBody.create("", null);

        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Nothing waits for this call, and its outcome only reaches analytics.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                params.putString("response_code", String.valueOf(response.code()));
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_roku_event", "success sending key", "true");
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                EventsHelper.saveLogEvent(firebaseAnalytics, params, "send_roku_event", e.getMessage(), "false");
                call.cancel();
            }
        });
    }

    private boolean isButtonTransmitValid(String keyCode) {
        // A null or empty code is rejected before the map lookup; any code missing from
        // `keyMappings` is rejected as well.
        return keyCode != null && keyCode.length() > 0 && keyMappings.containsKey(keyCode);
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }


    @Override
    public void disconnect() {
        // Only clears the flag; no request is sent to the device.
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

}
