/*
 * Connects to an Android TV device through the remote-control library and sends it button presses
 * as key events or intents. A device chosen on the connect screen goes to Device.from, the pairing
 * screen's listener feeds the pairing secret back to that device, and one shared DeviceListener
 * handles all connection callbacks. On connect that listener stores the device, registers this
 * object as the Orchestrator's active remote and moves navigation to a remote screen. It rebuilds
 * the device after a drop that was not asked for. The context must also be the Orchestrator, which
 * supplies analytics, navigation and the active-remote slot.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.widget.Toast;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.RemoteRefreshCallback;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.CustomizedWifiDeviceInfo;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.ui.connect.ConnectFragment;
import com.pelsalio.oriontv.ui.connect.CustomizedPairingFragment;
import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Holds one device connection at a time in the device field. The isConnected, disconnect and
 * onDisconnected methods all key off that field and the deviceConnected flag.
 */
public class AndroidBasedSmartRemote implements IRemoteControl {

    private Context context;
    private FirebaseAnalytics firebaseAnalytics;

    private static final String TAG = "DEFAULT_SMART";

    /**
     * One listener is reused for every Device this object builds, so its lostConnection flag
     * carries over when onDisconnected replaces the device.
     */
    private DeviceListener deviceListener = new DeviceListener();

    private Device device;

    /**
     * The last selected device's info, kept so onDisconnected can build a new Device for the same
     * target. disconnect does not clear it.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * True only between onConnected and the next disconnect call; onDisconnected reads it to tell
     * a requested disconnect from a lost connection.
     */
    private boolean deviceConnected = false;

    /**
     * Only the three retry methods below change this counter, and nothing in this class reads it
     * to decide anything.
     */
    private int connectionRetries = 0;

    private Orchestrator orchestrator;

    private ConnectFragment.Listener customizedDeviceListListener;

    private CustomizedPairingFragment.Listener pairingListener;

    private RemoteRefreshCallback remoteRefreshCallback;

    private ICallback onConnectionFinishCallback;

    /**
     * Leaves context and orchestrator null; connect fills orchestrator from its own argument, but
     * the constructor's listeners are never built on this path.
     */
    public AndroidBasedSmartRemote() {
    }

    /**
     * The context is cast to Orchestrator, so passing any other Context throws ClassCastException
     * here.
     */
    public AndroidBasedSmartRemote(final Context context) {
        this.context = context;
        this.orchestrator = (Orchestrator) context;
        firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        customizedDeviceListListener = new ConnectFragment.Listener() {
            @Override
            public void onDevicesUpdated() {
                Log.i(TAG, " onDevicesUpdated ");
            }

            @Override
            public void onDeviceSelected(final DeviceInfo deviceInfo) {
                Log.i(TAG, " onDeviceSelected " + deviceInfo);
                // The listener callbacks for this device are posted through a Handler bound to the
                // calling thread's looper. A device picked before is let go first.
                disconnect();
                device = Device.from(context, deviceInfo, deviceListener, new Handler());
                mDeviceInfo = deviceInfo;
            }

            @Override
            public void onNoDevices() {
                Log.i(TAG, " onNoDevices ");
            }

            @Override
            public void onNoConnectivity() {
                Log.i(TAG, " onNoConnectivity ");
            }
        };

        // The pairing screen reports its outcome through this listener, after onPairingRequired
        // has navigated there; both calls are ignored when no device has been selected.
        pairingListener = new CustomizedPairingFragment.Listener() {
            @Override
            public void onPairingCompleted(String secret) {
                Log.i(TAG, " onPairingCompleted :" + secret);
                if (device != null) {
                    device.setPairingSecret(secret);
                }
            }

            @Override
            public void onPairingCancelled() {
                Log.i(TAG, " onPairingCancelled ");
                if (device != null) {
                    device.cancelPairing();
                }
            }
        };
    }

    public void setRemoteRefreshCallback(RemoteRefreshCallback remoteRefreshCallback) {
        this.remoteRefreshCallback = remoteRefreshCallback;
    }

    public ConnectFragment.Listener getCustomizedDeviceListListener() {
        return customizedDeviceListListener;
    }

    public CustomizedPairingFragment.Listener getPairingListener() {
        return pairingListener;
    }

    @Override
    public void connect(String ip, final Context context, final ICallback connectionCallback) {
        if (orchestrator == null) {
            orchestrator = (Orchestrator) context;
        }
        orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());

