package com.pelsalio.oriontv.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app once it has been kept for some days, launched some times and used
 * for some clicks. State lives in the app's settings next to the launch count kept by Utils.
 */
public class RateAppService {
    /**
     * First launch, moved to now when the user picks "later" so the days are counted again.
     */
    private static final String RATE_APP_DATE_KEY = "RATE_APP_DATE";
    /**
     * Set once the user rated or declined; the dialog is never shown again.
     */
    private static final String RATE_APP_DONE_KEY = "RATE_APP_DONE";

    /**
     * Set by init. isDue reads it, so init must run before the first showRateDialogIfNeeded call
     * that passes the Activity and click checks.
     */
    private static Config config;

    /**
     * installDays counts whole days since the stored date. launchTimes is compared with the launch
     * count kept by Utils.
     */
    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config config) {
        RateAppService.config = config;
    }

    public static void onCreate(Context context) {
        SharedPreferences settings = getSettings(context);
        // Only the first launch writes the date. Later launches keep it, so the days go on
        // counting.
        if (!settings.contains(RATE_APP_DATE_KEY)) {
            settings.edit().putLong(RATE_APP_DATE_KEY, System.currentTimeMillis()).apply();
        }
    }

    /**
     * The dialog needs an activity window, so any other context shows nothing.
     */
    public static void showRateDialogIfNeeded(Context context, int clicks, int clicksBeforeDialog) {
        SharedPreferences settings = getSettings(context);
        // The cheap checks come first, so isDue and its config read only run for an Activity that
        // has enough clicks.
        if (context instanceof Activity && clicks >= clicksBeforeDialog && isDue(settings)) {
            showRateDialog(context, settings);
        }
    }

    private static boolean isDue(SharedPreferences settings) {
        long days = TimeUnit.MILLISECONDS.toDays(
                System.currentTimeMillis() - settings.getLong(RATE_APP_DATE_KEY, System.currentTimeMillis()));
        return !settings.getBoolean(RATE_APP_DONE_KEY, false)
                && days >= config.installDays
                && Utils.getNumOfAppUsages(settings) >= config.launchTimes;
    }

    private static void showRateDialog(final Context context, final SharedPreferences settings) {
        new AlertDialog.Builder(context, R.style.AlertDialogTheme)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marked done before the store is opened, so the dialog stays closed for
                        // good even if opening the store fails.
                        settings.edit().putBoolean(RATE_APP_DONE_KEY, true).apply();
                        startRateUsIntent(context);
                    }
                })
                .setNeutralButton(R.string.rate_dialog_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the day count restarts. Launches and clicks are not reset, so the
                        // first qualifying click after the days pass shows the dialog again.
                        remindLater(settings);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.edit().putBoolean(RATE_APP_DONE_KEY, true).apply();
                    }
                })
                // Back or a touch outside counts as "later", so the next click does not reopen it.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        remindLater(settings);
                    }
                })
                .show();
    }

    private static void remindLater(SharedPreferences settings) {
        // With installDays 3, choosing "later" on day 10 means the dialog shows on day 13 at the
        // earliest.
        settings.edit().putLong(RATE_APP_DATE_KEY, System.currentTimeMillis()).apply();
    }

    /**
     * The store app through market:, or the store's web page when no app handles it.
     */
    private static void startRateUsIntent(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // If no app handles this either, this second ActivityNotFoundException propagates out
            // of the click.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(Utils.settingsTAG, Context.MODE_PRIVATE);
    }
}
