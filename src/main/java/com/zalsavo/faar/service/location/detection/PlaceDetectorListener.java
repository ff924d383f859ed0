package com.zalsavo.faar.service.location.detection;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.location.LocationMonitor;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.places.PlaceListener;

import java.util.List;

/**
 * Wakes the attached monitor when the places to detect change, so they are checked at once.
 */
public final class PlaceDetectorListener implements PlaceListener, PlaceEventHandler {
    private final PlaceDetector placeDetector;
    private LocationMonitor monitor;

    public PlaceDetectorListener(PlaceDetector placeDetector) {
        this.placeDetector = placeDetector;
    }

    public void attach(LocationMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onPlaces(List<OrganizationPlace> places) {
        if (monitor != null) {
            monitor.wakeUp();
        }
    }
}
