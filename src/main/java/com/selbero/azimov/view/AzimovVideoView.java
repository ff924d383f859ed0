package com.selbero.azimov.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A video tile: plays its video in a silent loop.
 */
public class AzimovVideoView extends VideoView {

    public AzimovVideoView(Context context) {
        super(context);
    }

    public AzimovVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AzimovVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts playing the video at the given url, looping and muted.
     */
    public void setVideo(String url) {
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                mp.setVolume(0f, 0f);
            }
        });
        setVideoURI(Uri.parse(url));
        start();
    }
}
