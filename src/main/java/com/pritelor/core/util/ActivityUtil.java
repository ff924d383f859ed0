package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.pojo.Nav;

public final class ActivityUtil {
    private static final String TAG = "eb.ActivityUtil";
    private static final int DEBUG_GESTURE_FINGERS = 3;

    /**
     * Open the diagnostics screen (/debug) when the fragment's view is touched with three fingers.
     */
    public static void addDebugGestureListener(@Nullable final FragmentActivity activity, @NonNull final Fragment fragment) {
        final View view = fragment.getView();
        if (activity == null || view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == DEBUG_GESTURE_FINGERS) {
                    Log.d(TAG, "debug gesture in " + activity.getClass().getSimpleName());
                    Controller.sharedInstance().handleNav(new Nav(Nav.PATH_DEBUG));
                    return true;
                }
                return event.getActionMasked() == MotionEvent.ACTION_DOWN; // keep receiving the gesture's later events
            }
        });
    }
}
