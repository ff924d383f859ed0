package com.selbero.azimov.util;

import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.userData.Lead;

/**
 * Helpers about data object types.
 */
public class DataObjectUtil {

    /**
     * @param type a data object type as the servers name it ("event", "event_type", "venue"...)
     * @return its short type ("e", "et", "v"...), or the type itself if unknown
     */
    public static String getShortTypeFromType(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "event":
                return Event.TYPE_SHORT;
            case "event_type":
            case "index":
                return Index.TYPE_SHORT;
            case "venue":
                return Venue.TYPE_SHORT;
            case "attendee":
                return Attendee.TYPE_SHORT;
            case "Lead":
            case "lead":
                return Lead.TYPE_SHORT;
            default:
                return type;
        }
    }

    public static boolean isEvent(DataObject dataObject) {
        return dataObject instanceof Event;
    }
}
