package com.selbero.azimov.enums;

/**
 * The session live counters.
 */
public enum CountFor {
    users, messages, polls
}
