/*
 * Starts the multi-event picker screen. A settings flag picks the main or the tiled activity, and
 * that choice is passed as the fallback to `Util.getClassFromSettings` under its own settings key.
 */
package com.selbero.azimov.multievent;

import android.content.Context;
import android.content.Intent;

import com.selbero.azimov.MultiEventPickerMain_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Util;

/**
 * Encapsulates launching the multi-event picker UI.
 */
public class MultiEventPicker {


    public static void launch(Context context) {
		Boolean tiled = Settings.getBoolean("CONFIG_multievent_picker_tiled", false);

		Class pickerClass = Util.getClassFromSettings("CONFIG_multievent_picker_class", !tiled ? MultiEventPickerMain_Activity.class : MultiEventPickerTiled_Activity.class);

        Intent i = new Intent(context, pickerClass);
        // `CLEAR_TOP` finishes any activities above an existing picker in the task and brings that
        // picker forward, rather than stacking a second copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);

    }
}
