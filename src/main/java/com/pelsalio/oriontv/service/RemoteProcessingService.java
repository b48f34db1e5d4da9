/*
 * Loads remote-control definitions stored as JSON files in the app's raw resources and turns them
 * into model objects. processRemotes reflects over every R.raw field, parses each file and builds
 * one RemoteMetadata from its "metaData" block, using defaults for missing keys. processButtons
 * loads one file by resource name and scales each entry of its "rButtons" array from the design
 * size in "screenSizeDP" to a given width and height. The result is RemoteButton objects carrying
 * position, frequency, IR code and pattern type. JSONException and IOException are printed rather
 * than thrown, and the Context is the only state the methods share.
 */
package com.pelsalio.oriontv.service;

import android.content.Context;
import android.content.res.Resources;

import com.pelsalio.irsupport.patterns.PatternType;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteButton;
import com.pelsalio.oriontv.model.RemoteMetadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteProcessingService {

    /**
     * Marker meaning neither the metadata nor the button supplied "freq", which makes
     * createRemoteButton derive the frequency from the hex code instead.
     */
    public static final int NO_FREQUENCY = -1;
	/**
	 * Supplies the raw resources, the package name for name lookups, and the argument Utils needs
	 * for dp/px conversion.
	 */
	private Context mContext;

    public RemoteProcessingService(Context context){
        mContext = context;
    }

    /**
     * Parsing failures skip a file rather than abort, so the list can be shorter than the number
     * of raw resources, or empty. A file that doesn't parse comes back null, and one lacking a
     * "metaData" object or holding a wrongly typed value throws JSONException, which is printed.
     */
    public ArrayList<RemoteMetadata> processRemotes(){
        ArrayList<RemoteMetadata> list = new ArrayList<>();
        // every raw resource is read as a remote definition
        Field[] rawFields = R.raw.class.getFields();
        for(int i = 0; i < rawFields.length; i++){
            try {
                // R.raw fields are static int resource ids, so the object passed to getInt is
                // ignored and the id is read directly.
                JSONObject remote = fetchRemote(rawFields[i].getInt(rawFields[i]));
                if(remote!=null) {
                    JSONObject metaData = remote.getJSONObject("metaData");
                    // Model stays null when the key is absent; the other keys below fall back to
                    // fixed defaults.
                    String model = null;
                    if (metaData.has("model")) {
                        model = metaData.getString("model");
                    }

                    // "rc_01" is also the resource fetchRemoteStringData opens for a null or empty
                    // name, so both defaults point at the same definition.
                    String imageName = "rc_01";
                    if (metaData.has("imageName")) {
                        imageName = metaData.getString("imageName");
                    }

                    String rawFileName = "rc_01";
                    if (metaData.has("rawFileName")) {
                        rawFileName = metaData.getString("rawFileName");
                    }

                    boolean hasImage = true;
                    if (metaData.has("hasImage")) {
                        hasImage = metaData.getBoolean("hasImage");
                    }

                    boolean showModel = false;
                    if (metaData.has("showModel")) {
                        showModel = metaData.getBoolean("showModel");
                    }

                    boolean isSmartDevice = true;
                    if (metaData.has("isSmartDevice")) {
                        isSmartDevice = metaData.getBoolean("isSmartDevice");
                    }

                    String smartDeviceType = "default";
                    if (metaData.has("smartDeviceType")) {
                        smartDeviceType = metaData.getString("smartDeviceType");
                    }

                    RemoteMetadata remoteMetadata = new RemoteMetadata(model, imageName, rawFileName, hasImage, showModel, isSmartDevice, smartDeviceType);
                    // Instructions are optional; a file without them still yields metadata with no
                    // instruction text set.
                    if (remote.has("connectionInstructions")) {
                        setInstructionsOnRemote(remote, remoteMetadata);
                    }
                    list.add(remoteMetadata);
                }
            } catch (IllegalAccessException | JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Title and info are each set only when present. If "connectionInstructions" isn't a JSON
     * object, the JSONException propagates and processRemotes drops the whole remote.
     */
    private void setInstructionsOnRemote(JSONObject remote, RemoteMetadata remoteMetadata) throws JSONException {
        JSONObject connectionInstructions = remote.getJSONObject("connectionInstructions");
        if (connectionInstructions.has("info")) {
            remoteMetadata.setInstructionsInfo(connectionInstructions.getString("info"));
        }
        if (connectionInstructions.has("title")) {
            remoteMetadata.setInstructionsTitle(connectionInstructions.getString("title"));
        }
    }

    /**
     * Reads the resource as UTF-8 in 1024-char chunks before parsing. An IOException leaves only
     * the text read so far. A parse failure returns null, which processRemotes checks for.
     */
    private JSONObject fetchRemote(int id){

        InputStream inputStream = mContext.getResources().openRawResource(id);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(writer.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Reports the same "changeToDP" flag createRemoteButtonsArray uses. It stays true when the key
     * is absent or when "screenSizeDP" is missing, because that JSONException is caught and the
     * default kept.
     */
    public boolean fetchConvertToDpBoolean(String remoteName) {
        JSONObject remote = fetchRemoteJsonData(remoteName);
        boolean changeToDp = true;
        try {
            JSONObject screenSizeDP = remote.getJSONObject("screenSizeDP");
            if(screenSizeDP.has("changeToDP")){
                changeToDp = screenSizeDP.getBoolean("changeToDP");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return changeToDp;
    }

    /**
     * Width and height are the target area in pixels; calcScreenFactor converts them to dp first
     * when the definition asks for it.
     */
    public ArrayList<RemoteButton> processButtons(String remoteName, int width, int height){
        JSONObject remoteJsonData = fetchRemoteJsonData(remoteName);
        return createRemoteButtonsArray(width,height,remoteJsonData);
    }

    /**
     * A JSONException ends the loop, so buttons parsed before the failing entry are still returned
     * and later ones are lost.
     */
    private ArrayList<RemoteButton> createRemoteButtonsArray(int w, int h, JSONObject remote){
        ArrayList<RemoteButton> list = new ArrayList<>();
        try {
            JSONObject screenSizeDP = remote.getJSONObject("screenSizeDP");
            boolean changeToDp = true;
            if(screenSizeDP.has("changeToDP")){
                changeToDp = screenSizeDP.getBoolean("changeToDP");
            }
            // In dp mode, if Utils turns a 1080 px width into 360 dp and the design "w" is 180,
            // the factor is 2.0. A button's rectStartX of 50 becomes 100 dp, which is converted
            // back to px. Without dp mode, 1080 / 360 gives 3.0, and 50 maps straight to 150 px.
            float screenFactorX = calcScreenFactor(w, screenSizeDP.getInt("w"),changeToDp);
            float screenFactorY = calcScreenFactor(h, screenSizeDP.getInt("h"),changeToDp);
            JSONObject metaData = remote.getJSONObject("metaData");

            // The metadata frequency applies to every button that has no "freq" of its own.
            int remoteFreq = NO_FREQUENCY;
            if(metaData.has("freq")) {
                remoteFreq = metaData.getInt("freq");
            }

            // When true, hex codes are Pronto hex converted by prontoHex2Raw. When false, they are
            // parsed by processIrCodeToArray.
            boolean transformIrCode = true;
            if(metaData.has("transformIrCode")){
                transformIrCode = metaData.getBoolean("transformIrCode");
            }

            // Only takes effect when transformIrCode is false; see getPatternType.
            boolean isPatternTypeIntervals = false;
            if(metaData.has("isPatternTypeIntervals")){
                isPatternTypeIntervals = metaData.getBoolean("isPatternTypeIntervals");
            }

            JSONArray buttons = remote.getJSONArray("rButtons");
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject remoteButton = buttons.getJSONObject(i);
                int rectStartX = calcDrawPoint(remoteButton, "rectStartX", screenFactorX,changeToDp);
                int rectStartY = calcDrawPoint(remoteButton, "rectStartY", screenFactorY,changeToDp);
                int rectEndX = calcDrawPoint(remoteButton, "rectEndX", screenFactorX,changeToDp);
                int rectEndY = calcDrawPoint(remoteButton, "rectEndY", screenFactorY,changeToDp);
                // A button's own "freq" holds for that button only; the others keep the metadata
                // value or NO_FREQUENCY.
                int freq = remoteFreq;
                if(remoteButton.has("freq")) {
                    freq = remoteButton.getInt("freq");
                }
                RemoteButton rButton = createRemoteButton(remoteButton, rectStartX, rectStartY, rectEndX, rectEndY,
                        freq, transformIrCode,isPatternTypeIntervals);
                list.add(rButton);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * deviceSize is a float, so the division is floating point even though both sizes arrive as
     * ints.
     */
    private float calcScreenFactor(int screenSize, int jsonSize, Boolean changeToDp) {
        float deviceSize = (changeToDp) ? Utils.convertPxToDp(mContext, screenSize) : screenSize;
        return deviceSize / jsonSize;
    }

    /**
     * Only a non-empty "hexCode" gives the button frequency, IR code and pattern type; otherwise
     * it carries just its name and rectangle. "keyCode" is attached to either kind when non-empty,
     * and a missing "name" throws JSONException.
     */
    private RemoteButton createRemoteButton(JSONObject remoteButton, int rectStartX, int rectStartY, int rectEndX, int rectEndY,
                                            int freq, boolean transformIrCode, boolean isPatternTypeIntervals) throws JSONException {
        RemoteButton rButton;
        if(remoteButton.has("hexCode") && !remoteButton.getString("hexCode").isEmpty()) {
            String hexCode = remoteButton.getString("hexCode");
            // NO_FREQUENCY (-1) means no frequency came from metadata or the button itself, so it
            // is derived from the hex code itself.
            int frequency = (freq!=NO_FREQUENCY) ? freq : Utils.resolveFrequency(hexCode);
            int[] irCode = getIrCode(transformIrCode,hexCode);
            PatternType patternType = getPatternType(isPatternTypeIntervals,transformIrCode);
            rButton = new RemoteButton(remoteButton.getString("name"), rectStartX, rectStartY, rectEndX, rectEndY,
                    frequency, irCode, patternType);
        } else {
            rButton = new RemoteButton(remoteButton.getString("name"), rectStartX, rectStartY, rectEndX, rectEndY);
        }

        if(remoteButton.has("keyCode") && !remoteButton.getString("keyCode").isEmpty()){
            rButton.setKeyCode(remoteButton.getString("keyCode"));
        }

        return rButton;
    }

    /**
     * Intervals is returned only for untransformed codes flagged isPatternTypeIntervals; any
     * Pronto-converted code gets Cycles.
     */
    private PatternType getPatternType(boolean isPatternTypeIntervals, boolean transformIrCode) {
        return (isPatternTypeIntervals && !transformIrCode) ? PatternType.Intervals : PatternType.Cycles;
    }

    private int[] getIrCode(boolean transformIrCode, String hexCode) {
        return (transformIrCode) ? Utils.prontoHex2Raw(hexCode) : Utils.processIrCodeToArray(hexCode);
    }

    /**
     * The cast truncates toward zero. In dp mode, the scaled dp value is converted to px before
     * truncation, so rounding happens once, in pixels.
     */
    private int calcDrawPoint(JSONObject remoteButton, String point, float factor, Boolean changeToDp) throws JSONException {
        if(changeToDp){
            return (int)Utils.convertDpToPx(mContext, remoteButton.getInt(point) * factor);
        }
        return (int)(remoteButton.getInt(point) * factor);
    }

    /**
     * Returns null when the text isn't valid JSON.
     */
    private JSONObject fetchRemoteJsonData(String remoteName){
        String remoteJsonText = fetchRemoteStringData(remoteName);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(remoteJsonText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * A null or empty name falls back to "rc_01". getIdentifier looks the name up among this
     * package's raw resources and returns 0 for an unknown name, which makes openRawResource throw
     * Resources.NotFoundException.
     */
    private String fetchRemoteStringData(String remoteName){
        Resources res = mContext.getResources();
        InputStream inputStream = res.openRawResource(res.getIdentifier(((remoteName == null || "".equals(remoteName)) ? "rc_01" : remoteName),
                "raw", mContext.getPackageName()));
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return writer.toString();
    }
}
