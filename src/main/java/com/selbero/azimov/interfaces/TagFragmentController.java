package com.selbero.azimov.interfaces;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Provides the list of a tag list screen.
 */
public interface TagFragmentController extends LifeCycleObserver {

    BaseAdapter getAdapter();

    void createHeaderView(ViewGroup header);

    View createEmptyView();

    void setScrollState(int scrollState);
}
