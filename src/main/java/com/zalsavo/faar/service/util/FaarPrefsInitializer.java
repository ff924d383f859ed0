package com.zalsavo.faar.service.util;

import android.content.Context;

import com.ralrelix.internal.Loggers;

/**
 * Opens the FaarPrefs shared preferences in private mode when constructed.
 */
public class FaarPrefsInitializer {
    public FaarPrefsInitializer(Context context) {
        Loggers.getLogger(FaarPrefsInitializer.class.getName());

        // The returned preferences are discarded; only the side effect of the call remains.
        context.getSharedPreferences("FaarPrefs", Context.MODE_PRIVATE);
    }
}
