package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Controller;
import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ViewUtil;

/**
 * AzimovList_F - Base support list view fragment
 */
public abstract class AzimovList_F extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AzimovFragment {

    /**
     * Loader id for the adapter's cursor. onCreateLoader returns null by default, so a subclass
     * that starts this loader must override it.
     */
    protected static final int LOADER_ADAPTER = 0;
    @Deprecated
    protected Cursor mCursor;
    private Parcelable mListViewState;
    protected String mGAPageUri;
    protected boolean mGATrackPage = false;
    /**
     * Set on the first pause and never reset here. It lets a subclass tell a first resume from a
     * later one.
     */
    protected boolean hasPaused = false;

    @Override
    public Nav getNav() {
        return getNavFromArgs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and onPause read the same hook, so it must return the same value each time
        // or the register and unregister calls get out of step.
        if (registerBusProviderOnResumeOnPause()) {
            BusProvider.getInstance().register(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
        if (registerBusProviderOnResumeOnPause()) {
            BusProvider.getInstance().unregister(this);
        }
    }

    protected boolean registerBusProviderOnResumeOnPause() {
        // should return true if the fragment wants to receive otto events
        // only while active
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order is fixed: style the list, let the subclass restore its state, load data, then
        // track the page. initDataset may rely on state restored in onFragmentCreated.
        initListView();

        // use callback to restore sub-fragment state before the dataset init is
        // executed
        onFragmentCreated(savedInstanceState);

        // inits the dataset
        initDataset();
        // The page view is tracked only when a page URI is set and tracking is enabled.
        if (!TextUtils.isEmpty(mGAPageUri) && mGATrackPage) {
            AnalyticsUtils.getInstance().trackPageView(mGAPageUri);
        }
    }

    @Nullable
    public Nav getNavFromArgs() {
        Nav nav = null;

        Bundle args = getArguments();
        if (args != null) {
            Uri uri = (Uri) args.getParcelable("navigation");
            if (uri != null) {
                nav = new Nav(uri);
            }
        }

        return nav;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init the UI
        initView();
    }

    /**
     * Allows the parent to restore the state of interface components, set
     * adapters etc. This is called before {@link #initDataset()} is executed.
     */
    public void onFragmentCreated(Bundle savedInstanceState) {

    }

    protected void initGA() {

    }

    /**
     * Events are dropped when mGAPageUri is null or empty.
     */
    protected void GATrackEvent(String action, String label, int value) {
        if (!TextUtils.isEmpty(mGAPageUri)) {
            AnalyticsUtils.getInstance().trackEvent(mGAPageUri, action, label, value);
        }

    }

    /**
     * Initialize the UI components of the fragment. At this point, the view has
     * been created and is ready, but dataset has not been yet created or
     * synced.
     */
    protected void initView() {

    }

    /**
     * Initialize the fragment dataset. At this point, the fragment has been
     * initialized.
     */
    protected abstract void initDataset();

    /*
     * Initialize the list view. This is done before the dataset is initialized.
     */
    protected void initListView() {
        // android.R.id.list
        ViewUtil.applyListStyle(getActivity(), getListView(), true);
    }

    @Override
    public Fragment getRightDrawer() {
        return null;
    }

	/* Azimov Fragment Interface */

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public CharSequence getTitle() {
        // fetch from Nav
        Nav nav = getNavFromArgs();
        return nav != null ? nav.getTitle() : null;
    }

    /**
     * This just safely encapsulates calls to getActivity().getApplicationContext()
     */
    @Override
    public Context getApplicationContext() {
        // Falls back to the Controller's context while detached, so this never depends on
        // getActivity() being non-null.
        return getActivity() != null ? getActivity().getApplicationContext() :
                Controller.getInstance().getApplicationContext();
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.INDEPENDENT;
    }

    /* Loader Manager Callbacks */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    /**
     * Every finished load reapplies the saved list state, so scroll position survives the adapter
     * being refilled.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // restore list view state
        restoreListViewState();
    }

    protected void restoreListViewState() {
        // Needs both a saved state and a live view; otherwise this does nothing.
        if (mListViewState != null && getView() != null
                && getListView() != null) {
            // restore state
            getListView().onRestoreInstanceState(mListViewState);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        // This runs before super.onDestroyView, while the list is still attached. Only the first
        // RowAdapter in a MergeAdapter has its image views cleared.
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof MergeAdapter) {
            MergeAdapter mergeAdapter = (MergeAdapter) adapter;
            for (int i = 0; i < mergeAdapter.getCount(); i++) {
                ListAdapter mergedAdapter = mergeAdapter.getAdapter(i);
                if (mergedAdapter instanceof RowAdapter) {
                    // only the first RowAdapter is cleared
                    ((RowAdapter) mergedAdapter).clearImageViews();
                    break;
                }
            }
        }
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
