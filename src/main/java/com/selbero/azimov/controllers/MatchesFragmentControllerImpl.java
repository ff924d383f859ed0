package com.selbero.azimov.controllers;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.interfaces.MatchesFragmentController;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.MatchesDownloaded;
import com.selbero.azimov.services.MatchesApi;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

/**
 * The list of the matches screen: the attendees the server matched with the user, from the
 * matches saved by {@link MatchesControllerImpl}; a new download is asked for when the screen
 * is populated and the list reloads when it is done.
 */
public class MatchesFragmentControllerImpl implements MatchesFragmentController,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MatchesFragmentControllerImpl.class.getSimpleName();

    private static final int LOADER_MATCHES = 1251;

    private final AzimovFragmentImpl mFragment;

    private final AttendeeAdapter mAdapter;

    public MatchesFragmentControllerImpl(AzimovFragmentImpl fragment) {
        mFragment = fragment;
        mAdapter = new AttendeeAdapter(fragment.getActivity());
    }

    @Override
    public void populateData() {
        mFragment.getLoaderManager().restartLoader(LOADER_MATCHES, null, this);
        new MatchesApi().getMatches();
    }

    @Subscribe
    public void onMatchesDownloaded(final MatchesDownloaded downloaded) {
        Util.runOnUiThread(mFragment, new Runnable() {

            @Override
            public void run() {
                if (downloaded.success) {
                    mFragment.getLoaderManager().restartLoader(LOADER_MATCHES, null,
                            MatchesFragmentControllerImpl.this);
                }
            }
        }, false);
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void createHeaderView(ViewGroup header) {
        int pixels = Util.dpToPixel(10);
        header.setPadding(pixels, pixels, pixels, pixels);
    }

    @Override
    public View createEmptyView() {
        TextView emptyView = new TextView(mFragment.getActivity());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(R.string.empty_list_message);
        return emptyView;
    }

    @Override
    public void setScrollState(int scrollState) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String serials = TextUtils.join(",", MatchesControllerImpl.getSavedMatchSerials(Attendee.TYPE));
        if (TextUtils.isEmpty(serials)) {
            return SqlCursorLoader.emptyLoader(mFragment.getApplicationContext());
        }
        return Attendee.getAttendeesCursorLoader(mFragment.getApplicationContext(), serials);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreate(Bundle savedState) {
    }

    @Override
    public void onRestore(Bundle savedState) {
    }

    @Override
    public void onSave(Bundle stateToSave) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        BusProvider.register(this);
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onBackPress() {
        return false;
    }
}
