package com.selbero.azimov.controllers;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.MediaPlayerController;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.PlayUrl;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.IOException;

/**
 * Plays the audio urls posted as {@link PlayUrl} while its details screen lives. Posting the
 * url that is playing stops it. The play buttons of the header are selected while playing.
 */
public class MediaPlayerControllerImpl implements MediaPlayerController {

    private static final String TAG = MediaPlayerControllerImpl.class.getSimpleName();

    private static final int[] PLAY_BUTTON_IDS = {R.id.header_play, R.id.header_wide_play};

    private final View mRootView;

    private final Activity mActivity;

    private MediaPlayer mMediaPlayer;

    private String mUrl;

    public MediaPlayerControllerImpl(View rootView, Activity activity) {
        mRootView = rootView;
        mActivity = activity;
    }

    @Subscribe
    public void onPlayUrl(PlayUrl playUrl) {
        if (TextUtils.isEmpty(playUrl.url)) {
            return;
        }
        boolean samePlaying = playUrl.url.equals(mUrl);
        stop();
        if (!samePlaying) {
            play(playUrl.url);
        }
    }

    private void play(String url) {
        mUrl = url;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Could not play " + mUrl + " (" + what + ", " + extra + ")");
                stop();
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
            showPlaying(true);
        } catch (IOException e) {
            Log.e(TAG, "Could not play " + url, e);
            stop();
        }
    }

    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mUrl = null;
        showPlaying(false);
    }

    private void showPlaying(final boolean playing) {
        if (mRootView == null) {
            return;
        }
        Util.runOnUiThread(mActivity, new Runnable() {

            @Override
            public void run() {
                for (int id : PLAY_BUTTON_IDS) {
                    View button = mRootView.findViewById(id);
                    if (button != null) {
                        button.setSelected(playing);
                    }
                }
            }
        });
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
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public boolean onBackPress() {
        return false;
    }
}
