package com.zalsavo.faar.service.location.pipeline;

public final class PlaceSinkAdapter {
    private final PlaceSink sink;

    public PlaceSinkAdapter(PlaceSink sink) {
        this.sink = sink;
    }
}
