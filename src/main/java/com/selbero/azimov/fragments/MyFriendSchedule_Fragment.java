/*
 * Shows another person's favourite events as a list, reusing the favourites list machinery.
 * onCreate looks up the friend by the serial in the navigation args, and both the header and the
 * query read mFriend, so they rely on onCreate having run first. The query selects the events
 * whose serials are in the friend's favourites, filtered by a whatson setting, and sorted by start
 * time and then by name. Reminders are hidden and refresh does nothing.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.FavoritesEventsAdapter;
import com.selbero.azimov.model.EventsQueryBuilder;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

public class MyFriendSchedule_Fragment extends Favorites_EventsList_F {

	/**
	 * Set once in onCreate and read by initHeader and getCursorLoader.
	 */
	private ShareMySchedule.Friend mFriend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get friend
		mFriend = ShareMySchedule.getInstance(getApplicationContext())
				.getFriendById(getNavFromArgs().getSerial());

		// Turns off the inherited scroll to the current hour for this list.
		mScrollToCurrentHour = false;
	}

	@Override
	@Subscribe
	public void onStatusChange(FavoriteStatusChange statusChange) {
		// Any favourite status change reloads the list.
		refreshListAfterFavoriteChanged();
	}

	@Override
	public void initDataset() {

		// The base builds mAdapter first, and the cast below relies on it being a
		// FavoritesEventsAdapter.
		super.initDataset();

		// init GA
		initGA();

		// hide reminders
		((FavoritesEventsAdapter) mAdapter).setHideReminders();
	}

	@Override
	protected void initHeader(MergeAdapter mergeAdapter) {
		View header = ViewUtil.makeHeaderItem(getActivity());
		final TextView nameTv = (TextView) header
				.findViewById(R.id.header_name);
		// The friend's name replaces the header title.
		nameTv.setText(mFriend.name);

		// hide subtitle
		header.findViewById(R.id.subtitle).setVisibility(View.GONE);

		// set image
		ImageView thumb = (ImageView) header.findViewById(R.id.thumb);
		ImageUtil.populateImageView(getActivity(), thumb, mFriend.pictureUrl,
				ViewUtil.getPlaceholderDrawable(getApplicationContext(),
						ViewUtil.PLACEHOLDER_TYPE.INDEX), true);

		// theming
		ViewUtil.applyThemingOnHeaderView(getApplicationContext(), header, "",
				"", R.color.my_friend_schedule_header_textColor);

		mergeAdapter.addView(header);
	}

	@Override
	protected SqlCursorLoader getCursorLoader() {
		// event query for favorites
		Long[] ids = ShareMySchedule.getInstance(getActivity())
				.getFriendFavoriteSerials(mFriend.id);

		return EventsQueryBuilder
				.with(getApplicationContext())
				.withEventSerialsIn(ids)
				// only whatson if the config is set
				.withIsWhatson(
						Settings.getBoolean(
								"CONFIG_share_my_schedule_filter_show_whatson",
								true))
				// order by date
				.withOrderBy("event.time_start, event.name").getSqlCursorLoader();
	}

	@Override
	public String getEmptyTitle() {
		// The string resource is looked up by name for the chosen social network.
		return getString(ShareMySchedule.getResourceIdForChosenSocialNetwork(
				getActivity(), "string", "share_my_sched_no_fav"));
	}

	@Override
	public String getEmptySubtitle() {
		// null leaves the empty state without a subtitle.
		return null;
	}

	@Override
	public Drawable getEmptyPictureDrawable() {
		// null leaves the empty state without a picture.
		return null;
	}

	/**
	 * Overridden as a no-op, so inherited calls to refresh do not reload anything here.
	 */
	protected void refresh() {
		// nothing to do
	}
}
