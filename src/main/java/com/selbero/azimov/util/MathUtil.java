package com.selbero.azimov.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MathUtil {

    private static final String TAG = MathUtil.class.getSimpleName();

    /**
     * @return the value limited to the range [min, max]
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * @return the MD5 hash of the string as 32 lower case hex digits
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            Log.e(TAG, "md5", e);
            return "";
        }
    }

    public static Integer parseInteger(String s, Integer defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Long parseLong(String s, Long defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Double parseDouble(String s, Double defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
