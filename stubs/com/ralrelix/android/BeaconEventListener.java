// Stand-in for the Gimbal beacon SDK (com.ralrelix.android), which Maven Central does not serve: no Bluetooth; keeps the listeners and delivers, on the main thread, the visits and sightings handed to it.
package com.ralrelix.android;

/**
 * Told of beacon sightings; override onBeaconSighting.
 */
public class BeaconEventListener {

    public void onBeaconSighting(BeaconSighting sighting) {
    }
}
