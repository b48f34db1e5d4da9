/*
 * Runs a small troubleshooting questionnaire inside one alert dialog. Several overlay layouts
 * share the dialog view, and button listeners hide the current overlay and reveal the next.
 * onCreateDialog reads the host's remote type and control, then finds every view, and configUI
 * picks the start screen from a saved preference flag and wires all buttons, so the views must be
 * fetched before any configuration. Leaving through the final screens records flags in the
 * remotesAppSettings preferences, and these flags change where the next opening starts. The 'no'
 * path on the repeat screen composes a diagnostic message from string resources, based on device
 * type, connection state and the infrared transmitter.
 */
package com.pelsalio.oriontv.ui.remote;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.remotecontrol.InfraredRemote;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;

public class DialogIsRemoteWorking extends DialogFragment {

    private Orchestrator orchestrator;
    private IRemoteControl remoteControl;
    /**
     * True when the host's remote type is anything other than IR; it selects the smart-device
     * branches of the 'no' answers and the extra hint text.
     */
    private boolean isSmartDevice = false;
    private LinearLayout remoteNotWorkingOverlay01;
    private LinearLayout remoteNotWorkingOverlay02;
    private LinearLayout remoteNotWorkingOverlay03;
    private LinearLayout smartRemoteNotWorkingOverlay;
    private TextView trySmartDeviceText;
    private LinearLayout exitLayoutOverlay;
    private TextView exitMessageText;
    /**
     * Same preferences file name the redirect dialog uses; here it stores the shown flags read and
     * written through Utils.
     */
    private SharedPreferences sharedPref;
    private Button yesRemoteWork;
    private Button noRemoteWork;
    private Button yesRemoteWork02;
    private Button noRemoteWork02;
    private Button rateUsRemoteWork;
    private Button closeRemoteWork;
    private Button okSecondScreen;
    private Button okSmartDevice;
    private ImageView starsImage;
    /**
     * Host context kept from onAttach, used to initialise a throwaway InfraredRemote when checking
     * the transmitter.
     */
    private Context context;

