/*
 * Shows a picture of a remote, maps each touch on it to a button rectangle and sends that button
 * through the current remote control, with an infrared remote as fallback when the remote is not
 * IR. onAttach must run first, because it stores the context and the host Orchestrator that every
 * other method uses. onCreateView then reads the image and raw file names, loads the image, and
 * builds the button rectangles once the image view has a size. It also takes or creates the shared
 * remote control and wires up the connection status bar and the action-bar switch. The fields
 * remoteControl, lastKnownConnected and buttonClickCounter are shared by the touch, click and
 * lifecycle paths.
 */
package com.pelsalio.oriontv.ui.remote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.RemoteRefreshCallback;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.CustomizedWifiDeviceInfo;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.oriontv.remotecontrol.ConnectSDKRemote;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.remotecontrol.InfraredRemote;
import com.pelsalio.oriontv.service.ConnectSDKDeviceByIp;
import com.pelsalio.oriontv.service.RateAppService;
import com.pelsalio.oriontv.service.RemoteProcessingService;
import com.pelsalio.oriontv.views.RemoteLayoutView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Objects;

public class RemoteFragment extends Fragment {

    public static final String TAG = "RemoteDebug";
    /**
     * Passed with buttonClickCounter to RateAppService.showRateDialogIfNeeded, which decides what
     * the threshold means.
     */
    public static final int CLICKS_BEFORE_RATE_DIALOG = 4;
    /**
     * handleTouchEvent compares the success counter for equality before each send, so the dialog
     * is asked for on the button touch that follows the 7th successful send.
     */
    private static final int MIN_CLICKS_BEFORE_IS_WORKING_DIALOG = 7;
    /**
     * Second chance at the same dialog, on the touch after the 10th successful send, unless both
     * preference flags are set by then.
     */
    private static final int MIN_CLICKS_BEFORE_IS_WORKING_DIALOG_SECOND_TRY = 10;

    /**
     * Set in onAttach only; every use assumes the fragment is attached.
     */
    private Context context;

    private RemoteLayoutView remoteLayoutView;
    private ImageView remoteImageView;
    private LinearLayout connectionStatusLayout;
    private TextView connectionStatusTextview;
    private SharedPreferences sharedpref;

    /**
     * Stays null when the original remote type is IR; handleTouchEvent, onResume and onDestroy all
     * check for null before using it.
     */
    private InfraredRemote infraRemote = null;
    /**
     * The same instance the orchestrator holds, except that a reconnect can put a new one in the
     * orchestrator; the field catches up only when the refresh callback runs.
     */
    private IRemoteControl remoteControl;
    /**
     * Empty until the image is laid out, so touches before then match no button and send nothing.
     */
    private ArrayList<RemoteButton> remoteButtons = new ArrayList<>();

    /**
     * Counts successful sends since this fragment was created; it is not saved in preferences
     * here.
     */
    private int buttonClickCounter = 0;

    /**
     * Taken from the orchestrator's action bar and may be null, in which case
     * configSmartDeviceConnectionSwitch does nothing.
     */
    private Switch openSmartDeviceDiscoverySwitch;

    private String remoteImageFileName;
    private String remoteRawFilePath;

    /**
     * Connection state as last seen by this fragment; handleTouchEvent compares it with the live
     * state to spot a connection made after the screen was built.
     */
    private boolean lastKnownConnected = false;

    private Orchestrator orchestrator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View root = inflater.inflate(R.layout.fragment_remote, container, false);

        // Must be set before the config methods below, since Utils.vibrate and the dialog checks
        // read it.
        sharedpref = context.getSharedPreferences(
                "remotesAppSettings", Context.MODE_PRIVATE);
        RemoteProcessingService remoteProcessor = new RemoteProcessingService(context);

        // Runs before initLayout because initLayout needs the found views and the defaulted file
        // names.
        fetchVariables(root);
        initLayout(root, remoteProcessor, remoteRawFilePath);

        // The original type, not the current one, decides whether an IR fallback is built and
        // whether the status bar and switch are shown.
        RemoteType remoteType = orchestrator.getOriginalRemoteType();

        // A non-IR remote also gets an InfraredRemote, so a button the smart remote cannot send
        // can still go out over IR.
        if (!RemoteType.IR.equals(remoteType)) {
            this.infraRemote = new InfraredRemote(); // IR fallback alongside the smart remote
            this.infraRemote.init(context);
        }
        // Reuses whatever remote control the orchestrator already holds; a new one is made from
        // the type and stored only when there is none, and init runs in both cases.
        this.remoteControl = orchestrator.getRemoteControl();

