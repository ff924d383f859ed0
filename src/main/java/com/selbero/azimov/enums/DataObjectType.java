package com.selbero.azimov.enums;

/**
 * Data object types; the name is the table of the event database.
 */
public enum DataObjectType {
    event, venue, attendee
}
