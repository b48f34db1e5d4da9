/*
 * Asks, in an alert dialog, whether the user wants to go to device discovery, offering yes, no and
 * a don't-show-again checkbox. The checkbox state is written to the remotesAppSettings preferences
 * on every toggle. 'Yes' navigates through the host Orchestrator, which onAttach captures before
 * the dialog is built.
 */
package com.pelsalio.oriontv.ui.remote;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;

import java.util.Objects;

public class RedirectDialogToSearchDevice extends DialogFragment {

    private Orchestrator orchestrator;

    public RedirectDialogToSearchDevice() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Same preferences file as the remote-working dialog; requireNonNull fails at once if the
        // fragment has no activity.
        SharedPreferences sharedPref = Objects.requireNonNull(this.getActivity()).getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_redirect_discover_devices, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog alertDialog = builder.create();

        CheckBox dontShowAgainCheckbox = view.findViewById(R.id.checkBox);
        Button redirectYesButton = view.findViewById(R.id.redirect_yes);
        Button redirectNoButton = view.findViewById(R.id.redirect_no);

        dontShowAgainCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes asynchronously, and unchecking stores false rather than removing
                // the key.
                sharedPref.edit().putBoolean("DONT_SHOW_DIALOG_CHECKBOX", isChecked).apply();
            }
        });

        redirectYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first. Navigation then tries the action defined from the remote
                // screen, and if that call throws any exception it navigates to the connect
                // destination by id instead.
                dismiss();
                try {
                    orchestrator.getNavigation().navigate(R.id.action_nav_remote_to_nav_connect);
                } catch (Exception e) {
                    orchestrator.getNavigation().navigate(R.id.nav_connect);
                }
            }
        });

        // 'No' only closes the dialog; the checkbox value has already been saved.
        redirectNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return alertDialog;
    }

    /**
     * Fails with a descriptive ClassCastException when the host activity does not implement
     * Orchestrator.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            orchestrator = (Orchestrator) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }
}
