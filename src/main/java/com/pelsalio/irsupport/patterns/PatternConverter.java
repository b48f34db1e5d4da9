package com.pelsalio.irsupport.patterns;

/**
 * An IR code as read from a remote definition, convertible to microsecond intervals.
 */
public class PatternConverter {
    private final PatternType patternType;
    private final int frequency;
    /**
     * Kept as passed, not copied, so later changes to the caller's array show up in the next
     * conversion.
     */
    private final int[] code;

    public PatternConverter(PatternType patternType, int frequency, int[] code) {
        this.patternType = patternType;
        this.frequency = frequency;
        this.code = code;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Each cycle count becomes count * 1,000,000 / frequency microseconds, rounded and computed in
     * long so that long bursts do not overflow; intervals are returned as they are.
     */
    public int[] toIntervals() {
        // A new array on every call, so the stored code array is never handed out.
        int[] intervals = new int[code.length];
        for (int i = 0; i < code.length; i++) {
            if (patternType == PatternType.Cycles) {
                // Adding half the frequency rounds half up. For example, 22 cycles at 38000 Hz:
                // (22,000,000 + 19,000) / 38000 = 579 us. A frequency of 0 throws
                // ArithmeticException here.
                intervals[i] = (int) ((code[i] * 1_000_000L + frequency / 2) / frequency);
            } else {
                intervals[i] = code[i];
            }
        }
        return intervals;
    }
}
