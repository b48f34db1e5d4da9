/*
 * Runs MainActivity under Robolectric from the choose-remote list into a remote screen, then
 * checks what each touch causes: IR patterns and carrier frequencies recorded in
 * ShadowConsumerIrManager's static lists, dialogs, and flags in the settings SharedPreferences.
 * Each test opens the list with openChooseRemote and then a remote with openRemote. The returned
 * button view is then touched at points worked out from the same raw JSON definition the app
 * reads, so expected patterns come from that JSON rather than from the app. Two tests skip the UI:
 * one calls RemoteProcessingService with edited resources, the other calls the Pronto conversion
 * helpers directly.
 */
package com.pelsalio.oriontv.ui.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.irsupport.patterns.PatternConverter;
import com.pelsalio.irsupport.patterns.PatternType;
import com.pelsalio.oriontv.MainActivity;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.ShadowConsumerIrManager;
import com.pelsalio.oriontv.TestSupport;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.service.RemoteProcessingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

/**
 * Registering the shadow routes every IR send into ShadowConsumerIrManager.patterns and
 * frequencies, which the assertions below read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConsumerIrManager.class)
public class RemoteScreenTest {

    /**
     * Runs before every test, so each one starts with an emitter present; the exact pattern counts
     * asserted below depend on this per-test reset.
     */
    @Before
    public void emitterPresent() {
        ShadowConsumerIrManager.reset(true);
    }

    @Test
    public void listShowsBothRemotesAndATapOpensTheRemoteScreen() {
        MainActivity activity = TestSupport.launch();
        RecyclerView list = openChooseRemote(activity);

        // findViewHolderForAdapterPosition below depends on openChooseRemote having laid the list
        // out; until then no holders are bound and the lookup gives null.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.touchpad_mode_layout_btn).getVisibility());
        for (int i = 0; i < 2; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.titleTextView);
            // The title text is also the failure message, so a mismatch shows what was displayed.
            assertTrue(title.getText().toString(), title.getText().toString().endsWith(
                    activity.getAppRemotes().get(i).getModel()));
        }

        // Instructions are checked against remote 0, the first entry of getAppRemotes, and the
        // dialog is cancelled before the next click.
        activity.findViewById(R.id.remoteConnectionInstructionsButton).performClick();
        Dialog instructions = ShadowDialog.getLatestDialog();
        assertTrue(instructions.isShowing());
        assertEquals(activity.getAppRemotes().get(0).getInstructionsTitle(),
                ((TextView) instructions.findViewById(R.id.connection_instructions_title)).getText().toString());
        instructions.cancel();
        activity.findViewById(R.id.remoteMissingText).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Utils.APP_EMAIL, mail.getDataString());

        // Position 1 is the second remote, and its raw definition is rc_02.
        openRemote(activity, list, 1);

        assertEquals(R.id.nav_remote, TestSupport.destination(activity));
        assertEquals("rc_02", activity.getRemoteRawFilePath());
        assertNotNull(((ImageView) activity.findViewById(R.id.remoteImage)).getDrawable());
    }

    @Test
    public void aTouchOnAButtonSendsItsProntoPatternOverIr() throws Exception {
        MainActivity activity = TestSupport.launch();
        View buttons = openRemote(activity, openChooseRemote(activity), 1);

        JSONObject ok = button(activity, R.raw.rc_02, "OK");
        touch(buttons, ok);

        assertEquals(1, ShadowConsumerIrManager.patterns.size());
        // 38028 Hz is what Utils.resolveFrequency gives for this code's frequency word, as
        // prontoCodeBecomesCarrierFrequencyAndMicroseconds shows for 006D.
        assertEquals(38028, (int) ShadowConsumerIrManager.frequencies.get(0));
        String[] words = ok.getString("hexCode").split(" ");
        // The first four Pronto words are the header, so only the words after them are cycle
        // counts. Each count becomes microseconds as cycles × 1,000,000 / 38028, rounded; for
        // example 0x0157 = 343 gives 9019.7, which rounds to 9020.
        int[] expected = new int[words.length - 4];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (int) Math.round(Integer.parseInt(words[i + 4], 16) * 1_000_000.0 / 38028);
        }
        assertArrayEquals(expected, ShadowConsumerIrManager.patterns.get(0));

        // A touch beside every button sends nothing.
        touch(buttons, 2, 2);
        // The count is still 1, so the off-button touch added no pattern.
        assertEquals(1, ShadowConsumerIrManager.patterns.size());
    }

    @Test
    public void aButtonsOwnFrequencyHoldsForThatButtonAlone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONObject remote = definition(app, R.raw.rc_02);
        // Only the first button gets its own freq of 56000; button 1 is left alone, so its
        // frequency still comes from its hex code.
        remote.getJSONArray("rButtons").getJSONObject(0).put("freq", 56000);
        Resources edited = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(remote.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
        // The ContextWrapper swaps in the edited Resources, so the service parses the modified
        // definition instead of the packaged one.
        List<RemoteButton> buttons = new RemoteProcessingService(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return edited;
            }
        }).processButtons("rc_02", 1080, 1920);

        assertEquals(56000, buttons.get(0).getFrequency());
        // 38028 here shows the 56000 override did not spread to other buttons.
        assertEquals(38028, buttons.get(1).getFrequency());
    }

    @Test
    public void withoutAnEmitterNothingIsSentAndNoSuccessCounted() throws Exception {
        ShadowConsumerIrManager.reset(false);
        MainActivity activity = TestSupport.launch();
        View buttons = openRemote(activity, openChooseRemote(activity), 0);

        JSONObject up = button(activity, R.raw.rc_01, "UP");
        // Eight touches is the count that opens the is-working dialog when an emitter is present,
        // as the next test but one shows.
        for (int i = 0; i < 8; i++) {
            touch(buttons, up);
        }

        assertTrue(ShadowConsumerIrManager.patterns.isEmpty());
        // With no emitter, no dialog appears after eight touches, so failed sends are not counted
        // toward the prompt.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFragRemoteWorking"));
    }

    @Test
    public void prontoCodeBecomesCarrierFrequencyAndMicroseconds() {
        // Header 0000 006D, one burst pair and no repeat pair, then 0157 = 343 and 00AC = 172
        // cycles. At 38028 Hz these convert to 343 × 1e6 / 38028 ≈ 9020 µs and 172 × 1e6 / 38028 ≈
        // 4523 µs.
        String code = "0000 006D 0001 0000 0157 00AC";

        assertEquals(38028, Utils.resolveFrequency(code));
        int[] cycles = Utils.prontoHex2Raw(code);
        assertArrayEquals(new int[] {343, 172}, cycles);
        assertArrayEquals(new int[] {9020, 4523},
                new PatternConverter(PatternType.Cycles, 38028, cycles).toIntervals());
        // Patterns already given as Intervals come back unchanged, whatever the frequency.
        assertArrayEquals(new int[] {9000, 4500},
                new PatternConverter(PatternType.Intervals, 38000, new int[] {9000, 4500}).toIntervals());
    }

    @Test
    public void isWorkingDialogOnTheEighthAndEleventhTouchStoresItsAnswers() throws Exception {
        MainActivity activity = TestSupport.launch();
        View buttons = openRemote(activity, openChooseRemote(activity), 0);
        SharedPreferences prefs = activity.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
        JSONObject ok = button(activity, R.raw.rc_01, "OK");

        // Touches 1 to 7 open no dialog; the eighth does.
        for (int i = 0; i < 7; i++) {
            touch(buttons, ok);
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFragRemoteWorking"));
        touch(buttons, ok);
        Dialog dialog = isWorkingDialog(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remote_not_working_overlay_01).getVisibility());
        // Answering no moves the same dialog from overlay 01 to overlay 02, and OK there stores
        // only the first flag.
        dialog.findViewById(R.id.no_remote_work).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remote_not_working_overlay_02).getVisibility());
        dialog.findViewById(R.id.ok_second_screen).performClick();
        TestSupport.idle();
        assertTrue(Utils.getIsShowedRemoteNotWorkingDialog01(prefs));
        assertFalse(Utils.getIsShowedRemoteNotWorkingDialog02(prefs));

        // Touches 9 and 10 stay quiet; the eleventh shows overlay 03. Answering yes and closing
        // sets the second flag.
        for (int i = 0; i < 2; i++) {
            touch(buttons, ok);
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFragRemoteWorking"));
        touch(buttons, ok);
        dialog = isWorkingDialog(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.remote_not_working_overlay_03).getVisibility());
        dialog.findViewById(R.id.yes_remote_work02).performClick();
        dialog.findViewById(R.id.close_remote_work).performClick();
        TestSupport.idle();
        assertTrue(Utils.getIsShowedRemoteNotWorkingDialog02(prefs));
        // All 11 touches sent a pattern, so the dialogs did not block any sends.
        assertEquals(11, ShadowConsumerIrManager.patterns.size());
    }

    @Test
    public void ratePromptOnTheFourthSuccessOnceDueAndNeverAfterDeclined() throws Exception {
        MainActivity activity = TestSupport.launch();
        SharedPreferences prefs = activity.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
        // Backdates the rate date by two days (2 × 86,400,000 ms), and three usage updates follow,
        // so the prompt is due before any touch.
        prefs.edit().putLong("RATE_APP_DATE", System.currentTimeMillis() - 2 * 86_400_000L).apply();
        for (int i = 0; i < 3; i++) {
            Utils.updateNumOfAppUsages(prefs);
        }
        View buttons = openRemote(activity, openChooseRemote(activity), 0);
        JSONObject ok = button(activity, R.raw.rc_01, "OK");

        // Opening remote 0 has just shown the redirect dialog, so it is the latest until another
        // dialog appears.
        Dialog redirect = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 3; i++) {
            touch(buttons, ok);
        }
        // Three touches leave the redirect dialog as the latest, so the rate prompt has not
        // appeared yet.
        assertSame(redirect, ShadowDialog.getLatestDialog());
        touch(buttons, ok);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(activity.getString(R.string.rate_dialog_message),
                ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // The negative button declines; after that a further touch creates no new dialog, and the
        // declined one stays hidden.
        rate.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();

        touch(buttons, ok);
        assertSame(rate, ShadowDialog.getLatestDialog());
        assertFalse(rate.isShowing());
    }

    @Test
    public void redirectDialogShowsForANotConnectedRemoteUntilItsBoxIsTicked() {
        MainActivity activity = TestSupport.launch();
        RecyclerView list = openChooseRemote(activity);

        // Both passes show the redirect dialog; only the second ticks the box before answering no.
        // Back then returns to the list.
        for (boolean tick : new boolean[] {false, true}) {
            openRemote(activity, list, 0);
            DialogFragment redirect = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogFrag");
            assertNotNull("shown after tick=false", redirect);
            if (tick) {
                redirect.getDialog().findViewById(R.id.checkBox).performClick();
            }
            redirect.getDialog().findViewById(R.id.redirect_no).performClick();
            TestSupport.idle();
            activity.onBackPressed();
            TestSupport.idle();
            // The list is found again after going back, instead of reusing the earlier
            // RecyclerView reference.
            list = activity.findViewById(R.id.recyclerView);
        }
        // The third open, after the box was ticked, reaches the remote screen with no DialogFrag.
        openRemote(activity, list, 0);
        assertEquals(R.id.nav_remote, TestSupport.destination(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DialogFrag"));
    }

    private static RecyclerView openChooseRemote(MainActivity activity) {
        activity.findViewById(R.id.btn_layout_choose_remote).performClick();
        TestSupport.idle();
        // Lays the screen out so the RecyclerView binds holders for its items.
        layOut(activity);
        return activity.findViewById(R.id.recyclerView);
    }

    /** Taps a remote's card and waits for its image and buttons; the redirect dialog stays open. */
    private static View openRemote(MainActivity activity, RecyclerView list, int position) {
        // Lays the screen out again before the tap, since the list may not be laid out at this
        // point.
        layOut(activity);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.remoteImageView).performClick();
        TestSupport.idle();
        layOut(activity);
        ImageView image = activity.findViewById(R.id.remoteImage);
        // The test fails unless the remote image gets a drawable within idleUntil's limit of 5000.
        assertTrue(TestSupport.idleUntil(() -> image.getDrawable() != null, 5000));
        TestSupport.idle();
        // touch dispatches into this buttons view, which is sized by the layout passes above.
        return activity.findViewById(R.id.remoteButtons);
    }

    /** Lays out at the display's own size, the one the window's own layout passes use. */
    private static void layOut(MainActivity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        TestSupport.layOut(activity, metrics.widthPixels, metrics.heightPixels);
    }

    private static Dialog isWorkingDialog(MainActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogFragRemoteWorking");
        // The fragment must exist and its dialog must be showing, or the test fails here.
        assertNotNull(fragment);
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getDialog();
    }

    private static JSONObject definition(Context context, int raw) throws Exception {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one token.
        Scanner scanner = new Scanner(context.getResources().openRawResource(raw), "UTF-8").useDelimiter("\\A");
        JSONObject remote = new JSONObject(scanner.next());
        scanner.close();
        return remote;
    }

    private static JSONObject button(MainActivity activity, int raw, String name) throws Exception {
        JSONArray all = definition(activity, raw).getJSONArray("rButtons");
        for (int i = 0; i < all.length(); i++) {
            // The first button whose name matches is returned; if none matches, an AssertionError
            // carrying that name is thrown.
            if (name.equals(all.getJSONObject(i).getString("name"))) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError(name);
    }

    /** Touches the centre of a button, scaled from the 300x600 design size to the view. */
    private static void touch(View buttons, JSONObject button) throws Exception {
        // A rect spanning x 100 to 200 has centre 150; on a 1080-pixel-wide view that maps to 150
        // × 1080 / 300 = 540. Dividing by 2f keeps the half-pixel.
        touch(buttons, (button.getInt("rectStartX") + button.getInt("rectEndX")) / 2f * buttons.getWidth() / 300,
                (button.getInt("rectStartY") + button.getInt("rectEndY")) / 2f * buttons.getHeight() / 600);
    }

    private static void touch(View buttons, float x, float y) {
        // Only an ACTION_DOWN is dispatched, with no up, and in these tests each such touch counts
        // as one send.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        buttons.dispatchTouchEvent(down);
        down.recycle();
        // Idling runs the work posted by the touch before the caller asserts.
        TestSupport.idle();
    }
}
