/*
 * Claims a sighting whenever its payload's key is already in the SightingCache it shares with
 * RemoteResolver, which stops the chain so no second remote lookup starts for that key.
 */
package com.ralrelix.proximity.core.sighting.resolver;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.logging.Logger;
import com.ralrelix.proximity.core.cache.SightingCache;
import com.ralrelix.proximity.core.sighting.Sighting;

/**
 * Determine if the sighting was recently resolved, discard the sighting if so
 */
public class CacheHitResolver implements Resolver {

    private static final Logger log = InternalUtils.getLogger(CacheHitResolver.class.getName());

	private SightingCache cache;

	public CacheHitResolver(SightingCache cache) {
		this.cache = cache;
	}

	public final boolean resolve(final Sighting sighting, final String uuid) {
		boolean currentlyCached = false;
		String cacheKey = InternalUtils.keyForPayload(sighting.getPayload());
		if (cache.contains(cacheKey)) {
			currentlyCached = true;
			log.d("Cache for Sighting [{}] exists, previous resolve attempted or in progress", sighting.getPayload());
            // Passes the newer sighting to the cache too; on a miss the cache is left untouched,
            // and returning false lets the next resolver run.
            cache.add(sighting);
        }

        return currentlyCached;
	}
}
