package com.ralrelix.internal;

import com.ralrelix.logging.ErrorLogger;
import com.ralrelix.logging.Logger;
import com.ralrelix.proximity.core.bluetooth.UuidFormatter;

import java.util.Locale;

public final class InternalUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private InternalUtils() {
    }

    public static Logger getLogger(String name) {
        return LogFactory.getLogger(name);
    }

    public static ErrorLogger getErrorLogger(String name) {
        return new ErrorLogger(name);
    }

    /**
     * @return the bytes as upper case hex, two digits per byte
     */
    public static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            result.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return result.toString();
    }

    public static byte[] fromHex(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Cache key of a sighting payload; the same key space as {@link #keyForLookupKey(String)}.
     */
    public static String keyForPayload(String payload) {
        return payload.toUpperCase(Locale.US);
    }

    /**
     * Cache key of a lookup key sent by the proximity service.
     */
    public static String keyForLookupKey(String lookupKey) {
        return lookupKey.toUpperCase(Locale.US);
    }

    /**
     * @return the service uuid in the form sightings carry it
     */
    public static String toServiceId(byte[] serviceUuid) {
        return UuidFormatter.format(toHex(serviceUuid));
    }
}
