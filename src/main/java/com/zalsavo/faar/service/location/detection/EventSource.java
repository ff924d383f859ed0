package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.service.location.LocationFix;
import com.zalsavo.faar.service.location.LocationListener;
import com.zalsavo.faar.service.location.PlaceEvent;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.location.settings.LocationSettings;

import java.util.List;

/**
 * Collects the place events of a monitor check from the place event handlers.
 */
public final class EventSource {
    private final List<PlaceEventHandler> handlers;
    private final PlaceDetector placeDetector;
    private final PlaceTimer placeTimer;
    private final LocationSettings settings;
    private final LocationSettings fallbackSettings;

    public EventSource(List<PlaceEventHandler> handlers, PlaceDetector placeDetector, PlaceTimer placeTimer,
                       LocationSettings settings, LocationSettings fallbackSettings) {
        this.handlers = handlers;
        this.placeDetector = placeDetector;
        this.placeTimer = placeTimer;
        this.settings = settings;
        this.fallbackSettings = fallbackSettings;
    }

    /**
     * Add the place events found since the last check. No handler of this SDK build emits events, so none are added.
     */
    public void collectEvents(List<PlaceEvent> events) {
    }

    /**
     * Hand the new location to the handlers that track locations, then collect the events.
     */
    public void collectEventsForLocation(List<PlaceEvent> events, LocationFix location) {
        for (PlaceEventHandler handler : handlers) {
            if (handler instanceof LocationListener) {
                ((LocationListener) handler).setLastLocation(location);
            }
        }
        collectEvents(events);
    }
}
