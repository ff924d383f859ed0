/*
 * Lists events filtered by the Nav arguments. initDataset reads the category serial, top filter,
 * time frame and bottom-level flag, and onCreateLoader passes them to EventsQueryBuilder.
 * initDataset adds the header view to mMergeAdapter before the EventAdapter, so the header sits
 * above the rows. It restarts the loader last, once mAdapter exists for the inherited
 * onLoadFinished to fill. Favorite changes on events refresh the adapter's views without querying
 * again.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventsQueryBuilder;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * Activity to display a particular set of events using the activity container
 */
public class EventList_Activity_Fragment extends DualPaneEventList_F {

    private static final String TAG = EventList_Activity_Fragment.class.toString();
    /**
     * Stays null unless the section is "now" or "next"; null is passed unchanged to withTimeFrame.
     */
    private Event.TimeFrame mTimeFrame;
    /**
     * -1 means no category: onCreateLoader skips the category filter and initHeader shows the
     * "all" label instead.
     */
    protected long mEventCategorySerial = -1;
    protected int mTopFilter = -1;
    private boolean mIsBottom;

    @Subscribe
    public void onFavoriteChanged(FavoriteStatusChange favoriteStatusChange) {

        DataObject dataObject = favoriteStatusChange.mDataObject;
        // Favorites of other types are ignored; for events, notifyDataSetChanged redraws the rows
        // from the current cursor.
        if (dataObject != null && dataObject.isType("event")) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void initDataset() {
        super.initDataset();

        Nav nav = getNavFromArgs();

        if (nav != null) {

            // Get the category
            String category = nav.getCategory();
            if (!TextUtils.isEmpty(category)) {
                // Long.parseLong throws NumberFormatException if the category text is not numeric.
                mEventCategorySerial = Long.parseLong(category);
            }

            mTopFilter = nav.getTopFilter();

            // Get the section
            String section = nav.getSection();
            if (!TextUtils.isEmpty(section)) {

                // Lower-casing makes the match case-insensitive, so "Now" also selects NOW; any
                // other value leaves mTimeFrame unchanged.
                if (section.toLowerCase().equals("now")) {
                    mTimeFrame = Event.TimeFrame.NOW;
                } else if (section.toLowerCase().equals("next")) {
                    mTimeFrame = Event.TimeFrame.FUTURE;
                }
            }

            String level = nav.getLevel();
            if (!TextUtils.isEmpty(level) && level.toLowerCase().equals("bottom")) {
                mIsBottom = true;
            }

        }

        // Must come before the adapter is added, because the merge adapter shows its pieces in the
        // order they were added.
        initHeader();

        // Starts with a null cursor; the inherited onLoadFinished later swaps in the query result.
        EventAdapter newEventAdapter = EventAdapter.newInstance(getActivity(), null, mOnItemClickListener, mGAPageUri);
        newEventAdapter.setUseDateTimeFormat(true);
        newEventAdapter.setShowNameIndexSectionHeader(Settings.getBoolean("CONFIG_event_list_enable_alpha_header", true));
        newEventAdapter.setShowScrollAlphaIndex(Settings.getBoolean("CONFIG_event_list_enable_scroll_alpha_indexer", true));
        mAdapter = newEventAdapter;

        mMergeAdapter.addAdapter(mAdapter);

        initLoader();
    }

    protected void initLoader() {
        getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
    }

    protected void initHeader() {

        String categoryName = null;

        if (mEventCategorySerial != -1) {
            // Tap has a category, display the category name
            categoryName = EventCategory.getName(mEventCategorySerial);
        } else {
            categoryName = getString(R.string.all);
        }

        // An empty category name adds no header and skips the analytics call.
        if (!TextUtils.isEmpty(categoryName)) {

            analytics(categoryName);

            if (Settings.getBoolean("CONFIG_enable_subcategory_list_headers", false)) {

                long parentCategorySerial = EventCategory.getParentSerial(mEventCategorySerial);
                String parentCategoryName = null;
                // A parent serial of 0 is treated as no parent, so the header gets no second line.
                if (parentCategorySerial != 0) {
                    parentCategoryName = EventCategory.getName(parentCategorySerial);
                }

                View listHeaderItem = ViewUtil.makeListHeaderItem2Lines(getActivity(), categoryName, parentCategoryName);
                mMergeAdapter.addView(listHeaderItem);

            } else {

                // Header TextView to divide the templates and events lists
                View view = ViewUtil.MakeSectionHeaderItem
                        .with(getActivity(), categoryName)
                        .getView();

                mMergeAdapter.addView(view);
            }
        }
    }

    /**
     * Empty hook, called with the header's category name; subclasses can override it.
     */
    protected void analytics(String categoryName) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SqlCursorLoader cursorLoader = null;

        // Only LOADER_ADAPTER builds a loader; any other id returns null.
        switch (id) {
            case LOADER_ADAPTER: {

                EventsQueryBuilder builder = EventsQueryBuilder.with(getApplicationContext())
                        .withTimeFrame(mTimeFrame)
                        .withTopFilter(mTopFilter)
                        .withOrderBy(Settings.getString("CONFIG_event_list_order_by", "event.sort_order, event.name COLLATE NOCASE,event.time_start"))
                        .withOnlyBottom(mIsBottom);

                // The category filter is added only for a real serial; -1 lists events from every
                // category.
                if (mEventCategorySerial != -1) {
                    builder.withCategories(String.valueOf(mEventCategorySerial));
                }

                cursorLoader = builder.getSqlCursorLoader();

            }
            break;
        }
        return cursorLoader;
    }
}
