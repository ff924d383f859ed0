package com.selbero.azimov.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.selbero.azimov.Controller;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Log;

import java.util.Locale;

/**
 * The device's last known location (from any enabled provider), kept while it is not stale.
 */
public class LocationService {

    private static final String TAG = LocationService.class.getSimpleName();

    /**
     * A location older than this is stale
     */
    private static final long MAX_LOCATION_AGE_MS = 30 * 60 * 1000L;

    private final LocationManager mLocationManager;

    public LocationService(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return true when a location not older than the stale limit is known
     */
    public boolean has_location() {
        return location() != null;
    }

    /**
     * @return the most recent known location, null when none or stale
     */
    public Location location() {
        if (mLocationManager == null) {
            return null;
        }
        Location best = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location;
            try {
                location = mLocationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                Log.w(TAG, "no location permission", e);
                return null;
            }
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null && System.currentTimeMillis() - best.getTime() > MAX_LOCATION_AGE_MS) {
            best = null;
        }
        return best;
    }

    /**
     * @return the distance between the two locations for display ("1.2 km" / "0.8 mi"), null if one is unknown
     */
    public static String distance(Location from, Location to) {
        if (from == null || to == null) {
            return null;
        }
        float meters = from.distanceTo(to);
        if (com.pritelor.core.util.LocationUtil.useMetricDistance(Controller.getContext())) {
            return meters < 1000 ? String.format(Locale.getDefault(), "%d m", Math.round(meters))
                    : String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
        }
        double miles = meters / LocationUtil.MILES_METERS_RATIO;
        return miles < 0.1 ? String.format(Locale.getDefault(), "%d ft", Math.round(meters * LocationUtil.FEET_METERS_RATIO))
                : String.format(Locale.getDefault(), "%.1f mi", miles);
    }
}
