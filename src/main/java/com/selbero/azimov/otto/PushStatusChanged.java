package com.selbero.azimov.otto;

/**
 * Bus event: the read status of push messages changed.
 */
public class PushStatusChanged {
}
