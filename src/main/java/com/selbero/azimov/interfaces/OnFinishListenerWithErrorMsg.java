package com.selbero.azimov.interfaces;

/**
 * Notified when an operation finished, with its success and an error message when it failed.
 */
public interface OnFinishListenerWithErrorMsg {

    void onFinish(Boolean success, String errorMessage);
}
