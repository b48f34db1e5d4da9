package com.pelsalio.irsupport.transmit;

/**
 * Kind of IR transmitter found on the phone: the platform's ConsumerIrManager, or none.
 */
public enum TransmitterType {
    /**
     * Only Actual lets InfraRed acquire a manager and PatternAdapter build a pattern.
     */
    Undefined, Actual
}
