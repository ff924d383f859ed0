package com.ralrelix.proximity.core.sighting.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralrelix.context.Services;
import com.ralrelix.internal.InternalRegistry;
import com.ralrelix.internal.InternalUtils;
import com.ralrelix.protocol.ProtocolPlace;
import com.ralrelix.proximity.ProximityCallback;
import com.ralrelix.proximity.core.bluetooth.ServiceUuids;
import com.ralrelix.proximity.core.cache.TransmitterStore;
import com.ralrelix.proximity.core.service.client.ProximityServiceClient;
import com.ralrelix.proximity.core.service.protocol.ResolveTransmittersRequest;
import com.ralrelix.proximity.core.service.protocol.ResolveTransmittersResponse;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingSink;
import com.ralrelix.proximity.impl.TransmitterInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs without the app's own Application
public class ResolverChainTest {
    private final List<Sighting> accepted = new ArrayList<>();
    private final List<TransmitterInternal> transmitters = new ArrayList<>();
    private final Map<String, TransmitterInternal> store = new HashMap<>();
    private final List<ProximityCallback<ResolveTransmittersResponse>> calls = new ArrayList<>();
    private final List<String> updatedPlaces = new ArrayList<>();
    private int failures;
    private ResolverChain chain;

    @Before
    public void setUp() {
        Services.getInstance().setServiceClient(new ProximityServiceClient() {
            public void resolveTransmitters(ResolveTransmittersRequest request, ProximityCallback<ResolveTransmittersResponse> callback) {
                calls.add(callback);
            }

            public void refreshTransmitters(ResolveTransmittersRequest request, ProximityCallback<ResolveTransmittersResponse> callback) {
                calls.add(callback);
            }
        });
        Services.getInstance().setStatsReporter(() -> failures++);
        InternalRegistry.getInstance().setPlacesManager((uuid, places) -> updatedPlaces.add(uuid + ":" + places.size()));
        chain = new ResolverChain(new SightingSink() {
            public void accept(Sighting sighting, TransmitterInternal transmitter) {
                accepted.add(sighting);
                transmitters.add(transmitter);
            }
        }, new TransmitterStore() {
            public TransmitterInternal get(String key) {
                return store.get(key);
            }

            public void put(TransmitterInternal transmitter, String key) {
                store.put(key, transmitter);
            }
        });
    }

    private static Sighting sighting(String payload, String serviceId, String maskedData) {
        Sighting sighting = new Sighting();
        sighting.setPayload(payload);
        sighting.setServiceId(serviceId);
        sighting.setGen4MaskedData(maskedData);
        return sighting;
    }

    @Test
    public void resolvesSightingsLocallyOrThroughTheService() {
        Sighting gen2 = sighting("AABBCC", InternalUtils.toServiceId(ServiceUuids.ID_SERVICE), null);
        assertTrue(chain.resolve(gen2, "receiver"));
        assertEquals("AABBCC", transmitters.get(0).getIdentifier());
        assertTrue(calls.isEmpty());

        Sighting gen4 = sighting("A1B2", "00001234-0000-1000-8000-00805F9B34FB", "7BC0");
        assertTrue(chain.resolve(gen4, "receiver"));
        assertTrue(chain.resolve(sighting("a1b2", "x", "7BC0"), "receiver")); // in progress: not asked again
        assertEquals(1, calls.size());

        ResolveTransmittersResponse response = new ResolveTransmittersResponse();
        response.setUuid("T1");
        response.setName("Lobby");
        response.setSighting(gen4);
        response.setPlaces(Collections.singletonList(new ProtocolPlace()));
        response.setLookupKeys(Arrays.asList("A1B2"));
        response.setDataMasks(Arrays.asList("2040"));
        calls.get(0).success(response);
        assertEquals(2, calls.size()); // refreshed
        assertEquals("Lobby", store.get("A1B2").getName());
        assertEquals(Arrays.asList("T1:1"), updatedPlaces);
        assertEquals("Lobby", transmitters.get(1).getName());

        // now known: battery and temperature are unmasked with the stored data mask
        assertTrue(chain.resolve(gen4, "receiver"));
        assertSame(store.get("A1B2"), transmitters.get(2));
        assertEquals(0x7B ^ 0x20, gen4.getTemperature() + 70);
        assertEquals(2, gen4.getBatteryLevel());
        assertEquals(2, calls.size());
    }

    @Test
    public void countsFailedServiceCalls() {
        assertTrue(chain.resolve(sighting("C3D4", "x", null), "receiver"));
        calls.get(0).failure(500, "down");
        assertEquals(1, failures);
        assertFalse(store.containsKey("C3D4"));
        assertTrue(accepted.isEmpty());
    }
}
