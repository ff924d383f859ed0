package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying attendee categories (columns: _id, title).
//
// ----------------------------------------------------------------------------------------------*/
public class AttendeeCategoryAdapter extends RowAdapter {

	public AttendeeCategoryAdapter(Activity activity, View.OnClickListener itemClickListener) {
		super(activity, null, itemClickListener);
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1line;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		setViewTag(view, cursor.getLong(0));
		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(1));
	}
}
