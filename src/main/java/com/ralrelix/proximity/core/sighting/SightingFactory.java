package com.ralrelix.proximity.core.sighting;

import com.ralrelix.proximity.core.bluetooth.BluetoothScanResult;

/**
 * Decodes one advertisement format into a sighting.
 */
public interface SightingFactory {
    Sighting create(BluetoothScanResult scanResult, int rssi);
}
