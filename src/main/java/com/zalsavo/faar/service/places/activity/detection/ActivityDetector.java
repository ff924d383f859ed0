package com.zalsavo.faar.service.places.activity.detection;

/**
 * Detects the activity of the user (still, walking, driving); handed to the primary sensor.
 */
public interface ActivityDetector {
}
