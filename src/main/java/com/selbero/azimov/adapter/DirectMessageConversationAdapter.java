package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.builders.RelativeDateFormatter;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the messages of a direct message conversation, oldest first: the message
// and when it was sent; the user's own messages use the inverted row, a message not yet sent
// says so.
//
// ----------------------------------------------------------------------------------------------*/
public class DirectMessageConversationAdapter extends RowAdapter {

	public DirectMessageConversationAdapter(Fragment fragment) {
		super(fragment.getActivity(), null, null);
		this.mActivity = fragment.getActivity();
	}

	private static boolean isSentByUser(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(DirectMessages.COL_SENT)) == 1;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return isSentByUser(cursor) ? R.layout.row_2lines_inverted : R.layout.row_2lines;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		setViewTag(view, cursor.getLong(cursor.getColumnIndex(DirectMessages.COL_ID)));

		populateTextView((TextView) view.findViewById(R.id.title),
				cursor.getString(cursor.getColumnIndex(DirectMessages.COL_MESSAGE)));

		String time;
		boolean synchronised = cursor.getInt(cursor.getColumnIndex(DirectMessages.COL_SYNCHRONISED)) == 1;
		if (isSentByUser(cursor) && !synchronised) {
			time = context.getString(R.string.sending);
		} else {
			time = formatTimestamp(cursor.getString(cursor.getColumnIndex(DirectMessages.COL_TIMESTAMP)));
		}
		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		populateVisibleView(subtitleTV, true);
		populateTextView(subtitleTV, time);

		View thumbnail = view.findViewById(R.id.thumbnail);
		if (thumbnail != null) {
			populateVisibleView(thumbnail, false);
		}
	}

	/**
	 * @return how long ago the message of the given UTC timestamp was sent
	 */
	static String formatTimestamp(String utcTimestamp) {
		Date date = DateUtil.datetime_from_utc(utcTimestamp);
		if (date == null) {
			return "";
		}
		return new RelativeDateFormatter.Builder()
				.setTimeStampFormat(new SimpleDateFormat("MMMM dd 'at' h:mm a", Locale.getDefault()))
				.setLimitDateInterval(RelativeDateFormatter.DateInterval.DAYS)
				.setStartTimeOfSpan(date.getTime())
				.build().formatTimeSpan(System.currentTimeMillis());
	}
}
