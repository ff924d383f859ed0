package com.selbero.azimov.otto;

import android.support.v4.app.DialogFragment;

/**
 * Bus event carrying a dialog to be shown by the current activity.
 */
public class DialogPostWrapper {

    public final DialogFragment dialog;

    public DialogPostWrapper(DialogFragment dialog) {
        this.dialog = dialog;
    }
}
