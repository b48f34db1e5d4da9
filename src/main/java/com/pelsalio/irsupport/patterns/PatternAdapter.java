package com.pelsalio.irsupport.patterns;

import com.pelsalio.irsupport.transmit.TransmitInfo;
import com.pelsalio.irsupport.transmit.TransmitterType;

/**
 * Builds the TransmitInfo in the pattern format of one transmitter type.
 */
public class PatternAdapter {
    /**
     * Fixed at construction. If the transmitter type changes, a new adapter is needed.
     */
    private final TransmitterType transmitterType;

    public PatternAdapter(TransmitterType transmitterType) {
        this.transmitterType = transmitterType;
    }

    /**
     * ConsumerIrManager takes microsecond intervals. Without a transmitter there is nothing to
     * build, so null is returned and transmit then reports false.
     */
    public TransmitInfo createTransmitInfo(PatternConverter converter) {
        // The converter is only read for Actual, so it may be null for any other type.
        if (transmitterType == TransmitterType.Actual) {
            return new TransmitInfo(converter.getFrequency(), converter.toIntervals());
        }
        return null;
    }
}
