package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.samsung.SamsungSmartTVService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Samsung remote over the TV's websocket remote-control channel (SamsungSmartTVService). The
 * pairing token the TV hands out is kept in the app's settings by the service.
 */
public class SamsungRemote implements IRemoteControl {
    /**
     * wss with the stored token; the TV asks the user to allow the phone when there is none yet.
     */
    private static final int SSL_PORT = 8002;
    /**
     * Plain ws, for older models; tried on every other retry.
     */
    private static final int PORT = 8001;
    /**
     * A socket that has not opened by then counts as a failed attempt.
     */
    private static final long CONNECT_TIMEOUT_MS = 5000;

    /**
     * Maps app button codes to the TV's key names.
     */
    private static Map<String, String> keyMappings = new HashMap<>();
    /**
     * Maps app buttons to the TV's app ids, launched instead of pressed.
     */
    private static Map<String, String> appMappings = new HashMap<>();

    static {
        keyMappings.put(ButtonKeyCode.HOME.getValue(), "KEY_HOME");
        keyMappings.put(ButtonKeyCode.POWER.getValue(), "KEY_POWER");
        keyMappings.put(ButtonKeyCode.MENU.getValue(), "KEY_MENU");
        // Several app buttons share one TV key. TV and INPUT_NEXT both send KEY_SOURCE; GUIDE and
        // EPG, and SETTINGS and QMENU, share keys the same way.
        keyMappings.put(ButtonKeyCode.TV.getValue(), "KEY_SOURCE");
        keyMappings.put(ButtonKeyCode.INPUT_NEXT.getValue(), "KEY_SOURCE");
        keyMappings.put(ButtonKeyCode.GUIDE.getValue(), "KEY_GUIDE");
        keyMappings.put(ButtonKeyCode.EPG.getValue(), "KEY_GUIDE");
        keyMappings.put(ButtonKeyCode.SETTINGS.getValue(), "KEY_TOOLS");
        keyMappings.put(ButtonKeyCode.QMENU.getValue(), "KEY_TOOLS");
        keyMappings.put(ButtonKeyCode.INFO.getValue(), "KEY_INFO");

        keyMappings.put(ButtonKeyCode.VOLUME_UP.getValue(), "KEY_VOLUP");
        keyMappings.put(ButtonKeyCode.VOLUME_DOWN.getValue(), "KEY_VOLDOWN");
        keyMappings.put(ButtonKeyCode.VOLUME_MUTE.getValue(), "KEY_MUTE");
        keyMappings.put(ButtonKeyCode.CHANNEL_UP.getValue(), "KEY_CHUP");
        keyMappings.put(ButtonKeyCode.CHANNEL_DOWN.getValue(), "KEY_CHDOWN");
        keyMappings.put(ButtonKeyCode.TV_CONTENTS_MENU.getValue(), "KEY_CH_LIST");

        keyMappings.put(ButtonKeyCode.DPAD_UP.getValue(), "KEY_UP");
        keyMappings.put(ButtonKeyCode.DPAD_DOWN.getValue(), "KEY_DOWN");
        keyMappings.put(ButtonKeyCode.DPAD_LEFT.getValue(), "KEY_LEFT");
        keyMappings.put(ButtonKeyCode.DPAD_RIGHT.getValue(), "KEY_RIGHT");
        keyMappings.put(ButtonKeyCode.ENTER.getValue(), "KEY_ENTER");
        keyMappings.put(ButtonKeyCode.BACK.getValue(), "KEY_RETURN");
        // EXIT and ESCAPE share one value.
        keyMappings.put(ButtonKeyCode.ESCAPE.getValue(), "KEY_RETURN");

        keyMappings.put(ButtonKeyCode.PROG_RED.getValue(), "KEY_RED");
        keyMappings.put(ButtonKeyCode.PROG_GREEN.getValue(), "KEY_GREEN");
        keyMappings.put(ButtonKeyCode.PROG_YELLOW.getValue(), "KEY_YELLOW");

        // App ids are used as given. AMAZON and AMAZON_PRiME launch the same one.
        appMappings.put(ButtonKeyCode.NETFLIX.getValue(), "11101200001");
        appMappings.put(ButtonKeyCode.YOUTUBE.getValue(), "111299001912");
        appMappings.put(ButtonKeyCode.AMAZON.getValue(), "3201512006785");
        appMappings.put(ButtonKeyCode.AMAZON_PRiME.getValue(), "3201512006785");
    }

