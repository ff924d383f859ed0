package com.zalsavo.faar.service.location.detection;

import com.ralrelix.android.util.TimeProvider;

public final class PlaceTimer {
    private final TimeProvider timeProvider;

    public PlaceTimer(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }
}
