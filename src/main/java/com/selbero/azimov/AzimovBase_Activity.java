package com.selbero.azimov;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's activities: an action bar activity whose content is one fragment holder, R.id.layout.
 */
public class AzimovBase_Activity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Sets the plain content view, a frame (R.id.layout) the subclass adds its fragment to.
     */
    protected void setContentView() {
        setContentView(R.layout.activity_base);
    }
}
