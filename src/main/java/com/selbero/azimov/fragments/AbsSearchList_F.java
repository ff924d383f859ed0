package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.util.SqlCursorLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base list fragment with search.
 */
public abstract class AbsSearchList_F extends AzimovList_F {

    /**
     * Bundle key for the search text handed to restartLoaders and read back in onCreateLoader. Its
     * value is null when the text is shorter than getMinSearchChars().
     */
    protected static final String LOADER_ARG_TEXT = "com.selbero.azimov.fragments.Se.LOADER_ARG_TEXT";

    /**
     * Last text searched. It starts as null, so the first event always searches, and repeating the
     * same text never restarts the loaders. Event text must not be null, because equals is called
     * on it.
     */
    private String mSearchText = null;

    /**
     * Tracking waits this long, and each new search cancels the pending event. Typing "a", "ab",
     * "abc" within 2 s tracks only "abc".
     */
    private static final int GA_DELAY_SEC = 2;

    private Timer mTimer;

    /**
     * Handle search text available
     *
     * @param eventSearchText the event object
     */
    protected void onSearchTextAvailableAbs(final SearchTextAvailable eventSearchText) {

        // Get the new search text
        final String text = eventSearchText.mText;

        // Check if the new text is different
        if (!text.equals(mSearchText)) {

            // Save the current search text
            mSearchText = text;

            // Run the search
            searchText(text);
        }
    }

    public abstract void onSearchTextAvailable(final SearchTextAvailable eventSearchText);

    @Override
    protected void initDataset() {
        // Track GA Screen
        initGA();

        // Create new adapter which merge results
        final MergeAdapter mergeAdapter = new MergeAdapter();

        initMergeAdapter(mergeAdapter);

        // Set Adapter
        getListView().setAdapter(mergeAdapter);

        // Disable fast scrolling
        getListView().setFastScrollEnabled(false);

        setEmptyText(getString(R.string.no_result_found));

        // The list is ready to be shown
        setListShown(true);
    }

    protected abstract void initMergeAdapter(MergeAdapter mergeAdapter);

    public void searchText(String text) {
        // Texts shorter than the minimum are not searched
        if (text.trim().length() < getMinSearchChars()) {
            // A short text reaches the loaders as null and schedules no tracking event.
            text = null;
        } else {
            final String searchText = text;

            // Drop the pending event for the previous text before scheduling one for this text.
            if(mTimer != null) {
                mTimer.cancel();
                mTimer.purge();
            }

            mTimer = new Timer();

            // The Timer runs the task on its own background thread after GA_DELAY_SEC * 1000 =
            // 2000 ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    GATrackEvent("Search", searchText, 0);
                }
            }, GA_DELAY_SEC * 1000);
        }

        // Create a bundle
        final Bundle bundle = new Bundle();
        bundle.putString(LOADER_ARG_TEXT, text);

        // Call restart loaders
        restartLoaders(bundle);
    }

    protected abstract int getMinSearchChars();

    protected abstract SqlCursorLoader createLoader(final int id, final String searchText);

    protected abstract void restartLoaders(final Bundle bundle);

    /**
     * Common method to create the same number of results header.
     * @param searchResultNumber the search number
     * @param labelText the label
     * @return the upper-case header title
     */
    protected String getHeaderTitle(int searchResultNumber, String labelText) {
        StringBuilder sb = new StringBuilder();
        // The plural form is chosen by the count, and the count is also formatted into the string.
        final String x_results = getResources().getQuantityString(
                R.plurals.x_results,
                searchResultNumber, searchResultNumber);
        sb.append(x_results);

        final String in = getString(R.string.search_in);
        sb.append(in);

        sb.append(labelText);

        // The whole header is upper-cased, label included, using the default locale.
        return sb.toString().toUpperCase();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        final String text = args.getString(LOADER_ARG_TEXT);

        final Loader<Cursor> loader = createLoader(id, text);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onDestroyView() {
        // Cancel any pending tracking so no event fires after the view is gone.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        super.onDestroyView();
    }

    public static class SearchTextAvailable {
        public String mText;

        public SearchTextAvailable(final String s){
            mText = s;
        }
    }
}
