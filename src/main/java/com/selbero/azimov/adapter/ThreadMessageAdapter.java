package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.fragments.SessionLiveStream_F;
import com.selbero.azimov.message.SessionLiveMessage;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the messages of a session's live stream (columns of
// SessionLiveStreamMessages: _id, attendee serial, message, type, timestamp, synchronised,
// status, uuid, orig uuid, anonymous): the message, its author and when it was posted.
// At the top level a long click on a message replies to it; inside a thread (parent message
// set) messages cannot be replied to, there is only one level of nesting.
//
// ----------------------------------------------------------------------------------------------*/
public class ThreadMessageAdapter extends RowAdapter {

	private final SessionLiveStream_F.ReplyCallback mReplyCallback;
	private SessionLiveMessage mParentMessage;

	public ThreadMessageAdapter(Activity activity, Fragment fragment, String sessionId,
			SessionLiveStream_F.ReplyCallback replyCallback) {
		super(activity, null, null);
		this.mActivity = fragment.getActivity();
		this.mReplyCallback = replyCallback;
	}

	/**
	 * @param parentMessage the message whose replies the list shows, or null for the stream
	 */
	public void setParentMessage(SessionLiveMessage parentMessage) {
		this.mParentMessage = parentMessage;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final int position = cursor.getPosition();
		setViewTag(view, cursor.getLong(cursor.getColumnIndex(SessionLiveStreamMessages.COL_ID)));

		populateTextView((TextView) view.findViewById(R.id.title),
				cursor.getString(cursor.getColumnIndex(SessionLiveStreamMessages.COL_MESSAGE)));

		boolean anonymous = cursor.getInt(cursor.getColumnIndex(SessionLiveStreamMessages.COL_ANONYMOUS)) == 1;
		boolean synchronised = cursor.getInt(cursor.getColumnIndex(SessionLiveStreamMessages.COL_SYNCHRONISED)) == 1;
		long attendeeSerial = cursor.getLong(cursor.getColumnIndex(SessionLiveStreamMessages.COL_ATTENDEE_SERIAL));

		String time = synchronised
				? DirectMessageConversationAdapter.formatTimestamp(
						cursor.getString(cursor.getColumnIndex(SessionLiveStreamMessages.COL_TIMESTAMP)))
				: context.getString(R.string.sending);
		String author = (anonymous || attendeeSerial <= 0) ? null : new Attendee(attendeeSerial).name();
		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		populateVisibleView(subtitleTV, true);
		populateTextView(subtitleTV,
				TextUtils.isEmpty(author) ? time : author + " - " + time);

		View thumbnail = view.findViewById(R.id.thumbnail);
		if (thumbnail != null) {
			populateVisibleView(thumbnail, false);
		}

		if (mParentMessage == null && mReplyCallback != null) {
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					mReplyCallback.onReplyClick(position);
					return true;
				}
			});
		} else {
			view.setOnLongClickListener(null);
			view.setLongClickable(false);
		}
	}
}
