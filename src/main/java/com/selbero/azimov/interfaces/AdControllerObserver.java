package com.selbero.azimov.interfaces;

/**
 * Notified when an ad banner is shown.
 */
public interface AdControllerObserver {

    /**
     * @param height the height of the banner shown
     */
    void onNewAdShown(int height);
}
