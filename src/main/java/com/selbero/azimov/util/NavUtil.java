package com.selbero.azimov.util;

import android.net.Uri;
import android.os.Bundle;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.pojo.Nav;

/**
 * Passing a {@link Nav} in fragment arguments, as its uri under the "navigation" key.
 */
public class NavUtil {

    public static void insertNavToBundle(Nav nav, Bundle bundle) {
        bundle.putParcelable(DualPanelActivity.EXTRA_NAVIGATION, nav.toUri());
    }

    /**
     * @return the nav of the arguments, or null if there is none
     */
    public static Nav getNavFromArgs(Bundle args) {
        if (args == null) {
            return null;
        }
        Uri uri = args.getParcelable(DualPanelActivity.EXTRA_NAVIGATION);
        return uri != null ? new Nav(uri) : null;
    }
}
