package com.selbero.azimov.interfaces;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.view.ViewGroup;

/**
 * The details screen, as seen by its controller and its sections.
 */
public interface DetailsView {

    Activity getActivity();

    Bundle getArguments();

    LoaderManager getLoaderManager();

    /**
     * @return the loader callbacks that dispatch loads to the sections by loader id
     */
    LoaderManager.LoaderCallbacks<Cursor> getCallBack();

    void addLifeCycleObserver(LifeCycleObserver observer);

    void hideTabPager();

    /**
     * @return true while the view is shown
     */
    boolean isAlive();

    IBinder getWindowToken();

    ViewGroup getBottomBar();

    void showBottomBar(boolean show);
}
