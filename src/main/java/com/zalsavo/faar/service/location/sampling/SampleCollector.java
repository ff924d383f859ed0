package com.zalsavo.faar.service.location.sampling;

import com.ralrelix.android.util.TimeProvider;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationListener;
import com.zalsavo.faar.service.location.pipeline.PlaceSink;
import com.zalsavo.faar.service.location.sensors.impl.SensorBus;

/**
 * Keeps the last location sample.
 */
public final class SampleCollector implements SensorBus.Listener, LocationListener {
    private final TimeProvider timeProvider;
    private final PlaceSink sink;
    private LocationFix lastLocation;

    public SampleCollector(TimeProvider timeProvider, PlaceSink sink) {
        this.timeProvider = timeProvider;
        this.sink = sink;
    }

    @Override
    public synchronized void setLastLocation(LocationFix location) {
        lastLocation = location;
    }
}
