package com.zalsavo.faar.service.util;

import android.content.Context;

import java.util.Properties;

/**
 * Represents primitive user context properties
 */
public class UserContextProperties {
    private static final String ALLOW_LIBERAL_PLACE_EVENTS_WHEN_WIFI_OFF_PROPERTY = "allow.liberal.place.events.when.wifi.off";
    private static final String EXTRA_EXIT_DELAY_PROPERTY = "extra.exit.delay";
    private static final String ALLOW_LIBERAL_PLACE_EVENTS_DEFAULT_VALUE = "false";
    /**
     * 15 * 60 = 900.
     */
    private static final int EXTRA_EXIT_DELAY_DEFAULT_VALUE = 15 * 60;

    private Properties properties;

    /**
     * Construct a <code>UserContextProperties</code> instance with empty properties.
     */
    public UserContextProperties(Context context) {
        // The context is not used; the instance starts with no properties.
        this(new Properties());
    }

    /**
     * Construct a <code>UserContextProperties</code> instance backed by the given properties.
     */
    public UserContextProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Clear all state from this <code>UserContextProperties</code> instance.
     */
    public void clear() {
        properties.clear();
    }

    /**
     * Specifies whether or not the exit delay is set in the properties.
     */
    public boolean hasExtraExitDelay() {
        // True even when the value is not a number, in which case getExtraExitDelay returns the
        // default.
        return properties.getProperty(EXTRA_EXIT_DELAY_PROPERTY) != null;
    }

    /**
     * Flag indicating user config for allowing liberal place events when wi-fi is off.
     */
    public boolean isLiberalPlaceEventsAllowedWhenWifiOff() {
        // Only "true", in any case, enables this; any other value means false.
        return Boolean.parseBoolean(properties.getProperty(
                ALLOW_LIBERAL_PLACE_EVENTS_WHEN_WIFI_OFF_PROPERTY,
                ALLOW_LIBERAL_PLACE_EVENTS_DEFAULT_VALUE));
    }

    /**
     * The extra exit delay; the default value is used when it is not set or not a number.
     */
    public long getExtraExitDelay() {
        String value = properties.getProperty(EXTRA_EXIT_DELAY_PROPERTY, String.valueOf(EXTRA_EXIT_DELAY_DEFAULT_VALUE));
        Long result = (long) EXTRA_EXIT_DELAY_DEFAULT_VALUE;
        try {
            // Surrounding spaces or decimals are rejected, so "90.5" falls back to 900.
            result = Long.valueOf(value);
        } catch (NumberFormatException ingored) {
        }
        return result.longValue();
    }
}
