package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the map regions (columns of MapRegion.PROJECTION_MAP_REGION_LIST), the
// current one checked. A click makes the region current and shows it on the map, then calls
// the given listener.
//
// ----------------------------------------------------------------------------------------------*/
public class MapRegionAdapter extends RowAdapter {

	private static final int COLUMN_NAME = 1;

	public MapRegionAdapter(final Context context, Cursor cursor, final View.OnClickListener onRegionSelectedListener) {
		super(context, cursor, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Long regionSerial = (Long) v.getTag();
				if (regionSerial != null) {
					MapRegion.setCurrentMapRegionSerial(context, regionSerial);
					Nav nav = new Nav(Nav.PATH_MAP);
					nav.setRegion(regionSerial);
					ReplaceInfoUtil.post(nav);
				}
				if (onRegionSelectedListener != null) {
					onRegionSelectedListener.onClick(v);
				}
			}
		});
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_title_checkmark;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final long serial = cursor.getLong(0);
		setViewTag(view, serial);

		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(COLUMN_NAME));

		ImageView checkmark = (ImageView) view.findViewById(R.id.checkmark);
		checkmark.setImageResource(R.drawable.checkmark_regular);
		populateVisibleView(checkmark, serial == MapRegion.getCurrentMapRegionSerial(context));
	}
}
