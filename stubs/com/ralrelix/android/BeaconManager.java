// Stand-in for the Gimbal beacon SDK (com.ralrelix.android), which Maven Central does not serve: no Bluetooth; keeps the listeners and delivers, on the main thread, the visits and sightings handed to it.
package com.ralrelix.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps beacon listeners; while listening, the sightings handed to deliverSighting go to them on the main thread.
 */
public class BeaconManager {

    private static final List<BeaconManager> sListeningManagers = new CopyOnWriteArrayList<BeaconManager>();

    private final List<BeaconEventListener> mListeners = new CopyOnWriteArrayList<BeaconEventListener>();

    public BeaconManager() {
    }

    public void addListener(BeaconEventListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(BeaconEventListener listener) {
        mListeners.remove(listener);
    }

    public void startListening() {
        if (!sListeningManagers.contains(this)) {
            sListeningManagers.add(this);
        }
    }

    public void stopListening() {
        sListeningManagers.remove(this);
    }

    /**
     * A beacon was sighted (what the Bluetooth scan would report); every listening manager's listeners get it.
     */
    public static void deliverSighting(final BeaconSighting sighting) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (BeaconManager manager : sListeningManagers) {
                    for (BeaconEventListener listener : manager.mListeners) {
                        listener.onBeaconSighting(sighting);
                    }
                }
            }
        });
    }
}
