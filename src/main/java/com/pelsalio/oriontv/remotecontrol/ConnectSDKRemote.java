/*
 * Drives a networked TV through the Connect SDK. The constructor attaches an inner listener to the
 * ConnectableDevice, and connect() starts the SDK connection; with no device it hands discovery by
 * IP to ConnectSDKDeviceByIp instead. From then on the listener's callbacks carry the flow. When
 * the device is ready, the listener stores it, makes this remote the orchestrator's current one,
 * caches capability handles through initCapabilities and moves navigation to a remote screen.
 * tryToTransmitButton maps app button codes onto those cached handles, so it can only send after
 * onDeviceReady has filled them. Disconnection and failure both clear the device reference, which
 * makes isConnected false.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.RemoteRefreshCallback;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.ConnectSDKDeviceByIp;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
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
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

public class ConnectSDKRemote implements IRemoteControl {
    private static final String TAG = "ConnectSDKRemote";

    /**
     * True only between onDeviceReady and disconnect(); onDeviceDisconnected reads it to tell a
     * dropped link from a deliberate disconnect.
     */
    private boolean deviceConnected = false;

    /**
     * Local mute state, flipped on each VOLUME_MUTE press and never read back from the TV, so it
     * starts false whatever the TV's actual state is.
     */
    private boolean isMute = false;

    /**
     * Local 3D state, toggled like isMute and likewise not read from the TV.
     */
    private boolean is3DMode = false;

    /**
     * Counter driven from outside through getConnectionRetries, updateConnectionRetries and
     * resetConnectionRetries; no connect or listener path in this class changes it.
     */
    private int connectionRetries = 0;

    private ConnectSDKDeviceListener listener;
    private RemoteRefreshCallback remoteRefreshCallback;

    /**
     * Capability handles stay null until initCapabilities runs in onDeviceReady; each button case
     * in tryToTransmitButton checks its handle for null before use.
     */
    private VolumeControl volumeControl;
    private Launcher launcher;
    private MediaPlayer mediaPlayer;
    private MediaControl mediaControl;
    private PlaylistControl playlistControl;
    private TVControl tvControl;
    private ToastControl toastControl;
    private TextInputControl textInputControl;
    private MouseControl mouseControl;
    private ExternalInputControl externalInputControl;
    private PowerControl powerControl;
    private KeyControl keyControl;
    private WebAppLauncher webAppLauncher;

    private Context context;
    private ConnectableDevice device;

    private Orchestrator orchestrator;

    /**
     * Leaves device, context and orchestrator null, so connect() takes the discovery-by-IP route
     * and the device-guarded getters return their fallbacks.
     */
    public ConnectSDKRemote() {
    }

    /**
     * The context must be the Orchestrator activity, because the cast below throws
     * ClassCastException otherwise. The listener is attached here, before any connect(), so it
     * receives every callback for this device.
     */
    public ConnectSDKRemote(Context context, ConnectableDevice connectableDevice) {
        this.context = context;
        this.orchestrator = (Orchestrator) context;
        this.device = connectableDevice;

        // Clears any preset pairing type before connecting; onPairingRequired handles whichever
        // type the device then reports.
        this.device.setPairingType(null);
        listener = new ConnectSDKDeviceListener();
        device.addListener(listener);
    }

    /**
     * The callback is told of success in onDeviceReady, only on a first connect and not after a
     * lost connection. It is also passed to the discovery path in connect().
     */
    public void setRemoteRefreshCallback(RemoteRefreshCallback remoteRefreshCallback) {
        this.remoteRefreshCallback = remoteRefreshCallback;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void connect(String deviceName, Context context, ICallback callback) {
        // The connection result arrives later through the listener callbacks, not as a return
        // value; the callback is not used here. A remote without a device (as Utils builds it)
        // finds the TV at this IP (deviceName) through discovery, and the remote made for it
        // takes over.
        if (device == null) {
            new ConnectSDKDeviceByIp(deviceName, context).discoverAndConnect(remoteRefreshCallback);
            return;
        }
        // Returns at once; pairing, readiness and failure all reach ConnectSDKDeviceListener
        // later.
        device.connect();
    }

    /**
     * Aborts a pending pairing; does nothing once a failure or disconnect has cleared the device
     * reference.
     */
    public void cancelPairing() {
        if (device != null)
            device.cancelPairing();
    }

    /**
     * deviceConnected is cleared before the device is told to disconnect, so a resulting
     * onDeviceDisconnected does not set lostConnection. Nulling the device afterwards makes
     * isConnected false and routes a later connect() to discovery.
     */
    @Override
    public void disconnect() {
        deviceConnected = false;
        device.removeListener(listener);

        device.disconnect();
        device = null;

        Log.i(TAG, "remote disconnected");
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * Returns false when not connected, when the key code maps to no ButtonKeyCode, or for codes
     * with no case below. Every handled case returns true even if its capability handle is null
     * and nothing is sent. The TV's reply is never awaited, since every command gets a null
     * response listener.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        if (!isConnected()) {
            return false;
        }

        // ButtonKeyCode.get yields null for an unknown code, which rejects the button before the
        // switch.
        ButtonKeyCode button_code = ButtonKeyCode.get(button.getKeyCode());
        if (button_code == null) return false;

        boolean success = true;
        switch (button_code) {
            case KEYCODE_0:
                // Digits go out as text input rather than key presses, so they need
                // TextInputControl; for example, KEYCODE_5 sends the string "5".
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("0");
                }
                break;

            case KEYCODE_1:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("1");
                }
                break;

            case KEYCODE_2:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("2");
                }
                break;

            case KEYCODE_3:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("3");
                }
                break;

            case KEYCODE_4:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("4");
                }
                break;

            case KEYCODE_5:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("5");
                }
                break;

            case KEYCODE_6:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("6");
                }
                break;

            case KEYCODE_7:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("7");
                }
                break;

            case KEYCODE_8:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("8");
                }
                break;

            case KEYCODE_9:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("9");
                }
                break;

            // The colour buttons are also sent as text: the words RED, GREEN, YELLOW or BLUE.
            case PROG_RED:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("RED");
                }
                break;

            case PROG_GREEN:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("GREEN");
                }
                break;

            case PROG_YELLOW:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("YELLOW");
                }
                break;

            case PROG_BLUE:
                if (textInputControl != null) {
                    textInputControl.getTextInputControl().sendText("BLUE");
                }
                break;

            // Channel keys need TVControl; with no handle the press is silently dropped but still
            // counts as success.
            case CHANNEL_UP:
                if (tvControl != null) {
                    tvControl.getTVControl().channelUp(null);
                }
                break;

            case CHANNEL_DOWN:
                if (tvControl != null) {
                    tvControl.getTVControl().channelDown(null);
                }
                break;

            case VOLUME_UP:
                if (volumeControl != null) {
                    volumeControl.getVolumeControl().volumeUp(null);
                }
                break;

            case VOLUME_DOWN:
                if (volumeControl != null) {
                    volumeControl.getVolumeControl().volumeDown(null);
                }
                break;

            case MEDIA_PREV:
                if (playlistControl != null) {
                    playlistControl.getPlaylistControl().previous(null);
                }
                break;

            case MEDIA_NEXT:
                if (playlistControl != null) {
                    playlistControl.getPlaylistControl().next(null);
                }
                break;

            case MEDIA_REWIND:
                if (mediaControl != null) {
                    mediaControl.getMediaControl().rewind(null);
                }
                break;

            case MEDIA_FAST_FORWARD:
                if (mediaControl != null) {
                    mediaControl.getMediaControl().fastForward(null);
                }
                break;

            case MEDIA_PLAY:
                if (mediaControl != null) {
                    mediaControl.getMediaControl().play(null);
                }
                break;

            case MEDIA_STOP:
                if (mediaControl != null) {
                    mediaControl.getMediaControl().stop(null);
                }
                break;

            case MEDIA_PAUSE:
                if (mediaControl != null) {
                    mediaControl.getMediaControl().pause(null);
                }
                break;

            case VOLUME_MUTE:
                if (volumeControl != null) {
                    // The state is flipped before sending. The first press turns isMute from false
                    // to true and asks for mute on; the next asks for mute off.
                    isMute = !isMute;

                    volumeControl.getVolumeControl().setMute(isMute, null);
                }
                break;

            case KEYCODE_3D_MODE:
                // 3D needs both the capability string and a TVControl handle, and is3DMode toggles
                // only when both hold. set3DEnabled is called on the handle directly, not through
                // getTVControl().
                if (device.hasCapability("TVControl.3D.Set")) {
                    if (tvControl != null) {

                        is3DMode = !is3DMode;

                        tvControl.set3DEnabled(is3DMode, null);
                    }
                }
                break;

            // POWER only sends power-off; no case here powers the TV on.
            case POWER:
                if (powerControl != null) {
                    powerControl.getPowerControl().powerOff(null);
                }
                break;

            case DPAD_UP:
                if (keyControl != null) {
                    keyControl.getKeyControl().up(null);
                }
                break;

            case DPAD_DOWN:
                if (keyControl != null) {
                    keyControl.getKeyControl().down(null);
                }
                break;

            case DPAD_LEFT:
                if (keyControl != null) {
                    keyControl.getKeyControl().left(null);
                }
                break;

            case DPAD_RIGHT:
                if (keyControl != null) {
                    keyControl.getKeyControl().right(null);
                }
                break;

            case ENTER:
                if (keyControl != null) {
                    keyControl.getKeyControl().ok(null);
                }
                break;


            // BACK and ESCAPE both send the back key.
            case BACK:
            case ESCAPE:
                if (keyControl != null) {
                    keyControl.getKeyControl().back(null);
                }
                break;

            // MENU is sent as the TV's home key.
            case MENU:
                if (keyControl != null) {
                    keyControl.getKeyControl().home(null);
                }
                break;

            case YOUTUBE:
                // Launches YouTube with a fixed video id when the device advertises either the
                // plain or the .Params launcher capability and a Launcher handle exists.
                if ((device.hasCapability("Launcher.YouTube") || device.hasCapability("Launcher.YouTube.Params")) && launcher != null) {
                    launcher.getLauncher().launchYouTube("eRsGyueVLvQ", null);
                }
                break;

            case NETFLIX:
                // Same pattern as YouTube, with a fixed Netflix content id.
                if ((device.hasCapability("Launcher.Netflix") || device.hasCapability("Launcher.Netflix.Params")) && launcher != null) {
                    launcher.getLauncher().launchNetflix("70217913", null);
                }
                break;

            default:
                // Codes with no mapping to this SDK land here and make the method return false.
                success = false;
                break;
        }

        return success;
    }

    /**
     * Runs on every onDeviceReady, so handles from an earlier connection are replaced by those of
     * the device just reported ready.
     */
    private void initCapabilities() {
        // get all device capability interfaces
        volumeControl = device.getCapability(VolumeControl.class);
        launcher = device.getCapability(Launcher.class);
        mediaPlayer = device.getCapability(MediaPlayer.class);
        mediaControl = device.getCapability(MediaControl.class);
        playlistControl = device.getCapability(PlaylistControl.class);
        tvControl = device.getCapability(TVControl.class);
        volumeControl = device.getCapability(VolumeControl.class);
        toastControl = device.getCapability(ToastControl.class);
        textInputControl = device.getCapability(TextInputControl.class);
        mouseControl = device.getCapability(MouseControl.class);
        externalInputControl = device.getCapability(ExternalInputControl.class);
        powerControl = device.getCapability(PowerControl.class);
        keyControl = device.getCapability(KeyControl.class);
        webAppLauncher = device.getCapability(WebAppLauncher.class);
    }

    @Override
    public boolean isConnected() {
        // Needs both a held device and the SDK's own connected flag; after disconnect() or a
        // connection failure the device is null, so the result is false.
        return this.device != null && device.isConnected();
    }

    @Override
    public String getDeviceName() {
        // Falls back to an empty name when no device is held.
        return this.device != null ? this.device.getFriendlyName() : "";
    }

    @Override
    public String getDeviceIp() {
        // The fallback here is a single space, not an empty string.
        return this.device != null ? this.device.getIpAddress() : " ";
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
     * Sending the pairing key to the TV device
     *
     * @param pairingKey
     */
    public void pair(String pairingKey) {
        // Does nothing when the device reference has been cleared, for example by
        // onConnectionFailed.
        if (device != null)
            device.sendPairingKey(pairingKey);
    }

    /**
     * Ignored; the name always comes from the device's friendly name in getDeviceName.
     */
    @Override
    public void setDeviceName(String devicename) {

    }


    /**
     * Receives the SDK events for the device and updates the outer remote's fields. It also keeps
     * the pairing dialog and a lost-connection flag from one callback to the next.
     */
    class ConnectSDKDeviceListener implements ConnectableDeviceListener {
        /**
         * Kept so onDeviceReady and onDeviceDisconnected can dismiss the confirmation dialog.
         */
        private AlertDialog pairingAlertDialog;

        /**
         * Set by onDeviceDisconnected when a ready device drops. The next onDeviceReady clears it
         * and skips both the success callback and navigation, treating the event as a reconnect.
         */
        private boolean lostConnection;

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                      DeviceService.PairingType pairingType) {
            Log.d("2ndScreenAPP", "Connected to " + device.getIpAddress());

            // Pairing types other than FIRST_SCREEN, MIXED and PIN_CODE pass through the switch
            // without showing any UI.
            switch (pairingType) {
                case FIRST_SCREEN:
                    Log.d("2ndScreenAPP", "First Screen");
                    // The dialog is shown until onDeviceReady or onDeviceDisconnected dismisses it.
                    pairingAlertDialog = new AlertDialog.Builder(context)
                            .setTitle("Pairing with TV").setMessage("Please confirm the connection on your TV")
                            .setPositiveButton("OK", null)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The outer device may already be null if a failure or
                                    // disconnect arrived while the dialog was showing.
                                    if (ConnectSDKRemote.this.device != null) {
                                        ConnectSDKRemote.this.device.cancelPairing();
                                    }
                                    dialog.dismiss();

                                }
                            }).show();
                    break;
                // MIXED is handled the same way as PIN_CODE.
                case MIXED:
                case PIN_CODE:
                        Log.d("2ndScreenAPP", "Pin Code");
                        // The pairing screen pairs the orchestrator's remote, so this one.
                        orchestrator.setRemoteControl(ConnectSDKRemote.this);
                        orchestrator.getNavigation().navigate(R.id.nav_pairing_connect_sdk);
                        break;
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device,
                                       ServiceCommandError error) {
            // The callback given to connect() is not told of the failure; only the log and the
            // cleared device record it.
            Log.d("2ndScreenAPP", "onConnectFailed");

            if (device != null) {
                Log.d("2ndScreenAPP", "Failed to connect to " + device.getIpAddress());
            }

            // The outer field may differ from the reported device and is torn down only if still
            // set. Nulling it makes isConnected false and sends a later connect() on this object
            // to discovery.
            if (ConnectSDKRemote.this.device != null) {
                ConnectSDKRemote.this.device.removeListener(this);
                ConnectSDKRemote.this.device.disconnect();
                ConnectSDKRemote.this.device = null;
            }
        }

        /**
         * Capability changes are ignored; handles stay as initCapabilities read them at ready
         * time.
         */
        @Override
        public void onCapabilityUpdated(ConnectableDevice device,
                                        List<String> added, List<String> removed) {
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.d("2ndScreenAPP", "onPairingSuccess");

            if (pairingAlertDialog != null && pairingAlertDialog.isShowing()) {
                pairingAlertDialog.dismiss();
            }

            Log.i(TAG, "onConnected");
            // Adopts the device the SDK reports ready, replacing whatever the field held.
            ConnectSDKRemote.this.device = device;
            deviceConnected = true;

            // This remote becomes the orchestrator's active one before its capability handles are
            // filled.
            orchestrator.setRemoteControl(ConnectSDKRemote.this);
            initCapabilities();

            // On a reconnect, the handles are refreshed but the current screen is left as it is.
            if (lostConnection) {
                lostConnection = false;
                return;
            }

            if (remoteRefreshCallback != null) {
                remoteRefreshCallback.onSuccess();
            }

            // The next screen depends on the current destination. The pairing screen and the two
            // connect screens each have their own action, nav_remote stays put, and any other
            // screen goes to the remote chooser. For example, finishing a connect from
            // nav_connect_from_nav_touchpad lands on the touchpad.
            final NavController navController = orchestrator.getNavigation();
            final NavDestination destination = navController.getCurrentDestination();
            if (destination == null) return;

            int id = destination.getId();

            try {
                if (id == R.id.nav_pairing_connect_sdk) {
                    navController.navigate(R.id.action_nav_pairing_to_nav_remote);
                } else if (id == R.id.nav_connect_from_nav_remote) {
                    navController.navigate(R.id.action_nav_connect_to_nav_remote);
                } else if (id == R.id.nav_connect_from_nav_touchpad) {
                    navController.navigate(R.id.action_nav_connect_to_nav_touchpad);
                } else if (id == R.id.nav_remote) {
                    // no navigation if you already on remote screen
                    return;
                } else {
                    navController.navigate(R.id.action_nav_connect_to_choose_remote);
                }
            } catch (IllegalArgumentException e) {
                // just in case...
                navController.navigate(R.id.nav_remote);
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            // Runs for both dropped links and deliberate disconnects; deviceConnected tells them
            // apart below.
            Log.d("2ndScreenAPP", "Device Disconnected");

            if (pairingAlertDialog != null && pairingAlertDialog.isShowing()) {
                pairingAlertDialog.dismiss();
            }

            // Afterwards isConnected reports false, and tryToTransmitButton rejects every button
            // until a new device is ready.
            ConnectSDKRemote.this.device.removeListener(this);
            ConnectSDKRemote.this.device = null;

            // A lost connection is recorded only when the device was fully connected beforehand. A
            // deliberate disconnect() clears deviceConnected first, so it is not counted.
            if (device != null && deviceConnected) {
                lostConnection = true;
            }

            // Only the pairing screen is left on disconnect, returning to nav_connect; any other
            // screen stays where it is.
            final NavController navController = orchestrator.getNavigation();
            final NavDestination destination = navController.getCurrentDestination();

            if (destination != null) {
                int id = destination.getId();
                if (id == R.id.nav_pairing_connect_sdk) {
                    navController.navigate(R.id.nav_connect);
                }
            }
        }
    }

}
