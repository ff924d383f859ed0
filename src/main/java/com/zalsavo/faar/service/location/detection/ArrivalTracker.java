package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.service.location.pipeline.PlacePipeline;

public final class ArrivalTracker {
    private final PlacePipeline pipeline;
    private final LocationRequester locationRequester;

    public ArrivalTracker(PlacePipeline pipeline, LocationRequester locationRequester) {
        this.pipeline = pipeline;
        this.locationRequester = locationRequester;
    }
}
