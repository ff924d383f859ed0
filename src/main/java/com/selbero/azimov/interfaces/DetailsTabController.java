package com.selbero.azimov.interfaces;

import android.view.View;

import java.util.List;

/**
 * Spreads the sections of a details screen over its tabs.
 */
public interface DetailsTabController {

    void indexSections(List<DetailsSection> sections);

    int getNumberOfTabs();

    CharSequence getTabName(int position);

    int getPositionByTabSerial(int tabSerial);

    void onTabSelected(int position);

    /**
     * @param dummyHeaderHeight the height left above the content for the header
     */
    View getTabViewFor(int position, int dummyHeaderHeight);

    /**
     * @return the view already built for this tab, or null
     */
    View getTabViewFromCache(int position);
}
