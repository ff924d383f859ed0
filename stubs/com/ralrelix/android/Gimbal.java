// Stand-in for the Gimbal beacon SDK (com.ralrelix.android), which Maven Central does not serve: no Bluetooth; keeps the listeners and delivers, on the main thread, the visits and sightings handed to it.
package com.ralrelix.android;

import android.app.Application;

/**
 * Holds the API key the app registers with; setting it again is harmless.
 */
public final class Gimbal {

    private static String sApiKey;

    private Gimbal() {
    }

    public static synchronized void setApiKey(Application application, String apiKey) {
        sApiKey = apiKey;
    }
}
