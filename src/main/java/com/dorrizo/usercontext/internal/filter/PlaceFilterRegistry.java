/*
 * Keeps weak references to place monitoring filters via the inherited list and checks places
 * against them.
 */
package com.dorrizo.usercontext.internal.filter;

import com.ralrelix.internal.Loggers;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.service.util.WeakReferenceList;
import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;

/**
 * A thread safe registry of weak references to place filters.
 */
public class PlaceFilterRegistry extends WeakReferenceList<ContextPlaceMonitoringFilter> {
    static {
        Loggers.getStaticLogger(PlaceFilterRegistry.class.getName());
    }

    public final boolean checkPlace(Place place) {
        if (place instanceof OrganizationPlace) {
            // Runs only while some filter is still reachable, so an OrganizationPlace then gets a
            // RuntimeException; other places, or no live filter, return true.
            for (ContextPlaceMonitoringFilter filter : this) {
                throw new RuntimeException("Use a mapper to map InternalPlace to Place");
            }
        }
        return true;
    }
}
