// Stand-in for Google Play services location (com.google.android.gms.location), which Maven Central does not serve: geofence description only, nothing watches it.
package com.google.android.gms.location;

/**
 * A circular region to watch for enter, exit and dwell.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    /**
     * Builds a geofence from its id, region, expiration and transitions.
     */
    final class Builder {

        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private long mExpirationDuration;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            return new ParcelableGeofence(this);
        }
    }

    /**
     * The geofence a Builder made.
     */
    final class ParcelableGeofence implements Geofence {

        private final String mRequestId;
        private final double mLatitude;
        private final double mLongitude;
        private final float mRadius;
        private final long mExpirationDuration;
        private final int mTransitionTypes;

        private ParcelableGeofence(Builder builder) {
            mRequestId = builder.mRequestId;
            mLatitude = builder.mLatitude;
            mLongitude = builder.mLongitude;
            mRadius = builder.mRadius;
            mExpirationDuration = builder.mExpirationDuration;
            mTransitionTypes = builder.mTransitionTypes;
        }

        @Override
        public String getRequestId() {
            return mRequestId;
        }

        @Override
        public String toString() {
            return "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude + " r=" + mRadius
                    + " expires=" + mExpirationDuration + " transitions=" + mTransitionTypes + "]";
        }
    }
}
