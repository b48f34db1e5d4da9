/*
 * Static helpers shared across the app, holding no state between calls. They cover flags and
 * counters kept in a caller-supplied SharedPreferences, unit conversions, IR pattern parsing, URL
 * and IP handling, and a factory that picks a remote-control implementation for each TV type.
 * Every write uses apply(), which updates the in-memory value at once and saves to disk in the
 * background. The three IR parsers split a pattern the same way: on ", " when it holds a comma,
 * otherwise on a single space. resolveFrequency and prontoHex2Raw read the same leading header
 * words of a pronto string.
 */
package com.pelsalio.oriontv.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.pelsalio.oriontv.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.oriontv.remotecontrol.ConnectSDKRemote;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.remotecontrol.InfraredRemote;
import com.pelsalio.oriontv.remotecontrol.MqttRemote;
import com.pelsalio.oriontv.remotecontrol.PanasonicRemote;
import com.pelsalio.oriontv.remotecontrol.PhilipsRemote;
import com.pelsalio.oriontv.remotecontrol.RokuRemote;
import com.pelsalio.oriontv.remotecontrol.SamsungRemote;
import com.pelsalio.oriontv.remotecontrol.SharpRemote;
import com.pelsalio.oriontv.remotecontrol.SkyQRemote;
import com.pelsalio.oriontv.remotecontrol.SonyRemote;
import com.pelsalio.oriontv.remotecontrol.VestelRemote;
import com.pelsalio.oriontv.remotecontrol.VizioRemote;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

public class Utils {

    public static final Boolean FLAG_PROD = true;
    private static final String IS_ADS_FREE_KEY = "IS_ADS_FREE_KEY";
    public static final String DONT_SHOW_DIALOG_MSG = "DONT_SHOW_DIALOG_CHECKBOX";

    public static final String SHOWED_IS_REMOTE_WORKING_DIALOG = "SHOWED_IS_REMOTE_WORKING_DIALOG";
    public static final String SHOWED_IS_REMOTE_WORKING_DIALOG02 = "SHOWED_IS_REMOTE_WORKING_DIALOG02";

    public static final String ENABLE_VIBRATE = "ENABLE_VIBRATE";

    private static final String NUMBER_OF_APP_USAGES_KEY = "NUMBER_OF_APP_USAGES_KEY";

    public static final String REMOTES_ASSET_FOLDER = "remotes";
    public static final String NAV_BG_ASSET_FOLDER = "navbgs";
    public static final String REMOTE_CARD_NO_IMAGE_FILE_NAME = "no_image";
    public static final String IMAGE_FILE_EXTENSION = ".webp";
    public static final String ASSET_PATH = "file:///android_asset";
    public static final int NORMAL_CHANCE_FOR_INTERSTITIAL_AD = 50;
    public static final int HIGH_CHANCE_FOR_INTERSTITIAL_AD = 80;
    public static final String APP_EMAIL = "support@mail.example";

    public static final String SHARED_PREF_REMOTE_WORK_MSG_PREFIX = "SHOW_REMOTE_WORK_MSG_";

    public static final String settingsTAG = "remotesAppSettings";

    /**
     * Vibrates for 20 ms when the ENABLE_VIBRATE setting allows it, which is the default when the
     * key is absent. The else binds to the inner if, so with vibration off nothing happens at any
     * API level.
     */
    public static void vibrate(Vibrator vibrator, SharedPreferences settings) {

        if (isEnableVibrate(settings))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
            else //deprecated in API 26
                vibrator.vibrate(20);

    }

    /**
     * Stays false until updateAdsFreeDevice has run; nothing here sets it back to false.
     */
    public static boolean getAdsFreeDevice(SharedPreferences settings) {
        return settings.getBoolean(IS_ADS_FREE_KEY, false);
    }

    public static void updateAdsFreeDevice(SharedPreferences settings) {
        settings.edit().putBoolean(IS_ADS_FREE_KEY, true).apply();
    }

