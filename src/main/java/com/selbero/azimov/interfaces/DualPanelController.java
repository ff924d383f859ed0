package com.selbero.azimov.interfaces;

import android.content.Intent;
import android.os.Bundle;

import com.selbero.azimov.listeners.OnMasterAttachListener;

/**
 * Places the fragments of the master/slave (dual panel) layout.
 */
public interface DualPanelController extends LifeCycleObserver {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Build or restore the panels from the activity's onCreate
     */
    void updateFromOnCreate(Bundle savedInstanceState);

    void onMasterAttachedListener(OnMasterAttachListener attachListener);

    boolean isDualMode();
}
