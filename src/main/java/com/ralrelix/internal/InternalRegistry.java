package com.ralrelix.internal;

import com.ralrelix.internal.places.PlacesManager;

/**
 * Holds the internal managers of the SDK.
 */
public final class InternalRegistry {
    private static final InternalRegistry instance = new InternalRegistry();

    private PlacesManager placesManager;

    private InternalRegistry() {
    }

    public static InternalRegistry getInstance() {
        return instance;
    }

    public PlacesManager getPlacesManager() {
        return placesManager;
    }

    public void setPlacesManager(PlacesManager placesManager) {
        this.placesManager = placesManager;
    }
}
