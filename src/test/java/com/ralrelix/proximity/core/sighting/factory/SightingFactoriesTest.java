package com.ralrelix.proximity.core.sighting.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ralrelix.proximity.core.bluetooth.BluetoothScanResult;
import com.ralrelix.proximity.core.error.ProximityException;
import com.ralrelix.proximity.core.sighting.Sighting;
import com.ralrelix.proximity.core.sighting.SightingFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK runs without the app's own Application
public class SightingFactoriesTest {

    private static BluetoothScanResult scan(byte[] uuid, byte[] raw, byte[] managementData) {
        return new BluetoothScanResult(uuid, new BluetoothScanResult.Advertisement(raw, managementData));
    }

    private static byte[] counting(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    @Test
    public void decodesEachAdvertisementFormat() {
        // gen4: service uuid 0x5FC0 carries temperature 0x5F - 70 and battery 0xC0 >> 6
        Sighting gen4 = new Gen4SightingFactory().create(scan(new byte[]{0x5F, (byte) 0xC0}, null, counting(25)), -60);
        assertEquals("030405060708090A0B0C0D0E0F101112", gen4.getPayload());
        assertEquals("00005FC0-0000-1000-8000-00805F9B34FB", gen4.getServiceId());
        assertEquals("13141516171800", gen4.getGen4MaskedData());
        assertEquals(25, gen4.getTemperature());
        assertEquals(3, gen4.getBatteryLevel());

        byte[] uuid = counting(16);
        uuid[14] = 0x50;
        uuid[15] = 0x40;
        Sighting gen3 = new UuidSightingFactory().create(scan(uuid, null, counting(11)), -70);
        assertEquals("000102030405060708090A", gen3.getPayload());
        assertEquals("00010203-0405-0607-0809-0A0B0C0D5040", gen3.getServiceId());
        assertEquals(10, gen3.getTemperature());
        assertEquals(1, gen3.getBatteryLevel());

        byte[] raw = {0, 0, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 90, (byte) 0x80};
        Sighting gen2 = new TemperatureSightingFactory().create(scan(new byte[]{0x12, 0x34}, raw, null), -80);
        assertEquals("AABBCC", gen2.getPayload());
        assertEquals(20, gen2.getTemperature());
        assertEquals(2, gen2.getBatteryLevel());

        Sighting gen1 = new IdentifierSightingFactory().create(scan(new byte[]{0x12, 0x34}, null, null), -90);
        assertEquals("identifier", gen1.getPayload());
        assertEquals("00001234-0000-1000-8000-00805F9B34FB", gen1.getServiceId());
    }

    @Test
    public void rejectsAdvertisementsOfTheWrongSize() {
        assertInvalid(new Gen4SightingFactory(), scan(counting(16), null, counting(25)));
        assertInvalid(new Gen4SightingFactory(), scan(counting(2), null, counting(24)));
        assertInvalid(new UuidSightingFactory(), scan(counting(16), null, counting(10)));
        assertInvalid(new UuidSightingFactory(), scan(counting(2), null, counting(11)));
        assertInvalid(new TemperatureSightingFactory(), scan(counting(2), counting(6), null));
    }

    private static void assertInvalid(SightingFactory factory, BluetoothScanResult scanResult) {
        try {
            factory.create(scanResult, -50);
            fail("accepted an invalid advertisement");
        } catch (ProximityException expected) {
        }
    }
}
