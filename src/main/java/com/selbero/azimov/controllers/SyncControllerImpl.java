/*
 * Runs background syncs each time the host activity starts; every other lifecycle hook is empty.
 * onStart first syncs the logged-in attendee's data after attaching their database. It then starts
 * a HockeyApp update check when the prompt setting is on and an API key is configured. Finally it
 * syncs Eventbrite tickets and footfall data, each only when that feature is enabled.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.os.Bundle;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.SyncController;
import com.selbero.azimov.model.userData.FootFallTracking;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.util.Log;

import net.hockeyapp.android.CheckUpdateTask;

public class SyncControllerImpl implements SyncController {

    private Activity mActivity;
    private static final String TAG = SyncController.class.getSimpleName();

    public SyncControllerImpl(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedState) {

    }

    @Override
    public void onRestore(Bundle savedState) {

    }

    @Override
    public void onSave(Bundle stateToSave) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {
        // Sync Attendee User data
        if(AttendeeApi.getInstance().isLoggedIn(Controller.getContext())) {
            // The attendee database is attached before the full user-data sync starts.
            AttendeeApi.getInstance().attachDB(Controller.getContext(), false);
            AttendeeApi.getInstance().syncAllUserData(mActivity);
        }

        if (Settings.getBoolean("CONFIG_hockeyapp_show_prompt", false)) {
            String mAppId = mActivity.getString(R.string.AUTH_hockeyapp_id);
            // The app id comes from string resources but the API key comes from settings. Without
            // a key, no update check runs and an error is logged.
            String mAppApiToken = Settings.getString("AUTH_hockeyapp_api_key", null);
            if(mAppApiToken != null) {
                CheckUpdateTask checkUpdate = new CheckUpdateTask(mActivity, "https://rink.hockeyapp.net/", mAppId, mAppApiToken);
                checkUpdate.execute();
            } else {
                Log.e(TAG, "Hockeyapp API not set in DB or settings.xml");
            }
        }
        // Sync Eventbrite tickets
        if(EventbriteApi.isEnabled()) {
            EventbriteApi.getInstance().sync(mActivity.getApplicationContext());
        }
        if(FootFallTracking.isEnabled()) {
            FootFallTracking.sync();
        }
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPress() {
        // Returns false, so the back press is not handled here.
        return false;
    }

}
