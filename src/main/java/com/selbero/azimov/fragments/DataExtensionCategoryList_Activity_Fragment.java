package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.DataExtensionAdapter;
import com.selbero.azimov.model.DataExtension;
import com.selbero.azimov.model.DetailsDisplay;
import com.selbero.azimov.pojo.Nav;

/**
 * The data extensions of a key (the "key_section" argument, e.g. a tile's documents) by group:
 * first the list of groups, then the data extensions of the chosen group.
 */
public class DataExtensionCategoryList_Activity_Fragment extends AzimovList_F {

    private static final String TAG = DataExtensionCategoryList_Activity_Fragment.class.getSimpleName();

    public static final String KEY_SECTION = "key_section";

    private static final String DOCUMENTS_KEY = "documents";

    private String mKey;

    private GroupAdapter mGroupAdapter;

    private DataExtensionAdapter mDataExtensionAdapter;

    public DataExtensionCategoryList_Activity_Fragment() {
    }

    @Override
    protected void initDataset() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(KEY_SECTION)) {
            mKey = args.getString(KEY_SECTION);
        } else {
            Nav nav = getNavFromArgs();
            mKey = nav != null ? nav.getSection() : null;
        }

        mGroupAdapter = new GroupAdapter(getActivity(), DataExtension.getGroupsByKeyCursor(getApplicationContext(), mKey));
        showGroups();
    }

    private void showGroups() {
        closeDataExtensions();
        setListAdapter(mGroupAdapter);
    }

    private void showGroup(String group) {
        closeDataExtensions();
        DetailsDisplay.EStyle style = DOCUMENTS_KEY.equals(mKey) ? DetailsDisplay.EStyle.DOCUMENTS : DetailsDisplay.EStyle.DEFAULT;
        Cursor cursor = DataExtension.getDataExtensionsInGroupCursor(getApplicationContext(), mKey,
                group != null ? group : DataExtension.ALL);
        mDataExtensionAdapter = new DataExtensionAdapter(this, cursor, group, style, false, mGAPageUri, mKey, null, null);
        setListAdapter(mDataExtensionAdapter);
    }

    private void closeDataExtensions() {
        if (mDataExtensionAdapter != null) {
            mDataExtensionAdapter.changeCursor(null);
            mDataExtensionAdapter = null;
        }
    }

    @Override
    public boolean onBackPress() {
        if (mDataExtensionAdapter != null) {
            showGroups();
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public void onDestroyView() {
        closeDataExtensions();
        if (mGroupAdapter != null) {
            mGroupAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    private class GroupAdapter extends CursorAdapter {

        public GroupAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return View.inflate(context, R.layout.row_1line, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String group = cursor.getString(0);
            int count = cursor.getInt(1);

            String title = DataExtension.ALL.equals(group) ? getString(R.string.all) : group;
            ((TextView) view.findViewById(R.id.title)).setText(TextUtils.isEmpty(title) ? "" : title + " (" + count + ")");
            view.findViewById(R.id.thumbnail).setVisibility(View.GONE);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGroup(group);
                }
            });
        }
    }
}
