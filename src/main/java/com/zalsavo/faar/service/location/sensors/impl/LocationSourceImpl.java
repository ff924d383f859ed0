package com.zalsavo.faar.service.location.sensors.impl;

import com.zalsavo.faar.service.location.LocationListener;
import com.zalsavo.faar.service.location.sensors.LocationSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The location source backed by the place sensor; keeps the listeners of its locations.
 */
public final class LocationSourceImpl implements LocationSource {
    private final PlaceSensorImpl placeSensor;
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();

    public LocationSourceImpl(PlaceSensorImpl placeSensor) {
        this.placeSensor = placeSensor;
    }

    @Override
    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }
}
