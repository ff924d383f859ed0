package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.service.location.LocationMonitor;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.location.sensors.impl.BatterySensorImpl;

public final class DwellTracker implements PlaceEventHandler {
    private final BatterySensorImpl batterySensor;
    private final PlaceDetector placeDetector;
    private LocationMonitor monitor;

    public DwellTracker(BatterySensorImpl batterySensor, PlaceDetector placeDetector) {
        this.batterySensor = batterySensor;
        this.placeDetector = placeDetector;
    }

    public void attach(LocationMonitor monitor) {
        this.monitor = monitor;
    }
}
