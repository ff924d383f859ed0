package com.selbero.azimov.geofence;

import com.google.android.gms.location.Geofence;

/**
 * A geofence described by its id, centre, radius, expiration and transition type.
 */
public class SimpleGeofence {

    private final String mId;
    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final long mExpirationDuration;
    private final int mTransitionType;

    /**
     * @param radius             radius in meters
     * @param expirationDuration time in milliseconds the geofence is watched
     * @param transitionType     Geofence.GEOFENCE_TRANSITION_* flags
     */
    public SimpleGeofence(String id, double latitude, double longitude, float radius,
                          long expirationDuration, int transitionType) {
        mId = id;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpirationDuration = expirationDuration;
        mTransitionType = transitionType;
    }

    /**
     * @return the Location Services geofence of this description
     */
    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(mId)
                .setTransitionTypes(mTransitionType)
                .setCircularRegion(mLatitude, mLongitude, mRadius)
                .setExpirationDuration(mExpirationDuration)
                .build();
    }
}
