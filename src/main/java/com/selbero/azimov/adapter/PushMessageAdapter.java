package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.DateUtil;

import java.util.Date;

/**
 * Lists the app's own push messages (columns: _id, messageId, message, state, date_received):
 * the message, when it came and whether it was read. Each row carries its message id as tag.
 */
public class PushMessageAdapter extends ResourceCursorAdapter {

    private static final int COLUMN_MESSAGE_ID = 1;
    private static final int COLUMN_MESSAGE = 2;
    private static final int COLUMN_STATE = 3;
    private static final int COLUMN_DATE = 4;

    public PushMessageAdapter(Context context, Cursor cursor) {
        super(context, R.layout.row_2lines, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        Drawable drawable = Theme.getDrawableSelector(context, R.drawable.row_bg_selector);
        if (drawable != null) {
            Reflect.setViewBackgroundDrawable(view.findViewById(R.id.content_layout), drawable);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        view.setTag(cursor.getString(COLUMN_MESSAGE_ID));

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(cursor.getString(COLUMN_MESSAGE));

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        Date date = DateUtil.datetime_from_utc(cursor.getString(COLUMN_DATE));
        if (date != null) {
            subtitle.setText(DateUtils.getRelativeDateTimeString(context, date.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.WEEK_IN_MILLIS, 1));
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
        boolean read = cursor.getInt(COLUMN_STATE) == PersistentStorage.PushMessageState.READ.ordinal();
        thumb.setImageResource(read ? R.drawable.ic_mail_read : R.drawable.ic_mail_unread);
        thumb.setVisibility(View.VISIBLE);
    }
}
