package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.ViewUtil;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying categories (columns: _id, count, name, picture_url) of the given category
// table. By default a click opens the list of the objects in the category.
//
// ----------------------------------------------------------------------------------------------*/
public class CategoryAdapter extends RowAdapter {

	private final String mTableName;
	private String mDefaultHeader1;

	public CategoryAdapter(Activity activity, Cursor cursor, final String tableName) {
		this(activity, cursor, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Long categorySerial = (Long) v.getTag();
				if (categorySerial != null) {
					Nav nav = new Nav(getListPath(tableName));
					nav.setCategory(String.valueOf(categorySerial));
					ReplaceInfoUtil.post(nav);
				}
			}
		}, tableName);
	}

	public CategoryAdapter(Activity activity, Cursor cursor, View.OnClickListener itemClickListener, String tableName) {
		super(activity, cursor, itemClickListener);
		this.mTableName = tableName;
	}

	/**
	 * @return the path of the list showing the objects of a category of the given table
	 */
	private static String getListPath(String tableName) {
		if ("venue_category".equals(tableName)) {
			return Nav.PATH_VENUES;
		} else if ("event_type_category".equals(tableName)) {
			return Nav.PATH_INDEXES;
		}
		return Nav.PATH_EVENTS;
	}

	/**
	 * Sets the header shown over the first row
	 */
	public void setDefaultHeader1(String header) {
		this.mDefaultHeader1 = header;
	}

	public String getTableName() {
		return mTableName;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1line;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		displayDefaultHeader(context, view, cursor, mDefaultHeader1);

		setViewTag(view, cursor.getLong(0));

		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(2));

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		if (thumbnailIV != null) {
			String pictureUrl = cursor.getString(3);
			if (!TextUtils.isEmpty(pictureUrl)) {
				populateVisibleView(thumbnailIV, true);
				populateImageView(context, thumbnailIV, pictureUrl,
						ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));
			} else {
				populateVisibleView(thumbnailIV, false);
			}
		}
	}
}
