package com.zalsavo.faar.service.location.sensors.impl;

import com.ralrelix.android.util.TimeProvider;
import com.dorrizo.usercontext.internal.service.UserContextService;
import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.pipeline.PlacePipeline;
import com.zalsavo.faar.service.location.sampling.SampleFilter;
import com.zalsavo.faar.service.location.sensors.PrimarySensor;
import com.zalsavo.faar.service.places.PlaceRegistry;
import com.zalsavo.faar.service.places.activity.detection.ActivityDetector;

public final class PrimarySensorImpl implements PrimarySensor {
    private final TimeProvider timeProvider;
    private final PlacePipeline pipeline;
    private final SampleFilter sampleFilter;
    private final ActivityDetector activityDetector;
    private final PlaceRegistry placeRegistry;
    private final UserContextService userContextService;
    private LocationFix lastLocation;

    public PrimarySensorImpl(TimeProvider timeProvider, PlacePipeline pipeline, SampleFilter sampleFilter,
                             ActivityDetector activityDetector, PlaceRegistry placeRegistry,
                             UserContextService userContextService) {
        this.timeProvider = timeProvider;
        this.pipeline = pipeline;
        this.sampleFilter = sampleFilter;
        this.activityDetector = activityDetector;
        this.placeRegistry = placeRegistry;
        this.userContextService = userContextService;
    }

    @Override
    public synchronized void setLastLocation(LocationFix location) {
        lastLocation = location;
    }
}
