package com.ralrelix.proximity;

/**
 * Result of an asynchronous call to the proximity service.
 */
public interface ProximityCallback<T> {
    void success(T result);

    void failure(int code, String message);
}
