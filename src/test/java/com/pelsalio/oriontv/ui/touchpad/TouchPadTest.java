/*
 * Checks the touchpad screen against a fake Android TV server from ConnectAndroidTvTest. The test
 * turns the action bar switch on, enters the server's address, pairs with code 1111, goes back,
 * and opens the touchpad. Each tap, fling, channel button and volume change must reach the server
 * as two lines, "KEY 0 n" and then "KEY 1 n", read in order by assertKey. The drawer's switch then
 * disconnects, after which a button shows only the error toast.
 */
package com.pelsalio.oriontv.ui.touchpad;

import static com.pelsalio.oriontv.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.pelsalio.oriontv.MainActivity;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.TestSupport;
import com.pelsalio.oriontv.ui.connect.ConnectAndroidTvTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {

    @Test
    public void gesturesButtonsAndSeekBarSendTheirKeysAndOffMeansTheToast() throws Exception {
        // The server is closed in the finally block, so its socket is released even when an
        // assertion fails.
        ConnectAndroidTvTest.Tv tv = new ConnectAndroidTvTest.Tv("127.0.0.5", 6466);
        try {
            MainActivity activity = ConnectAndroidTvTest.launchOnWifi(true);
            ConnectAndroidTvTest.openRemote(activity);
            activity.getActionBarSwitch().performClick();
            idleFor(300);
            TestSupport.typeIp(activity, "127.0.0.5");
            ConnectAndroidTvTest.pair(activity, "1111");
            activity.onBackPressed();
            TestSupport.idle();
            activity.findViewById(R.id.touchpad_mode_layout_btn).performClick();
            TestSupport.idle();
            assertEquals(R.id.nav_touch_pad, TestSupport.destination(activity));
            // The touchpad is laid out at 1080 × 1920, so the gesture coordinates below fall
            // inside it.
            TestSupport.layOut(activity, 1080, 1920);
            View pad = activity.findViewById(R.id.touchpad_layout);

            gesture(pad, 300, 300, 300, 300); // single tap
            // The tap's key is read only after idling 400 ms; the fling below is read at once.
            idleFor(400);
            assertKey(tv, 66);
            // 400 px to the right and 20 px down over 30 ms, read as a right fling, key 22.
            gesture(pad, 100, 300, 500, 320); // fling right
            assertKey(tv, 22);
            activity.findViewById(R.id.chup).performClick();
            assertKey(tv, 166);

            // The first move down from the start (20) is volume-down.
            SeekBar volume = activity.findViewById(R.id.volume_seekbar);
            volume.setProgress(12);
            assertKey(tv, 25);
            // Dropping from 12 to 0 sends 164, not the 25 that the 20 to 12 step sent.
            volume.setProgress(0);
            assertKey(tv, 164);
            // Rising from 0 to 10 sends 24; the fall back to 5 sends 25 again.
            volume.setProgress(10);
            assertKey(tv, 24);
            volume.setProgress(5);
            assertKey(tv, 25);

            // The drawer's switch turned off disconnects; the touchpad then only shows its toast.
            activity.findViewById(R.id.switch_smart_device_id).performClick();
            TestSupport.idle();
            assertFalse(activity.getRemoteControl().isConnected());
            activity.findViewById(R.id.volup).performClick();
            assertEquals(activity.getString(R.string.touchpad_error_message), ShadowToast.getTextOfLatestToast());
        } finally {
            tv.server.close();
        }
    }

    private static void assertKey(ConnectAndroidTvTest.Tv tv, int keyCode) throws InterruptedException {
        // The server's lines must arrive in this order, the 0 line before the 1 line.
        assertEquals("KEY 0 " + keyCode, tv.line());
        assertEquals("KEY 1 " + keyCode, tv.line());
    }

    /** Down at the first point, two moves, up at the second, 30 ms in all. */
    private static void gesture(View pad, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        dispatch(pad, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 2; i++) {
            // The moves sit at one and two thirds of the way. For the fling from (100, 300) to
            // (500, 320) they are about (233.3, 306.7) and (366.7, 313.3), at 10 and 20 ms.
            dispatch(pad, t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3);
        }
        dispatch(pad, t, t + 30, MotionEvent.ACTION_UP, x1, y1);
    }

    private static void dispatch(View pad, long down, long time, int action, float x, float y) {
        // Every event of a gesture shares the down time t passed in by gesture.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        pad.dispatchTouchEvent(event);
        event.recycle();
    }
}
