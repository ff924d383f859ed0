package com.zalsavo.faar.service.location;

/**
 * A component taking part in place event detection; handed to the EventSource.
 */
public interface PlaceEventHandler {
}
