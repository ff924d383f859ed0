package com.selbero.azimov.multievent;

import android.os.Bundle;

import com.selbero.azimov.MultiEventPicker_Activity;
import com.selbero.azimov.R;

/**
 * The tiled variant of the multi-event picker (CONFIG_multievent_picker_tiled).
 */
public class MultiEventPickerTiled_Activity extends MultiEventPicker_Activity {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout, new MultiEventPickerTiledAll_F())
                    .commit();
        }
    }
}
