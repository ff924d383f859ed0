/*
 * Collects pending place events from the EventSource into a fresh list and forwards each, in list
 * order, to the one registered PlaceEventListener. It then calls drainListeners on the
 * airplane-mode monitor. flushEvents asks for every collectable event, while
 * flushEventsForLocation asks for the events tied to one fix. Both the listener and the monitor
 * arrive through setters and must be set before the first flush.
 */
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
        List events = new ArrayList();
        eventSource.collectEvents(events);
        // drainListeners runs after every flush, even when no events were collected.
        if (!events.isEmpty()) {
	        Iterator iterator = events.iterator();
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
        List events = new ArrayList();
        eventSource.collectEventsForLocation(events, locationfix);
        if (!events.isEmpty()) {
	        Iterator iterator = events.iterator();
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
        // Only one listener is held, so a second call replaces the first.
        placeEventListener = placeeventlistener;
    }

    public final void setMonitor(AirplaneModeAwareMonitor airplanemodeawaremonitor)
    {
        airplaneModeAwareMonitor = airplanemodeawaremonitor;
    }
}
