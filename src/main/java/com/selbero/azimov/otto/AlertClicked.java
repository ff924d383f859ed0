package com.selbero.azimov.otto;

/**
 * Bus event: a button of an alert dialog was clicked.
 */
public class AlertClicked {

    /**
     * The alert the click belongs to
     */
    public enum Action {
        LEADS_LOGOUT
    }

    /**
     * The button clicked
     */
    public enum Type {
        POSITIVE, NEGATIVE
    }

    public final Action action;

    public final Type type;

    public AlertClicked(Action action, Type type) {
        this.action = action;
        this.type = type;
    }
}
