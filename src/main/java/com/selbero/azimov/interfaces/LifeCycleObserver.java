package com.selbero.azimov.interfaces;

import android.os.Bundle;

/**
 * An object that follows the Android life cycle of the activity or fragment it is
 * registered with.
 */
public interface LifeCycleObserver extends OnBackPressListener {

    /**
     * The life cycle states that are dispatched to the observers
     */
    enum ViewStates {
        create, restore, save, start, resume, pause, stop, destroy
    }

    void onCreate(Bundle savedState);

    void onRestore(Bundle savedState);

    void onSave(Bundle stateToSave);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
