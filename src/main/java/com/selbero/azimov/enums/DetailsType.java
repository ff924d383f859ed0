package com.selbero.azimov.enums;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.userData.Lead;

/**
 * The kind of object a details screen shows, with its data object type name.
 */
public enum DetailsType {
    EVENT(Event.TYPE),
    INDEX(Index.LEGACY_TYPE),
    VENUE(Venue.TYPE),
    ATTENDEE(Attendee.TYPE),
    LEAD(Lead.TYPE);

    private final String mType;

    DetailsType(String type) {
        mType = type;
    }

    /**
     * @return the type name as returned by DataObject.getType()
     */
    public String getType() {
        return mType;
    }
}
