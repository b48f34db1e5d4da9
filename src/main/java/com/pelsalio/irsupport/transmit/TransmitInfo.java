package com.pelsalio.irsupport.transmit;

/**
 * What a transmitter sends: the carrier frequency in Hz and the on/off pattern in the unit the
 * transmitter expects.
 */
public class TransmitInfo {
    private final int frequency;
    private final int[] pattern;

    public TransmitInfo(int frequency, int[] pattern) {
        this.frequency = frequency;
        // Stored and returned as passed, so whoever holds the array can change what is sent.
        this.pattern = pattern;
    }

    public int getFrequency() {
        return frequency;
    }

    public int[] getPattern() {
        return pattern;
    }
}
