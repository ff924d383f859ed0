package com.zalsavo.faar.service.location.pipeline;

/**
 * The end of the place pipeline.
 */
public final class PlaceSink {
    public PlaceSink() {
    }
}
