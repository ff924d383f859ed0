package com.ralrelix.proximity.core.sighting;

import com.ralrelix.proximity.impl.TransmitterInternal;

/**
 * Receives sightings resolved to their transmitter.
 */
public interface SightingSink {
    void accept(Sighting sighting, TransmitterInternal transmitter);
}
