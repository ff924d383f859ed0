package com.selbero.azimov.interfaces;

/**
 * Notified when a category is selected in a category list.
 */
public interface OnCategorySelectedListener {

    /**
     * @param categorySerial      the category, or -1 for all
     * @param allLeavesInCategory true to show everything below the category
     */
    void onCategorySelected(long categorySerial, boolean allLeavesInCategory);
}
