package com.zalsavo.faar.service.location.detection;

import com.ralrelix.android.util.TimeProvider;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationListener;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.location.pipeline.PlaceSink;
import com.zalsavo.faar.service.location.sensors.PrimarySensor;
import com.zalsavo.faar.service.location.sensors.impl.DefaultMotionSensor;
import com.zalsavo.faar.service.location.sensors.impl.SensorBus;
import com.zalsavo.faar.service.location.sensors.impl.WifiScannerImpl;

public final class MonitorHub implements LocationListener, PlaceEventHandler {
    private final WifiScannerImpl wifiScanner;
    private final SensorBus sensorBus;
    private final DefaultMotionSensor motionSensor;
    private final PlaceSink placeSink;
    private final PrimarySensor primarySensor;
    private final TimeProvider timeProvider;
    private LocationFix lastLocation;

    public MonitorHub(WifiScannerImpl wifiScanner, SensorBus sensorBus, DefaultMotionSensor motionSensor,
                      PlaceSink placeSink, PrimarySensor primarySensor, TimeProvider timeProvider) {
        this.wifiScanner = wifiScanner;
        this.sensorBus = sensorBus;
        this.motionSensor = motionSensor;
        this.placeSink = placeSink;
        this.primarySensor = primarySensor;
        this.timeProvider = timeProvider;
    }

    @Override
    public synchronized void setLastLocation(LocationFix location) {
        lastLocation = location;
    }
}
