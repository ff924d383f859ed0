package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.service.location.PlaceEvent;

public interface PlaceEventListener {
    void onPlaceEvent(PlaceEvent event);
}
