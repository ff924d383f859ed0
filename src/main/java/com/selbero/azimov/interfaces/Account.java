package com.selbero.azimov.interfaces;

import com.selbero.azimov.exceptions.AccountException;

/**
 * An account linked to the app user.
 */
public interface Account extends User {

    /**
     * The size of a thumbnail picture
     */
    enum Size {
        SMALL, LARGE
    }

    String getThumb(Size size);

    boolean setName(String name) throws AccountException;

    boolean setEmail(String email);

    long getUserId();

    boolean setUserId(long userId) throws AccountException;
}
