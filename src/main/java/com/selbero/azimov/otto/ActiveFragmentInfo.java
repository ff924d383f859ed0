package com.selbero.azimov.otto;

import com.selbero.azimov.pojo.Nav;

/**
 * Bus event: the fragment of this navigation became the active one.
 */
public class ActiveFragmentInfo {

    public final Nav nav;

    public ActiveFragmentInfo(Nav nav) {
        this.nav = nav;
    }
}
