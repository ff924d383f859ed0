package com.zalsavo.faar.service.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * Watches the location providers of the device.
 */
public final class LocationProviderMonitor {
    private final LocationManager locationManager;

    public LocationProviderMonitor(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
