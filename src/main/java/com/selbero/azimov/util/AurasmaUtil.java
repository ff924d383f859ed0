package com.selbero.azimov.util;

import android.app.Activity;

/**
 * Every method here is empty, so calls have no effect.
 */
public class AurasmaUtil {

    /**
     * Aurasma is not supported; this does nothing.
     *
     * @param activity    - the active activity
     * @param fullAurasma - the aurasma key to display
     */
    public static void launchAurasma(Activity activity, String fullAurasma) {
    }

    private void loadAurasma() {

    }

}
