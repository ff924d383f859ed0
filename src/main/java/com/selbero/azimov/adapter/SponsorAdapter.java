package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying sponsors (columns: _id, title, logo_url, visit_url). A click opens the
// sponsor's website.
//
// ----------------------------------------------------------------------------------------------*/
public class SponsorAdapter extends RowAdapter {

	private static final int COLUMN_TITLE = 1;
	private static final int COLUMN_LOGO_URL = 2;
	private static final int COLUMN_VISIT_URL = 3;

	private String mDefaultHeader;

	public SponsorAdapter(final Activity activity) {
		super(activity, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object visitUrl = v.getTag();
				if (visitUrl instanceof String && !TextUtils.isEmpty((String) visitUrl)) {
					Util.OpenWebSite.with(activity, (String) visitUrl).open();
				}
			}
		});
	}

	public void setDefaultHeader(String header) {
		this.mDefaultHeader = header;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1line;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		displayDefaultHeader(context, view, cursor, mDefaultHeader);

		setViewTag(view, cursor.getString(COLUMN_VISIT_URL));

		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(COLUMN_TITLE));

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		if (thumbnailIV != null) {
			String logoUrl = cursor.getString(COLUMN_LOGO_URL);
			populateVisibleView(thumbnailIV, !TextUtils.isEmpty(logoUrl));
			populateImageView(context, thumbnailIV, logoUrl,
					ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));
		}
	}
}
