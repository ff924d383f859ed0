package com.selbero.azimov.enums;

/**
 * Priority of a network request in the request queue.
 */
public enum NetworkPriority {
    NONE
}
