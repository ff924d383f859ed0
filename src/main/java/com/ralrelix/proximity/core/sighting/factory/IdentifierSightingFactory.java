/*
 * Produces a format-1 sighting that carries only the formatted service UUID, the signal strength
 * and the time it was built. Sequence, version, temperature and battery are zeroed, and the
 * payload is the fixed text "identifier", so every sighting from here has the same payload.
 */
package com.ralrelix.proximity.core.sighting.factory;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.proximity.core.bluetooth.BluetoothScanResult;
import com.ralrelix.proximity.core.bluetooth.UuidFormatter;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingFactory;

import java.util.Date;

public final class IdentifierSightingFactory implements SightingFactory {
	public final Sighting create(BluetoothScanResult scanResult, int rssi) {
        String serviceData = InternalUtils.toHex(scanResult.getServiceUuid());
        String serviceId = UuidFormatter.format(serviceData);
        Sighting sighting = new Sighting();
        sighting.setSequenceNumber(0l);
        sighting.setVersion((byte) 0);
        sighting.setServiceId(serviceId);
        sighting.setTemperature(0);
        sighting.setBatteryLevel(0);
        sighting.setPayload("identifier");
        sighting.setDate(new Date());
        sighting.setRssi(rssi);
        sighting.setPacketFormat((byte) 1);
        return sighting;
	}
}
