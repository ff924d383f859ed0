package com.zalsavo.faar.service.location.sampling;

import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.location.detection.PlaceDetector;

public final class SampleRecorder implements PlaceEventHandler {
    private final SampleCollector collector;
    private final PlaceDetector placeDetector;

    public SampleRecorder(SampleCollector collector, PlaceDetector placeDetector) {
        this.collector = collector;
        this.placeDetector = placeDetector;
    }
}
