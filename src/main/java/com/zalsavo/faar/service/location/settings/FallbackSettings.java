package com.zalsavo.faar.service.location.settings;

/**
 * Settings used when no properties are available: a longer interval.
 */
public class FallbackSettings extends LocationSettings {
    private static final long FALLBACK_INTERVAL = 15 * 60 * 1000L;
    private static final long FALLBACK_MAX_INTERVAL = 60 * 60 * 1000L;

    public FallbackSettings() {
        super(FALLBACK_INTERVAL, FALLBACK_MAX_INTERVAL);
    }
}
