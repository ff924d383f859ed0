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
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;
import com.selbero.azimov.view.ViewHolder;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying attendees in a list: picture, name and subtitle (job/company).
// The cursor's first column is the attendee serial.
//
// ----------------------------------------------------------------------------------------------*/
public class AttendeeAdapter extends RowAdapter {

	private String mHeader;

	public AttendeeAdapter(Activity activity) {
		this(activity, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Long attendeeSerial = (Long) v.getTag();
				if (attendeeSerial != null && attendeeSerial > 0) {
					ReplaceInfoUtil.post(new Attendee(attendeeSerial));
				}
			}
		});
	}

	public AttendeeAdapter(Activity activity, View.OnClickListener itemClickListener) {
		super(activity, null, itemClickListener);
		if (activity instanceof FragmentActivity) {
			this.mActivity = (FragmentActivity) activity;
		}
	}

	public void setHeader(String header) {
		this.mHeader = header;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		super.displayDefaultHeader(context, view, cursor, mHeader);

		final ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);
		final TextView nameTV = (TextView) view.findViewById(R.id.title);
		final TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		final FavoriteView favoriteView = (FavoriteView) view.findViewById(R.id.favorite);

		final long attendeeSerial = cursor.getLong(0);
		setViewTag(view, attendeeSerial);
		final ViewHolder holder = getViewHolder(view);
		holder.setId((int) attendeeSerial);

		final Attendee attendee = new Attendee(attendeeSerial);

		if (favoriteView != null) {
			favoriteView.initFavoriteViewWith(attendee, "", mActivity);
		}

		new Thread(new Runnable() {

			public void run() {
				if (attendeeSerial != holder.getId()) {
					return;
				}
				if (thumbnailIV != null) {
					populateVisibleView(thumbnailIV, true);
					ImageUtil.PopulateImageView.with(context, thumbnailIV, attendee.picture_url())
							.placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE)).run();
				}

				if (attendeeSerial != holder.getId()) {
					return;
				}
				populateTextView(nameTV, attendee.name());

				final String subtitle = attendee.subtitle();
				if (attendeeSerial != holder.getId()) {
					return;
				}
				if (subtitleTV != null) {
					if (!TextUtils.isEmpty(subtitle)) {
						populateVisibleView(subtitleTV, true);
						populateTextView(subtitleTV, subtitle);
					} else {
						populateVisibleView(subtitleTV, false);
					}
				}
			}
		}).start();
	}
}
