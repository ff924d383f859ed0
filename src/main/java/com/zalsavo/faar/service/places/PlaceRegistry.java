package com.zalsavo.faar.service.places;

/**
 * Holds the places to monitor and tells its listeners when they change.
 */
public interface PlaceRegistry {
    void register(PlaceListener listener);
}
