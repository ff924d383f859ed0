package com.zalsavo.faar.service.location.settings;

import android.content.Context;

import com.zalsavo.faar.service.util.UserContextProperties;

/**
 * The interval between location checks and the most it may be stretched to.
 */
public class LocationSettings {
    private static final long DEFAULT_INTERVAL = 5 * 60 * 1000L;
    private static final long DEFAULT_MAX_INTERVAL = 30 * 60 * 1000L;

    private final long interval;
    private final long maxInterval;

    public LocationSettings(UserContextProperties properties, Context context) {
        this(DEFAULT_INTERVAL, DEFAULT_MAX_INTERVAL);
    }

    protected LocationSettings(long interval, long maxInterval) {
        this.interval = interval;
        this.maxInterval = maxInterval;
    }

    public long getInterval() {
        return interval;
    }

    public long getMaxInterval() {
        return maxInterval;
    }
}
