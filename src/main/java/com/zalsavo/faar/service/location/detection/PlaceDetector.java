package com.zalsavo.faar.service.location.detection;

import com.ralrelix.android.util.TimeProvider;
import com.dorrizo.usercontext.internal.service.UserContextService;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.location.LocationProviderMonitor;
import com.zalsavo.faar.service.location.PlaceEventHandler;
import com.zalsavo.faar.service.location.pipeline.PlacePipeline;
import com.zalsavo.faar.service.location.sensors.LocationSource;
import com.zalsavo.faar.service.places.PlaceListener;
import com.zalsavo.faar.service.places.PlaceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the places to detect, as last received from the place registry.
 */
public final class PlaceDetector implements PlaceListener, PlaceEventHandler {
    private final ArrivalTracker arrivalTracker;
    private final LocationSource locationSource;
    private final LocationProviderMonitor providerMonitor;
    private final TimeProvider timeProvider;
    private final PlacePipeline pipeline;
    private final PlaceRegistry placeRegistry;
    private final UserContextService userContextService;
    private List<OrganizationPlace> places = new ArrayList<>();

    public PlaceDetector(ArrivalTracker arrivalTracker, LocationSource locationSource,
                         LocationProviderMonitor providerMonitor, TimeProvider timeProvider, PlacePipeline pipeline,
                         PlaceRegistry placeRegistry, UserContextService userContextService) {
        this.arrivalTracker = arrivalTracker;
        this.locationSource = locationSource;
        this.providerMonitor = providerMonitor;
        this.timeProvider = timeProvider;
        this.pipeline = pipeline;
        this.placeRegistry = placeRegistry;
        this.userContextService = userContextService;
    }

    @Override
    public synchronized void onPlaces(List<OrganizationPlace> places) {
        this.places = new ArrayList<>(places);
    }
}
