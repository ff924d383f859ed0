package com.selbero.azimov.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.selbero.azimov.Controller;

/**
 * Navigation helpers that work on phones and on dual pane tablets.
 */
public class DualScreenUtils {

    /**
     * @return true when the app runs with the tablet layouts
     */
    public static boolean isTablet() {
        return Util.isTablet(Controller.getContext());
    }

    /**
     * Leaves the current screen: pops the last fragment, or closes the activity when it has none
     */
    public static void goToPreviousScreen(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return;
            }
        }
        activity.finish();
    }
}
