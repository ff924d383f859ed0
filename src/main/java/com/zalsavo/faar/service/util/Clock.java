package com.zalsavo.faar.service.util;

import com.ralrelix.android.util.TimeProvider;

public final class Clock {
    private final TimeProvider timeProvider;

    public Clock(TimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }
}
