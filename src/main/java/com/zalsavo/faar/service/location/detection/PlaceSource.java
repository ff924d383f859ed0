package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.service.location.PlaceEventHandler;

public final class PlaceSource implements PlaceEventHandler {
    public PlaceSource() {
    }
}
