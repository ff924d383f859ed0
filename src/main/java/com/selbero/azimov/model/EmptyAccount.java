package com.selbero.azimov.model;

import com.selbero.azimov.exceptions.AccountException;
import com.selbero.azimov.interfaces.Account;

/**
 * The account of a user without any account: no name, picture, email or id, and nothing can be set.
 */
public class EmptyAccount implements Account {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getThumb() {
        return null;
    }

    @Override
    public String getThumb(Account.Size size) {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public boolean setName(String name) throws AccountException {
        throw new AccountException("Set name not supported by an empty account");
    }

    @Override
    public boolean setEmail(String email) {
        return false;
    }

    @Override
    public long getUserId() {
        return 0;
    }

    @Override
    public boolean setUserId(long userId) throws AccountException {
        throw new AccountException("Set user id not supported by an empty account");
    }
}
