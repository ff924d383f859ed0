package com.selbero.azimov.listeners;

import com.selbero.azimov.interfaces.OnFinishListener;

/**
 * An OnFinishListener for callers that ignore the result.
 */
public class EmptyOnFinishListener implements OnFinishListener<Boolean> {

    @Override
    public void onFinish(Boolean success) {
        // the result is ignored
    }
}
