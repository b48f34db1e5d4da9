/*
 * Single-method callback signalling that a refresh completed successfully.
 */
package com.pelsalio.oriontv;

public interface RemoteRefreshCallback {
    void onSuccess();
}
