package com.selbero.azimov.game;

import java.util.ArrayList;

/**
 * Bus event: all the game tabs were read from the server.
 */
public class OnGameTabsUpdated {

    public final ArrayList<GameTab> tabs;

    public OnGameTabsUpdated(ArrayList<GameTab> tabs) {
        this.tabs = tabs;
    }
}
