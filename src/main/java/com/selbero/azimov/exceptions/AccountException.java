package com.selbero.azimov.exceptions;

/**
 * Thrown when an account does not support or refuses a change.
 */
public class AccountException extends Exception {

    public AccountException(String message) {
        super(message);
    }
}
