package com.pelsalio.oriontv;

/**
 * Outcome of a connection attempt, reported by every remote and service once it has connected or
 * given up.
 */
public interface ICallback {
    void onSuccess();

    /**
     * SamsungRemote delivers at most one of these two per connection attempt.
     */
    void onFailure();
}
