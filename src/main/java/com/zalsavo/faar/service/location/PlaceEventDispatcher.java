package com.zalsavo.faar.service.location;

import com.zalsavo.faar.service.location.detection.EventSource;
import com.zalsavo.faar.service.location.detection.PlaceEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlaceEventDispatcher
{

    private final EventSource eventSource;
    private PlaceEventListener placeEventListener;
    private AirplaneModeAwareMonitor airplaneModeAwareMonitor;

    public PlaceEventDispatcher(EventSource eventsource)
    {
        eventSource = eventsource;
    }

    public final void flushEvents()
    {
        List arraylist = new ArrayList();
        eventSource.collectEvents(arraylist);
        if (!arraylist.isEmpty()) {
	        Iterator iterator = arraylist.iterator();
	        do {
	            if (!iterator.hasNext())
	                break;
	            PlaceEvent placeevent = (PlaceEvent)iterator.next();
	            placeEventListener.onPlaceEvent(placeevent);
	        } while (true);
        }
        airplaneModeAwareMonitor.drainListeners();
    }

    public final void flushEventsForLocation(LocationFix locationfix)
    {
        List arraylist = new ArrayList();
        eventSource.collectEventsForLocation(arraylist, locationfix);
        if (!arraylist.isEmpty()) {
	        Iterator iterator = arraylist.iterator();
	        while (iterator.hasNext())
	        {
	            PlaceEvent placeevent = (PlaceEvent)iterator.next();
	            placeEventListener.onPlaceEvent(placeevent);
	        }
        }
        airplaneModeAwareMonitor.drainListeners();
    }

    public final void setListener(PlaceEventListener placeeventlistener)
    {
        placeEventListener = placeeventlistener;
    }

    public final void setMonitor(AirplaneModeAwareMonitor airplanemodeawaremonitor)
    {
        airplaneModeAwareMonitor = airplanemodeawaremonitor;
    }
}
