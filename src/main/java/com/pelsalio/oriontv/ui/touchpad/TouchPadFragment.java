/*
 * Turns a touch area, a volume seekbar and four bar buttons into remote key presses. Gestures on
 * the pad go through a GestureDetectorCompat to MyGestureListener, which maps swipes, taps, double
 * taps and long presses to d-pad, enter, back and home buttons. Every input ends in
 * transmitButton, which sends through the shared IRemoteControl, then vibrates, counts clicks
 * toward a rate dialog, or shows a toast when disconnected. onAttach must run first, because
 * onCreateView needs the orchestrator it stores to get the remote control, ads service and remote
 * type.
 */
package com.pelsalio.oriontv.ui.touchpad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.ButtonKeyCode;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.service.RateAppService;
import com.pelsalio.oriontv.ui.remote.RedirectDialogToSearchDevice;
import com.pelsalio.oriontv.ui.remote.RemoteFragment;
import com.google.android.gms.ads.AdView;

import java.util.Objects;

public class TouchPadFragment extends Fragment {

  /**
   * Each RemoteButton wraps one key code and is reused for every press; the seekbar and the bar
   * buttons share the volume up and down instances.
   */
  private RemoteButton volumeUpButton = new RemoteButton(ButtonKeyCode.VOLUME_UP.getValue());
  private RemoteButton volumeDownButton = new RemoteButton(ButtonKeyCode.VOLUME_DOWN.getValue());
  private RemoteButton volumeMuteButton = new RemoteButton(ButtonKeyCode.VOLUME_MUTE.getValue());
  private RemoteButton chanUpButton = new RemoteButton(ButtonKeyCode.CHANNEL_UP.getValue());
  private RemoteButton chanDownButton = new RemoteButton(ButtonKeyCode.CHANNEL_DOWN.getValue());
  private Context mContext;
  private Orchestrator orchestrator;
  /**
   * Counts successful transmissions other than volume up and down, for this fragment instance
   * only; it is passed to the rate dialog check with the shared threshold.
   */
  private int buttonClickCounter = 0;
  /**
   * Null until the first toast is shown; afterwards showAToast reuses it.
   */
  private Toast toast;

  private SharedPreferences sharedpref;
  private IRemoteControl remoteControl;
  private GestureDetectorCompat mDetector;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Setup order matters: prefs and the remote control must exist before the dialog check reads
    // them, and the detector before any touch reaches the pad.
    View view = inflater.inflate(R.layout.fragment_touch_pad, container, false);
    // Context
    if (mContext == null) mContext = getActivity().getApplicationContext();
    // Shared prefs
    sharedpref = mContext.getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
    // Gesture detector
    mDetector = new GestureDetectorCompat(mContext, new MyGestureListener());
    // Config remote
    configRemote();
    // Show dialog to search devices
    showRedirectDialogToSearchDevice();
    // Configure touch pad
    configTouchpad(view);
    // Config volume seekbar
    configVolumeSeekbar(view);
    // Config buttons bar
    configBarButtons(view);
    // ads
    AdView adView = view.findViewById(R.id.adView);
    // Loads the banner into the layout's ad view, passing along the orchestrator's ads-free flag.
    orchestrator.getAdService().createAndLoadBannerAd(adView, orchestrator.isAdsFree());

