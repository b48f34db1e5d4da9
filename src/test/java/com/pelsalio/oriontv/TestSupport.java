package com.pelsalio.oriontv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsalio.oriontv.common.RemoteType;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.function.BooleanSupplier;

/** Shared steps of the tests: start the app as Android does and let its main looper run. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Creates, starts and resumes MainActivity (Robolectric has already created MainApplication). */
    public static MainActivity launch() {
        // setup() creates, starts and resumes the activity; the idle then runs what those steps
        // posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        // The paused main looper only runs when told; this runs every task already due without
        // moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        // A wall-clock deadline, because the awaited work happens on other threads (sockets, HTTP)
        // and only reaches the UI through main-looper posts.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The short sleep gives those threads time between checks instead of spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and gives up with false, so the caller's assertion
                // fails instead of hanging.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last idle and check after the deadline, so a result posted during the final sleep
        // still counts.
        idle();
        return condition.getAsBoolean();
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void idleFor(long millis) {
        // Advances the looper's simulated clock and runs delayed posts that fall due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Makes the app one whose bundled remotes are of this type: MainActivity takes it from the
     * first bundled remote, and the bundled ones are Android TV remotes.
     */
    public static void setAppRemoteType(MainActivity activity, RemoteType type) {
        // The field is set by name through reflection, so renaming it in MainActivity breaks this
        // at run time, not at compile time.
        ReflectionHelpers.setField(activity, "originalRemoteType", type);
        activity.setRemoteType(type.getValue());
    }

    /** "Can't find your device" → the manual dialog → the address → Connect (it runs after a short delay). */
    public static void typeIp(MainActivity activity, String ip) {
        activity.findViewById(R.id.text_cannot_find_device).performClick();
        idle();
        // The latest dialog is the manual-entry one the click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.row_manually_input_edit_text)).setText(ip);
        dialog.findViewById(R.id.connect_manually).performClick();
        // 300 ms of looper time covers the delay before Connect runs.
        idleFor(300);
    }

    /** Whether a view on the activity's screen (a snackbar included) shows exactly this text. */
    public static boolean showsText(MainActivity activity, String text) {
        // Starting from the decor view reaches views outside the fragment, snackbars included.
        return showsText(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsText(View view, String text) {
        // Only the full text matches, and visibility is not checked, so a hidden view with this
        // text also counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int destination(MainActivity activity) {
        return activity.getNavigation().getCurrentDestination().getId();
    }

    public static Fragment currentFragment(MainActivity activity) {
        // The fragment the nav host shows is the primary navigation fragment of its child manager,
        // not a direct child of the activity's manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** Lays the window out at a phone's size so views get real positions. */
    public static View layOut(MainActivity activity, int width, int height) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor to this size whatever its content wants; layout then
        // places it at the origin, e.g. 1080 by 1920.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        return decor;
    }
}
