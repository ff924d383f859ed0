package com.zalsavo.faar.service.location.sampling;

import com.zalsavo.faar.service.location.LocationMonitor;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.location.sensors.PrimarySensor;

public final class SampleTrigger implements PlaceEventHandler {
    private final PrimarySensor primarySensor;
    private LocationMonitor monitor;

    public SampleTrigger(PrimarySensor primarySensor) {
        this.primarySensor = primarySensor;
    }

    public void attach(LocationMonitor monitor) {
        this.monitor = monitor;
    }
}
