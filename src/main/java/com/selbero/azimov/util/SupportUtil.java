package com.selbero.azimov.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

/**
 * Access to the support library parts of plain activities.
 */
public class SupportUtil {

    /**
     * @param activity a FragmentActivity
     * @return its support loader manager
     */
    public static LoaderManager getSupportLoader(Activity activity) {
        return ((FragmentActivity) activity).getSupportLoaderManager();
    }
}
