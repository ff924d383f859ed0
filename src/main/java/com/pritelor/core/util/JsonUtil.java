package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility class for working with json objects
 */
public final class JsonUtil {
    private static final String TAG = "eb.JsonUtil";

    /**
     * Returns the boolean value for the name, or false if the object, the name
     * or the value is null.
     */
    public static boolean nullBoolean(@Nullable final JSONObject jso, @Nullable final String name) {
        // isNull is true for both a missing name and JSON null, so both give false. optBoolean
        // also accepts the strings "true" and "false".
        return jso == null || name == null || jso.isNull(name) ? false : jso.optBoolean(name, false);
    }

    /**
     * Returns the boolean value at the index, or false if the array is null,
     * too short or the value is null.
     */
    public static boolean nullBoolean(@Nullable final JSONArray jsa, final int ii) {
        // An out-of-range index, including a negative one, makes isNull true, so it yields the
        // default too.
        return jsa == null || jsa.length() <= ii || jsa.isNull(ii) ? false : jsa.optBoolean(ii, false);
    }

    /**
     * Returns the int value for the name, or 0 if the object, the name or the
     * value is null.
     */
    public static int nullInt(@Nullable final JSONObject jso, @Nullable final String name) {
        // optInt truncates doubles and parses numeric strings. Values that are not numbers give 0.
        return jso == null || name == null || jso.isNull(name) ? 0 : jso.optInt(name);
    }

    /**
     * Returns the int value at the index, or 0 if the array is null, too short
     * or the value is null.
     */
    public static int nullInt(@Nullable final JSONArray jsa, final int ii) {
        return jsa == null || jsa.length() <= ii || jsa.isNull(ii) ? 0 : jsa.optInt(ii);
    }

    /**
     * Returns the JSONArray for the name, or null if the object, the name or
     * the value is null.
     */
    @Nullable
    public static JSONArray nullJsa(@Nullable final JSONObject jso, @Nullable final String name) {
        // A value of another type also gives null.
        return jso == null || name == null || jso.isNull(name) ? null : jso.optJSONArray(name);
    }

    /**
     * Returns the JSONArray at the index, or null if the array is null, too
     * short or the value is null.
     */
    @Nullable
    public static JSONArray nullJsa(@Nullable final JSONArray jsa, final int ii) {
        return jsa == null || jsa.length() <= ii || jsa.isNull(ii) ? null : jsa.optJSONArray(ii);
    }

    /**
     * Returns the JSONObject for the name, or null if the object, the name or
     * the value is null.
     */
    @Nullable
    public static JSONObject nullJso(@Nullable final JSONObject jso, @Nullable final String name) {
        return jso == null || name == null || jso.isNull(name) ? null : jso.optJSONObject(name);
    }

    /**
     * Returns the JSONObject at the index, or null if the array is null, too
     * short or the value is null.
     */
    @Nullable
    public static JSONObject nullJso(@Nullable final JSONArray jsa, final int ii) {
        return jsa == null || jsa.length() <= ii || jsa.isNull(ii) ? null : jsa.optJSONObject(ii);
    }

    /**
     * Returns the value for the name, or null if the object, the name or the
     * value is null (including JSON null).
     */
    @Nullable
    public static Object nullObj(@Nullable final JSONObject jso, @Nullable final String name) {
        return jso == null || name == null || jso.isNull(name) ? null : jso.opt(name);
    }

    /**
     * Returns the value at the index, or null if the array is null, too short
     * or the value is null (including JSON null).
     */
    @Nullable
    public static Object nullObj(@Nullable final JSONArray jsa, final int ii) {
        return jsa == null || jsa.length() <= ii || jsa.isNull(ii) ? null : jsa.opt(ii);
    }

    /**
     * Returns the string value for the name, or null if the object, the name
     * or the value is null.
     */
    @Nullable
    public static String nullString(@Nullable final JSONObject jso, @Nullable final String name) {
        // Non-string values come back as their text form, so 12 becomes "12".
        return jso == null || name == null || jso.isNull(name) ? null : jso.optString(name, null);
    }

    /**
     * Returns the string value at the index, or null if the array is null, too
     * short or the value is null.
     */
    @Nullable
    public static String nullString(@Nullable final JSONArray jsa, final int ii) {
        return jsa == null || jsa.length() <= ii || jsa.isNull(ii) ? null : jsa.optString(ii, null);
    }

    /**
     * Convert a JSON array into a string array.
     */
    @NonNull
    public static String[] stringArray(@Nullable final JSONArray jsa) {
        // Keeps the array length. JSON null entries become null elements.
        final int nn = jsa == null ? 0 : jsa.length();
        final String[] result = new String[nn];

        for (int ii = 0; ii < nn; ii++) {
            result[ii] = nullString(jsa, ii);
        }
        return result;
    }

    /**
     * Convert a json object into a hashMap
     */
    @NonNull
    public static HashMap<String, String> stringMap(@Nullable final JSONObject jso) {
        // Unlike nullString, a JSON null value is stored as the text "null". Nested objects and
        // arrays are stored as their JSON text.
        final HashMap<String, String> result = new HashMap<>();

        if (jso != null) {
            final Iterator<String> it = jso.keys();

            while (it.hasNext()) {
                final String key = it.next();

                result.put(key, jso.optString(key));
            }
        }
        return result;
    }

    /**
     * Convert a string array into a JSONArray.
     */
    @NonNull
    public static JSONArray jsa(@Nullable final String[] arr) {
        final int nn = arr == null ? 0 : arr.length;
        final JSONArray result = new JSONArray();

        for (int ii = 0; ii < nn; ii++) {
            result.put(arr[ii]);
        }
        return result;
    }

    /**
     * Convert a json string into a JSONArray object.
     */
    @Nullable
    public static JSONArray jsa(@Nullable final String json) {
        // Empty or invalid text gives null. Parse errors are logged.
        if (json != null && json.length() > 0) {
            try {
                return new JSONArray(json);
            } catch (final Exception ex) {
                Log.e(TAG, Log.currentMethodName(), ex);
            }
        }
        return null;
    }

    /**
     * Convert a json string into a JSONObject object.
     *
     * @param  json  Valid json string for a JSO.
     * @return       The JSONObject instance.
     */
    @Nullable
    public static JSONObject jso(@Nullable final String json) {
        if (json != null && json.length() > 0) {
            try {
                return new JSONObject(json);
            } catch (final Exception ex) {
                Log.e(TAG, Log.currentMethodName(), ex);
            }
        }
        return null;
    }

    /**
     * Get a JSON object, which could be either a JSONArray or JSONObject
     *
     * @param  json  Valid json string for a JSO or JSA.
     * @return       The parsed JSONObject or JSONArray instance.
     */
    @Nullable
    public static Object jsoOrJsa(@Nullable final String json) {
        if (json != null && json.length() > 0) {
            try {
                // nextValue also returns plain values for non-container text. For example, "42"
                // gives an Integer and "\"a\"" gives a String, so callers must check the type.
                return new JSONTokener(json).nextValue();
            } catch (final JSONException ex) {
                com.selbero.azimov.util.Log.e(TAG, "getQueryJso", ex);
            }
        }
        return null;
    }

    /**
     * Convert a JSONArray into a json string value.
     */
    @Nullable
    public static String json(@Nullable final JSONArray jsa) {
        return jsa == null ? null : jsa.toString();
    }

    /**
     * Convert a JSONObject into a json string value.
     */
    @Nullable
    public static String json(@Nullable final JSONObject jso) {
        return jso == null ? null : jso.toString();
    }
}
