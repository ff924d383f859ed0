package com.ralrelix.proximity.core.cache;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.proximity.core.sighting.Sighting;

import java.util.HashMap;
import java.util.Map;

/**
 * Sightings whose resolution was attempted or is in progress, by payload key.
 */
public class SightingCache {
    private final Map<String, Sighting> sightings = new HashMap<>();

    public SightingCache() {
    }

    public synchronized boolean contains(String key) {
        return sightings.containsKey(key);
    }

    public synchronized void add(Sighting sighting) {
        sightings.put(InternalUtils.keyForPayload(sighting.getPayload()), sighting);
    }

    public synchronized Sighting get(String key) {
        return sightings.get(key);
    }

    public synchronized void remove(String key) {
        sightings.remove(key);
    }
}
