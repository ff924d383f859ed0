package com.zalsavo.faar.service.location.clock;

import com.zalsavo.faar.service.location.LocationMonitor;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.util.Clock;

public final class ClockListener implements PlaceEventHandler {
    private final Clock clock;
    private LocationMonitor monitor;

    public ClockListener(Clock clock) {
        this.clock = clock;
    }

    public void attach(LocationMonitor monitor) {
        this.monitor = monitor;
    }
}
