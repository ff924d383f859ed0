package com.ralrelix.proximity.core.cache;

import com.ralrelix.internal.InternalUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Data masks (hex) of gen4 transmitters by lookup key, used to unmask their battery and temperature.
 */
public final class DataMaskStore {
    private static final DataMaskStore instance = new DataMaskStore();

    private final Map<String, String> masks = new HashMap<>();

    private DataMaskStore() {
    }

    public static DataMaskStore getInstance() {
        return instance;
    }

    public synchronized byte[] getMask(String key) {
        String mask = masks.get(key);
        return mask == null ? null : InternalUtils.fromHex(mask);
    }

    public synchronized void putMask(String mask, String key) {
        masks.put(key, mask);
    }
}