    return view;
  }

  /**
   * Offers the search-devices dialog only when the remote is not connected and the user has not
   * ticked the pref stored under DONT_SHOW_DIALOG_CHECKBOX.
   */
  private void showRedirectDialogToSearchDevice() {
    // return if there is a connection
    if (remoteControl.isConnected()) return;
    // return if the user chose not to see the dialog again
    if (sharedpref.getBoolean("DONT_SHOW_DIALOG_CHECKBOX", false)) return;

    // Throws NullPointerException if the fragment is no longer attached to an activity.
    FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
    RedirectDialogToSearchDevice dialogFragment = new RedirectDialogToSearchDevice();
    dialogFragment.show(fm, "DialogFrag");
  }

  /**
   * All four bar buttons vibrate on success; the local variables for the channel views shadow the
   * fields of the same name, so those listeners qualify the fields with TouchPadFragment.this.
   */
  private void configBarButtons(View view) {

    Button volUpButton = view.findViewById(R.id.volup);
    volUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        transmitButton(volumeUpButton, true);
      }
    });

    Button volDownButton = view.findViewById(R.id.voldown);
    volDownButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        transmitButton(volumeDownButton, true);
      }
    });
    Button chanUpButton = view.findViewById(R.id.chup);
    chanUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        transmitButton(TouchPadFragment.this.chanUpButton, true);
      }
    });

    Button chanDownButton = view.findViewById(R.id.chdown);
    chanDownButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        transmitButton(TouchPadFragment.this.chanDownButton, true);
      }
    });
  }

  @SuppressLint("ClickableViewAccessibility")
  private void configTouchpad(View view) {
    LinearLayout touchPadLayout = view.findViewById(R.id.touchpad_layout);
    // Returning true consumes every event, so the detector sees the full down, move and up
    // sequence whatever its listener returns.
    touchPadLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);
        return true;
      }
    });
  }

  /**
   * Reuses the orchestrator's remote control if it has one; otherwise builds one from the original
   * remote type and stores it back so later screens share it. init runs on every view creation
   * either way.
   */
  private void configRemote() {
    RemoteType remoteType = orchestrator.getOriginalRemoteType();
    remoteControl = orchestrator.getRemoteControl();

    if (remoteControl == null) {
      remoteControl = Utils.getRemoteControl(remoteType);
      orchestrator.setRemoteControl(remoteControl);
    }
    remoteControl.init(mContext);
  }

  private void configVolumeSeekbar(View view) {
    ImageView icVolume = view.findViewById(R.id.ic_volume);
    SeekBar volumeSeekbar = view.findViewById(R.id.volume_seekbar);
    // The starting progress is not sent to the remote; it is where prevValue starts.
    volumeSeekbar.setProgress(20);
    // onProgressChanged fires once per reported change, not once per step, so a jump from 20 to 10
    // sends a single volume down.
    volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Taken after setProgress(20) and before the listener is attached, so the first change is
      // compared against 20.
      int prevValue = volumeSeekbar.getProgress();

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: dragging from 20 to 0 sends mute; moving back to 1 then sends volume up because
        // 1 is above the stored 0.
        if (progress <= 0) {
          transmitButton(volumeMuteButton, false);
          icVolume.setImageResource(R.drawable.ic_volume_mute);
        } else if (progress < prevValue) {
          transmitButton(volumeDownButton, false);
          icVolume.setImageResource(R.drawable.ic_volume);
        } else {
          transmitButton(volumeUpButton, false);
          icVolume.setImageResource(R.drawable.ic_volume);
        }
        prevValue = progress;
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      this.mContext = context;
      this.orchestrator = (Orchestrator) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement Orchestrator");
    }
  }

  /**
   * Three outcomes: no remote control does nothing silently, a disconnected one shows an error
   * toast, and a connected one transmits. Vibration and click counting happen only when
   * tryToTransmitButton reports success.
   */
  private void transmitButton(RemoteButton remoteButton, boolean shouldVibrateDevice) {
    if (remoteControl == null) return;

    if (remoteControl.isConnected()) {
      if (remoteControl.tryToTransmitButton(remoteButton)) {
        if (shouldVibrateDevice) {
          Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
          Utils.vibrate(v, sharedpref);
        }
        // We do not want to redirect users to rate the App when they click the volume buttons
        if (!remoteButton.getKeyCode().equals(ButtonKeyCode.VOLUME_UP.getValue())
            && !remoteButton.getKeyCode().equals(ButtonKeyCode.VOLUME_DOWN.getValue())) {
          buttonClickCounter += 1;
          RateAppService.showRateDialogIfNeeded(mContext, buttonClickCounter, RemoteFragment.CLICKS_BEFORE_RATE_DIALOG);
        }
      }
    } else {
      showAToast(mContext.getResources().getString(R.string.touchpad_error_message));
    }
  }

  /**
   * Reuses one toast so rapid errors update its text instead of stacking new toasts.
   */
  private void showAToast(String message) {
    try {
      // On the first call toast is null, so this throws and the catch creates the toast.
      toast.getView().isShown(); // true if visible

      toast.setText(message);
    } catch (Exception e) { // invisible if exception
      toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
    }
    toast.show();
  }

  enum SwipeDirection {
    LEFT,
    RIGHT,
    UP,
    DOWN
  }

  /**
   * Inner (non-static) so its callbacks can call the fragment's transmitButton; each gesture owns
   * its own RemoteButton.
   */
  class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    RemoteButton dpadUpButton = new RemoteButton(ButtonKeyCode.DPAD_UP.getValue());
    RemoteButton dpadDownButton = new RemoteButton(ButtonKeyCode.DPAD_DOWN.getValue());
    RemoteButton dpadLeftButton = new RemoteButton(ButtonKeyCode.DPAD_LEFT.getValue());
    RemoteButton dpadRightButton = new RemoteButton(ButtonKeyCode.DPAD_RIGHT.getValue());
    RemoteButton enterButton = new RemoteButton(ButtonKeyCode.ENTER.getValue());
    RemoteButton backButton = new RemoteButton(ButtonKeyCode.BACK.getValue());
    RemoteButton homeButton = new RemoteButton(ButtonKeyCode.HOME.getValue());

    /**
     * Back is sent without vibration.
     */
    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
      transmitButton(backButton, false);
      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      transmitButton(homeButton, true);
    }

    /**
     * Fires only once the detector rules out a double tap, so a double tap never also sends enter.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
      transmitButton(enterButton, false);
      return true;
    }

    /**
     * The false result is ignored by the pad's touch listener, which still returns true and keeps
     * receiving the gesture.
     */
    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

      SwipeDirection direction;
      // Example: from (100,200) to (300,220) gives dx 200 against dy 20, so horizontal and RIGHT.
      // When dx equals dy the vertical branch wins.
      if (Math.abs(e1.getX() - e2.getX()) > Math.abs(e1.getY() - e2.getY())) {

        // Swipe was horizontal
        if (e1.getX() < e2.getX()) {
          direction = SwipeDirection.RIGHT;
        } else {
          direction = SwipeDirection.LEFT;
        }
      } else {

        // Swipe was vertical
        if (e1.getY() > e2.getY()) {
          direction = SwipeDirection.UP;
        } else {
          direction = SwipeDirection.DOWN;
        }
      }
      switch (direction) {
        case RIGHT:
          transmitButton(dpadRightButton, true);
          break;
        case LEFT:
          transmitButton(dpadLeftButton, true);
          break;
        case UP:
          transmitButton(dpadUpButton, true);
          break;
        case DOWN:
          transmitButton(dpadDownButton, true);
          break;
      }
      return true;
    }
  }
}
