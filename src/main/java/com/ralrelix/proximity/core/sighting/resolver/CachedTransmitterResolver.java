/*
 * Resolves a sighting locally when the TransmitterStore already holds a transmitter under the
 * payload's key, fills in battery and temperature, and hands the sighting and transmitter to the
 * sink with no network call. If DataMaskStore has a mask for that key, the readings are recovered
 * by XORing the sighting's Gen4 masked bytes with it; otherwise the readings already on the
 * sighting are copied to the transmitter.
 */
package com.ralrelix.proximity.core.sighting.resolver;

import com.ralrelix.internal.InternalUtils;
import com.ralrelix.logging.Logger;
import com.ralrelix.proximity.core.cache.DataMaskStore;
import com.ralrelix.proximity.core.cache.TransmitterStore;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingSink;
import com.ralrelix.proximity.impl.TransmitterInternal;

public class CachedTransmitterResolver implements Resolver {

    private static final Logger log = InternalUtils.getLogger(CachedTransmitterResolver.class.getSimpleName());
    private TransmitterStore transmitterCache;
    private SightingSink sink;

    public CachedTransmitterResolver(SightingSink sink, TransmitterStore transmitterCache) {
        this.transmitterCache = transmitterCache;
        this.sink = sink;
    }

    public final boolean resolve(final Sighting sighting, final String uuid) {
        boolean resolved = false;

        final String sightingPayload = sighting.getPayload();
        String sightingKey = InternalUtils.keyForPayload(sightingPayload);

        TransmitterInternal transmitter = transmitterCache.get(sightingKey);
        if (transmitter != null) {

            // Gen4, add battery and temperature for this sighting
            resolved = true;

            byte[] dataMask = DataMaskStore.getInstance().getMask(sightingKey);
            if (dataMask != null) {
                log.d("Transmitter found in cache store with identifier {}: {}", sighting.getPayload(), transmitter);

                // Unmask temperature and battery with the stored data mask
                byte[] masked = InternalUtils.fromHex(sighting.getGen4MaskedData());

                // Byte 0 is unmasked, read unsigned, and reduced by 70: masked 0x3C with mask 0x62
                // gives 0x5E (94), so the temperature is 24.
                int temperature = (masked[0] ^ dataMask[0]) & 0xFF;
                temperature = temperature - 70;

                // The XOR of two sign-extended bytes keeps its sign through the shift, and & 3
                // leaves the top two bits of the byte: 0xC0 gives -1 after the shift, then 3.
                int battery = (masked[1] ^ dataMask[1]) >> 6;
                battery = battery & 3;

                sighting.setTemperature(temperature);
                sighting.setBatteryLevel(battery);

                transmitter.setTemperature(temperature);
                transmitter.setBattery(battery);

                sink.accept(sighting, transmitter);

            } else {
                log.d("Transmitter found in cache store: {}", sightingPayload, transmitter);

                transmitter.setBattery(sighting.getBatteryLevel());
                transmitter.setTemperature(sighting.getTemperature());

                sink.accept(sighting, transmitter);
            }
        }

        return resolved;
    }
}
