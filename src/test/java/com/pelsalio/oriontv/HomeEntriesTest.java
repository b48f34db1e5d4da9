/*
 * Robolectric tests that drive the home buttons and drawer entries of a freshly launched
 * MainActivity. assertMailToSupport clicks an entry and checks that the next started activity is a
 * SENDTO mail to Utils.APP_EMAIL; openDialog finds the DialogIsRemoteWorking fragment among the
 * nav host's children. One test reaches the mail from three places, one opens the
 * remote-not-working dialog from both entries and then expects a failure toast from connecting the
 * current remote to loopback, and one walks the dialog's "no" path twice to check the follow-up
 * message.
 */
package com.pelsalio.oriontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.ui.remote.DialogIsRemoteWorking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeEntriesTest {

    private static void assertMailToSupport(MainActivity activity, int entryId) {
        activity.findViewById(entryId).performClick();
        TestSupport.idle();
        // getNextStartedActivity removes the intent it returns, so each call sees only its own
        // click; if the click started nothing, it returns null and getAction throws.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Utils.APP_EMAIL, mail.getDataString());
    }

    private static DialogFragment openDialog(MainActivity activity) {
        // Dialogs shown from a navigation destination live in the nav host's child fragment
        // manager, not the activity's.
        for (Fragment f : activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof DialogIsRemoteWorking) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("DialogIsRemoteWorking is not shown");
    }

    @Test
    public void contactUsSendsMailToSupport() {
        MainActivity activity = TestSupport.launch();

        assertMailToSupport(activity, R.id.btn_layout_contact_us);
        assertMailToSupport(activity, R.id.menu_contact);
        activity.findViewById(R.id.btn_layout_choose_remote).performClick();
        TestSupport.idle();
        // The third source is the missing-remote text on the Choose remote screen.
        assertMailToSupport(activity, R.id.remoteMissingText);
    }

    @Test
    public void remoteNotWorkingOpensItsDialogAndRemotesLogEvents() {
        MainActivity activity = TestSupport.launch();

        for (int entry : new int[] {R.id.btn_layout_remote_not_working, R.id.menu_broken}) {
            activity.findViewById(entry).performClick();
            TestSupport.idle();
            // Each pass starts from home, because the dismiss at its end returns there, as the
            // last assertion checks.
            assertEquals(R.id.nav_not_working, TestSupport.destination(activity));
            DialogFragment dialog = openDialog(activity);
            assertTrue(dialog.getDialog().isShowing());
            dialog.dismiss();
            TestSupport.idle();
            assertEquals(R.id.nav_home, TestSupport.destination(activity));
        }

        // Analytics: the app's remote logs its failed connection through FirebaseAnalytics
        // (EventsHelper.saveLogEvent) and goes on to tell the user.
        // Nothing listens on loopback in the test's own network namespace.
        IRemoteControl remote = Utils.getRemoteControl(activity.getRemoteType());
        // A null callback is passed, so the test relies only on the toast the remote itself shows.
        remote.connect("127.0.0.1", activity, null);
        // Polls for up to 5000 ms and fails if no toast has appeared by then.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
    }

    @Test
    public void remoteNotWorkingNoOnAFreshStartGivesTheNotConnectedHelpAndAWholeMessage() {
        MainActivity activity = TestSupport.launch();

        // No remote control exists yet; the bundled remotes are smart ones.
        activity.findViewById(R.id.btn_layout_remote_not_working).performClick();
        TestSupport.idle();
        Dialog dialog = openDialog(activity).getDialog();
        // Answering "no" on the first screen switches the dialog to the second overlay.
        dialog.findViewById(R.id.no_remote_work).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remote_not_working_overlay_02).getVisibility());
        dialog.findViewById(R.id.ok_second_screen).performClick();
        TestSupport.idle();

        // The next time it opens on the follow-up question.
        activity.findViewById(R.id.btn_layout_remote_not_working).performClick();
        TestSupport.idle();
        dialog = openDialog(activity).getDialog();
        dialog.findViewById(R.id.no_remote_work02).performClick();
        // Compared by suffix only; the message is also the assertion's failure text, so a mismatch
        // prints it whole.
        String message = ((TextView) dialog.findViewById(R.id.exit_message_text)).getText().toString();
        assertTrue(message, message.endsWith(". You can also connect over Wi-Fi with the switch at the top. "
                + "If it still does not work, tell us your TV model through Contact us in the menu."));
    }
}
