package com.selbero.azimov.util;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.AlertInfo;
import com.selbero.azimov.pojo.info.ReplaceInfo;

/**
 * Shortcuts posting a {@link ReplaceInfo} on the bus, asking the shown activity to navigate.
 */
public class ReplaceInfoUtil {

    /**
     * Navigates to the given nav
     */
    public static void post(Nav nav) {
        if (Nav.PATH_ALERT.equals(nav.getPath())) {
            // an in-app alert (shown by AlertControllerImpl; a DeadEvent when no screen shows it)
            BusProvider.post(new AlertInfo(nav));
            return;
        }
        BusProvider.post(new ReplaceInfo(nav));
    }

    /**
     * Navigates to the details page of the data object
     */
    public static void post(DataObject dataObject) {
        post(new Nav(dataObject));
    }
}
