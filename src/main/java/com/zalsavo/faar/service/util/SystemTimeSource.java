package com.zalsavo.faar.service.util;

import com.ralrelix.android.util.TimeSource;

import java.util.TimeZone;

/**
 * An implementation of {@link TimeSource} that provides access to the system current time and current time zone
 */
public final class SystemTimeSource implements TimeSource {

    @Override
    public final long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public final TimeZone getTimeZone() {
        // The default zone is read on every call, so later changes to it take effect.
        return TimeZone.getDefault();
    }
}