    public static void updateIsShowedRemoteNotWorkingDialog01(SharedPreferences settings) {
        settings.edit().putBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG, true).apply();
    }

    public static boolean getIsShowedRemoteNotWorkingDialog01(SharedPreferences settings) {
        return settings.getBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG, false);
    }

    public static void updateIsShowedRemoteNotWorkingDialog02(SharedPreferences settings) {
        settings.edit().putBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG02, true).apply();
    }

    public static boolean getIsShowedRemoteNotWorkingDialog02(SharedPreferences settings) {
        return settings.getBoolean(SHOWED_IS_REMOTE_WORKING_DIALOG02, false);
    }

    public static int getNumOfAppUsages(SharedPreferences settings) {
        return settings.getInt(NUMBER_OF_APP_USAGES_KEY, 0);

    }

    /**
     * Read, add one, write: counts start at 0, so the first call stores 1.
     */
    public static void updateNumOfAppUsages(SharedPreferences settings) {
        int numberOfUsages = getNumOfAppUsages(settings) + 1;
        settings.edit().putInt(NUMBER_OF_APP_USAGES_KEY, numberOfUsages).apply();
    }

    public static boolean isEnableVibrate(SharedPreferences settings) {
        return settings.getBoolean(ENABLE_VIBRATE, true);
    }

    public static boolean isRemoteWorking(SharedPreferences settings, String model) {
        //if model does not found we will assume that is working
        return settings.getBoolean(model, true);
    }

    /**
     * Entries come back as folder + "/" + name, so they stay relative to the asset root; if
     * listing throws IOException the list is empty.
     */
    public static List<String> listAssetFilesInFolder(Context context, String folder) {

        List<String> fileList = new ArrayList<>();
        try {

            for (String file : context.getAssets().list(folder))
                fileList.add(folder + "/" + file);

        } catch (IOException ignored) {
        }

        return fileList;
    }

    /**
     * Resources.getIdentifier returns 0 when no drawable by that name exists, so callers see 0 for
     * a missing name and -1 only when the lookup threw.
     */
    public static int getRemoteDrawable(Context context, String resourceName)  {
        int resourceId = -1;
        try {
            resourceId = context.getResources()
                    .getIdentifier(resourceName, "drawable", context.getPackageName());
        }
        catch (Exception exception) {
            // lookup failed, keep -1
        }

        return resourceId;
    }

    /**
     * Divides by densityDpi / 160 (DENSITY_DEFAULT): on a 480 dpi screen the factor is 3, so 90 px
     * gives 30 dp.
     */
    public static float convertPxToDp(Context context, float px){
        return px / ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertDpToPx(Context context, float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * This method converts device specific pattern into Android IR pattern.
     *
     * @param pattern
     *        The pattern to transmit.
     */
    public static int[] prontoHex2Raw(String pattern) {

        // After the four header words are dropped, each remaining hex word is returned as a plain
        // int, unscaled: "0000 006D 0000 0002 0157 00AC 0015 0016" yields [343, 172, 21, 22].
        // Words must be separated by exactly one space, or by a comma and one space.
        String delims = pattern.contains(",") ? ", " : " ";
        List<String> patternList = new ArrayList<>(Arrays.asList(pattern.split(delims)));
        patternList.remove(0); // The 0000 is not needed.

        // Frequency word: parsed as hex but its value is not used here.
        Integer.parseInt(patternList.remove(0), 16);

        patternList.remove(0); // The periods before the port change, not needed.
        // Fewer than four words makes one of these remove(0) calls throw
        // IndexOutOfBoundsException.
        patternList.remove(0);

        // Rewrites each hex word as decimal text in place; the next loop parses that text into the
        // array.
        for (int i = 0; i < patternList.size(); i++) {

            final int intVal = Integer.parseInt(patternList.get(i), 16);
            patternList.set(i, Integer.toString(intVal));
        }

        int[] irLevels = new int[patternList.size()];

        int i = 0;
        for (String s: patternList) {
            irLevels[i] = Integer.parseInt(s);
            i++;
        }
        return irLevels;
    }

    /**
     * Keeps every word and parses it as decimal, so "9000, 4500, 560" gives [9000, 4500, 560]; a
     * hex word throws NumberFormatException.
     */
    public static int[] processIrCodeToArray(String pattern) {

        String delims = pattern.contains(",") ? ", " : " ";
        List<String> patternList = new ArrayList<>(Arrays.asList(pattern.split(delims)));
        int[] irLevels = new int[patternList.size()];

        int i = 0;
        for (String s : patternList) {
            irLevels[i] = Integer.parseInt(s);
            i++;
        }
        return irLevels;
    }

    public static int resolveFrequency(String pattern) {

        String delims = pattern.contains(",") ? ", " : " ";
        List<String> patternList = new ArrayList<>(Arrays.asList(pattern.split(delims)));

        patternList.remove(0); // The 0000 is not needed.

        // For example, 006D is 109, which gives 26.30 µs and then 38028 Hz after truncation.
        final double carrierPeriodUs = Integer.parseInt(patternList.remove(0), 16) * 0.241246;

        // The int cast truncates: for 0073 (115) the period is about 27.743 µs and the result is
        // 36044.
        return (int)(1000000 / carrierPeriodUs);

    }


    /**
     * Started before it is returned, so it spins as soon as a view shows it.
     */
    public static CircularProgressDrawable getLoadingSpinner(Context context) {

        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        return circularProgressDrawable;
    }

    /**
     * For model "ABC" the key is "SHOW_REMOTE_WORK_MSG_ABC". The getter and the editor both build
     * the key here, so they always hit the same entry, apart from the bare key used by
     * isRemoteWorking.
     */
    public static String generateShowRemoteWorkMessageSharedPrefName(String modelName) {
        return SHARED_PREF_REMOTE_WORK_MSG_PREFIX + modelName;
    }

    public static Boolean getShowRemoteWorkMessage(SharedPreferences settings, String modelName) {
        //if model does not found we will assume that TRUE - this means that the key does not exists, and need to SHOW remoteWork msg
        return settings.getBoolean(generateShowRemoteWorkMessageSharedPrefName(modelName), true);
    }

    public static void editShowRemoteWorkMessage(SharedPreferences settings, String modelName, boolean value ) {
        settings.edit().putBoolean(generateShowRemoteWorkMessageSharedPrefName(modelName), value).apply();
    }

    /**
     * Fetch the key code corresponding to the string.
     *
     * @param keyStr the key code as string to fetch.
     *
     * @return the key code fetched.
     */
    public static int fetchKeyCode(String keyStr) {

        // Null is mapped here so that keyCodeFromString never receives it.
        if (keyStr == null) {
            return KeyEvent.KEYCODE_UNKNOWN;
        }

        return KeyEvent.keyCodeFromString(keyStr);
    }

    public static Intent createExternalIntent (String url) {

        // FLAG_INCLUDE_STOPPED_PACKAGES lets the view intent also resolve to apps in the stopped
        // state.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra("deeplink", "&source_type=1");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        return intent;

    }

    public static boolean isValidIPAddress(String ip) {

        Pattern pattern = Pattern.compile(
                "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])" + "\\." +
                        "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])" + "\\." +
                        "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])" + "\\." +
                        "(\\d{1,2}|(0|1)\\" + "d{2}|2[0-4]\\d|25[0-5])");
        if (ip == null) {
            return false;
        }

        return pattern.matcher(ip).matches();
    }

    /**
     * Several types share one class, such as HAIER, VESTEL and TOSHIBA on VestelRemote. Any type
     * not listed falls to AndroidBasedSmartRemote. A null type throws NullPointerException, and
     * each call returns a new instance.
     */
    public static IRemoteControl getRemoteControl(RemoteType remoteType) {

        switch (remoteType) {
        case IR:
            return new InfraredRemote();

        case PANASONIC:
            return new PanasonicRemote();

        case SONY:
            return new SonyRemote();

        case SKY:
            return new SkyQRemote();

        case SAMSUNG:
            return new SamsungRemote();

        case VIZIO:
            return new VizioRemote();

        case SHARP:
            return new SharpRemote();

        case HISENSE:
            return new MqttRemote();

        case PHILIPS:
            return new PhilipsRemote();

        case HAIER:
        case VESTEL:
        case TOSHIBA:
            return new VestelRemote();

        case TCL:
        case ROKU:
            return new RokuRemote();

            // LG
        case LG:
            return new ConnectSDKRemote();

            // SMART android base devices
        default:
            return new AndroidBasedSmartRemote();

        }
    }

    /**
     * "sAMSUNG" becomes "Samsung"; an empty string makes substring throw.
     */
    public static String capitalize(String text) {

        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * The \A delimiter matches only at the start of input, so the single token is the whole body,
     * and an empty body gives "". The stream and the scanner are closed in finally.
     */
    public static String getXml(URL url) throws IOException {

        final URLConnection conn = url.openConnection();
        final InputStream in = new BufferedInputStream(conn.getInputStream());
        Scanner scanner = null;

        try {
            scanner = new Scanner(in).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            in.close();

            if (scanner != null) {
                scanner.close();
            }
        }
    }
    public static String getIpFromUri (Uri serviceLocationUri) {

        String host = serviceLocationUri.getHost();
        byte[] ipAddressBytes = new byte[4];
        String[] ipAddressStrings = host.split("\\.");

        if (ipAddressStrings.length < 4)
            return "-";

        try {
            // only the first four parts are used; non-numeric parts stay 0
            for (int i = 0; i < 4; i++) {
                String eachStr = ipAddressStrings[i];
                // The empty check comes first because TextUtils.isDigitsOnly returns true for "",
                // and Integer.parseInt("") would throw.
                if ("".equals(eachStr) || !TextUtils.isDigitsOnly(eachStr)) {
                    continue;
                }

                // The cast keeps only the low eight bits, so 300 would become 44.
                ipAddressBytes[i] = (byte) Integer.parseInt(eachStr);
            }
            return InetAddress.getByAddress(ipAddressBytes).getHostAddress();

        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "-";
        }
    }

}
