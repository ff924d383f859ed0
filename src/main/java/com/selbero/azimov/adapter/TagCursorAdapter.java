package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.TagImpl;

/**
 * The tag suggestions of the add-tags screen (columns: _id = the tag serial, bonus).
 * Its items are the {@link com.selbero.azimov.interfaces.Tag}s of the rows.
 */
public class TagCursorAdapter extends ResourceCursorAdapter {

    public TagCursorAdapter(Context context, Cursor cursor) {
        super(context, R.layout.row_1line, cursor, 0);
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = (Cursor) super.getItem(position);
        return cursor == null ? null : new TagImpl(cursor.getString(0));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(new TagImpl(cursor.getString(0)).getName());
    }
}
