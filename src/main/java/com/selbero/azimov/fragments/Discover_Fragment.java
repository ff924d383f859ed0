package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;

/**
 * Discover page (/discover): picture tiles of the events, indexes and banners of the
 * discover_links table (of the Nav's group), tapping an event or index opens its details.
 */
public class Discover_Fragment extends AzimovList_F {

    private static final String TAG = Discover_Fragment.class.getSimpleName();

    // columns of DataObject.discoverObjects
    private static final int COL_TYPE = 0;
    private static final int COL_SERIAL = 1;
    private static final int COL_NAME = 2;
    private static final int COL_PICTURE_URL = 3;

    private DiscoverAdapter mAdapter;

    public Discover_Fragment() {
    }

    @Override
    protected void initDataset() {
        String groupId = null;
        Nav nav = getNavFromArgs();
        if (nav != null) {
            groupId = nav.getGroupId();
        }

        Cursor cursor = null;
        try {
            cursor = DataObject.discoverObjects(Database.getDB(getApplicationContext()), groupId);
        } catch (Exception e) {
            // old databases have no discover_links table
            Log.e(TAG, "discoverObjects", e);
            cursor = DataObject.discoverObjectsLegacy(Database.getDB(getApplicationContext()));
        }

        mAdapter = new DiscoverAdapter(getActivity(), cursor == null ? null : new CursorWrapper(cursor) {
            @Override
            public int getColumnIndexOrThrow(String columnName) {
                // the tiles have no _id column: the serial is the row id
                return "_id".equals(columnName) ? COL_SERIAL : super.getColumnIndexOrThrow(columnName);
            }
        });
        setListAdapter(mAdapter);
    }

    @Override
    public void onDestroyView() {
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private void onTileClick(String type, long serial) {
        if (Event.TYPE_SHORT.equals(type)) {
            new Event(serial).openDetails();
        } else if (Index.TYPE_SHORT.equals(type)) {
            new Index(serial).openDetails();
        }
    }

    private class DiscoverAdapter extends CursorAdapter {

        public DiscoverAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, R.layout.action_link_tile, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String type = cursor.getString(COL_TYPE);
            final long serial = cursor.getLong(COL_SERIAL);
            String name = cursor.getString(COL_NAME);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageUtil.populateImageView(context, image, cursor.getString(COL_PICTURE_URL),
                    ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(name);
            title.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.title_centered).setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTileClick(type, serial);
                }
            });
        }
    }
}
