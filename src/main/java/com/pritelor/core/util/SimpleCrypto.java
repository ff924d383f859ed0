package com.pritelor.core.util;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of strings: AES/CBC with a 128 bit key derived (SHA-256) from the given key,
 * a random IV stored in front of the cipher text, and the result as Base64 text.
 */
public final class SimpleCrypto {
    private static final String TAG = "eb.SimpleCrypto";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec secretKey(String key) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StringUtil.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * @return the Base64 encrypted text, or null if cleartext is null or encryption failed
     */
    @Nullable
    public static String encrypt(String key, @Nullable String cleartext) {
        if (cleartext == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(cleartext.getBytes(StringUtil.UTF_8));
            final byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e(TAG, "encrypt", ex);
            return null;
        }
    }

    /**
     * @return the clear text, or null if encrypted is null or could not be decrypted with this key
     */
    @Nullable
    public static String decrypt(String key, @Nullable String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            final byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            final byte[] clear = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(clear, StringUtil.UTF_8);
        } catch (Exception ex) {
            Log.e(TAG, "decrypt", ex);
            return null;
        }
    }
}