    public DialogIsRemoteWorking() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // requireNonNull turns a detached fragment into an immediate NullPointerException rather
        // than a later failure on the preferences.
        sharedPref = Objects.requireNonNull(this.getActivity()).getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
        // Inflated with no parent, since the AlertDialog hosts the view itself through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_is_remote_working, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        // The orchestrator is already set here because attachment precedes dialog creation.
        RemoteType remoteType = orchestrator.getRemoteType();
        if (!RemoteType.IR.equals(remoteType)) {
            isSmartDevice = true;
        }
        remoteControl = orchestrator.getRemoteControl();
        // Must run before configUI, which dereferences every field assigned there.
        fetchLayoutsFromView(view);
        configUI();
        return alertDialog;
    }

    /**
     * Hides every overlay first, then shows one start screen: the repeat question (overlay 03)
     * once the first flag has been saved, otherwise the first question (overlay 01). The exit
     * overlay and the two follow-up screens appear only through button clicks.
     */
    private void configUI() {
        remoteNotWorkingOverlay01.setVisibility(View.GONE);
        remoteNotWorkingOverlay03.setVisibility(View.GONE);
        exitLayoutOverlay.setVisibility(View.GONE);
        remoteNotWorkingOverlay02.setVisibility(View.GONE);
        smartRemoteNotWorkingOverlay.setVisibility(View.GONE);
        if (Utils.getIsShowedRemoteNotWorkingDialog01(sharedPref)) {
            remoteNotWorkingOverlay03.setVisibility(View.VISIBLE);
        } else {
            remoteNotWorkingOverlay01.setVisibility(View.VISIBLE);
        }
        // The smart-device hint is shown only for non-IR remote types.
        if (isSmartDevice) {
            trySmartDeviceText.setVisibility(View.VISIBLE);
        } else {
            trySmartDeviceText.setVisibility(View.GONE);
        }
        configFirstScreenButtons();
        configRemoteWorksScreenButtons();
        configSecondScreenButtons();
        configSmartDeviceNotWorkingScreenButtons();
        configIsItWorkingNowScreenButtons();
    }

    /**
     * Repeat screen. 'Yes' jumps straight to the exit overlay and leaves its message text as the
     * layout defines it; 'No' first builds an explanatory message.
     */
    private void configIsItWorkingNowScreenButtons() {
        this.yesRemoteWork02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogIsRemoteWorking.this.remoteNotWorkingOverlay03.setVisibility(View.GONE);
                DialogIsRemoteWorking.this.exitLayoutOverlay.setVisibility(View.VISIBLE);
            }
        });
        this.noRemoteWork02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogIsRemoteWorking.this.remoteNotWorkingOverlay03.setVisibility(View.GONE);
                // A fresh InfraredRemote is created and initialised only to ask which transmitter
                // type the device reports.
                InfraredRemote infraredRemote = new InfraredRemote();
                infraredRemote.init(DialogIsRemoteWorking.this.context);
                String exitMessageString;
                // Message selection, for example: a connected smart device gets string 1 alone; a
                // smart device that is not connected and has no detected transmitter gets strings
                // 2, 3 and 6; an IR remote with a known transmitter gets 4 and 5. The null check
                // sends a missing remote control down the not-connected branch.
                if (DialogIsRemoteWorking.this.isSmartDevice && DialogIsRemoteWorking.this.remoteControl != null && DialogIsRemoteWorking.this.remoteControl.isConnected()) {
                    exitMessageString = DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_1);
                } else {
                    if (TransmitterType.Undefined.equals(infraredRemote.getTransmitterType())) {
                        exitMessageString = DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_2) + DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_3);
                    } else {
                        exitMessageString = DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_4) + DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_5);
                    }
                    if (DialogIsRemoteWorking.this.isSmartDevice) {
                        exitMessageString = exitMessageString + DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_6);
                    }
                }
                // Strings 7, 8 and 9 are appended on every path before the exit overlay is shown.
                DialogIsRemoteWorking.this.exitMessageText.setText(exitMessageString
                        + DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_7)
                        + DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_8)
                        + DialogIsRemoteWorking.this.getResources().getString(R.string.exitMessageString_9));
                DialogIsRemoteWorking.this.exitLayoutOverlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Both acknowledgement screens set only the first flag, so the next opening starts at the
     * repeat question rather than the first question.
     */
    private void configSmartDeviceNotWorkingScreenButtons() {
        this.okSmartDevice.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(DialogIsRemoteWorking.this.sharedPref);
                DialogIsRemoteWorking.this.dismiss();
            }
        });
    }

    /**
     * Second IR troubleshooting screen; it has the same outcome as the smart-device
     * acknowledgement.
     */
    private void configSecondScreenButtons() {
        this.okSecondScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(DialogIsRemoteWorking.this.sharedPref);
                DialogIsRemoteWorking.this.dismiss();
            }
        });
    }

    /**
     * Exit overlay buttons set both flags before closing. The rate button and the stars image also
     * open the store listing afterwards, passing the clicked view as the anchor for any error
     * snackbar.
     */
    private void configRemoteWorksScreenButtons() {
        this.closeRemoteWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(DialogIsRemoteWorking.this.sharedPref);
                Utils.updateIsShowedRemoteNotWorkingDialog02(DialogIsRemoteWorking.this.sharedPref);
                DialogIsRemoteWorking.this.dismiss();
            }
        });
        this.rateUsRemoteWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(DialogIsRemoteWorking.this.sharedPref);
                Utils.updateIsShowedRemoteNotWorkingDialog02(DialogIsRemoteWorking.this.sharedPref);
                DialogIsRemoteWorking.this.dismiss();
                DialogIsRemoteWorking.this.startRateUsIntent(view);
            }
        });
        this.starsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Utils.updateIsShowedRemoteNotWorkingDialog01(DialogIsRemoteWorking.this.sharedPref);
                Utils.updateIsShowedRemoteNotWorkingDialog02(DialogIsRemoteWorking.this.sharedPref);
                DialogIsRemoteWorking.this.dismiss();
                DialogIsRemoteWorking.this.startRateUsIntent(view);
            }
        });
    }

    /**
     * Opens the app's store page by package name. It tries the market scheme first and, if no
     * activity can handle that intent, falls back to the web address. Without an activity it only
     * shows a long snackbar with the generic error text. The local named error holds the URI
     * string on the normal path.
     */
    private void startRateUsIntent(View view) {
        String error;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            error = getResources().getString(R.string.something_went_wrong);
            Snackbar.make(view, error, Snackbar.LENGTH_LONG).setAction("No action", null).show();
        } else {
            error = "market://details?id=" + activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(error)));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        }
    }

    /**
     * First question screen. 'Yes' goes to the exit overlay. 'No' goes to the smart-device screen
     * only when the remote type is not IR and the control reports a connection; otherwise it goes
     * to the second IR troubleshooting screen.
     */
    private void configFirstScreenButtons() {
        this.yesRemoteWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogIsRemoteWorking.this.remoteNotWorkingOverlay01.setVisibility(View.GONE);
                DialogIsRemoteWorking.this.exitLayoutOverlay.setVisibility(View.VISIBLE);
            }
        });
        this.noRemoteWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogIsRemoteWorking.this.remoteNotWorkingOverlay01.setVisibility(View.GONE);
                if (DialogIsRemoteWorking.this.isSmartDevice && DialogIsRemoteWorking.this.remoteControl != null && DialogIsRemoteWorking.this.remoteControl.isConnected()) {
                    DialogIsRemoteWorking.this.smartRemoteNotWorkingOverlay.setVisibility(View.VISIBLE);
                } else {
                    DialogIsRemoteWorking.this.remoteNotWorkingOverlay02.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Caches every overlay, text, image and button from the inflated layout; configUI and the
     * listeners dereference all of them, so each id must exist in dialog_is_remote_working.
     */
    private void fetchLayoutsFromView(View view) {
        this.remoteNotWorkingOverlay01 = view.findViewById(R.id.remote_not_working_overlay_01);
        this.exitLayoutOverlay = view.findViewById(R.id.exit_message_layout_overlay);
        this.remoteNotWorkingOverlay02 = view.findViewById(R.id.remote_not_working_overlay_02);
        this.smartRemoteNotWorkingOverlay = view.findViewById(R.id.smart_remote_not_working_overlay);
        this.remoteNotWorkingOverlay03 = view.findViewById(R.id.remote_not_working_overlay_03);
        this.trySmartDeviceText = view.findViewById(R.id.try_smart_device_text);
        this.exitMessageText = view.findViewById(R.id.exit_message_text);
        this.starsImage = view.findViewById(R.id.stars_image);
        this.yesRemoteWork = view.findViewById(R.id.yes_remote_work);
        this.noRemoteWork = view.findViewById(R.id.no_remote_work);
        this.rateUsRemoteWork = view.findViewById(R.id.rate_us_remote_work);
        this.closeRemoteWork = view.findViewById(R.id.close_remote_work);
        this.okSecondScreen = view.findViewById(R.id.ok_second_screen);
        this.okSmartDevice = view.findViewById(R.id.ok_smart_device);
        this.yesRemoteWork02 = view.findViewById(R.id.yes_remote_work02);
        this.noRemoteWork02 = view.findViewById(R.id.no_remote_work02);
    }

    /**
     * Stores the host both as Orchestrator and as plain Context; a host that does not implement
     * Orchestrator fails here with a descriptive ClassCastException.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.orchestrator = (Orchestrator) context;
            this.context = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }
}
