/*
 * Launches MainActivity under Robolectric and checks that it opens on the home destination with
 * every home button and drawer item present and two app remotes loaded. It then clicks the
 * choose-remote button and checks that the choose-remote screen lists those two remotes under a
 * visible toolbar with a non-empty title.
 */
package com.pelsalio.oriontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesToHomeAndOpensChooseRemote() {
        MainActivity activity = TestSupport.launch();

        assertEquals(R.id.nav_home, TestSupport.destination(activity));
        for (int id : new int[] {R.id.btn_layout_choose_remote, R.id.btn_layout_no_ads,
                R.id.btn_layout_remote_not_working, R.id.btn_layout_contact_us,
                R.id.menu_home, R.id.menu_choose_remote, R.id.menu_no_ads, R.id.menu_broken,
                R.id.menu_contact, R.id.menu_vibrate}) {
            // The resource entry name is the assertion message, so a missing view is reported by
            // its id name rather than as a bare null.
            assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
        }
        assertEquals(2, activity.getAppRemotes().size());

        activity.findViewById(R.id.btn_layout_choose_remote).performClick();
        // Draining the main looper runs any work the click posted, so the destination read next is
        // the settled one.
        TestSupport.idle();

        assertEquals(R.id.nav_choose_remote, TestSupport.destination(activity));
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView title = activity.findViewById(R.id.toolbar_title);
        assertTrue(title.getText().length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
    }
}
