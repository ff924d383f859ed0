/*
 * Fills the top filter spinner from a cursor whose columns are looked up by name: _id,
 * picture_url, name and picture_thumb_url. Each row is tagged with its _id. A row with a non-empty
 * full logo URL shows only the logo. Other rows show the name and load the thumbnail URL, with the
 * logo hidden.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ImageUtil;

//------------------------------------------------------------------------------------------------
//
//  Adapter for filling the top filter spinner.
//
//----------------------------------------------------------------------------------------------*/
public class TopFilterSpinnerAdapter extends CursorAdapter {

	public TopFilterSpinnerAdapter(Context context, Cursor c) {
		// The third CursorAdapter argument is the autoRequery flag, set to true here.
		super(context, c, true);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_topfilter_spinner, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		int serial = cursor.getInt(cursor.getColumnIndex("_id"));
		// The tag is an autoboxed Integer, so code reading it back must cast to Integer, not Long.
		view.setTag(serial);
		TextView titleTV = ((TextView) view.findViewById(R.id.title));
		ImageView thumbIV = (ImageView) view.findViewById(R.id.thumbnail);
		ImageView fullLogoIV = (ImageView) view.findViewById(R.id.full_logo);
		String fullLogoUrl = cursor.getString(cursor.getColumnIndex("picture_url"));
		
		// A null or empty picture_url falls through to the title-and-thumbnail branch.
		if(!TextUtils.isEmpty(fullLogoUrl)){
			
			ImageUtil.PopulateImageView.with(context, fullLogoIV, fullLogoUrl).run();
			fullLogoIV.setVisibility(View.VISIBLE);
			thumbIV.setVisibility(View.GONE);
			titleTV.setVisibility(View.GONE);
		}
		else{
			
			fullLogoIV.setVisibility(View.GONE);
			String title = cursor.getString(cursor.getColumnIndex("name"));
			titleTV.setText(title);
			titleTV.setVisibility(View.VISIBLE);
			String iconUrl = cursor.getString(cursor.getColumnIndex("picture_thumb_url"));
			thumbIV.setVisibility(View.GONE);
			ImageUtil.PopulateImageView.with(context, thumbIV, iconUrl).run();
		}
	}
}
