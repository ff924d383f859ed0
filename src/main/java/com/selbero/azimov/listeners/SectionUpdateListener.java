package com.selbero.azimov.listeners;

import com.selbero.azimov.interfaces.DetailsSection;

/**
 * Notified when a details section refreshed its content.
 */
public interface SectionUpdateListener {

    void onSectionUpdated(DetailsSection section);
}
