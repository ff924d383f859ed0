/*
 * Binds top filter rows from a cursor whose columns are read by position: serial, name, hex color,
 * then picture URL. A serial of -1 gets the fixed "all" thumbnail and color resources. Any other
 * row shows its picture when it has one, and otherwise a color bar. The selected serial is given
 * at construction and replaced by updateTopFilter, and a row shows its checkmark only when its
 * serial equals it.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;

public class TopFilterAdapter extends RowAdapter {

	private long mTopFilterId;

	public TopFilterAdapter(Context context, View.OnClickListener itemClickListener, long topFilterSerial) {
		super(context, null, itemClickListener);
		this.mTopFilterId = topFilterSerial;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_top_filter;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		ViewHolder holder = getViewHolder(view);

		int serial = cursor.getInt(0);
		String name = cursor.getString(1);
		String hexColor = cursor.getString(2);
		String pictureUrl = cursor.getString(3);

		setViewTag(view, serial);

		ImageView thumbIV = (ImageView) holder.getView(R.id.top_filter_thumbnail);
		View colorBarView = holder.getView(R.id.top_filter_color_bar);

		// Only -1 takes this branch; real serials never reach the picture or hex color logic
		// below.
		if (serial == -1) {

			populateImageView(context, thumbIV, null,
					Theme.DrawableBuilder.with(context).res(R.drawable.filters_topfilter_all_thumb).build());
			populateVisibleView(thumbIV, true);
			colorView(colorBarView, Theme.GetColor.with(context).res(R.color.filters_topfilter_all_color).getColor());
		} else {

			final boolean hasPictureUrl = !TextUtils.isEmpty(pictureUrl);

			if(hasPictureUrl){
				populateImageView(context, thumbIV, pictureUrl, null);
				populateVisibleView(thumbIV, true);
			} else {
				populateVisibleView(thumbIV, false);
			}
			
			// The hex color is used only when there is no picture, so a row with both shows the
			// image over a transparent bar. An empty color string also gives transparent.
			if (!TextUtils.isEmpty(hexColor) && !hasPictureUrl) {
				colorView(colorBarView, ViewUtil.parseHexaColor(hexColor));
			} else {
				colorView(colorBarView, context.getResources().getColor(R.color.transparent));
			}
		}

		populateTextView((TextView) holder.getView(R.id.title), name);

		View checkMarkView = holder.getView(R.id.checkmark);
		// Compares the int serial against the long selection, so serial 5 matches an id of 5L.
		populateVisibleView(checkMarkView, serial == mTopFilterId);
	}

	/**
	 * The Integer is unboxed into the long field, so null throws NullPointerException. No change
	 * notification is sent, so the checkmark moves only when rows are bound again.
	 */
	public void updateTopFilter(Integer topFilterId) {
		this.mTopFilterId = topFilterId;
	}

}
