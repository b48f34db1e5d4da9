/*
 * PIN entry screen for pairing through a ConnectSDKRemote. onAttach takes the host activity as
 * Orchestrator and casts its remote control, then forces the soft keyboard open. OK submits the
 * trimmed PIN through pair and marks pairing completed. Cancel, or pausing before OK, calls
 * cancelPairing. mPairingCompleted is shared between the OK handler and onPause.
 */
package com.pelsalio.oriontv.ui.connect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.remotecontrol.ConnectSDKRemote;

public class ConnectSDKBasedPairingFragment extends Fragment {

    private static final boolean DEBUG = false;

    public static final String TAG = "SDKRemote.Pairing";

    private Orchestrator orchestrator;
    /**
     * The cast throws if the remote is another class; the null checks on the cancel paths cover a
     * null remote, but the OK handler uses it unchecked.
     */
    private ConnectSDKRemote remoteControl;

    /**
     * Set only by OK and never reset, so after OK a pause no longer cancels pairing.
     */
    private boolean mPairingCompleted;

    private View mPairingView;
    private EditText mPin;
    private Button mCancel;
    private Button mOk;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        orchestrator = (Orchestrator) context;

        remoteControl = (ConnectSDKRemote) orchestrator.getRemoteControl();

        // Runs before the view exists, which works because toggleSoftInput needs no window token.
        showKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPairingView = inflater.inflate(R.layout.fragment_pairing, container, false);

        mPin = mPairingView.findViewById(R.id.pairing_pin);

        mCancel = mPairingView.findViewById(R.id.pairing_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard();

                if (remoteControl != null) {
                    remoteControl.cancelPairing();
                }

                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // Leaves the screen the same way the back key would.
                    activity.onBackPressed();
                }
            }
        });

        mOk = mPairingView.findViewById(R.id.pairing_ok);
        mOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPairingCompleted = true;

                hideKeyboard();
                // Disabling the button and the field blocks a second submission of the PIN.
                mOk.setEnabled(false);
                mPin.setEnabled(false);

                // Surrounding spaces are removed, e.g. " 1234 " becomes "1234".
                String pin = mPin.getText().toString().trim();
                remoteControl.pair(pin);
            }
        });

        return mPairingView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume, so text typed before the app went to the background is dropped.
        mPin.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Also covers leaving by the back key or switching apps before OK was pressed.
        if (!mPairingCompleted) {
            // pairing left unfinished: cancel it
            if (remoteControl != null) {
                remoteControl.cancelPairing();
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Needs the fragment's view, so it is only called from click handlers while that view
        // exists.
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