        // The name comes from this object's current device and is read before disconnect clears
        // it; with no device it is the empty string.
        CustomizedWifiDeviceInfo deviceInfo = new CustomizedWifiDeviceInfo(ip, getDeviceName());
        disconnect();
        // The new instance becomes the Orchestrator's remote at once, so later button presses
        // reach it even before it connects. This object is left with no device.
        AndroidBasedSmartRemote remote = new AndroidBasedSmartRemote(context);
        orchestrator.setRemoteControl(remote);
        remote.setConnectionCallback(connectionCallback);
        // Selecting the device on the new instance is what starts the connection: its listener
        // calls Device.from with the new instance's DeviceListener.
        remote.getCustomizedDeviceListListener().onDeviceSelected(deviceInfo);
    }

    @Override
    public void init(Context context) {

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

        if (firebaseAnalytics == null) {
            firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
        }
        // The Netflix button launches the app through an intent instead of a key event; if
        // createExternalIntent returns null, control falls through to the failure event.
        if (ButtonKeyCode.NETFLIX.getValue().equals(keyCode)) {
            Intent intent = Utils.createExternalIntent("nflx://www.netflix.com/");
            if (intent != null) {
                Log.i(TAG, " sending intent");
                device.sendIntent(intent);
                Bundle firebaseBundle = new Bundle();
                EventsHelper.saveLogEvent(firebaseAnalytics, firebaseBundle, "launch_default_event",
                        "success launching app", "true");
                return true;
            }
        } else {
            int keyNum = Utils.fetchKeyCode(keyCode);
            Log.i(TAG, "sending key num: " + keyNum + " which was: " + button.getKeyCode());

            // A zero from fetchKeyCode marks an unknown code. For an unknown code, "wrong key
            // code" and then "failed sending key" are both logged, so two events are recorded.
            if (keyNum != 0) {
                Bundle firebaseBundle = new Bundle();
                EventsHelper.saveLogEvent(firebaseAnalytics, firebaseBundle, "send_default_event",
                        "success sending key", "true");

                Log.i(TAG, " sending: " + keyNum);
                // A press is sent as a DOWN followed by an UP for the same key number, so the
                // device sees one complete key press.
                device.sendKeyEvent(keyNum, KeyEvent.ACTION_DOWN);
                device.sendKeyEvent(keyNum, KeyEvent.ACTION_UP);
                return true;
            } else {
                Bundle firebaseBundle = new Bundle();
                EventsHelper.saveLogEvent(firebaseAnalytics, firebaseBundle, "send_default_event",
                        "wrong key code", "false");
            }
        }
        Bundle firebaseBundle = new Bundle();
        EventsHelper.saveLogEvent(firebaseAnalytics, firebaseBundle, "send_default_event",
                "failed sending key", "false");
        return false;
    }

    @Override
    public boolean isConnected() {
        // Both checks are needed: after disconnect the field is null, and while onDisconnected's
        // rebuilt device is still reconnecting the field is set but not yet connected.
        return device != null && device.isConnected();
    }

    @Override
    public void disconnect() {
        // The flag is cleared before the device is dropped. An onDisconnected callback arriving
        // afterward then sees false and does not rebuild the device.
        deviceConnected = false;
        if (device != null) {
            device.disconnect();
        }
        device = null;
    }

    @Override
    public String getDeviceName() {
        // Falls back to the empty string when there is no device, no device info or no name, so
        // callers never receive null.
        if (device != null ) {
            DeviceInfo deviceInfo = device.getDeviceInfo();
            if (deviceInfo != null) {
                CharSequence deviceName = deviceInfo.getName();
                return deviceName != null ? deviceName.toString() : "";
            }
        }
        return "";
    }

    @Override
    public String getDeviceIp() {
        if (device != null ) {
            DeviceInfo deviceInfo = device.getDeviceInfo();
            if (deviceInfo != null) {
                return Utils.getIpFromUri(deviceInfo.getUri());
            }
        }
        return "";
    }

    @Override
    public void setDeviceName(String deviceName) {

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
     * Callbacks arrive on the looper of the thread that built the Device, because each Device.from
     * call here is given a new Handler() created on that thread.
     */
    class DeviceListener extends Device.Listener {
        /**
         * Set only by onDisconnected and cleared by the next onConnected or onConnectFailed.
         */
        private boolean lostConnection;

        @Override
        public void onConnecting(final Device device) {
            Log.i(TAG, "onConnecting");
        }

        @Override
        public void onConnected(final Device device) {
            Log.i(TAG, "onConnected");
            AndroidBasedSmartRemote.this.device = device;
            AndroidBasedSmartRemote.this.deviceConnected = true;
            // Registering again makes the object that actually connected the active remote,
            // including after connect() built a new instance.
            orchestrator.setRemoteControl(AndroidBasedSmartRemote.this);

            // a reconnection after a lost connection keeps the current screen
            if (lostConnection) {
                lostConnection = false;
                return;
            }

            FirebaseAnalytics firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
            // The refresh callback is told of success only on a first connection, since a
            // reconnect has already returned above.
            if (remoteRefreshCallback != null) {
                if (firebaseAnalytics != null) {
                    Bundle firebaseBundle = new Bundle();
                    EventsHelper.saveLogEvent(firebaseAnalytics, firebaseBundle, "default_connect_event",
                            "refreshed connecting", "true");
                }
                remoteRefreshCallback.onSuccess();
            }

            if (firebaseAnalytics != null) {
                Bundle firebaseBundle = new Bundle();
                EventsHelper.saveLogEvent(firebaseAnalytics, firebaseBundle, "default_connect_event",
                        "succeed connecting", "true");
            }

            // The next screen depends on where the user is: pairing or either connect screen goes
            // to the matching remote screen, the remote screen stays put, and any other
            // destination goes to the remote chooser.
            NavController navController = orchestrator.getNavigation();
            NavDestination navDestination = navController.getCurrentDestination();
            if (navDestination != null) {
                int fragmentId = navDestination.getId();
                try {
                    if (fragmentId == R.id.nav_pairing) {
                        navController.navigate(R.id.action_nav_pairing_to_nav_remote);
                    } else if (fragmentId == R.id.nav_connect_from_nav_remote) {
                        navController.navigate(R.id.action_nav_connect_to_nav_remote);
                    } else if (fragmentId == R.id.nav_connect_from_nav_touchpad) {
                        navController.navigate(R.id.action_nav_connect_to_nav_touchpad);
                    } else if (fragmentId != R.id.nav_remote) {
                        navController.navigate(R.id.action_nav_connect_to_choose_remote);
                    }
                } catch (IllegalArgumentException e) {
                    navController.navigate(R.id.nav_remote);
                }
            }
        }

        @Override
        public void onConnectFailed(Device device) {
            Log.i(TAG, "onConnectFailed " + device);
            // a failed reconnect ends it: the next connection is a first one again
            lostConnection = false;

            FirebaseAnalytics firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
            if (firebaseAnalytics != null) {
                Bundle firebaseBundle = new Bundle();
                EventsHelper.saveLogEvent(firebaseAnalytics, firebaseBundle, "default_connect_event",
                        "failed connecting", "false");
            }

            Toast.makeText(context, "Failed to connect to the selected device.\nPlease try again.", Toast.LENGTH_LONG)
                    .show();

            // Only failure is reported through this callback in this class; success is shown
            // through navigation and the refresh callback.
            if (onConnectionFinishCallback != null) {
                onConnectionFinishCallback.onFailure();
            }
        }

        @Override
        public void onDisconnected(Device device) {
            Log.i(TAG, "onDisconnected");
            // The parameter shadows the field. A reconnect happens only when a device was
            // connected and the drop was not asked for through disconnect, which clears
            // deviceConnected first.
            if (device != null && mDeviceInfo != null && deviceConnected) {
                lostConnection = true;
                // The rebuilt device shares this listener, so its onConnected sees lostConnection
                // and skips navigation. If that reconnect fails, onConnectFailed clears the flag.
                AndroidBasedSmartRemote.this.device = Device.from(context, mDeviceInfo, deviceListener, new Handler());
            }
        }

        @Override
        public void onPairingRequired(Device device) {
            Log.i(TAG, "onPairingRequired");
            // The pairing screen then reports back through pairingListener, which passes the
            // secret to, or cancels pairing on, the device stored in the field.
            orchestrator.getNavigation().navigate(R.id.nav_pairing);
        }

        /**
         * The remaining callbacks only log; input method, voice, configuration and asset events
         * have no effect on connection state.
         */
        @Override
        public void onShowIme(Device device, EditorInfo editorInfo, boolean fullEditor, ExtractedText extractedText) {
            Log.i(TAG, "onShowIme");
        }

        @Override
        public void onHideIme(Device device) {
            Log.i(TAG, "onHideIme");
        }

        @Override
        public void onCompletionInfo(Device device, CompletionInfo[] completions) {
            Log.i(TAG, "onCompletionInfo");
        }

        @Override
        public void onStartVoice(Device device) {
            Log.i(TAG, "onStartVoice");
        }

        @Override
        public void onVoiceSoundLevel(Device device, int noiseLevel) {
            Log.i(TAG, "onVoiceSoundLevel");
        }

        @Override
        public void onStopVoice(Device device) {
            Log.i(TAG, "onStopVoice");
        }

        @Override
        public void onConfigureSuccess(Device device) {
            Log.i(TAG, "onConfigureSuccess");
        }

        @Override
        public void onConfigureFailure(Device device, int errorCode) {
            Log.i(TAG, "onConfigureFailure");
        }

        @Override
        public void onException(Device device, Exception ex) {
            Log.i(TAG, "onException " + ex);
        }

        @Override
        public void onDeveloperStatus(Device device, boolean gatorBug) {
            Log.i(TAG, "onDeveloperStatus");
        }

        @Override
        public void onBugReportStatus(Device device, int bugReportInfoOfFlags) {
            Log.i(TAG, "onBugReportStatus");
        }

        @Override
        public void onAsset(Device device, String name, Map<String, String> attributes, byte[] data) {
            Log.i(TAG, "onAsset");
        }
    }

    /**
     * Used by connect() on the instance it creates, so that a failed connection reaches the
     * caller's callback.
     */
    public void setConnectionCallback(ICallback onConnectionFinishCallback) {
        this.onConnectionFinishCallback = onConnectionFinishCallback;
    }
}
