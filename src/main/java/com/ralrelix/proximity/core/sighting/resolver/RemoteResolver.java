/*
 * Resolves a sighting through the proximity service when no earlier link claimed it and its
 * payload's key is not yet cached. The sighting is first put into the shared SightingCache and
 * then resolveTransmitters is sent. On success, handleResponse builds a transmitter with its
 * places, stores it and its data masks under the returned lookup keys, and delivers the cached
 * sighting to the sink; after that, refreshTransmitters repeats the request through
 * createCallback. Failures only log and report to StatsReporter. Both handlers are synchronized,
 * so responses update the stores and cache one at a time.
 */
package com.ralrelix.proximity.core.sighting.resolver;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.internal.places.PlacesManager;
import com.ralrelix.internal.stats.reporting.StatsReporter;
import com.ralrelix.logging.ErrorLogger;
import com.ralrelix.logging.Logger;
import com.ralrelix.protocol.ProtocolPlace;
import com.ralrelix.proximity.ProximityCallback;
import com.ralrelix.proximity.core.cache.DataMaskStore;
import com.ralrelix.proximity.core.cache.SightingCache;
import com.ralrelix.proximity.core.cache.TransmitterStore;
import com.ralrelix.proximity.core.service.client.ProximityServiceClient;
import com.ralrelix.proximity.core.service.protocol.ResolveTransmittersRequest;
import com.ralrelix.proximity.core.service.protocol.ResolveTransmittersResponse;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingSink;
import com.ralrelix.proximity.impl.PlaceInternal;
import com.ralrelix.proximity.impl.TransmitterInternal;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class RemoteResolver implements Resolver {

    private static final Logger log = InternalUtils.getLogger(RemoteResolver.class.getName());
    private static final ErrorLogger errorLog = InternalUtils.getErrorLogger(RemoteResolver.class.getName());

    private TransmitterStore transmitterStore;
    private SightingCache cache;

    private SightingSink sink;

    ProximityServiceClient requestService;
    private PlacesManager placesService;
    private StatsReporter statsReporter;

    public RemoteResolver(SightingSink sink,
                          TransmitterStore transmitterStore,
                          SightingCache cache,
                          ProximityServiceClient requestService,
                          PlacesManager placesService,
                          StatsReporter statsReporter) {

        this.cache = cache;
        this.transmitterStore = transmitterStore;

        this.sink = sink;

        this.requestService = requestService;
        this.placesService = placesService;
        this.statsReporter = statsReporter;
    }

    public final boolean resolve(final Sighting sighting, final String uuid) {
        // This is true when no earlier request is recorded for this payload's key; false lets the
        // chain move on.
        boolean shouldBeResolved = !cache.contains(InternalUtils.keyForPayload(sighting.getPayload()));

        if (shouldBeResolved) {
            log.d("Cache for Sighting [{}] was not created, creating new resource", sighting.getPayload());

			// The sighting is added before the request is sent, so repeats arriving while it is
			// pending are claimed by CacheHitResolver and no duplicate request goes out.
			cache.add(sighting);
            final ResolveTransmittersRequest request = new ResolveTransmittersRequest();
            request.setPayload(sighting.getPayload());
            request.setReceiverUuid(uuid);

            request.setSighting(sighting);
            requestService.resolveTransmitters(request, new ProximityCallback<ResolveTransmittersResponse>() {
                @Override
                public void success(ResolveTransmittersResponse response) {
                    handleResponse(response);
                    // This runs only after a successful resolve, and the refresh reply goes
                    // through createCallback, which calls handleResponse but starts no further
                    // refresh, so this does not loop.
                    requestService.refreshTransmitters(request, createCallback());
                }

                @Override
                public void failure(int code, String message) {
                    handleFailure(code, message);
                }
            });
        }

        return shouldBeResolved; // true = processed ; false == "not processed, resolve next"
    }

    final synchronized void handleResponse(final ResolveTransmittersResponse response) {
        TransmitterInternal transmitter = new TransmitterInternal();
        transmitter.setIdentifier(response.getUuid());
        transmitter.setName(response.getName());
        transmitter.setOwnerId(response.getOwnerId());

        List<PlaceInternal> places = new ArrayList<>();
        for (ProtocolPlace place : response.getPlaces()) {
            PlaceInternal internal = new PlaceInternal();
            internal.setId(place.getId());
            internal.setUuid(place.getUuid());
            internal.setName(place.getName());

            if (place.getBeaconSettings() != null) {
                internal.setArrivalRssi(place.getBeaconSettings().getArrivalRssi());
                internal.setDepartureRssi(place.getBeaconSettings().getDepartureRssi());
                internal.setDepartureInterval(place.getBeaconSettings().getDepartureInterval());
                internal.setBackgroundDepartureInterval(place.getBeaconSettings().getDepartureInterval());
            }

            places.add(internal);
        }

        transmitter.setPlaces(places);

        log.d("Transmitter response found: {} {} {}", response.getSighting().getPayload(), transmitter.getIdentifier(), transmitter.getName());
        final Sighting sighting = response.getSighting();
        String primaryId;
        // Without lookup keys nothing is stored, and the cache entry added in resolve stays in
        // place.
        if (!CollectionUtils.isEmpty(response.getLookupKeys())) {
            String primaryLookup = response.getLookupKeys().get(0);
            // The first key is stored under its keyForLookupKey form, and the loop below stores
            // every key, the first included, in raw form: keys [A, B] with masks [m1] put the
            // transmitter under key(A), A and B, and m1 under key(A) and A, leaving B without a
            // mask.
            primaryId = InternalUtils.keyForLookupKey(primaryLookup);

            transmitterStore.put(transmitter, primaryId);

            if (response.getDataMasks() != null && response.getDataMasks().size() > 0) {
                String firstMask = response.getDataMasks().get(0);
                DataMaskStore.getInstance().putMask(firstMask, primaryId);
            }

            // Masks pair with lookup keys by index, and mLen is 0 when no mask list came back, so
            // keys past the last mask get none.
            for (int i = 0, len = response.getLookupKeys().size(), mLen = response.getDataMasks() != null ? response.getDataMasks().size() : 0; i < len; i++) {
                String lKey = response.getLookupKeys().get(i);
                if (mLen > i) {
                    String mask = response.getDataMasks().get(i);
                    DataMaskStore.getInstance().putMask(mask, lKey);
                }
                transmitterStore.put(transmitter, lKey);
            }

            // Only the sighting cached under the primary key is delivered, and its entry is
            // removed so later sightings of that payload are no longer claimed by
            // CacheHitResolver. On a refresh reply the entry is normally already gone, so only the
            // stores are updated.
            Sighting lookupSighting = cache.get(primaryId);
            if (lookupSighting != null) {
                log.d("Sighting in progress found for [{}]", sighting.getPayload());

                cache.remove(primaryId);

                List<ProtocolPlace> protocolPlaces = response.getPlaces();
                log.d("Found Transmitter in APS: {} with {} places.", response.getName(), protocolPlaces.size());
                if (protocolPlaces != null) {
                    // A failing places update is logged and swallowed so the sighting still
                    // reaches the sink.
                    try {
                        placesService.updatePlaces(response.getUuid(), protocolPlaces);
                    } catch (Exception e) {
                        errorLog.e("Unable to update places", e);
                    }
                }

                sink.accept(lookupSighting, transmitter);

            } else {
                log.d("No matching transmitter response found for sighting: {}", sighting.getPayload());
            }
        } else {
            log.d("No lookup keys found for sighting response: ");
        }
    }

    /**
     * The cache entry is not removed here, so the payload's key stays cached after a failed
     * request.
     */
    private synchronized void handleFailure(final int code, final String message) {
        log.d("APS Link Failed, status code of {}: {}", code, message);
        statsReporter.reportFailure();
    }

    /**
     * This callback is used for the refresh request, and unlike the callback in resolve, its
     * success does not chain another refresh.
     */
    protected final ProximityCallback<ResolveTransmittersResponse> createCallback() {
        return new ProximityCallback<ResolveTransmittersResponse>() {
            @Override
            public void success(ResolveTransmittersResponse response) {
                handleResponse(response);
            }

            @Override
            public void failure(int code, String message) {
                handleFailure(code, message);
            }
        };
    }
}
