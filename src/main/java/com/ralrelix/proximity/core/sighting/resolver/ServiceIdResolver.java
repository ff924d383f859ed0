/*
 * Claims sightings whose service id equals the ID service UUID, compared without regard to case,
 * and sends them to the sink with a new transmitter built from the sighting's own payload, battery
 * and temperature, with no store or network lookup.
 */
package com.ralrelix.proximity.core.sighting.resolver;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.logging.Logger;
import com.ralrelix.proximity.core.bluetooth.ServiceUuids;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingSink;
import com.ralrelix.proximity.impl.TransmitterInternal;

public class ServiceIdResolver implements Resolver {

    private static final Logger log = InternalUtils.getLogger(ServiceIdResolver.class.getSimpleName());
    private SightingSink sink;

    public ServiceIdResolver(SightingSink sink) {
        this.sink = sink;
    }

    public final boolean resolve(final Sighting sighting, final String uuid) {
        boolean resolved = false;
        String idService = InternalUtils.toServiceId(ServiceUuids.ID_SERVICE);
        if (idService.equalsIgnoreCase(sighting.getServiceId())) {
            resolved = true;
            log.d("Got sighting with gen2 UUID: {}", sighting.getServiceId());
            // A fresh transmitter is built for each sighting and is not put in any store, so
            // nothing is cached for these payloads.
            TransmitterInternal transmitter = new TransmitterInternal();
            transmitter.setBattery(sighting.getBatteryLevel());
            transmitter.setIdentifier(sighting.getPayload());
            transmitter.setTemperature(sighting.getTemperature());
            sink.accept(sighting, transmitter);
        }

        return resolved;
    }
}
