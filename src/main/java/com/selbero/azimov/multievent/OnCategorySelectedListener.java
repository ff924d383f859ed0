package com.selbero.azimov.multievent;

/**
 * Notified when a category of the event catalogue is chosen.
 */
public interface OnCategorySelectedListener {

    void onCategorySelected(int categoryId);
}
