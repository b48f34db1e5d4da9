package com.pelsalio.irsupport;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;

/**
 * Entry point of the IR library: finds the phone's IR emitter and sends patterns through it.
 */
public class InfraRed {
    private final Context context;
    /**
     * Stays Undefined until createTransmitter sets it. start() reads it, so a manager is only
     * acquired for Actual.
     */
    private TransmitterType transmitterType = TransmitterType.Undefined;
    /**
     * Held between start and stop; null when the phone has no emitter.
     */
    private ConsumerIrManager irManager;

    public InfraRed(Context context) {
        this.context = context;
    }

    /**
     * Actual when the platform's ConsumerIrManager reports an emitter, Undefined otherwise.
     */
    public TransmitterType detect() {
        ConsumerIrManager manager = getIrManager();
        if (manager != null && manager.hasIrEmitter()) {
            return TransmitterType.Actual;
        }
        return TransmitterType.Undefined;
    }

    /**
     * Starts right away, so transmit works after this without a separate start call.
     */
    public void createTransmitter(TransmitterType transmitterType) {
        this.transmitterType = transmitterType;
        start();
    }

    public TransmitterType getTransmitterType() {
        return transmitterType;
    }

    public void start() {
        // A second start keeps the manager already held. A type other than Actual leaves irManager
        // null, and transmit then returns false.
        if (transmitterType == TransmitterType.Actual && irManager == null) {
            irManager = getIrManager();
        }
    }

    public void stop() {
        // transmit returns false from here until start runs again.
        irManager = null;
    }

    /**
     * Returns false when there is no transmitter or nothing to send.
     */
    public boolean transmit(TransmitInfo transmitInfo) {
        if (irManager == null || transmitInfo == null) {
            return false;
        }
        irManager.transmit(transmitInfo.getFrequency(), transmitInfo.getPattern());
        return true;
    }

    private ConsumerIrManager getIrManager() {
        // getSystemService gives null when the device offers no such service. detect() allows for
        // that, and a null here leaves transmit returning false.
        return (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);
    }
}
