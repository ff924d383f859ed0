/*
 * Runs each resolver in a fixed order and stops at the first that claims the sighting by returning
 * true. The chain owns one SightingCache shared by CacheHitResolver and RemoteResolver, while the
 * given TransmitterStore is shared by CachedTransmitterResolver and RemoteResolver.
 */
package com.ralrelix.proximity.core.sighting.resolver;

import com.ralrelix.context.Services;
import com.ralrelix.internal.InternalRegistry;
import com.ralrelix.internal.InternalUtils;
import com.ralrelix.logging.ErrorLogger;
import com.ralrelix.proximity.core.cache.SightingCache;
import com.ralrelix.proximity.core.cache.TransmitterStore;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingSink;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class ResolverChain implements Resolver {
    private static final ErrorLogger log = InternalUtils.getErrorLogger(ResolverChain.class.getSimpleName());
    private List<Resolver> resolvers;
    private SightingCache sightingCache = new SightingCache();
    private TransmitterStore cacheStore;

    public ResolverChain(SightingSink sink, TransmitterStore cacheStore) {
        this.cacheStore = cacheStore;

        // Order matters: the cache check runs before the remote lookup so pending payloads are not
        // requested twice, and local matches on service id or stored transmitter are tried before
        // any network call.
        resolvers = new ArrayList<>();
        resolvers.add(new CacheHitResolver(sightingCache));
        resolvers.add(new ServiceIdResolver(sink));
        resolvers.add(new CachedTransmitterResolver(sink, cacheStore));
        resolvers.add(new RemoteResolver(sink, cacheStore, sightingCache,
                Services.getInstance().getServiceClient(), InternalRegistry.getInstance().getPlacesManager(), Services.getInstance().getStatsReporter()));
    }

    public boolean resolve(final Sighting sighting, final String uuid) {
        if (!CollectionUtils.isEmpty(resolvers)) {
            for (Resolver resolver : resolvers) {
                if (resolver.resolve(sighting, uuid)) {
                    return true;
                }
            }
        }

        // This line is reached only when every resolver returned false.
        log.e("No resolver strategy resolved sighting [{}] with uuid [{}]", sighting, uuid);
        return false;
    }
}
