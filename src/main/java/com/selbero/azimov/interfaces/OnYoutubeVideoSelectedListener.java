package com.selbero.azimov.interfaces;

/**
 * Notified when a YouTube video is selected.
 */
public interface OnYoutubeVideoSelectedListener {

    void onYoutubeVideoSelected(String url);
}
