package com.selbero.azimov.multievent;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;

/**
 * Lists events (pids) of the multi-event catalogue: thumbnail, title and dates/city, with an
 * optional section header over the first row. Each row carries its {@link Pid} as tag.
 */
public class PidCursorAdapter extends ResourceCursorAdapter {

    private String mHeaderTitle;
    private final View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    public PidCursorAdapter(Context context, int layout, Cursor c, View.OnClickListener listener) {
        super(context, layout, c, 0);
        mOnClickListener = listener;
    }

    public PidCursorAdapter(Context context, int layout, String headerTitle, Cursor c, View.OnClickListener listener) {
        this(context, layout, c, listener);
        mHeaderTitle = headerTitle;
    }

    public PidCursorAdapter(Context context, int layout, String headerTitle, Cursor c, View.OnClickListener listener,
                            View.OnLongClickListener longClickListener) {
        this(context, layout, headerTitle, c, listener);
        mOnLongClickListener = longClickListener;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        Pid pid = new Pid(cursor);
        v.setTag(pid);
        v.setOnClickListener(mOnClickListener);
        v.setOnLongClickListener(mOnLongClickListener);
        v.setLongClickable(mOnLongClickListener != null);

        ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
        if (thumb != null) {
            thumb.setVisibility(View.VISIBLE);
            ImageUtil.PopulateImageView.with(context, thumb, pid.getThumbImage())
                    .placeholder(ViewUtil.getPlaceholderDrawable(context, ViewUtil.PLACEHOLDER_TYPE.GENERIC))
                    .run();
        }

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setText(pid.getTitle());

        TextView subtitle = (TextView) v.findViewById(R.id.subtitle);
        if (subtitle != null) {
            String subtitleText = getSubtitle(context, pid);
            subtitle.setText(subtitleText);
            subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
        }

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.header_layout);
        if (layout != null) {
            layout.removeAllViews();
            if (cursor.getPosition() == 0 && !TextUtils.isEmpty(mHeaderTitle)) {
                layout.addView(ViewUtil.MakeSectionHeaderItem.with(mContext, mHeaderTitle).prefix("multievent_").getView(),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @return the event's dates and city, as the catalogue is configured to show them
     */
    private String getSubtitle(Context context, Pid pid) {
        String subtitle = "";
        if (context.getResources().getBoolean(R.bool.CONFIG_multievent_main_show_dates)
                && !TextUtils.isEmpty(pid.getStart_date())) {
            subtitle = DateUtil.convertFormat(pid.getStart_date(), "yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy");
            if (!TextUtils.isEmpty(pid.getEnd_date()) && !pid.getEnd_date().equals(pid.getStart_date())) {
                subtitle += " - " + DateUtil.convertFormat(pid.getEnd_date(), "yyyy-MM-dd HH:mm:ss", "MMM dd, yyyy");
            }
        }
        if (context.getResources().getBoolean(R.bool.CONFIG_multievent_main_show_city)
                && !TextUtils.isEmpty(pid.getCity())) {
            subtitle += (TextUtils.isEmpty(subtitle) ? "" : "\n") + pid.getCity();
        }
        return subtitle;
    }
}
