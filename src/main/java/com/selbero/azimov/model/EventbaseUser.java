/*
 * User whose profile getters delegate to a default account. Each instance starts with one
 * EventbaseAccount that serves as its only linked account, its eventbase account and its default.
 * A shared instance is created when the class loads, and the public constructor builds further
 * independent users, each with its own account.
 */
package com.selbero.azimov.model;

import com.selbero.azimov.interfaces.Account;
import com.selbero.azimov.interfaces.User;

import java.util.ArrayList;
import java.util.List;

/**
 * User
 */
public class EventbaseUser implements User {

    /**
     * Built at class load, so its EventbaseAccount reads the Controller context at that moment.
     */
    private static EventbaseUser instance = new EventbaseUser();

    private List<Account> linkedAccounts = new ArrayList<Account>();
    private Account eventbaseAccount;
    private Account defaultAccount;

    /**
     * Constructor
     */
    public EventbaseUser() {
        initStartingAccount();
    }

    /**
     * Get instance
     * @return the user found
     */
    public static EventbaseUser getInstance() {
        return instance;
    }

    /**
     * Init starting account
     */
    private void initStartingAccount() {
        // The same object fills all three roles, so changes through getEventbaseAccount also
        // affect the default account.
        EventbaseAccount a = new EventbaseAccount();
        linkedAccounts.add(a);

        eventbaseAccount = a;
        defaultAccount = a;
    }

    @Override
    public String getName() {
        return getDefaultAccount().getName();
    }

    @Override
    public String getThumb() {
        return getDefaultAccount().getThumb();
    }

    @Override
    public String getEmail() {
        return getDefaultAccount().getEmail();
    }

    public Account getEventbaseAccount() {
        return eventbaseAccount;
    }

    /**
     * Get default account
     * @return the account found
     */
    private Account getDefaultAccount() {
        // When no default account is set, a fresh EmptyAccount is returned on each call instead of
        // null.
        if(defaultAccount!=null) {
            return defaultAccount;
        }
        return new EmptyAccount();
    }
}
