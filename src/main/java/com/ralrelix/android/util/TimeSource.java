package com.ralrelix.android.util;

import java.util.TimeZone;

/**
 * A source of the current time and time zone.
 */
public interface TimeSource {
    long getCurrentTimeMillis();

    TimeZone getTimeZone();
}
