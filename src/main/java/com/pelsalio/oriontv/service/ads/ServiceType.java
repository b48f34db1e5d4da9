/*
 * Lists the ad providers the factory can select; ADMOB is the only value.
 */
package com.pelsalio.oriontv.service.ads;

public enum ServiceType {
    ADMOB
}
