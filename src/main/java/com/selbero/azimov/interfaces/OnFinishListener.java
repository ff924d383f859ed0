package com.selbero.azimov.interfaces;

/**
 * Notified when an operation finished, with its success. The type parameter only
 * documents the result type, which is always a Boolean.
 */
public interface OnFinishListener<T extends Boolean> {

    void onFinish(T success);
}
