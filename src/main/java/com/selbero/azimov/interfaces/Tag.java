package com.selbero.azimov.interfaces;

/**
 * A tag an attendee can carry; active while the attendee carries it.
 */
public interface Tag {

    String getSerial();

    String getName();

    boolean isActive();

    void setActive(boolean active);
}
