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
        PlaceListener aplacelistener1[];
        int i;
        aplacelistener1 = placeListeners;
        i = aplacelistener1.length;
        for (int j = 0; j < i; j++)
        {
            PlaceListener placelistener = aplacelistener1[j];
            listeners.add(placelistener);
        }

    }

    @Override
    public final void onPlaces(List<OrganizationPlace> places)
    {
        for (PlaceListener placeListener : listeners)
            placeListener.onPlaces(places);

    }
}
