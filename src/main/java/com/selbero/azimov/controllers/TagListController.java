/*
 * Supplies the attendee list for one tag, with a header that shows that tag. Loading runs in two
 * chained steps. onStart restarts the links loader for the tag, and the first column of its rows
 * is joined into a comma-separated serial list. That list goes in a bundle to the attendee loader,
 * whose cursor is swapped into the adapter. The same instance is the callback for both loaders,
 * which are told apart by their ids.
 */
package com.selbero.azimov.controllers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.interfaces.AzimovFragment;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.interfaces.TagFragmentController;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.TagLinks;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.TagView;

public class TagListController implements TagFragmentController,
        LoaderManager.LoaderCallbacks<Cursor> {
    private final Context mContext;
    private final AttendeeAdapter mAdapter;
    private final Nav mNav;
    private final LoaderManager mManager;
    private TagLinks mLinks;
    private Tag mTag;
    /**
     * Loader ids; they only need to differ from each other and from other loaders on the same
     * manager.
     */
    private static final int LOADER_ATTENDEES = 122;
    private static final int LOADER_LINKS = 1232;
    private static final String EXTRA_SERIALS = "extra_serials";

    public TagListController(LoaderManager manager, Tag tag, AzimovFragment fragment) {
        mContext = fragment.getApplicationContext();
        mNav = fragment.getNav();
        mAdapter = new AttendeeAdapter(fragment.getActivity());
        mLinks = new TagLinks();
        mTag = tag;
        mManager = manager;
    }

    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void createHeaderView(ViewGroup header) {
        // Pads the header by 10 dp on every side, converted to pixels.
        int pixels = Util.dpToPixel(10);
        header.setPadding(pixels, pixels, pixels, pixels);
        View view = LayoutInflater.from(mContext).inflate(R.layout.header_tag_list, header, true);
        ViewGroup holder = (ViewGroup) view.findViewById(R.id.layout_tag_holder);
        TagView tagView = new TagView(mTag, mNav, null);
        // Clears the click listener of the header's tag view.
        tagView.setOnClickListener(null);
        holder.addView(tagView);
    }

    @Override
    public View createEmptyView() {
        return null;
    }

    @Override
    public void setScrollState(int scrollState) {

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
    public void onStop() {

    }

    @Override
    public void onStart() {
        // restartLoader drops any earlier links load, so each start queries the tag's links again.
        mManager.restartLoader(LOADER_LINKS, null, this);
    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onBackPress() {
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id){
            case LOADER_ATTENDEES:
                // The serials come from the bundle built in loadAttendees, the only place this
                // loader is started. Unknown ids get a null loader.
                loader = Attendee.getAttendeesCursorLoader(mContext, args.getString(EXTRA_SERIALS));
                break;
            case LOADER_LINKS:
                loader = mLinks.getAttendeesLoaderFor(mTag);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()){
            case LOADER_ATTENDEES:
                if (mAdapter != null) {
                    mAdapter.swapCursor(data);
                }
                break;
            case LOADER_LINKS:
                // Links results are not shown directly; they feed the attendee loader.
                loadAttendees(data);
                break;
        }
    }

    /**
     * Walks the cursor from its current position and reads column 0 of each row. Example: rows
     * "A1", "B2" and "C3" give "A1,B2,C3"; an empty cursor gives an empty string.
     */
    protected void loadAttendees(Cursor data) {
        String serials = "";
        while (data.moveToNext()){
            if (serials.length() != 0) serials+=",";
            serials += data.getString(0);
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_SERIALS, serials);
        // Restarting replaces any earlier attendee load with the new serial list.
        mManager.restartLoader(LOADER_ATTENDEES, bundle,
               this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
