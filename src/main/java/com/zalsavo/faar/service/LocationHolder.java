package com.zalsavo.faar.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalsavo.faar.service.location.LocationFix;

/**
 * Keeps the last known network location seen by a monitor.
 */
public final class LocationHolder {
    private final Context context;
    private final String name;
    private LocationFix lastLocation;

    public LocationHolder(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Take the last known network location as the current one.
     */
    public synchronized void addLocation() {
        Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            lastLocation = new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    location.getProvider(), location.getTime());
        }
    }

    public synchronized LocationFix getLastLocation() {
        return lastLocation;
    }
}
