/*
 * Fans one place list out to a fixed group of PlaceListener instances. The constructor copies the
 * given listeners in argument order, and onPlaces hands the same list object to each of them in
 * that order.
 */
package com.zalsavo.faar.service.events;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.places.PlaceListener;

import java.util.ArrayList;
import java.util.List;

public final class CompositeListener
    implements PlaceListener
{

    private final List<PlaceListener> listeners = new ArrayList();

    public CompositeListener(PlaceListener... placeListeners)
    {
        int i;
        i = placeListeners.length;
        for (int j = 0; j < i; j++)
        {
            PlaceListener placelistener = placeListeners[j];
            listeners.add(placelistener);
        }

    }

    @Override
    public final void onPlaces(List<OrganizationPlace> places)
    {
        // Listeners run one after another on the caller's thread, so an exception from one stops
        // the ones after it.
        for (PlaceListener placeListener : listeners)
            placeListener.onPlaces(places);

    }
}
