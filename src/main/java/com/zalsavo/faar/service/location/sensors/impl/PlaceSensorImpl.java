package com.zalsavo.faar.service.location.sensors.impl;

import com.ralrelix.android.util.TimeProvider;
import com.zalsavo.faar.service.location.detection.LocationRequester;
import com.zalsavo.faar.service.location.detection.WifiScanListener;
import com.zalsavo.faar.service.location.pipeline.PlaceSink;
import com.zalsavo.faar.service.location.sampling.SampleCollector;
import com.zalsavo.faar.service.location.settings.LocationSettings;
import com.zalsavo.faar.service.util.Clock;

import java.util.List;

public final class PlaceSensorImpl {
    private final ContextHolder contextHolder;
    private final PlaceSink sink;
    private final LocationRequester locationRequester;
    private final TimeProvider timeProvider;
    private final List<WifiScanListener> wifiScanListeners;
    private final Clock clock;
    private final SampleCollector collector;
    private final LocationSettings settings;

    public PlaceSensorImpl(ContextHolder contextHolder, PlaceSink sink, LocationRequester locationRequester,
                           TimeProvider timeProvider, List<WifiScanListener> wifiScanListeners, Clock clock,
                           SampleCollector collector, LocationSettings settings) {
        this.contextHolder = contextHolder;
        this.sink = sink;
        this.locationRequester = locationRequester;
        this.timeProvider = timeProvider;
        this.wifiScanListeners = wifiScanListeners;
        this.clock = clock;
        this.collector = collector;
        this.settings = settings;
    }
}
