package com.selbero.azimov.interfaces;

/**
 * Receives a downloaded text.
 */
public interface OnStringListener {

    /**
     * @param onNewThread true when called from a background thread
     */
    void onStringReady(boolean success, String string, boolean onNewThread);
}
