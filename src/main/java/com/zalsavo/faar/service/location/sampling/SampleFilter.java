package com.zalsavo.faar.service.location.sampling;

import com.ralrelix.android.util.TimeProvider;
import com.zalsavo.faar.service.location.pipeline.PlaceSink;

public final class SampleFilter {
    private final TimeProvider timeProvider;
    private final SampleCollector collector;
    private final PlaceSink sink;

    public SampleFilter(TimeProvider timeProvider, SampleCollector collector, PlaceSink sink) {
        this.timeProvider = timeProvider;
        this.collector = collector;
        this.sink = sink;
    }
}
