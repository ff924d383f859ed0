package com.selbero.azimov.controllers;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.BadgeUpdate;
import com.selbero.azimov.otto.ShowSpinner;
import com.selbero.azimov.util.Util;

/**
 * Loading state of a details screen: the overlay covering the screen while its object is
 * fetched (a scanned lead waiting for its badge data, ended by {@link BadgeUpdate}), and the
 * spinner in the action bar while data is synced ({@link ShowSpinner}).
 */
public class LoadingController implements LifeCycleObserver {

    private static final String TAG = LoadingController.class.getSimpleName();

    private final ActionBarActivity mActivity;

    private final View mLoadingLayout;

    private final ViewGroup mCroutonPlace;

    private boolean mShowSpinner;

    private boolean mRegistered;

    public LoadingController(ActionBarActivity activity, View loadingLayout, ViewGroup croutonPlace) {
        mActivity = activity;
        mLoadingLayout = loadingLayout;
        mCroutonPlace = croutonPlace;
    }

    public void showLoadingOverlay(final boolean show) {
        if (mLoadingLayout == null) {
            return;
        }
        Util.runOnUiThread(mActivity, new Runnable() {

            @Override
            public void run() {
                mLoadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                if (mCroutonPlace != null) {
                    mCroutonPlace.bringToFront();
                }
            }
        });
    }

    public void registerForBus() {
        if (!mRegistered) {
            BusProvider.register(this);
            mRegistered = true;
        }
    }

    private void unregisterFromBus() {
        if (mRegistered) {
            BusProvider.unregister(this);
            mRegistered = false;
        }
    }

    /**
     * Adds the spinner item while data is loading
     */
    public void createMenu(Menu menu) {
        if (mShowSpinner) {
            MenuItem item = menu.add(R.string.loading);
            MenuItemCompat.setActionView(item, new ProgressBar(mActivity));
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Subscribe
    public void onShowSpinner(ShowSpinner showSpinner) {
        mShowSpinner = showSpinner.show;
        Util.runOnUiThread(mActivity, new Runnable() {

            @Override
            public void run() {
                mActivity.supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * The lead data arrived
     */
    @Subscribe
    public void onBadgeUpdate(BadgeUpdate update) {
        showLoadingOverlay(false);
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
        registerForBus();
    }

    @Override
    public void onPause() {
        unregisterFromBus();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        unregisterFromBus();
    }

    @Override
    public boolean onBackPress() {
        return false;
    }
}