    private SamsungSmartTVService samsungService;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Bound to the main looper, so the connect timeout runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String ip;
    private String deviceName;
    /**
     * Chooses the port in connect. Only the caller advances and resets it.
     */
    private int connectionRetries = 0;

    @Override
    public void init(Context context) {
        // The cast needs an Orchestrator. Any other non-null Context throws ClassCastException;
        // null passes and is ignored.
        setFirebaseAnalytics((Orchestrator) context);
    }

    /**
     * Each attempt builds a new service: retries alternate between the wss and the ws port. The
     * callback gets exactly one outcome per attempt, whichever of the opened socket and the timeout
     * comes first.
     */
    @Override
    public void connect(String ip, Context context, ICallback callback) {
        setFirebaseAnalytics((Orchestrator) context);
        this.ip = ip;
        // Retries 0, 2 and 4 use 8002; retries 1 and 3 use 8001. Unless updateConnectionRetries
        // runs between attempts, every attempt uses the same port.
        int port = connectionRetries % 2 == 0 ? SSL_PORT : PORT;
        // Replaces any earlier service, so isConnected and sends go to this attempt's socket.
        samsungService = new SamsungSmartTVService(ip, port,
                context.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE));

        // Wrapped before connect so that the service and the timeout below both report through the
        // same once-only guard.
        final ICallback attemptCallback = reportOnce(callback, port);
        samsungService.setiCallback(attemptCallback);
        samsungService.connect();
        // The timeout is never cancelled. After a success, its onFailure does nothing because the
        // attempt has already reported.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attemptCallback.onFailure();
            }
        }, CONNECT_TIMEOUT_MS);
    }

    private ICallback reportOnce(final ICallback callback, final int port) {
        // A fresh flag for each attempt. A late timeout from an earlier attempt can only flip its
        // own flag, not this one.
        final AtomicBoolean reported = new AtomicBoolean(false);
        final Bundle params = new Bundle();
        // The port is logged with the event, so wss and ws attempts can be told apart.
        params.putString(EventsHelper.TRY_V, String.valueOf(port));
        return new ICallback() {
            @Override
            public void onSuccess() {
                // compareAndSet lets only the first of success and timeout through, even when they
                // race on different threads.
                if (reported.compareAndSet(false, true)) {
                    // Logged before the caller's callback runs, so the event is recorded even if
                    // that callback throws.
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, EventsHelper.EVENT_CONNECTION_OPEN, EventsHelper.SUCCEED_CONNECTING, EventsHelper.TRUE);
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (reported.compareAndSet(false, true)) {
                    EventsHelper.saveLogEvent(firebaseAnalytics, params, EventsHelper.EVENT_CONNECTION_OPEN, EventsHelper.FAILED_CONNECTING, EventsHelper.FALSE);
                    callback.onFailure();
                }
            }
        };
    }

    private void setFirebaseAnalytics(Orchestrator context) {
        // Fetched once from the first Orchestrator seen. Later contexts do not replace it.
        if (context != null && firebaseAnalytics == null) {
            firebaseAnalytics = context.getFirebaseAnalyticsInstance();
        }
    }

    /**
     * start and stop do nothing. The socket is managed only through connect and disconnect.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * True means the message was handed to the socket, not that the TV acted on it.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton remoteButton) {
        // Checked first so nothing is sent through a missing or closed socket.
        if (!isConnected()) {
            return false;
        }

        String keyCode = remoteButton.getKeyCode();
        if (keyCode == null) {
            return false;
        }
        // Keys are checked before apps, so a code present in both maps would be sent as a key.
        if (keyMappings.containsKey(keyCode)) {
            samsungService.sendKeyEvent(keyMappings.get(keyCode), Utils.fetchKeyCode(keyCode));
            return true;
        }
        if (appMappings.containsKey(keyCode)) {
            samsungService.sendKeyAppEvent(appMappings.get(keyCode), Utils.fetchKeyCode(keyCode));
            return true;
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        return samsungService != null && samsungService.isConnected();
    }

    /**
     * The service closes the socket and forgets the stored token.
     */
    @Override
    public void disconnect() {
        if (samsungService != null) {
            samsungService.disconnect();
            // Dropped so isConnected stays false until the next connect builds a new service.
            samsungService = null;
        }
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
