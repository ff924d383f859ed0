package com.selbero.azimov.interfaces;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.view.View;

import com.selbero.azimov.listeners.SectionUpdateListener;
import com.selbero.azimov.model.DetailsDisplay;

import org.json.JSONObject;

/**
 * One section of a details screen, built from a details_display row. A section
 * loads its data through the loader that has its id.
 */
public interface DetailsSection extends LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Whether and how a section is shown
     */
    enum Status {
        VISIBLE, HIDDEN, NOT_ATTACHED
    }

    DetailsDisplay.EStyle getStyle();

    int getId();

    View createView();

    boolean hasHeader();

    String getHeaderTitle();

    void onTabSelected();

    /**
     * @return the count shown next to the tab name, or an empty string
     */
    String getTabCount();

    boolean hasTabExtras();

    void setLoaderCallback(LoaderManager.LoaderCallbacks<Cursor> callback);

    void onRefresh();

    void setSectionUpdateListener(SectionUpdateListener listener);

    Status getStatus();

    boolean hasPadding();

    JSONObject getStyleOptions();
}
