/*
 * Checks that the vibrate switch starts on, and that clicking it stores false under ENABLE_VIBRATE
 * in remotesAppSettings without vibrating. It then checks that the drawer's vibrate item turns the
 * switch back on, stores true and starts a 20 ms vibration.
 */
package com.pelsalio.oriontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchesTest {

    @Test
    public void vibrateSwitchStoresItsSettingAndVibratesWhenTurnedOn() {
        MainActivity activity = TestSupport.launch();
        SharedPreferences prefs = activity.getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
        Switch vibrate = activity.findViewById(R.id.switch_vibrate_id);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(vibrate.isChecked());

        vibrate.performClick();
        // The default passed here is true, so this passes only if false was really written; the
        // read below uses false as its default for the same reason.
        assertFalse(prefs.getBoolean("ENABLE_VIBRATE", true));
        assertFalse(shadowOf(vibrator).isVibrating());

        activity.findViewById(R.id.menu_vibrate).performClick();
        assertTrue(vibrate.isChecked());
        assertTrue(prefs.getBoolean("ENABLE_VIBRATE", false));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
    }
}
