package com.selbero.azimov.services;

/**
 * Told how a {@link SyncUserEventsRequest} ended.
 */
public interface OnSyncUserEventsRequest {

    void onFullyFinished(boolean success);

    void onNetworkError();
}
