package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.MeetingStatusChange;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Favorites tab of style "meeting": the meetings of the attendee above the favorite events.
 */
public class MeetingsEventsList_Fragment extends Favorites_EventsList_F {

    private static final String TAG = MeetingsEventsList_Fragment.class.getSimpleName();

    private LinearLayout mMeetingsLayout;

    @Subscribe
    public void onMeetingsChanged(MeetingStatusChange meetingStatusChange) {
        populateMeetings();
    }

    @Override
    protected void initHeader(MergeAdapter mergeAdapter) {
        super.initHeader(mergeAdapter);

        mMeetingsLayout = new LinearLayout(getActivity());
        mMeetingsLayout.setOrientation(LinearLayout.VERTICAL);
        mergeAdapter.addView(mMeetingsLayout);

        populateMeetings();
    }

    /**
     * Fills the meetings section from the user data table of meetings
     */
    private void populateMeetings() {
        if (mMeetingsLayout == null || getActivity() == null) {
            return;
        }
        mMeetingsLayout.removeAllViews();

        Cursor cursor = null;
        try {
            // the columns in Meeting.Column's order, which Meeting(Cursor) reads by ordinal
            cursor = UserData.getInstance().getdb().rawQuery("SELECT " + Meeting.getAllColumns() + " FROM "
                    + Meeting.TABLE_NAME + " ORDER BY " + Meeting.Column.start_time, null);
            if (cursor.getCount() > 0) {
                mMeetingsLayout.addView(ViewUtil.MakeSectionHeaderItem.with(getActivity(),
                        Settings.getString("SEMANTICS_favorites_meetings_header", "Meetings")).getView());
            }

            SimpleDateFormat timeFormat = DateUtil.getCustomDatetimeFormat(DateUtil.getFestivalTimeZone());
            while (cursor.moveToNext()) {
                final Meeting meeting = new Meeting(cursor);

                View row = View.inflate(getActivity(), R.layout.row_2lines, null);
                ((TextView) row.findViewById(R.id.title)).setText(meeting.name());
                TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
                Date start = meeting.getStartTime();
                subtitle.setText(start != null ? timeFormat.format(start) : "");
                row.findViewById(R.id.thumbnail).setVisibility(View.GONE);
                row.findViewById(R.id.favorite).setVisibility(View.GONE);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        meeting.openDetails();
                    }
                });
                mMeetingsLayout.addView(row);
            }
        } catch (Exception e) {
            Log.e(TAG, "populateMeetings", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
