package com.selbero.azimov.interfaces;

/**
 * Follows the loading of an RSS feed.
 */
public interface RssFeedStatusListener {

    void onRssFeedStartedLoading();

    void onRssFeedFinishedLoading();
}
