package com.selbero.azimov.pojo;

import com.selbero.azimov.model.Event;

/**
 * Bus event: the reminder of an event (or of all its sibling events) changed.
 */
public class OnEventReminderChanged {

    public final Event mEvent;

    public final boolean mAllEvents;

    public OnEventReminderChanged(Event event, boolean allEvents) {
        mEvent = event;
        mAllEvents = allEvents;
    }
}
