/*
 * Reads a BLE scan result, rejects it if the service UUID or management data has the wrong size,
 * and slices the management data into hex strings: byte 2 is the packet version, bytes 3 to 18 are
 * the lookup key used as payload, and the bytes from 19 on are the masked data. Battery and
 * temperature here come from the formatted service id, while the masked data is stored unread so
 * CachedTransmitterResolver can unmask it with a stored data mask.
 */
package com.ralrelix.proximity.core.sighting.factory;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.logging.Logger;
import com.ralrelix.proximity.core.bluetooth.BluetoothScanResult;
import com.ralrelix.proximity.core.bluetooth.UuidFormatter;
import com.ralrelix.proximity.core.error.ErrorCode;
import com.ralrelix.proximity.core.error.ProximityException;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingFactory;
import com.ralrelix.proximity.util.ServiceIdDecoder;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/*
* Builds a sighting from a 2-byte service UUID and 25 bytes of management data
* holding the packet version, the lookup key and the masked data.
*/
public class Gen4SightingFactory implements SightingFactory {
    private final Logger logger = InternalUtils.getLogger(Gen4SightingFactory.class.getSimpleName());

    @Override
    public final Sighting create(BluetoothScanResult scanResult, final int rssi) {
        byte[] uuidBytes = scanResult.getServiceUuid();
        byte[] mdBytes = scanResult.getAdvertisement().getManagementData();

        // The size check comes before any slicing, so the fixed offsets below always start inside
        // the 25-byte block; bytes 0 and 1 are never read.
        if (uuidBytes == null || uuidBytes.length != 2 || mdBytes == null || mdBytes.length != 25) {
            throw new ProximityException(ErrorCode.PROXIMITY_INTERNAL_BLE_ADV_INVALID);
        }

        String packetText = InternalUtils.toHex(mdBytes);
        logger.d("PACKET ARRIVED\n %s", packetText);

        String uuid = UuidFormatter.format(InternalUtils.toHex(uuidBytes));
        logger.d("Got UUID: %s", uuid);

        // Sixteen bytes become a 32-character hex string, and resolvers derive their cache and
        // store keys from this payload.
        final String lookupKey = InternalUtils.toHex(Arrays.copyOfRange(mdBytes, 3, 19));
        logger.d("Lookup key/SHA-1 (hex): %s", lookupKey);

        String packetVersion = InternalUtils.toHex(Arrays.copyOfRange(mdBytes, 2, 3));

        String maskedData = InternalUtils.toHex(Arrays.copyOfRange(mdBytes, 19, 26));
        logger.d("Masked data (hex): %s", maskedData);

        Sighting sighting = new Sighting();
        sighting.setPayload(lookupKey);
        sighting.setServiceId(uuid);

        sighting.setDate(new Date());
        sighting.setRssi(rssi);
        sighting.setTimezone(TimeZone.getDefault().getID());

        sighting.setBatteryLevel(ServiceIdDecoder.decodeBatteryLevel(uuid));
        sighting.setTemperature(ServiceIdDecoder.decodeTemperature(uuid));
        sighting.setPacketFormat((byte) 4);

        sighting.setGen4PacketVersion(packetVersion);
        sighting.setGen4MaskedData(maskedData);
        return sighting;
    }
}
