package com.selbero.azimov.game;

/**
 * Bus event: a game tab was read from the server.
 */
public class OnGameTabUpdated {

    public final GameTab tab;

    public OnGameTabUpdated(GameTab tab) {
        this.tab = tab;
    }
}
