package com.selbero.azimov.pojo;

import com.selbero.azimov.interfaces.Tag;

/**
 * A tag identified by its serial; two tags with the same serial are equal.
 */
public class TagImpl implements Tag {

    private final String mSerial;

    private boolean mActive;

    public TagImpl(String serial) {
        mSerial = serial;
    }

    @Override
    public String getSerial() {
        return mSerial;
    }

    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public void setActive(boolean active) {
        mActive = active;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tag)) {
            return false;
        }
        String serial = ((Tag) o).getSerial();
        return mSerial == null ? serial == null : mSerial.equals(serial);
    }

    @Override
    public int hashCode() {
        return mSerial == null ? 0 : mSerial.hashCode();
    }

    @Override
    public String toString() {
        return mSerial;
    }
}
