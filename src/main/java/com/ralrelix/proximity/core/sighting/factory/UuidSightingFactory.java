/*
 * Produces a format-3 sighting whose payload is the whole management block, stamped with the
 * receipt time and the device's default time zone id. Unlike the Gen4 factory, nothing is sliced
 * out, and no masked data or packet version is set.
 */
package com.ralrelix.proximity.core.sighting.factory;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.proximity.core.bluetooth.BluetoothScanResult;
import com.ralrelix.proximity.core.bluetooth.UuidFormatter;
import com.ralrelix.proximity.core.error.ErrorCode;
import com.ralrelix.proximity.core.error.ProximityException;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingFactory;
import com.ralrelix.proximity.util.ServiceIdDecoder;

import java.util.Date;
import java.util.TimeZone;

/*
* Builds a sighting from a 16-byte service UUID and 11 bytes of management data.
* Battery and temperature are derived from the service id.
*/
public final class UuidSightingFactory implements SightingFactory {

    public final Sighting create(BluetoothScanResult scanResult, final int rssi) {
        byte[] uuidBytes = scanResult.getServiceUuid();
        byte[] mgmtdata = scanResult.getAdvertisement().getManagementData();

        // Exact sizes are required, and anything else, including a null block, fails before a
        // Sighting is built.
        if (uuidBytes == null || uuidBytes.length != 16 || mgmtdata == null || mgmtdata.length != 11) {
            throw new ProximityException(ErrorCode.PROXIMITY_INTERNAL_BLE_ADV_INVALID);
        }

        String uuid = UuidFormatter.format(InternalUtils.toHex(uuidBytes));
        // Eleven bytes give a 22-character hex key, which resolvers turn into their cache and
        // store keys.
        String lookupKey = InternalUtils.toHex(mgmtdata);

        Sighting sighting = new Sighting();
        sighting.setPayload(lookupKey);
        sighting.setServiceId(uuid);

        sighting.setDate(new Date());
        sighting.setRssi(rssi);
        sighting.setTimezone(TimeZone.getDefault().getID());

        // Both readings are decoded from the formatted service id string, not from the management
        // data.
        sighting.setBatteryLevel(ServiceIdDecoder.decodeBatteryLevel(uuid));
        sighting.setTemperature(ServiceIdDecoder.decodeTemperature(uuid));
        sighting.setPacketFormat((byte) 3);
        return sighting;
    }

}
