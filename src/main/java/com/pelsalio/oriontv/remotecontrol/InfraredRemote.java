/*
 * Sends button presses as infrared patterns. init must run first to build the InfraRed helper and
 * a transmitter for the detected hardware type. Each button's IR code is then combined with its
 * pattern type and frequency and converted into TransmitInfo for that transmitter. There is no
 * link to manage, so the connection, name and retry methods do nothing or return fixed values.
 */
package com.pelsalio.oriontv.remotecontrol;

import android.content.Context;
import android.util.Log;

import com.pelsalio.irsupport.InfraRed;
import com.pelsalio.irsupport.patterns.PatternAdapter;
import com.pelsalio.irsupport.patterns.PatternConverter;
import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;
import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.model.RemoteButton;

public class InfraredRemote implements IRemoteControl {
    private static final String TAG = "REMOTE";

    private InfraRed infraRed;

    @Override
    public void init(Context context) {
        // init must precede start, getTransmitterType and tryToTransmitButton, which use infraRed
        // without a null check; only stop checks for it.
        infraRed = new InfraRed(context);

        TransmitterType detectedTransmitterType = infraRed.detect();
        Log.d("TAG", "TransmitterType: " + detectedTransmitterType);

        infraRed.createTransmitter(detectedTransmitterType);
    }

    @Override
    public void connect(String transmitterName, Context context, ICallback callback) {

    }

    @Override
    public void disconnect() {

    }

    @Override
    public String getDeviceName() {
        return "";
    }

    @Override
    public String getDeviceIp() {
        return "";
    }

    @Override
    public void setDeviceName(String devicename) {

    }

    /**
     * The converter carries the button's raw code, pattern type and frequency; the adapter
     * reshapes it into TransmitInfo for the current transmitter type.
     */
    private TransmitInfo getTransmitInfoFromButton(RemoteButton button, int[] irCode) {
        PatternConverter remotePattern = new PatternConverter(button.getPatternType(), button.getFrequency(), irCode);
        PatternAdapter adapter = new PatternAdapter(infraRed.getTransmitterType());
        return adapter.createTransmitInfo(remotePattern);
    }

    public TransmitterType getTransmitterType() {
        return infraRed.getTransmitterType();
    }

    @Override
    public void start() {
        infraRed.start();
    }

    @Override
    public void stop() {
        if (infraRed != null) {
            infraRed.stop();
        }
    }

    /**
     * Infrared has no connection to lose, so callers always see this remote as ready to send.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public int getConnectionRetries() {
        return 0;
    }

    @Override
    public void updateConnectionRetries() {

    }

    @Override
    public void resetConnectionRetries() {

    }

    /**
     * Returns false for a button without an IR code, or when building or sending throws; otherwise
     * returns whatever infraRed.transmit reports.
     */
    @Override
    public boolean tryToTransmitButton(RemoteButton button) {
        final int[] irCode = button.getIrCode();

        if (isButtonTransmitValid(irCode)) {
            try {
                Log.i(TAG, "trying to transmit normal command");
                TransmitInfo transmitInfo = getTransmitInfoFromButton(button, irCode);
                return infraRed.transmit(transmitInfo);

            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only a null code is rejected; an empty array passes this check.
     */
    private boolean isButtonTransmitValid(int[] irCode) {
        return irCode != null;
    }

}
