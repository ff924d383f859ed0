package com.pritelor.core.util;

import android.location.Location;

/**
 * Model an approximate region of the earth to use to ensure location updates
 * are only propagated when the user has moved a significant distance.
 *
 */
public class LocationRegion {

    private final Location mLocation;

    private final double mRadiusDegrees;

    public LocationRegion(final Location location, final float radiusMeters) {
        mLocation = location;
        // The region is a bounding rectangle around the location, not a true circle.
        mRadiusDegrees = 360.0 * radiusMeters / 40000000.0;
    }

    public double getLatitudeLow() {
        return mLocation.getLatitude() - mRadiusDegrees;
    }

    public double getLatitudeHigh() {
        return mLocation.getLatitude() + mRadiusDegrees;
    }

    /**
     * Longitude uses the same degree radius as latitude, so the east-west extent in meters narrows
     * away from the equator. Bounds do not wrap at ±180.
     */
    public double getLongitudeLow() {
        return mLocation.getLongitude() - mRadiusDegrees;
    }

    public double getLongitudeHigh() {
        return mLocation.getLongitude() + mRadiusDegrees;
    }
}
