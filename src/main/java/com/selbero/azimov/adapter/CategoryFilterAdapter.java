package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.ViewUtil;

import java.util.Collection;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the categories of a filter screen ("event" or "venue" categories).
// Columns: _id, count, name, picture_url, sort order, then for events the children serials and
// for venues the leaf count. A parent category shows an arrow (a click opens it), a leaf
// category shows its checkmark, selected when the category is in the filter.
//
// ----------------------------------------------------------------------------------------------*/
public class CategoryFilterAdapter extends RowAdapter {

	private static final int COLUMN_SERIAL = 0;
	private static final int COLUMN_NAME = 2;
	private static final int COLUMN_PICTURE_URL = 3;
	private static final int COLUMN_CHILDREN = 5;

	private final String mType;
	private final View.OnClickListener mClickListener;
	private final Collection<Long> mSelectedCategories;

	public CategoryFilterAdapter(Context context, String type, View.OnClickListener clickListener) {
		this(context, type, clickListener, null);
	}

	/**
	 * @param selectedCategories the selected categories, or null to read the saved selection
	 */
	public CategoryFilterAdapter(Context context, String type, View.OnClickListener clickListener,
			Collection<Long> selectedCategories) {
		super(context, null, null);
		this.mType = type;
		this.mClickListener = clickListener;
		this.mSelectedCategories = selectedCategories;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1or2lines_checkable;
	}

	private boolean isParent(Cursor cursor) {
		if ("venue".equals(mType)) {
			return cursor.getInt(COLUMN_CHILDREN) > 0;
		}
		return !TextUtils.isEmpty(cursor.getString(COLUMN_CHILDREN));
	}

	private boolean isSelected(Context context, long serial) {
		if (mSelectedCategories != null) {
			return mSelectedCategories.contains(serial);
		}
		if ("venue".equals(mType)) {
			return VenueCategory.isSelected(context, serial);
		}
		return EventCategory.isSelected(context, serial);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final long serial = cursor.getLong(COLUMN_SERIAL);
		setViewTag(view, serial);
		view.setOnClickListener(mClickListener);

		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(COLUMN_NAME));

		View favorite = view.findViewById(R.id.favorite);
		if (favorite != null) {
			favorite.setVisibility(View.GONE);
		}

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		String pictureUrl = cursor.getString(COLUMN_PICTURE_URL);
		if (!TextUtils.isEmpty(pictureUrl)) {
			thumbnailIV.setVisibility(View.VISIBLE);
			populateImageView(context, thumbnailIV, pictureUrl,
					ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC));
		} else {
			thumbnailIV.setVisibility(View.GONE);
		}

		final boolean parent = isParent(cursor);
		ImageButton checkmark = (ImageButton) view.findViewById(R.id.checkmark);
		View arrow = view.findViewById(R.id.arrow);
		arrow.setVisibility(parent ? View.VISIBLE : View.GONE);
		checkmark.setVisibility(parent ? View.GONE : View.VISIBLE);
		if (!parent) {
			checkmark.setImageDrawable(Theme.getDrawableSelector(context, R.drawable.btn_checkmark));
			checkmark.setSelected(isSelected(context, serial));
			// the row takes the click
			checkmark.setClickable(false);
			checkmark.setFocusable(false);
		}
	}
}
