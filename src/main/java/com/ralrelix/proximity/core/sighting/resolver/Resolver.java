package com.ralrelix.proximity.core.sighting.resolver;

import com.ralrelix.proximity.core.sighting.Sighting;

/**
 * One strategy for resolving a sighting to its transmitter.
 */
public interface Resolver {
    /**
     * @return true if the sighting was processed; false to let the next resolver try
     */
    boolean resolve(Sighting sighting, String uuid);
}
