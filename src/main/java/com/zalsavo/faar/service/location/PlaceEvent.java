/*
 * Holds a place, an event type and a Long time, with no setters. The no-arg constructor leaves all
 * three null. equals and hashCode use all three fields and treat null as a value of its own, so
 * events can serve as set or map keys.
 */
package com.zalsavo.faar.service.location;

import com.zalsavo.faar.protocol.Place;
import com.zalsavo.faar.protocol.PlaceEventType;

public final class PlaceEvent
{

    private Place place;
    private PlaceEventType type;
    private Long time;

    public PlaceEvent()
    {
    }

    public PlaceEvent(Place place, PlaceEventType type, Long time)
    {
        this.place = place;
        this.type = type;
        this.time = time;
    }

    @Override
    public final boolean equals(Object obj)
    {
        boolean flag = true;
        if (this != obj)
        {
            if (obj == null)
            {
                flag = false;
            } else
            if (getClass() != obj.getClass())
            {
                flag = false;
            } else
            {
                PlaceEvent placeevent = (PlaceEvent)obj;
                if (place == null)
                {
                    if (placeevent.place != null)
                        return false;
                } else
                if (!place.equals(placeevent.place))
                {
                    return false;
                }
                // Types are compared with !=, so two events are equal only when they hold the same
                // type instance.
                if (type != placeevent.type)
                {
                    flag = false;
                } else
                if (time == null)
                {
                    if (placeevent.time != null)
                        flag = false;
                } else
                if (!time.equals(placeevent.time))
                {
                    flag = false;
                }
            }
        }
        return flag;
    }

    public final Place getPlace()
    {
        return place;
    }

    public final Long getTime()
    {
        return time;
    }

    public final PlaceEventType getType()
    {
        return type;
    }

    @Override
    public final int hashCode()
    {
        int placeHash;
        if (place == null)
            placeHash = 0;
        else
            placeHash = place.hashCode();
        // This is the usual 31-based fold. With place, type and time all null, it gives (0+31)*31
        // = 961, then 961*31 + 0 = 29791.
        int result = (placeHash + 31) * 31;
        int typeHash;
        if (type == null)
            typeHash = 0;
        else
            typeHash = type.hashCode();
        int timeHash;
        if (time == null)
            timeHash = 0;
        else
            timeHash = time.hashCode();
        return (typeHash + result) * 31 + timeHash;
    }

    @Override
    public final String toString()
    {
        String name;
        if (place != null)
            name = place.getName();
        else
            name = "";
        // This needs a non-null type, since type.toString() is called directly. A null place gives
        // the type followed by a space and an empty name.
        return String.format("%s %s", new Object[] {
            type.toString(), name
        });
    }
}
