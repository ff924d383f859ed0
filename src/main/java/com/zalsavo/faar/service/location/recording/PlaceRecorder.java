package com.zalsavo.faar.service.location.recording;

import com.ralrelix.android.util.TimeProvider;
import com.zalsavo.faar.service.location.LocationMonitor;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.location.sensors.impl.BatterySensorImpl;

public final class PlaceRecorder implements PlaceEventHandler {
    private final TimeProvider timeProvider;
    private final BatterySensorImpl batterySensor;
    private LocationMonitor monitor;

    public PlaceRecorder(TimeProvider timeProvider, BatterySensorImpl batterySensor) {
        this.timeProvider = timeProvider;
        this.batterySensor = batterySensor;
    }

    public void attach(LocationMonitor monitor) {
        this.monitor = monitor;
    }
}
