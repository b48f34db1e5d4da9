package com.pelsalio.irsupport.patterns;

/**
 * Cycles counts each on/off burst in carrier cycles (the Pronto form); Intervals gives it in
 * microseconds.
 */
public enum PatternType {
    /**
     * Only Cycles is divided by the frequency. Intervals passes through unchanged.
     */
    Cycles, Intervals
}
