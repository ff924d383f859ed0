/*
 * Wraps one private SharedPreferences file with typed getters and setters, each setter committing
 * through apply. When built with encryption, String and String-array values pass through
 * SimpleCrypto with a key derived from two random strings kept in the same file, while numbers and
 * booleans are stored unencrypted.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public final class SharedPrefs {

    /**
     * Preference key names under which the two random strings are stored.
     */
    private static final String RANDOMNESS1 = "mayonnaise";
    private static final String RANDOMNESS2 = "relish";

    private final SharedPreferences mPrefs;
    private final String mEncryptionKey;

    /**
     * The first encrypted construction generates and saves the strings, and later constructions
     * read them back, so the key stays the same across runs. If either string is missing, both are
     * regenerated, and values stored under the old key are then decrypted with a different key.
     */
    private String calcEncryptionKey() {
        String randomness1 = mPrefs.getString(RANDOMNESS1, null);
        String randomness2 = mPrefs.getString(RANDOMNESS2, null);
        if (randomness1 == null || randomness2 == null) {
            randomness1 = StringUtil.randomReadableString(64);
            randomness2 = StringUtil.randomReadableString(32);

            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(RANDOMNESS1, randomness1);
            editor.putString(RANDOMNESS2, randomness2);
            editor.apply();
        }
        return StringUtil.md5("smokey:" + randomness1 + ":bacon:" + randomness2 + ":cheese");
    }

    public SharedPrefs(Context context, String name, boolean encrypted) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // A null key means values are stored as plain text.
        mEncryptionKey = encrypted ? calcEncryptionKey() : null;
    }

    /**
     * Editor.clear is applied before the puts in the same editor, so the random strings survive
     * and the encryption key stays valid.
     */
    public void clear() {
        SharedPreferences.Editor editor = mPrefs.edit().clear();
        if (mEncryptionKey != null) {
            editor.putString(RANDOMNESS1, mPrefs.getString(RANDOMNESS1, null));
            editor.putString(RANDOMNESS2, mPrefs.getString(RANDOMNESS2, null));
        }
        editor.apply();
    }

    @Nullable public String get(String id, String def) {
        // A missing value returns def directly, without decrypting it.
        String result = mPrefs.getString(id, null);
        if (result == null) {
            return def;
        }
        if (mEncryptionKey != null) {
            result = SimpleCrypto.decrypt(mEncryptionKey, result);
        }
        return result;
    }

    @Nullable public String[] getStringArray(String id, String[] def) {
        // get() already decrypts the stored value
        String result = get(id, null);
        // Elements are split on commas, so storing {"a", "b,c"} reads back as three elements, and
        // an empty array reads back as one empty string.
        return result != null ? result.split(",") : def;
    }

    public boolean get(String id, boolean def) {
        return mPrefs.getBoolean(id, def);
    }

    public int get(String id, int def) {
        return mPrefs.getInt(id, def);
    }

    public long get(String id, long def) {
        return mPrefs.getLong(id, def);
    }

    public float get(String id, float def) {
        return mPrefs.getFloat(id, def);
    }

    /**
     * Stored as a float, so precision is lost: 0.1 reads back as 0.10000000149011612.
     */
    public double get(String id, double def) {
        return mPrefs.getFloat(id, (float) def);
    }

    public void put(String id, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(id, mEncryptionKey != null ? SimpleCrypto.encrypt(mEncryptionKey, value) : value);
        editor.apply();
    }

    public void put(String id, String value[]) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // For a null array, null is passed to putString unencrypted only in plain mode, and a null
        // string there removes the key.
        String joined = value == null ? null : TextUtils.join(",", value);
        editor.putString(id, mEncryptionKey != null ? SimpleCrypto.encrypt(mEncryptionKey, joined) : joined);
        editor.apply();
    }

    public void put(String id, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(id, value);
        editor.apply();
    }

    public void put(String id, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(id, value);
        editor.apply();
    }

    public void put(String id, long value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(id, value);
        editor.apply();
    }

    public void put(String id, float value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat(id, value);
        editor.apply();
    }

    public void put(String id, double value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat(id, (float) value);
        editor.apply();
    }

    public void remove(String id) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(id);
        editor.apply();
    }

}
