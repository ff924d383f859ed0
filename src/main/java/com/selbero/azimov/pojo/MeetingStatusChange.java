package com.selbero.azimov.pojo;

/**
 * Bus event: the status of a meeting changed.
 */
public class MeetingStatusChange {
}
