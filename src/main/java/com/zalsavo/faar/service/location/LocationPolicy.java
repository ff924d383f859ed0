package com.zalsavo.faar.service.location;

import com.zalsavo.faar.service.location.event.LocationEvent;

import java.util.List;

/**
 * A rule applied to each location event.
 */
public interface LocationPolicy {
    boolean accepts(LocationEvent event, List<PlaceEvent> placeEvents);

    void applyQuietHours(LocationEvent event);
}
