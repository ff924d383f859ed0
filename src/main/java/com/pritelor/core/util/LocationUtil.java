package com.pritelor.core.util;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

/**
 * Location Util class
 *
 */
public final class LocationUtil {
    private static final String TAG = "eb.LocationUtil";

    // a value (in degrees) with a precision of 5 decimal places, roughly
    // one meter.
    private static final double THRESHOLD_DEGREES = 1e-5;

    /**
     * Test to see if one location is approximately equivalent to another
     * within the default threshold ({@link #THRESHOLD_DEGREES})
     */
    public static boolean isApproximatelyEqual(@Nullable final Location l1, @Nullable final Location l2) {
        return isApproximatelyEqual(l1, l2, THRESHOLD_DEGREES);
    }

    /**
     * Test to see if one location is approximately equivalent to another
     * within an explicit threshold
     */
    public static boolean isApproximatelyEqual(final Location l1,
                                               final Location l2,
                                               final double thresholdDegrees) {
        boolean result;

        // Two null locations count as equal. Exactly one null does not.
        if (l1 == null) {
            result = l2 == null;
        } else if (l2 == null) {
            result = false;
        } else if (Math.abs(l1.getLatitude() - l2.getLatitude()) > thresholdDegrees) {
            result = false;
        } else if (Math.abs(l1.getLongitude() - l2.getLongitude()) > thresholdDegrees) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns false if the SIM country is the US, true otherwise.
     */
    public static boolean useMetricDistance(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // getSimCountryIso gives lowercase ISO codes, or an empty string without a SIM, which also
        // selects metric.
        return !"us".equals(tm.getSimCountryIso());
    }

    /*
     * Return a new Location from two string values.
     */
    @Nullable
    public static Location fromStrings(@Nullable final String latStr, @Nullable final String lngStr) {
        return fromStrings(latStr, lngStr, null);
    }

    /*
     * Return a new Location from three string values.  The third value will
     * optionally set the accuracy of the location.
     */
    @Nullable
    public static Location fromStrings(@Nullable final String latStr,
                                       @Nullable final String lngStr,
                                       @Nullable final String accStr) {
        Location result = null;

        // Either coordinate missing gives null. Values are not range-checked here.
        if (latStr != null && lngStr != null) {
            try {
                result = new Location("");
                result.setLatitude(Double.parseDouble(latStr));
                result.setLongitude(Double.parseDouble(lngStr));
                // Accuracy is set only when given. A malformed accuracy discards the whole
                // location.
                if (accStr != null) {
                    result.setAccuracy(Float.parseFloat(accStr));
                }
            } catch (final NumberFormatException ex) {
                result = null;
                Log.e(TAG, Log.currentMethodName(), ex);
            }
        }
        return result;
    }
}
