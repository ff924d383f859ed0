package com.selbero.azimov.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the device's location up to date while someone listens to it, and gives the last known one.
 */
public class AzimovLocationManager implements LocationListener {

    private static final String TAG = AzimovLocationManager.class.getSimpleName();

    /**
     * Minimum time and distance between two updates
     */
    private static final long MIN_UPDATE_TIME_MS = 60 * 1000L;
    private static final float MIN_UPDATE_DISTANCE_M = 50f;

    public interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    private static AzimovLocationManager sInstance;

    private final LocationManager mLocationManager;
    private final List<OnLocationChangedListener> mListeners = new ArrayList<OnLocationChangedListener>();
    private Location mLastLocation;

    private AzimovLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized AzimovLocationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AzimovLocationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return the most recent location known, from the updates or the providers, or null
     */
    public synchronized Location getLastLocation() {
        if (mLocationManager != null) {
            try {
                for (String provider : mLocationManager.getProviders(true)) {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    if (location != null && (mLastLocation == null || location.getTime() > mLastLocation.getTime())) {
                        mLastLocation = location;
                    }
                }
            } catch (SecurityException e) {
                Log.w(TAG, "no location permission", e);
            }
        }
        return mLastLocation;
    }

    /**
     * Starts the location updates with the first listener
     */
    public synchronized void addOnLocationChangedListener(OnLocationChangedListener listener) {
        if (mListeners.contains(listener)) {
            return;
        }
        mListeners.add(listener);
        if (mListeners.size() == 1) {
            startUpdates();
        }
    }

    /**
     * Stops the location updates with the last listener
     */
    public synchronized void removeOnLocationChangedListener(OnLocationChangedListener listener) {
        if (mListeners.remove(listener) && mListeners.isEmpty()) {
            stopUpdates();
        }
    }

    private void startUpdates() {
        if (mLocationManager == null) {
            return;
        }
        try {
            for (String provider : mLocationManager.getProviders(true)) {
                mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M,
                        this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }

    private void stopUpdates() {
        if (mLocationManager == null) {
            return;
        }
        try {
            mLocationManager.removeUpdates(this);
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        List<OnLocationChangedListener> listeners;
        synchronized (this) {
            mLastLocation = location;
            listeners = new ArrayList<OnLocationChangedListener>(mListeners);
        }
        for (OnLocationChangedListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
