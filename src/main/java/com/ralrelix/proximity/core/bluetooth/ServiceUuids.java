package com.ralrelix.proximity.core.bluetooth;

public final class ServiceUuids {
    /** 16 bit service uuid advertised by gen2 transmitters, whose sightings carry their own identifier. */
    public static final byte[] ID_SERVICE = {(byte) 0xFE, (byte) 0xAD};

    private ServiceUuids() {
    }
}
