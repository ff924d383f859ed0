/*
 * Account backed by the synced user id. The name comes from an Attendee built lazily for the
 * current id and cached until setUserId clears it. Thumbnail and email are always null, setName
 * always throws, and setEmail always returns false.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.Controller;
import com.selbero.azimov.exceptions.AccountException;
import com.selbero.azimov.interfaces.Account;
import com.selbero.azimov.services.Sync;

/**
 * Account
 */
public class EventbaseAccount implements Account {

    // Default context
    private Context context;

    // Attendee
    private Attendee accountAttendee;

    /**
     * Constructor
     */
    public EventbaseAccount() {
        // The context comes from the Controller singleton, captured once at construction.
        this.context = Controller.getInstance();
    }

    @Override
    public String getName() {
        return getAccountAttendee().name();
    }

    @Override
    public String getThumb(Account.Size size) {
        return null;
    }

    @Override
    public String getThumb() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public boolean setName(String name) throws AccountException {
        throw new AccountException("Set name not supported by Eventbase Account");
    }

    @Override
    public boolean setEmail(String email) {
        return false;
    }

    /**
     * Get (or create) account attendee
     * @return the user object
     */
    private Attendee getAccountAttendee() {
        // The cached Attendee is reused until setUserId resets it.
        if(accountAttendee!=null) {
            return accountAttendee;
        }

        Attendee a = new Attendee(getUserId());
        accountAttendee = a;

        return a;
    }

    @Override
    public long getUserId() {
        return Sync.getUserId(context, "");
    }

    @Override
    public boolean setUserId(long userId) {
        // The cache is cleared before the new id is stored, so the next getName builds an Attendee
        // for the new id.
        accountAttendee = null;
        return Sync.setUserId(context, "", userId);
    }
}
