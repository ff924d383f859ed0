package com.ralrelix.proximity.util;

/**
 * Decodes battery level and temperature carried in the 16 bit part of a service id: the first byte is the
 * temperature offset by 70, the top two bits of the second byte the battery level (as in gen2 advertisements).
 */
public final class ServiceIdDecoder {
    private static final String BASE_UUID_SUFFIX = "00001000800000805F9B34FB";

    private ServiceIdDecoder() {
    }

    public static int decodeBatteryLevel(String uuid) {
        return (shortId(uuid) & 0xFF) >> 6;
    }

    public static int decodeTemperature(String uuid) {
        return ((shortId(uuid) >> 8) & 0xFF) - 70;
    }

    private static int shortId(String uuid) {
        String hex = uuid.replace("-", "");
        String shortHex = hex.toUpperCase().endsWith(BASE_UUID_SUFFIX) && hex.length() == 32
                ? hex.substring(4, 8) : hex.substring(hex.length() - 4);
        return Integer.parseInt(shortHex, 16);
    }
}
