// Stand-in for the Gimbal beacon SDK (com.ralrelix.android), which Maven Central does not serve: no Bluetooth; keeps the listeners and delivers, on the main thread, the visits and sightings handed to it.
package com.ralrelix.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the place listeners; while monitoring, the visit starts and ends handed to it go to them on the main thread.
 */
public final class PlaceManager {

    private static final PlaceManager sInstance = new PlaceManager();

    private final List<PlaceEventListener> mListeners = new CopyOnWriteArrayList<PlaceEventListener>();
    private volatile boolean mMonitoring;

    private PlaceManager() {
    }

    public static PlaceManager getInstance() {
        return sInstance;
    }

    public void addListener(PlaceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(PlaceEventListener listener) {
        mListeners.remove(listener);
    }

    public void startMonitoring() {
        mMonitoring = true;
    }

    public void stopMonitoring() {
        mMonitoring = false;
    }

    /**
     * A visit began (what the beacon hardware would report).
     */
    public void deliverVisitStart(final Visit visit) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (mMonitoring) {
                    for (PlaceEventListener listener : mListeners) {
                        listener.onVisitStart(visit);
                    }
                }
            }
        });
    }

    /**
     * A visit ended (what the beacon hardware would report).
     */
    public void deliverVisitEnd(final Visit visit) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (mMonitoring) {
                    for (PlaceEventListener listener : mListeners) {
                        listener.onVisitEnd(visit);
                    }
                }
            }
        });
    }
}
