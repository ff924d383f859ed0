package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

import java.util.ArrayList;
import java.util.List;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying indexes (speakers, exhibitors...) with their subtitle, over the columns of
// Index.PROJECTION_INDEX. Rows are grouped under auto headers (the group name, after any group
// columns added first), and optionally under the index category ("tier").
//
// ----------------------------------------------------------------------------------------------*/
public class IndexWithSubtitlesAdapter extends RowAdapter {

	private final boolean mShowFavorite;
	private final List<Integer> mGroupColumnIndexesFirst = new ArrayList<Integer>();
	private String mDefaultHeader;
	private boolean mShowAutoHeader = true;
	private boolean mShowTierHeader = false;

	public IndexWithSubtitlesAdapter(Activity activity, String GAPageUri) {
		this(activity, false, GAPageUri);
	}

	/**
	 * @param showFavorite true to show the favourite star on the rows
	 */
	public IndexWithSubtitlesAdapter(Activity activity, boolean showFavorite, final String GAPageUri) {
		this(activity, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Long indexSerial = (Long) v.getTag();
				if (indexSerial != null && indexSerial > 0) {
					Index index = new Index(indexSerial);
					AnalyticsUtils.getInstance().trackEvent(GAPageUri, "Open Index", index.name(), 0);
					index.openDetails();
				}
			}
		}, showFavorite, GAPageUri);
	}

	public IndexWithSubtitlesAdapter(Activity activity, View.OnClickListener itemClickListener, String GAPageUri) {
		this(activity, itemClickListener, true, GAPageUri);
	}

	private IndexWithSubtitlesAdapter(Activity activity, View.OnClickListener itemClickListener, boolean showFavorite,
			String GAPageUri) {
		super(activity, null, itemClickListener);
		if (activity instanceof FragmentActivity) {
			this.mActivity = (FragmentActivity) activity;
		}
		this.mShowFavorite = showFavorite;
	}

	/**
	 * Groups the rows by the given column before the group name
	 */
	public void addGroupColumnIndexesFirst(int columnIndex) {
		mGroupColumnIndexesFirst.add(columnIndex);
	}

	public void setDefaultHeader(String header) {
		mDefaultHeader = header;
	}

	public void setShowAutoHeader(boolean show) {
		mShowAutoHeader = show;
	}

	public void setShowTierHeader(boolean show) {
		mShowTierHeader = show;
	}

	public void setShowScrollAlphaIndex(boolean show) {
		setSectionIndexerEnabled(show);
	}

	@Override
	protected int getAlphabetIndexColumn(Cursor cursor) {
		return cursor.getColumnIndex("name");
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	private int[] getGroupColumns(Cursor cursor) {
		List<Integer> columns = new ArrayList<Integer>(mGroupColumnIndexesFirst);
		if (mShowTierHeader) {
			columns.add(cursor.getColumnIndex("event_type_category__name"));
		}
		columns.add(cursor.getColumnIndex("group_name"));
		int[] groupColumns = new int[columns.size()];
		for (int i = 0; i < groupColumns.length; i++) {
			groupColumns[i] = columns.get(i);
		}
		return groupColumns;
	}

	/**
	 * @return the value of the named column, or null when the cursor has no such column
	 */
	private static String columnString(Cursor cursor, String columnName) {
		int index = cursor.getColumnIndex(columnName);
		return index < 0 ? null : cursor.getString(index);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		if (mShowAutoHeader) {
			displayAutoHeader(context, view, cursor, getGroupColumns(cursor), mDefaultHeader);
		} else {
			displayDefaultHeader(context, view, cursor, mDefaultHeader);
		}

		final long indexSerial = cursor.getLong(cursor.getColumnIndex("_id"));
		setViewTag(view, indexSerial);

		populateTextView((TextView) view.findViewById(R.id.title), columnString(cursor, "name"));

		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		String subtitle = columnString(cursor, "subtitle");
		if (subtitleTV != null) {
			populateVisibleView(subtitleTV, !TextUtils.isEmpty(subtitle));
			populateTextView(subtitleTV, subtitle);
		}

		ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		if (thumbnailIV != null) {
			String pictureUrl = columnString(cursor, "picture_url");
			populateVisibleView(thumbnailIV, true);
			populateImageView(context, thumbnailIV, pictureUrl,
					ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.INDEX));
		}

		FavoriteView favoriteView = (FavoriteView) view.findViewById(R.id.favorite);
		if (favoriteView != null) {
			if (mShowFavorite && mActivity != null) {
				favoriteView.setVisibility(View.VISIBLE);
				favoriteView.initFavoriteViewWith(new Index(indexSerial), "", mActivity);
			} else {
				favoriteView.setVisibility(View.GONE);
			}
		}
	}
}
