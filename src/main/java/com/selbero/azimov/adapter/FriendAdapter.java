package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ViewUtil;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying social network friends (columns: id, name, thumbnail url, picture url).
// Each row carries its ShareMySchedule.Friend as tag.
//
// ----------------------------------------------------------------------------------------------*/
public class FriendAdapter extends RowAdapter {

	public FriendAdapter(Activity activity, View.OnClickListener itemClickListener) {
		super(activity, null, itemClickListener);
		if (activity instanceof FragmentActivity) {
			this.mActivity = (FragmentActivity) activity;
		}
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1line;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		ShareMySchedule.Friend friend = new ShareMySchedule.Friend(cursor.getString(0), cursor.getString(1),
				cursor.getString(2), cursor.getString(3));
		setViewTag(view, friend);

		populateTextView((TextView) view.findViewById(R.id.title), friend.name);

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		if (thumbnailIV != null) {
			populateVisibleView(thumbnailIV, true);
			populateImageView(context, thumbnailIV, friend.thumbnailUrl,
					ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE));
		}
	}
}
