package com.ralrelix.proximity.core.bluetooth;

/**
 * A received BLE advertisement: the advertised service uuid and the advertisement bytes.
 */
public class BluetoothScanResult {
    private final byte[] serviceUuid;
    private final Advertisement advertisement;

    public BluetoothScanResult(byte[] serviceUuid, Advertisement advertisement) {
        this.serviceUuid = serviceUuid;
        this.advertisement = advertisement;
    }

    public byte[] getServiceUuid() {
        return serviceUuid;
    }

    public Advertisement getAdvertisement() {
        return advertisement;
    }

    public static class Advertisement {
        private final byte[] rawBytes;
        private final byte[] managementData;

        public Advertisement(byte[] rawBytes, byte[] managementData) {
            this.rawBytes = rawBytes;
            this.managementData = managementData;
        }

        public byte[] getRawBytes() {
            return rawBytes;
        }

        public byte[] getManagementData() {
            return managementData;
        }
    }
}
