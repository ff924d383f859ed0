/*
 * Base for the list side of a dual-pane layout. It holds a cursor-backed RowAdapter and the
 * checked row, swaps in cursors from the loader, and highlights the selected row using
 * single-choice checking. highlightRowFromList and highlightRowFromPager both take data positions
 * and add the header count before calling highlightListViewRow. That method checks the row and
 * scrolls to it if needed. It reports a MASTER placement with no right drawer, does not consume
 * back presses, and takes its title from the Nav arguments.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.widget.ListView;

import com.selbero.azimov.adapter.RowAdapter;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.pojo.Nav;

/**
 * Base fragment used to manage a 'Dual-pane list' layout
 * <p/>
 * This base fragment is closely linked to a {@link android.support.v4.view.ViewPager}
 */
public abstract class DualPaneList_F extends ListWithAdBanners_F implements AzimovFragment {

    protected RowAdapter mAdapter;
    /**
     * -1 means no row has been selected yet.
     */
    protected int mCurCheckPosition = -1;

    public void highlightRowFromList(int position) {
        // Converts a data position to a list-view position; for example, 2 with one header becomes
        // 3.
        highlightListViewRow(position + getListView().getHeaderViewsCount());
    }

    public void highlightRowFromPager(int position) {
        highlightListViewRow(position + getListView().getHeaderViewsCount());
    }

    /**
     * Highlight a selected list view row
     *
     * @param position New position to highlight
     */
    public void highlightListViewRow(int position) {

        // A negative position leaves mCurCheckPosition unchanged, so the row already stored is
        // checked again.
        if (position >= 0) {
            mCurCheckPosition = position;
        }

        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(mCurCheckPosition, true);

        // Scrolls only when the row is at or beyond the first or last visible position; with rows
        // 5 to 12 visible, checking 5 or 12 scrolls, but 8 does not.
        if (mCurCheckPosition <= getListView().getFirstVisiblePosition() ||
                mCurCheckPosition >= getListView().getLastVisiblePosition()) {

            getListView().smoothScrollToPosition(mCurCheckPosition);
        }

    }

    public void clearListChoices() {
        getListView().clearChoices();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (mAdapter != null) {
            mAdapter.swapCursor(cursor);
        }

        // The reveal is animated only while resumed; otherwise the list appears immediately.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

        super.onLoadFinished(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        // Activity can sometimes be null at this point
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAdapter.swapCursor(null);
        }
    }

    //
    //
    //  Implement AzimovFragment methods
    //
    //
    @Override
    public Fragment getRightDrawer() {
        return null;
    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public CharSequence getTitle() {
        // Returns null when no Nav was passed in the arguments.
        Nav nav = getNavFromArgs();
        if (nav == null) {
            return null;
        }
        String navTitle = nav.getTitle();
        return navTitle;
    }

    @Override
    public FragmentPlacement getFragmentPlacement() {
        return FragmentPlacement.MASTER;
    }

}
