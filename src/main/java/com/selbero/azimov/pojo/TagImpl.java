package com.selbero.azimov.pojo;

import android.database.Cursor;

import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.model.Database;

/**
 * A tag identified by its serial; two tags with the same serial are equal. Its name is read from the event's tag table.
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
    public String getName() {
        Cursor c = Database.getDB().getSQLiteDatabase().query("tag", new String[]{"name"}, "serial = ?",
                new String[]{mSerial}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : mSerial;
        } finally {
            c.close();
        }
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
