package com.ralrelix.android.util;

/**
 * Provides the current time in milliseconds.
 */
public interface TimeProvider {
    long now();
}
