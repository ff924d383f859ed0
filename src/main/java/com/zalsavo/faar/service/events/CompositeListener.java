package com.zalsavo.faar.service.events;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.service.places.PlaceListener;

import java.util.ArrayList;
import java.util.List;

public final class CompositeListener
    implements PlaceListener
{

    private final List<PlaceListener> listeners = new ArrayList();

    public CompositeListener(PlaceListener... aplacelistener)
    {
        PlaceListener aplacelistener1[];
        int i;
        aplacelistener1 = aplacelistener;
        i = aplacelistener1.length;
        for (int j = 0; j < i; j++)
        {
            PlaceListener placelistener = aplacelistener1[j];
            listeners.add(placelistener);
        }

    }

    @Override
    public final void onPlaces(List<OrganizationPlace> list1)
    {
        for (PlaceListener placeListener : listeners)
            placeListener.onPlaces(list1);

    }
}
