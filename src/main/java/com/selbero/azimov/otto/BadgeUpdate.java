package com.selbero.azimov.otto;

/**
 * Bus event: the attendee badge or lead data changed.
 */
public class BadgeUpdate {
}
