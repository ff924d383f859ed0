package com.selbero.azimov.interfaces;

/**
 * The app user, as seen through its default account.
 */
public interface User {

    String getName();

    String getThumb();

    String getEmail();
}
