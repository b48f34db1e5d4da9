package com.pelsalio.oriontv;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only shadow standing in for the phone's IR hardware (Robolectric 4.18.1 has none): a test
 * says whether an emitter is present, and every transmission is recorded.
 */
@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {

    /**
     * Static, so every ConsumerIrManager the app creates shares this state; reset sets the emitter
     * flag and drops what earlier transmissions recorded.
     */
    public static boolean hasEmitter = true;
    public static final List<Integer> frequencies = new ArrayList<>();
    public static final List<int[]> patterns = new ArrayList<>();

    public static void reset(boolean emitter) {
        hasEmitter = emitter;
        frequencies.clear();
        patterns.clear();
    }

    /**
     * Replaces the framework constructor, so its body never runs for a test.
     */
    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return hasEmitter;
    }

    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        frequencies.add(carrierFrequency);
        // Cloned, so a caller that reuses or changes its array afterwards does not alter the
        // recording.
        patterns.add(pattern.clone());
    }
}
