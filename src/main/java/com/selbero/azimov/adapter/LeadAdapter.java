package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the collected leads (columns: _id, first name, last name, picture url,
// position, company). Clicks and selection are handled by the list itself.
//
// ----------------------------------------------------------------------------------------------*/
public class LeadAdapter extends RowAdapter {

	public LeadAdapter(Fragment fragment) {
		super(fragment.getActivity(), null, null);
		this.mActivity = fragment.getActivity();
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		setViewTag(view, cursor.getLong(0));

		String name = (emptyIfNull(cursor.getString(1)) + " " + emptyIfNull(cursor.getString(2))).trim();
		populateTextView((TextView) view.findViewById(R.id.title), name);

		String position = cursor.getString(4);
		String company = cursor.getString(5);
		String subtitle;
		if (!TextUtils.isEmpty(position) && !TextUtils.isEmpty(company)) {
			subtitle = position + ", " + company;
		} else {
			subtitle = !TextUtils.isEmpty(position) ? position : emptyIfNull(company);
		}
		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		populateVisibleView(subtitleTV, !TextUtils.isEmpty(subtitle));
		populateTextView(subtitleTV, subtitle);

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		if (thumbnailIV != null) {
			populateVisibleView(thumbnailIV, true);
			populateImageView(context, thumbnailIV, cursor.getString(3),
					ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.LEAD));
		}

		View favorite = view.findViewById(R.id.favorite);
		if (favorite != null) {
			favorite.setVisibility(View.GONE);
		}
	}

	private static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}
}
