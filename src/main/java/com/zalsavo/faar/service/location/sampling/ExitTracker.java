package com.zalsavo.faar.service.location.sampling;

import com.zalsavo.faar.service.location.LocationMonitor;
import com.zalsavo.faar.service.location.PlaceEventHandler;

public final class ExitTracker implements PlaceEventHandler {
    private final SampleCollector collector;
    private LocationMonitor monitor;

    public ExitTracker(SampleCollector collector) {
        this.collector = collector;
    }

    public void attach(LocationMonitor monitor) {
        this.monitor = monitor;
    }
}
