package com.selbero.azimov.util;

import com.pritelor.core.service.DeepMapsService;
import com.selbero.azimov.Settings;

/**
 * Settings of the indoor deep maps, read once from the event settings (CONFIG_deep_map_* keys).
 * Deep maps are only enabled when the DeepMaps service is available.
 */
public class DeepMapSettings {

    private static final String TAG = DeepMapSettings.class.getSimpleName();

    private static DeepMapSettings sInstance;

    private Boolean mEnabled;
    private Boolean mRoutingEnabled;
    private Float mStartFloorLevel;

    private DeepMapSettings() {
    }

    public static synchronized DeepMapSettings getInstance() {
        if (sInstance == null) {
            sInstance = new DeepMapSettings();
        }
        return sInstance;
    }

    /**
     * Forget the settings read, e.g. when a new event database is opened
     */
    public static synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * Forget the deep map state of the previous database, the settings are read again on next use
     */
    public void clearDeepMap() {
        mEnabled = null;
        mRoutingEnabled = null;
        mStartFloorLevel = null;
    }

    public boolean isEnabled() {
        if (mEnabled == null) {
            mEnabled = DeepMapsService.sharedInstance().isEnabled()
                    && Settings.getBoolean("CONFIG_deep_map_enabled", false);
        }
        return mEnabled;
    }

    public boolean isRoutingEnable() {
        if (mRoutingEnabled == null) {
            mRoutingEnabled = isEnabled() && Settings.getBoolean("CONFIG_deep_map_routing_enabled", false);
        }
        return mRoutingEnabled;
    }

    /**
     * @return the floor level the deep map starts on
     */
    public float getStartFloorLevel() {
        if (mStartFloorLevel == null) {
            mStartFloorLevel = (float) Settings.getInt("CONFIG_deep_map_start_floor_level", 0);
        }
        return mStartFloorLevel;
    }

    /**
     * @return the zoom at which the deep map is left for the outdoor map; 0 as a region that starts
     * on the deep map is never left by zooming out
     */
    public float getDefaultOutZoom() {
        return 0f;
    }
}
