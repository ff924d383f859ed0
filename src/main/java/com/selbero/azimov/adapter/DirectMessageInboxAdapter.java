package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DirectMessageConversation_Fragment;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the direct message inbox: one row per conversation (columns: _id, other
// attendee serial, last message, message count, read count) with the other attendee's picture
// and name and the last message, in bold while some message is unread. A click opens the
// conversation.
//
// ----------------------------------------------------------------------------------------------*/
public class DirectMessageInboxAdapter extends RowAdapter {

	private static final int COLUMN_OTHER_ATTENDEE_SERIAL = 1;
	private static final int COLUMN_LAST_MESSAGE = 2;
	private static final int COLUMN_COUNT = 3;
	private static final int COLUMN_READ_COUNT = 4;

	public DirectMessageInboxAdapter(Fragment fragment) {
		super(fragment.getActivity(), null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Integer otherAttendeeSerial = (Integer) v.getTag();
				if (otherAttendeeSerial != null) {
					DirectMessageConversation_Fragment.launch(otherAttendeeSerial);
				}
			}
		});
		this.mActivity = fragment.getActivity();
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final int otherAttendeeSerial = cursor.getInt(COLUMN_OTHER_ATTENDEE_SERIAL);
		setViewTag(view, otherAttendeeSerial);
		final ViewHolder holder = getViewHolder(view);
		holder.setId(otherAttendeeSerial);

		final boolean unread = cursor.getInt(COLUMN_READ_COUNT) < cursor.getInt(COLUMN_COUNT);

		final TextView nameTV = (TextView) view.findViewById(R.id.title);
		final TextView messageTV = (TextView) view.findViewById(R.id.subtitle);
		final ImageView thumbnailIV = (ImageView) view.findViewById(R.id.thumbnail);

		populateVisibleView(messageTV, true);
		populateTextView(messageTV, cursor.getString(COLUMN_LAST_MESSAGE));
		CustomFont.getInstance(context).applyfont(messageTV, unread ? Typeface.BOLD : Typeface.NORMAL);

		new Thread(new Runnable() {

			public void run() {
				Attendee attendee = new Attendee(otherAttendeeSerial);
				if (otherAttendeeSerial != holder.getId()) {
					return;
				}
				populateTextView(nameTV, attendee.name());
				if (thumbnailIV != null) {
					populateVisibleView(thumbnailIV, true);
					ImageUtil.PopulateImageView.with(context, thumbnailIV, attendee.picture_url())
							.placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.ATTENDEE)).run();
				}
			}
		}).start();
	}
}
