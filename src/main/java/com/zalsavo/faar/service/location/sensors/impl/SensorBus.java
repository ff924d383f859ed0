package com.zalsavo.faar.service.location.sensors.impl;

import com.ralrelix.android.util.TimeProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of the sensor readings.
 */
public final class SensorBus {
    private final TimeProvider timeProvider;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public SensorBus(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * A listener of the sensor bus.
     */
    public interface Listener {
    }
}
