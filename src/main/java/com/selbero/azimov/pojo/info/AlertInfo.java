package com.selbero.azimov.pojo.info;

import com.selbero.azimov.pojo.Nav;

/**
 * Bus event showing an in-app alert; the {@link Nav} carries the alert title,
 * message, picture and buttons.
 */
public class AlertInfo {

    private final Nav mNav;

    public AlertInfo(Nav nav) {
        mNav = nav;
    }

    public Nav getNav() {
        return mNav;
    }
}
