/*
 * PIN entry screen for Philips, Sony, Vizio and Android-based remotes, reporting the outcome to a
 * Listener taken from the current remote control. onAttach takes the host as Orchestrator, picks
 * the listener by remote type, and forces the soft keyboard open. OK passes the PIN to
 * onPairingCompleted and marks pairing done. Cancel, or pausing before OK, calls
 * onPairingCancelled.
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
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.oriontv.remotecontrol.PhilipsRemote;
import com.pelsalio.oriontv.remotecontrol.SonyRemote;
import com.pelsalio.oriontv.remotecontrol.VizioRemote;

public class CustomizedPairingFragment extends Fragment {
	
	private static final boolean DEBUG = false;
	
	public static final String TAG = "ATVRemote.Pairing";

	private Orchestrator orchestrator;
	/**
	 * Taken from the current remote in onAttach and used afterwards without null checks.
	 */
	private Listener mListener;
	/**
	 * Set by OK and never reset, so once it is true onPause stops reporting cancellation.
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

		// Example: SONY casts the remote to SonyRemote. Any other type, including null (equals is
		// called on the constant), falls to the Android-based cast, which throws if the remote is
		// of another class.
		RemoteType remoteType = orchestrator.getRemoteType();
		if(RemoteType.PHILIPS.equals(remoteType)) {
			mListener = ((PhilipsRemote) orchestrator.getRemoteControl()).getPairingListener();
		} else if(RemoteType.SONY.equals(remoteType)) {
			mListener = ((SonyRemote) orchestrator.getRemoteControl()).getPairingListener();
		} else if(RemoteType.VIZIO.equals(remoteType)) {
			mListener = ((VizioRemote) orchestrator.getRemoteControl()).getPairingListener();
		} else {// RemoteType.AndroidBased
			mListener = ((AndroidBasedSmartRemote) orchestrator.getRemoteControl()).getPairingListener();
		}

		showKeyboard();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mPairingView = inflater.inflate(R.layout.fragment_pairing, container, false);

		mPin = mPairingView.findViewById(R.id.pairing_pin);

		mCancel = mPairingView.findViewById(R.id.pairing_cancel);
		mCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				hideKeyboard();
				// The listener is told first, then the screen is left as if the back key were
				// pressed.
				mListener.onPairingCancelled();

				FragmentActivity activity = getActivity();
				if(activity != null) {
					activity.onBackPressed();
				}
			}
		});

		mOk = mPairingView.findViewById(R.id.pairing_ok);
		mOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				mPairingCompleted = true;

				hideKeyboard();
				// Disabling the button and the field blocks a second submission.
				mOk.setEnabled(false);
				mPin.setEnabled(false);

				// The PIN is not trimmed here, so any spaces the user typed reach the listener.
				mListener.onPairingCompleted(mPin.getText().toString());
			}
		});

		return mPairingView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cleared on each resume, so a partly typed PIN is not kept.
		mPin.setText("");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(!mPairingCompleted) {
			// Leaving before OK counts as a cancellation; after Cancel this call follows the one
			// made by the button.
			mListener.onPairingCancelled();
		}
	}

	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	private void showKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)
				getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Callbacks the pairing screen drives: onPairingCompleted gets the raw PIN text, and
	 * onPairingCancelled fires on Cancel or on a pause before OK.
	 */
	public interface Listener {
		void onPairingCancelled();
		void onPairingCompleted(String pin);
	}

}
