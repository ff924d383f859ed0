package com.ralrelix.proximity.core.bluetooth;

/**
 * Formats hex service uuids: 16 and 32 bit uuids are expanded with the Bluetooth base uuid,
 * 128 bit uuids get the 8-4-4-4-12 dashes; other lengths are returned unchanged.
 */
public final class UuidFormatter {
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805F9B34FB";

    private UuidFormatter() {
    }

    public static String format(String hex) {
        switch (hex.length()) {
            case 4:
                return "0000" + hex + BASE_UUID_SUFFIX;
            case 8:
                return hex + BASE_UUID_SUFFIX;
            case 32:
                return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                        + hex.substring(16, 20) + "-" + hex.substring(20);
            default:
                return hex;
        }
    }
}
