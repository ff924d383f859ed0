package com.selbero.azimov.interfaces;

/**
 * Notified when an operation finished, with its success and its result.
 */
public interface OnFinishResultListener<T> {

    void onFinish(Boolean success, T result);
}
