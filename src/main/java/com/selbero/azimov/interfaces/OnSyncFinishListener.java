package com.selbero.azimov.interfaces;

/**
 * Notified when a sync request finished, with its response code.
 */
public interface OnSyncFinishListener {

    void onFinish(boolean success, int errorCode);
}
