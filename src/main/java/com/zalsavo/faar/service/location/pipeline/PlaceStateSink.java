package com.zalsavo.faar.service.location.pipeline;

public final class PlaceStateSink {
    private final PlaceSink sink;

    public PlaceStateSink(PlaceSink sink) {
        this.sink = sink;
    }
}
