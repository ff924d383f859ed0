/*
 * Keeps the latest LocationFix pushed in through setLastLocation. Until one arrives, it answers
 * from the system's last known location for the network provider. Listener registration is passed
 * on to the given LocationSource.
 */
package com.zalsavo.faar.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalsavo.faar.service.location.sensors.LocationSource;

public final class LastLocationTracker implements LocationListener {

    private LocationFix lastLocation;
    private final LocationSource listenerRegistry;
    private final Context context;

    public LastLocationTracker(LocationSource listenerRegistry, Context context) {
		this.listenerRegistry = listenerRegistry;
        this.context = context;
    }

    public final void addListener(LocationListener listener) {
        // A null listener is dropped here instead of being passed to the registry.
        if (listener != null) {
            listenerRegistry.addListener(listener);
        }
    }

    /**
     * A stored fix always wins. Otherwise each call builds a new LocationFix from the network
     * provider's cached location without storing it, and returns null when the system has no
     * cached location.
     */
    public final synchronized LocationFix getLastLocation() {
        LocationFix locationfix;
        if (lastLocation != null) {
            locationfix = lastLocation;
        } else {
            Location location = ((LocationManager) context.getSystemService("location"))
                    .getLastKnownLocation("network");
            if (location != null) {
                locationfix = new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                        location.getProvider(), location.getTime());
            } else {
                locationfix = null;
            }
        }
        return locationfix;
    }

    @Override
    public final synchronized void setLastLocation(LocationFix locationfix) {
        lastLocation = locationfix;
    }
}
