package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Util;

import java.util.Date;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the tickets of an event and of the other dates of its group (columns:
// _id, price, ticket_url, date, venue): the price, then the date and venue. A click opens the
// ticket page.
//
// ----------------------------------------------------------------------------------------------*/
public class TicketAdapter extends RowAdapter {

	private static final int COLUMN_PRICE = 1;
	private static final int COLUMN_TICKET_URL = 2;
	private static final int COLUMN_DATE = 3;
	private static final int COLUMN_VENUE = 4;

	private String mHeader;

	public TicketAdapter(final Activity activity, final DataObject dataObject) {
		super(activity, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object ticketUrl = v.getTag();
				if (ticketUrl instanceof String && !TextUtils.isEmpty((String) ticketUrl)) {
					AnalyticsUtils.getInstance().trackEvent(dataObject.getNavPath(), "Open Tickets", dataObject.name(), 0);
					Util.OpenWebSite.with(activity, (String) ticketUrl).open();
				}
			}
		});
	}

	public void setHeader(String header) {
		this.mHeader = header;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		displayDefaultHeader(context, view, cursor, mHeader);

		setViewTag(view, cursor.getString(COLUMN_TICKET_URL));

		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(COLUMN_PRICE));

		String subtitle = "";
		Date date = DateUtil.datetime_from_utc(cursor.getString(COLUMN_DATE));
		if (date != null) {
			subtitle = DateUtil.getDateDividerTime(date);
		}
		String venue = cursor.getString(COLUMN_VENUE);
		if (!TextUtils.isEmpty(venue)) {
			subtitle += (TextUtils.isEmpty(subtitle) ? "" : " - ") + venue;
		}
		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		populateVisibleView(subtitleTV, !TextUtils.isEmpty(subtitle));
		populateTextView(subtitleTV, subtitle);

		View thumbnail = view.findViewById(R.id.thumbnail);
		if (thumbnail != null) {
			populateVisibleView(thumbnail, false);
		}
	}
}
