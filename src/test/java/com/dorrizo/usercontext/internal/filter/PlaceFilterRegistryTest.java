package com.dorrizo.usercontext.internal.filter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrizo.usercontext.ContextPlaceMonitoringFilter;
import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.Place;

import org.junit.Test;

public class PlaceFilterRegistryTest {

    @Test
    public void organizationPlacesGoThroughTheRegisteredFilters() {
        assertTrue(new PlaceFilterRegistry().checkPlace(new OrganizationPlace("2", "Booth")));

        final ContextPlaceMonitoringFilter filter = place -> true;
        PlaceFilterRegistry registry = new PlaceFilterRegistry() {
            {
                addEntry(filter);
            }
        };
        assertTrue(registry.checkPlace(new Place("1", "Hall")));
        try {
            // the first commit has no mapper from its places to the filters' place type
            registry.checkPlace(new OrganizationPlace("2", "Booth"));
            fail();
        } catch (RuntimeException expected) {
        }
    }
}
