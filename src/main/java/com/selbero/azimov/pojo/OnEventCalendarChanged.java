package com.selbero.azimov.pojo;

import com.selbero.azimov.model.Event;

/**
 * Bus event: an event (or all its sibling events) was added to or removed from the
 * device calendar.
 */
public class OnEventCalendarChanged {

    public final Event mEvent;

    public final boolean mAllEvents;

    public OnEventCalendarChanged(Event event, boolean allEvents) {
        mEvent = event;
        mAllEvents = allEvents;
    }
}
