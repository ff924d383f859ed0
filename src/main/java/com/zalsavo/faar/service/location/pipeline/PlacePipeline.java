package com.zalsavo.faar.service.location.pipeline;

public final class PlacePipeline {
    private final PlaceSinkAdapter adapter;
    private final PlaceStateSink stateSink;

    public PlacePipeline(PlaceSinkAdapter adapter, PlaceStateSink stateSink) {
        this.adapter = adapter;
        this.stateSink = stateSink;
    }
}
