package com.zalsavo.faar.service.location.sensors.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.sensors.MotionListener;
import com.zalsavo.faar.service.location.sensors.SensorController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks the network location at the scheduled deadline while resumed and hands each new one to the listeners.
 */
public final class NetworkSensorImpl implements SensorController {
    private final ContextHolder contextHolder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MotionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean paused = true;
    private long lastFixTime;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkLocation();
        }
    };

    public NetworkSensorImpl(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public void addListener(MotionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(check);
    }

    @Override
    public void schedule(long deadline) {
        handler.removeCallbacks(check);
        handler.postDelayed(check, Math.max(0L, deadline - System.currentTimeMillis()));
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void pause() {
        paused = true;
        cancel();
    }

    private void checkLocation() {
        if (paused) {
            return;
        }
        LocationManager locationManager = (LocationManager) contextHolder.getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null || location.getTime() == lastFixTime) {
            return;
        }
        lastFixTime = location.getTime();
        LocationFix fix = new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getProvider(), location.getTime());
        for (MotionListener listener : listeners) {
            listener.addLocation(fix);
        }
    }
}
