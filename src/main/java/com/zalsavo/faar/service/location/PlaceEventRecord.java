/*
 * Mutable record of one event at an organization place: a start time, the place, the event type
 * and an exit time. All four are nullable and set through setters after the no-arg constructor.
 * equals and hashCode both use every field, so changing one after the record is placed in a
 * hash-based collection changes its hash and can make it unfindable there.
 */
package com.zalsavo.faar.service.location;

import com.zalsavo.faar.protocol.OrganizationPlace;
import com.zalsavo.faar.protocol.PlaceEventType;

public final class PlaceEventRecord
{

    private Long time;
    private OrganizationPlace place;
    private PlaceEventType type;
    /**
     * exitTime is a boxed Long separate from time, so a record can carry no exit time. A null exit
     * time equals only another null.
     */
    private Long exitTime;

    public PlaceEventRecord()
    {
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
                PlaceEventRecord placeeventrecord = (PlaceEventRecord)obj;
                // Fields are checked in the order time, place, type, exitTime. A time or place
                // mismatch returns false at once, while a type or exitTime mismatch clears flag;
                // the result is the same either way.
                if (time == null)
                {
                    if (placeeventrecord.time != null)
                        return false;
                } else
                if (!time.equals(placeeventrecord.time))
                {
                    return false;
                }
                if (place == null)
                {
                    if (placeeventrecord.place != null)
                        return false;
                } else
                if (!place.equals(placeeventrecord.place))
                {
                    return false;
                }
                // type uses !=, so both records must hold the same instance, not just an equal
                // one.
                if (type != placeeventrecord.type)
                {
                    flag = false;
                } else
                if (exitTime == null)
                {
                    if (placeeventrecord.exitTime != null)
                        flag = false;
                } else
                if (!exitTime.equals(placeeventrecord.exitTime))
                {
                    flag = false;
                }
            }
        }
        return flag;
    }

    public final Long getExitTime()
    {
        return exitTime;
    }

    public final void setExitTime(Long exitTime)
    {
        this.exitTime = exitTime;
    }

    public final OrganizationPlace getPlace()
    {
        return place;
    }

    public final void setPlace(OrganizationPlace organizationplace)
    {
        place = organizationplace;
    }

    public final Long getTime()
    {
        return time;
    }

    public final void setTime(Long time)
    {
        this.time = time;
    }

    public final PlaceEventType getType()
    {
        return type;
    }

    public final void setType(PlaceEventType placeeventtype)
    {
        type = placeeventtype;
    }

    @Override
    public final int hashCode()
    {
        int timeHash;
        if (time == null)
            timeHash = 0;
        else
            timeHash = time.hashCode();
        // Folds the four hashes in field order, multiplying by 31 before each addition. With every
        // field null, the steps give 961, then 29791, then 923521, plus 0 for exitTime, which is
        // 923521.
        int result = (timeHash + 31) * 31;
        int placeHash;
        if (place == null)
            placeHash = 0;
        else
            placeHash = place.hashCode();
        result = (placeHash + result) * 31;
        int typeHash;
        if (type == null)
            typeHash = 0;
        else
            typeHash = type.hashCode();
        result = (typeHash + result) * 31;
        int exitTimeHash;
        if (exitTime == null)
            exitTimeHash = 0;
        else
            exitTimeHash = exitTime.hashCode();
        return result + exitTimeHash;
    }
}
