package com.zalsavo.faar.service.location.event;

/**
 * A location update passed through the location policies.
 */
public class LocationEvent {
}
