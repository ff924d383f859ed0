/*
 * Decodes a format-2 sighting from the raw advertisement bytes: bytes 2 to 4 become a 6-character
 * hex payload, byte 5 an offset temperature, and the top two bits of byte 6 a battery level.
 */
package com.ralrelix.proximity.core.sighting.factory;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.proximity.core.bluetooth.BluetoothScanResult;
import com.ralrelix.proximity.core.bluetooth.UuidFormatter;
import com.ralrelix.proximity.core.error.ErrorCode;
import com.ralrelix.proximity.core.error.ProximityException;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingFactory;

import java.util.Arrays;
import java.util.Date;

public final class TemperatureSightingFactory implements SightingFactory {
	public final Sighting create(BluetoothScanResult scanResult, int rssi) {
        String serviceData = InternalUtils.toHex(scanResult.getServiceUuid());
        String serviceId = UuidFormatter.format(serviceData);
        Sighting sighting = new Sighting();
        sighting.setSequenceNumber(0l);
        sighting.setVersion((byte) 0);
        sighting.setServiceId(serviceId);
        sighting.setRssi(rssi);
        final byte[] advertisement = scanResult.getAdvertisement().getRawBytes();
        // Indexes up to 6 are read below, so fewer than 7 bytes is rejected; the service id and
        // rssi are already set, but the sighting is dropped with the exception.
        if (advertisement == null || advertisement.length < 7) {
            throw new ProximityException(ErrorCode.PROXIMITY_INTERNAL_BLE_ADV_INVALID);
        }
        byte[] id = Arrays.copyOfRange(advertisement, 2, 5);
        byte temperatureByte = advertisement[5];
        int normalized = temperatureByte & 0xff;
        // The byte is read unsigned and 70 is subtracted, so raw 0x5A (90) gives 20.
        byte temperature = (byte) (normalized - 70);

        byte batterManagementByte = advertisement[6];
        // Masking with 0xff first keeps a set high bit from sign-extending, so the shift yields 0
        // to 3; for example, 0xC5 gives 3.
        int batteryNormalized = batterManagementByte & 0xff;
        byte batteryLevel = (byte)(batteryNormalized >> 6);

        sighting.setTemperature(temperature);
        sighting.setBatteryLevel(batteryLevel);

        sighting.setPayload(InternalUtils.toHex(id));
        sighting.setDate(new Date());
        sighting.setPacketFormat((byte) 2);

        return sighting;
	}
}
