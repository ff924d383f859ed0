package com.selbero.azimov.interfaces;

/**
 * Follows a background operation: started, then succeeded with a result.
 */
public interface GenericListener {

    void onStarted();

    void onSuccess(Object result);
}
