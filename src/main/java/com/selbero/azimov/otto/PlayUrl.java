package com.selbero.azimov.otto;

/**
 * Bus event asking the media player to play an audio url.
 */
public class PlayUrl {

    public final String url;

    public PlayUrl(String url) {
        this.url = url;
    }
}
