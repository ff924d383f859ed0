package com.ralrelix.proximity.core.cache;

import com.ralrelix.proximity.impl.TransmitterInternal;

public interface TransmitterStore {
    TransmitterInternal get(String key);

    void put(TransmitterInternal transmitter, String key);
}
