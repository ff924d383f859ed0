package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Intent;

import com.selbero.azimov.Loader;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.util.Log;

/**
 * Opens the chosen event: makes it the current event, leaves the picker and starts the
 * app on it from the Loader, which opens (or downloads) the event database.
 */
public class MultiEventOnLaunchPidSelectedListener implements OnLaunchPidSelectedListener {

    private static final String TAG = MultiEventOnLaunchPidSelectedListener.class.getSimpleName();

    private final Activity mActivity;

    public MultiEventOnLaunchPidSelectedListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onLaunchPid(Pid pid) {
        if (mActivity == null || pid == null) {
            return;
        }
        Log.d(TAG, "Launching event " + pid.getId());

        // the database, settings and user data now follow this event
        Model.setPid(pid.getId());
        Model.setPidOriginalId(pid.getOriginalId());

        MultiEventMode.exitMultieventMode(mActivity);

        // start the app on the event, dropping the picker screens
        Intent intent = new Intent(mActivity, Loader.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(intent);
        mActivity.finish();
    }
}