        if (remoteControl == null) {
            this.remoteControl = Utils.getRemoteControl(remoteType);
            orchestrator.setRemoteControl(remoteControl);
        }
        remoteControl.init(context);

        // These calls use remoteControl, so they must come after it is set and initialised.
        configConnectionStatus(remoteType);
        configSmartDeviceConnectionSwitch(remoteType);
        showRedirectDialogToSearchDevice(remoteType);

        final AdView adView = root.findViewById(R.id.adView);
        orchestrator.getAdService().createAndLoadBannerAd(adView, orchestrator.isAdsFree());

        return root;
    }

    private void configConnectionStatus(RemoteType remoteType) {
        if (RemoteType.IR.equals(remoteType)) {
            connectionStatusLayout.setVisibility(View.GONE);
        } else {
            connectionStatusLayout.setVisibility(View.VISIBLE);
            if (this.remoteControl.isConnected()) {
                // The device name is padded with one space on each side before it is shown.
                String connectionStatusText = " " + this.remoteControl.getDeviceName() + " ";
                connectionStatusTextview.setText(connectionStatusText);
                lastKnownConnected = true;
            } else {
                lastKnownConnected = false;
            }

            // Built once per call, so the click listener keeps this device IP until
            // configConnectionStatus runs again.
            RemoteRefreshCallback remoteRefreshCallback = getRemoteRefreshCallback();
            ICallback remoteConnectionCallback = getRemoteConnectionCallback();
            String deviceIp = this.remoteControl.getDeviceIp();
            ConnectSDKDeviceByIp connectSDKDeviceByIpService = new ConnectSDKDeviceByIp(deviceIp, context);

            connectionStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.vibrate((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), sharedpref);
                    // When connected, a tap refreshes the link in a way that depends on the
                    // remote's class; when not connected, it acts like flipping the switch.
                    if (remoteControl.isConnected()) {
                        if (remoteControl instanceof AndroidBasedSmartRemote) {
                            // Rediscovers the device at the same IP; the refresh callback then
                            // picks up the orchestrator's remote.
                            connectSDKDeviceByIpService.discoverAndConnect(remoteRefreshCallback);
                        } else if (remoteControl instanceof ConnectSDKRemote) {
                            // Replaces the ConnectSDK remote with an AndroidBasedSmartRemote for
                            // the same IP and name, registers it as the orchestrator's remote with
                            // type DEFAULT, and selects the device on it.
                            CustomizedWifiDeviceInfo deviceInfo = new CustomizedWifiDeviceInfo(deviceIp, remoteControl.getDeviceName());
                            AndroidBasedSmartRemote wifiRemoteControl = new AndroidBasedSmartRemote(context);
                            orchestrator.setRemoteControl(wifiRemoteControl);
                            orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());
                            wifiRemoteControl.setRemoteRefreshCallback(remoteRefreshCallback);
                            wifiRemoteControl.getCustomizedDeviceListListener().onDeviceSelected(deviceInfo);
                        } else { // reconnect the current remote
                            orchestrator.setRemoteControl(remoteControl);
                            orchestrator.setRemoteType(orchestrator.getOriginalRemoteType().getValue());
                            // Disconnects before connecting again to the same IP; the result is
                            // shown by the connection callback's toasts.
                            remoteControl.disconnect();
                            remoteControl.connect(deviceIp, context, remoteConnectionCallback);
                        }
                    } else {
                        // toggle
                        if (openSmartDeviceDiscoverySwitch == null) {
                            // The switch can be null when fetchVariables ran, so it is looked up
                            // again here.
                            openSmartDeviceDiscoverySwitch = orchestrator.getActionBarSwitch();
                        }
                        openSmartDeviceDiscoverySwitch.toggle();
                        // Toggling sends a switch that is now on to the connect screen; a switch
                        // that is now off disconnects only if connected, so nothing more happens
                        // here.
                        handleSmartDeviceSwitchChange();
                    }
                }
            });
        }
    }

    private ICallback getRemoteConnectionCallback() {
        final Activity activity = getActivity();
        // Strings are read now, while the fragment is attached, because the callback may run later
        // from another thread.
        final String connection_refresh_try_now = activity.getResources().getString(R.string.connection_refresh_try_now);
        final String failed_refresh_try_again = activity.getResources().getString(R.string.failed_refresh_try_again);
        return new ICallback() {
            @Override
            public void onSuccess() {
                // The connect result may arrive off the UI thread, and the toast is posted to the
                // activity's UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, connection_refresh_try_now, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, failed_refresh_try_again, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
    }

    private RemoteRefreshCallback getRemoteRefreshCallback() {
        final String connection_refresh_try_now = getResources().getString(R.string.connection_refresh_try_now);
        return new RemoteRefreshCallback() {
            @Override
            public void onSuccess() {
                // Re-reads the remote from the orchestrator, so later touches send through the
                // instance the reconnect installed there.
                remoteControl = orchestrator.getRemoteControl();
                Toast.makeText(context, connection_refresh_try_now, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void showDialogIsRemoteWorking() {
        // The dialog is skipped only when both flags are set; with one set it is still shown.
        if (Utils.getIsShowedRemoteNotWorkingDialog01(sharedpref)
                && Utils.getIsShowedRemoteNotWorkingDialog02(sharedpref)) {
            return; // already showed enough
        }
        final FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        DialogIsRemoteWorking dialogFragment = new DialogIsRemoteWorking();
        dialogFragment.show(fragmentManager, "DialogFragRemoteWorking");
    }

    private void showRedirectDialogToSearchDevice(RemoteType remoteType) {
        // The redirect dialog appears only for a non-IR remote that is not connected, and only
        // while the user has not ticked the don't-show option.
        if (RemoteType.IR.equals(remoteType)
                || remoteControl.isConnected()
                || sharedpref.getBoolean("DONT_SHOW_DIALOG_CHECKBOX", false)) {
            return;
        }
        final FragmentManager fragmentManager = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        RedirectDialogToSearchDevice dialogFragment = new RedirectDialogToSearchDevice();
        dialogFragment.show(fragmentManager, "DialogFrag");
    }

    private void configSmartDeviceConnectionSwitch(RemoteType remoteType) {
        if (openSmartDeviceDiscoverySwitch == null) {
            return;
        }
        if (RemoteType.IR.equals(remoteType)) { // is IR remote
            openSmartDeviceDiscoverySwitch.setVisibility(View.GONE);
        } else {
            openSmartDeviceDiscoverySwitch.setVisibility(View.VISIBLE);
            // The switch starts on exactly when the remote is connected; this call also updates
            // lastKnownConnected.
            openSmartDeviceDiscoverySwitch.setChecked(isSmartRemoteTriggerStatusOn());
            openSmartDeviceDiscoverySwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSmartDeviceSwitchChange();
                }
            });
            // Tapping the toolbar title behaves the same as tapping the switch.
            orchestrator.getToolbarTitle().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSmartDeviceDiscoverySwitch.toggle();
                    handleSmartDeviceSwitchChange();
                }
            });
        }

    }

    private void handleSmartDeviceSwitchChange() {
        Utils.vibrate((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), sharedpref);
        // A checked switch navigates to the connect screen; an unchecked one disconnects a
        // connected remote and hides the status bar.
        if (openSmartDeviceDiscoverySwitch.isChecked()) {
            try {
                // The action only works from the remote destination; if navigating with it throws,
                // the fallback navigates straight to the connect destination id.
                orchestrator.getNavigation().navigate(R.id.action_nav_remote_to_nav_connect);
            } catch (Exception e) {
                orchestrator.getNavigation().navigate(R.id.nav_connect);
            }
        } else {
            if (remoteControl.isConnected()) {
                Log.i(TAG, "Disconnecting remote");
                connectionStatusLayout.setVisibility(View.GONE);
                remoteControl.disconnect();
            }
        }
    }

    private void fetchVariables(final View root) {
        remoteLayoutView = root.findViewById(R.id.remoteButtons);
        remoteImageView = root.findViewById(R.id.remoteImage);
        connectionStatusLayout = root.findViewById(R.id.connection_status);
        connectionStatusTextview = root.findViewById(R.id.connection_status_text);
        openSmartDeviceDiscoverySwitch = orchestrator.getActionBarSwitch();
        remoteRawFilePath = orchestrator.getRemoteRawFilePath();
        remoteImageFileName = orchestrator.getRemoteImageFileName();

        if (remoteImageFileName == null) {
            // Without a name from the orchestrator, the image and raw file both fall back to
            // rc_01.
            remoteImageFileName = "rc_01"; // just to be safe
        }
        if (remoteRawFilePath == null) {
            remoteRawFilePath = "rc_01"; // just to be safe
        }
    }

    private void initLayout(final View root, final RemoteProcessingService remoteProcessor,
                            String remoteRawFilePath) {

        // In either case the buttons are inset 30dp: either the image and button views get the
        // padding, or they get none and the outer frame gets it.
        final boolean shouldConvertToDpUnit = remoteProcessor.fetchConvertToDpBoolean(remoteRawFilePath);
        final int padding = (int) Utils.convertDpToPx(context, 30);
        if (!shouldConvertToDpUnit) {
            remoteLayoutView.setPadding(0, 0, 0, 0);
            remoteImageView.setPadding(0, 0, 0, 0);
            root.findViewById(R.id.remoteOuterFrameLayout)
                    .setPadding(padding, padding, padding, padding);
        } else {
            remoteLayoutView.setPadding(padding, padding, padding, padding);
            remoteImageView.setPadding(padding, padding, padding, padding);
        }

        // In production the image is loaded from assets by Glide, and the buttons are built only
        // once the bitmap has arrived; otherwise it is a drawable resource, and the rectangles are
        // also drawn on screen.
        if (Utils.FLAG_PROD) {
            Glide
                    .with(this)
                    .asBitmap()
                    .load("file:///android_asset/remotes/" + remoteImageFileName + ".webp")
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            remoteImageView.setImageBitmap(resource);
                            createRemoteButtons(remoteProcessor);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            int resId = Utils.getRemoteDrawable(context, remoteImageFileName);
            remoteImageView.setImageResource(resId);
            // For Debug
            createRemoteButtonsDEBUG(remoteProcessor);
        }

        // The touch listener sits on the button layer above the image, and every event goes to
        // handleTouchEvent.
        remoteLayoutView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouchEvent(event);
            }
        });
    }

    /**
     * Also keeps lastKnownConnected in step with the live state. That is what lets
     * handleTouchEvent detect a later connect.
     */
    private boolean isSmartRemoteTriggerStatusOn() {
        // Also keeps lastKnownConnected in step with the live state, which is what lets
        // handleTouchEvent detect a later connect.
        if (remoteControl.isConnected()) {
            lastKnownConnected = true;
            return true;
        } else {
            lastKnownConnected = false;
            return false;
        }
    }

    private void createRemoteButtonsDEBUG(final RemoteProcessingService remoteProcessor) {
        // The listener removes itself on its first call, so buttons are built only once, from the
        // first measured size.
        remoteImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    remoteImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    remoteImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Here you can get the size :)
                int width = remoteImageView.getWidth();
                int height = remoteImageView.getHeight();
                // Button rectangles are scaled to the view's width and height in pixels, so they
                // must be computed after layout.
                remoteButtons = remoteProcessor.processButtons(remoteRawFilePath, width, height);
                // Draws the rectangles so their placement on the image can be checked by eye.
                makeCanvasOnLayout(remoteLayoutView, width, height);
            }
        });
    }

    private void createRemoteButtons(final RemoteProcessingService remoteProcessor) {
        // Posting moves the size read to a later UI-thread message, after the image view has been
        // laid out, instead of reading it inside the Glide callback.
        remoteImageView.post(new Runnable() {
            @Override
            public void run() {
                int width = remoteImageView.getWidth();
                int height = remoteImageView.getHeight();
                remoteButtons = remoteProcessor.processButtons(remoteRawFilePath, width, height);
            }
        });
    }

    private boolean handleTouchEvent(MotionEvent event) {

        // get touch coordinates
        float eventX = event.getX();
        float eventY = event.getY();

        // start
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // check where it touches
            for (RemoteButton button : remoteButtons) {
                // For example, a button with rect (100,200)-(300,260) matches a touch at (150.7,
                // 230.2), which is cast to (150,230); Rect.contains counts the left and top edges
                // but not the right and bottom ones.
                Rect rect = button.getRect();
                if (rect.contains((int) eventX, (int) eventY)) {
                    // The counter is checked before the send, so it still holds the number of
                    // earlier successful sends.
                    if (this.buttonClickCounter == MIN_CLICKS_BEFORE_IS_WORKING_DIALOG) {
                        showDialogIsRemoteWorking();
                    } else if (this.buttonClickCounter == MIN_CLICKS_BEFORE_IS_WORKING_DIALOG_SECOND_TRY) {
                        showDialogIsRemoteWorking();
                    }

                    // The remote can connect after the screen was built. The first touch that sees
                    // a connection while lastKnownConnected is false redraws the status bar
                    // and the switch.
                    if (this.remoteControl.isConnected() && !lastKnownConnected) {
                        // Uses the current type, which a reconnect may have changed from the
                        // original one.
                        RemoteType remoteType = orchestrator.getRemoteType();
                        configConnectionStatus(remoteType);
                        configSmartDeviceConnectionSwitch(remoteType);
                    }
                    // try transmit smart remote
                    if (this.remoteControl.tryToTransmitButton(button)) {
                        handleSuccessTransmit(false);
                        return true;
                    }
                    // try transmit IR remote
                    if (this.infraRemote != null
                            && this.infraRemote.tryToTransmitButton(button)) {
                        handleSuccessTransmit(true);
                        return true;
                    }
                    // Failed to transmit
                    Log.i(TAG, "failed to send command");
                    // Only the first matching rectangle is tried, even when rectangles overlap.
                    break;
                }
            }
        }
        // Every event is consumed, including moves, ups and touches outside any button.
        return true;
    }

    /**
     * Called only after a successful send; it vibrates and counts the send before any rate-dialog
     * check.
     */
    private void handleSuccessTransmit(boolean useInfraRemote) {
        Log.i(TAG, "succeeded to send command");
        Utils.vibrate((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE), sharedpref);
        this.buttonClickCounter += 1;
        if (RemoteType.IR.equals(orchestrator.getRemoteType())) { // is IR remote
            // For an IR remote the shared control is cast to InfraredRemote, and the rate dialog
            // is asked for only once a transmitter type is known.
            TransmitterType currentType = ((InfraredRemote) this.remoteControl).getTransmitterType();
            if (!TransmitterType.Undefined.equals(currentType)) {
                RateAppService.showRateDialogIfNeeded(context, this.buttonClickCounter, CLICKS_BEFORE_RATE_DIALOG);
            }
        } else if (useInfraRemote) {
            // A send through the IR fallback is counted the same way, but the rate dialog again
            // needs a defined transmitter.
            TransmitterType currentType = this.infraRemote.getTransmitterType();
            if (!TransmitterType.Undefined.equals(currentType)) {
                RateAppService.showRateDialogIfNeeded(context, this.buttonClickCounter, CLICKS_BEFORE_RATE_DIALOG);
            }
        } else {
            // Smart-remote sends always ask RateAppService, which decides from the counter and
            // threshold.
            RateAppService.showRateDialogIfNeeded(context, this.buttonClickCounter, CLICKS_BEFORE_RATE_DIALOG);
        }
    }

    // For DEBUG add lines to view
    private void makeCanvasOnLayout(RemoteLayoutView rv, int viewWidth, int viewHeight) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Objects.requireNonNull(getActivity())
                .getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        ArrayList<Rect> rectanglesToView = new ArrayList<>();

        // Passes the pixel rectangles of all parsed buttons, with the view size, to
        // RemoteLayoutView.init for drawing.
        for (RemoteButton button : remoteButtons) {
            rectanglesToView.add(button.getRect());
        }

        rv.init(viewWidth, viewHeight, rectanglesToView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both remotes are started whenever the fragment resumes, including the first time after
        // onCreateView.
        if (this.remoteControl != null) {
            this.remoteControl.start();
        }
        if (this.infraRemote != null) {
            this.infraRemote.start();
        }
        // A hidden switch (IR remote) is left alone; otherwise it is synced with the live
        // connection, and lastKnownConnected is updated too.
        if (openSmartDeviceDiscoverySwitch != null && openSmartDeviceDiscoverySwitch.getVisibility() != View.GONE) {
            openSmartDeviceDiscoverySwitch.setChecked(isSmartRemoteTriggerStatusOn());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The remote is stopped but the orchestrator still holds it, so the next onCreateView
        // reuses it, runs init again and onResume starts it.
        if (this.remoteControl != null) {
            this.remoteControl.stop();
        }
        if (this.infraRemote != null) {
            this.infraRemote.stop();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement Orchestrator; a failed cast is thrown again with that
        // message, and context is stored only when the cast succeeds.
        try {
            orchestrator = (Orchestrator) context;
            this.context = context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Orchestrator");
        }
    }
}
