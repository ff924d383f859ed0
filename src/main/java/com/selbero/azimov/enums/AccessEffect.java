package com.selbero.azimov.enums;

/**
 * Access state of an object in the "Allowed" plugin table, with the value its
 * "allowed" column holds.
 */
public enum AccessEffect {
    disabled(0),
    enabled(1),
    hidden(2);

    private final int mColumnValue;

    AccessEffect(int columnValue) {
        mColumnValue = columnValue;
    }

    public int getColumnValue() {
        return mColumnValue;
    }
}
