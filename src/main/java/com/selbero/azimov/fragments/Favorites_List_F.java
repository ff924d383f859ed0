/*
 * Provides the shared base for favorites lists: a subclass supplies a SqlCursorLoader through
 * getCursorLoader, and launchLoader restarts loader id 0 so that onCreateLoader builds that
 * loader. The empty-state title and subtitle come from Settings strings, and the picture is a
 * themed favorite drawable. The fragment is registered on the event bus only between onResume and
 * onPause, so bus-driven refreshes run only while it is resumed.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.SqlCursorLoader;

/**
 * {@link ListFragment} for favorites display.
 */
public abstract class Favorites_List_F extends DualPaneList_F {

    protected static final int LOADER_ADAPTER = 0;

    protected void refreshListAfterFavoriteChanged() {
        launchLoader();
    }

    /**
	 * Launch the CursorLoader
	 */
    protected void launchLoader() {
	// restartLoader drops any existing loader with this id and calls onCreateLoader again, so each
	// call reloads from scratch instead of reusing earlier results.
	getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

	// Any id other than LOADER_ADAPTER leaves this null, and null is what gets returned.
	SqlCursorLoader loader = null;

	switch (id) {
	case LOADER_ADAPTER:
	    loader = getCursorLoader();
	    break;
	}

	return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    protected abstract SqlCursorLoader getCursorLoader();

    @Override
    public String getEmptyTitle() {
	return Settings.getString("SEMANTICS_no_favorites_title", R.string.no_favorites_title);
    }

    @Override
    public String getEmptySubtitle() {
	return Settings.getString("SEMANTICS_no_favorites_subtitle", R.string.no_favorites_subtitle);
    }

    @Override
    public Drawable getEmptyPictureDrawable() {
	return Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.btn_favorite_0).build();
    }

    @Override
    protected void initGA() {

	// don't use
    }

    @Override
    public void onResume() {
	super.onResume();
	BusProvider.register(this);
    }
    
    @Override
    public void onPause() {
	// Unregistering before super.onPause mirrors registering after super.onResume.
	BusProvider.unregister(this);
	super.onPause();
    }
}
