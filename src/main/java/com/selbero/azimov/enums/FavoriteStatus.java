package com.selbero.azimov.enums;

/**
 * The favorite state of an object; the ordinal is the value stored and synced.
 */
public enum FavoriteStatus {
    NOT_FAVORITED, FAVORITED, HIDDEN;

    /**
     * @param ordinal the stored favorite value; ranking degrees above 1 are
     *                still favorited
     */
    public static FavoriteStatus fromOrdinal(int ordinal) {
        if (ordinal <= 0) {
            return NOT_FAVORITED;
        }
        return FAVORITED;
    }
}
