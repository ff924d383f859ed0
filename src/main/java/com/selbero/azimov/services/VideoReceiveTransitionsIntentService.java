package com.selbero.azimov.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.selbero.azimov.model.Prefs;

/**
 * Started by the video geofences (Navigation_Activity) when the device crosses one: asks for the
 * welcome video to be played.
 */
public class VideoReceiveTransitionsIntentService extends IntentService {

    private static final String TAG = VideoReceiveTransitionsIntentService.class.getSimpleName();

    /**
     * Pending play request read by Navigation_Activity
     */
    private static final String PREF_PLAY_VIDEO = "play_video";

    /**
     * Local broadcast Navigation_Activity listens to
     */
    private static final String BROADCAST_PLAY_VIDEO = "broadcast_play_video";

    public VideoReceiveTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Prefs.getInstance().put(PREF_PLAY_VIDEO, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PLAY_VIDEO));
    }
}
