package com.zalsavo.faar.protocol;

/**
 * A place event with the time it happened.
 */
public class BasePlaceEvent {
    private final Long time;

    public BasePlaceEvent(Long time) {
        this.time = time;
    }

    public Long getTime() {
        return time;
    }
}
