/*
 * Shows a list of events for a selected day, with optional countdown banners and an ad bar that
 * slides in and out above the list. initSchedule stacks several adapters in one MergeAdapter:
 * countdown banners, a placeholder row for the ad gallery, an empty-view row, and the event rows.
 * launchScheduleLoader builds the loader Bundle on a background thread from the fragment arguments
 * and the stored filter selections, then restarts the cursor loader on the main thread.
 * getEventsQueryBuilder turns that Bundle into an events query. onLoadFinished toggles the empty
 * view and scrolls to the row for the current time. While proximity filtering is active, mLocation
 * is kept current from location updates, and those updates feed the query.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EmptyViewAdapter;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.adapter.ViewAdapter;
import com.selbero.azimov.location.AzimovLocationManager;
import com.selbero.azimov.model.AdOld;
import com.selbero.azimov.model.CountdownBanner;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventsQueryBuilder;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.Price;
import com.selbero.azimov.model.Proximity;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.services.EventbriteApi;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.ShareMySchedule;
import com.selbero.azimov.util.CalendarFromTo;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.view.AdGallery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Registers itself with AzimovLocationManager, so that onLocationChanged replaces mLocation, which
 * proximity queries later read.
 */
public class Schedule_F extends DualPaneEventList_F
implements AzimovLocationManager.OnLocationChangedListener {

	private static final String TAG = Schedule_F.class.getSimpleName();

	public static final String TOP_FILTER_SERIAL_IN = "com.selbero.azimov.fragment.Schedule_F."
			+ "TOP_FILTER_SERIAL_IN";
	public static final String DISABLE_FILTERS = "com.selbero.azimov.fragment.Schedule_F."
			+ "DISABLE_FILTERS";
	public static final String SELECTED_DAY = "com.selbero.azimov.fragment.Schedule_F."
			+ "SELECTED_DAY";
	/**
	 * Passed on as LOADER_ARG_TOPFILTER_IN even when filters are disabled, so it limits the query
	 * in both modes.
	 */
	private String mTopFilterSerialIN;
	/**
	 * When null, prepareScheduleLoader falls back to TopFilter.getSelected(activity).
	 */
	private Integer mTopFilterSerial;
	private boolean mDisableFilters;
	/**
	 * prepareScheduleLoader treats -1 as "no date bounds". If SELECTED_DAY is absent, the field
	 * stays 0, which is not -1, so a date range is still computed.
	 */
	private long mSelectedDay;
	/**
	 * Set only from the deep-link "section" parameter, otherwise null, and then no time-frame key
	 * is sent to the loader.
	 */
	private Event.TimeFrame mTimeFrame;
	/**
	 * Read only when the proximity filter is not Proximity.ALL; otherwise the query gets a null
	 * location.
	 */
	private Location mLocation = null;
	private AzimovLocationManager mLocManager;
	private EmptyViewAdapter mEmptyViewAdapter;
	private ArrayAdapter<CountdownBanner> mCountdownBannerAdapter;
	/**
	 * These keys are written in prepareScheduleLoader and read back in getEventsQueryBuilder, so
	 * both sides must use the same constants.
	 */
	public static final String LOADER_ARG_FROM = "LOADER_ARG_FROM";
	public static final String LOADER_ARG_TO = "LOADER_ARG_TO";
	public static final String LOADER_ARG_TIME_FRAME = "LOADER_ARG_TIME_FRAME";
	public static final String LOADER_ARG_TOPFILTER_IN = "LOADER_ARG_TOPFILTER_IN";
	public static final String LOADER_ARG_TOPFILTER = "LOADER_ARG_TOPFILTER";
	public static final String LOADER_ARG_CATEGORIES = "LOADER_ARG_CATEGORIES";
	public static final String LOADER_ARG_PROXIMITY = "LOADER_ARG_PROXIMITY";
	public static final String LOADER_ARG_PRICE = "LOADER_ARG_PRICE";
	public static final String LOADER_ARG_FRIENDS_FILTER_ON = "LOADER_ARG_FRIENDS_FILTER_ON";
	/**
	 * First visible row from the previous onScroll call; comparing it with the current one tells
	 * which way the list moved.
	 */
	private int mLastScrollTopPos;

	/**
	 * Prepares a Bundle that is used as arguments to the
	 * LoaderManager#restartLoader(int, Bundle, LoaderCallbacks<Cursor>)
	 * method.
	 */
	protected Bundle prepareScheduleLoader(
			final FragmentActivity activity, boolean disableFilters,
			Integer topFilterSerial, String topFilterSerialIN,
			long selectedDay, Event.TimeFrame timeFrame) {
		// A null result means "don't load"; onPostExecute checks for null before restarting the
		// loader.
		Bundle args = null;
		if (activity == null || activity.isFinishing()) {
			return args;
		}
		args = new Bundle();

		// from-to
		if (selectedDay != -1) {
			// parse day
			CalendarFromTo calendars = new CalendarFromTo(activity,
					disableFilters).setDay(selectedDay).invoke();
			// An invalid day range aborts the whole load, not just the date bounds.
			if (!calendars.isValid()) {
				return null;
			}
			Calendar fromCal = calendars.getFromCal();
			Calendar toCal = calendars.getToCal();

			args.putLong(LOADER_ARG_FROM, fromCal.getTime().getTime());
			// A null toCal leaves the range open-ended, because LOADER_ARG_TO is then missing and
			// withTo is never called.
			if (toCal != null) {
				args.putLong(LOADER_ARG_TO, toCal.getTime().getTime());
			}
		}
		if (timeFrame != null) {
			args.putSerializable(LOADER_ARG_TIME_FRAME, timeFrame);
		}

		// top filter
		int topFilterSerialInt = -1;
		if (topFilterSerial != null) {
			topFilterSerialInt = topFilterSerial.intValue();
		} else {
			topFilterSerialInt = TopFilter.getSelected(activity);
		}
		// Stored even when null, so containsKey is still true later and withTopFiltersIN receives
		// null.
		args.putString(LOADER_ARG_TOPFILTER_IN, topFilterSerialIN);

		// With filters disabled, the top filter, categories, proximity, price and friends keys are
		// all left out. getEventsQueryBuilder then reads the Bundle defaults of 0.0, 0 and false
		// for proximity, price and the friends filter.
		if (!disableFilters) {
			Set<Long> selected = EventCategory.getSelected(activity);
			// For example, selected categories {3, 7} become "3,7"; an empty set becomes "".
			String selectedStr = TextUtils.join("," , selected);
			double proximity = Proximity.getSelected(activity);
			int price = Price.getSelected(activity);
			boolean shareMyScheduleFilter = ShareMySchedule
					.isFilterOn(activity);

			args.putInt(LOADER_ARG_TOPFILTER, topFilterSerialInt);
			args.putString(LOADER_ARG_CATEGORIES, selectedStr);
			args.putDouble(LOADER_ARG_PROXIMITY, proximity);
			args.putInt(LOADER_ARG_PRICE, price);
			args.putBoolean(LOADER_ARG_FRIENDS_FILTER_ON, shareMyScheduleFilter);
		}

		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_schedule, container, false);
	}

	/**
	 * Left empty, so the setListShown(false) call in launchScheduleLoader does not hide the list.
	 */
	@Override
	public void setListShown(boolean shown) {
	}

	@Override
	public void setListShownNoAnimation(boolean shown) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// mLocManager stays null if proximity was never active, so there may be nothing to
		// unregister.
		if (mLocManager != null) {
			mLocManager.removeOnLocationChangedListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering on every resume is balanced by the removal in onPause. mLocation is seeded
		// with the last known fix so a query can run before the first update arrives.
		if (Proximity.isActive(getActivity().getApplicationContext())) {
			mLocManager = AzimovLocationManager
					.getInstance(getActivity().getApplicationContext());
			mLocation = mLocManager.getLastLocation();
			mLocManager.addOnLocationChangedListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// These fields are filled before the superclass call at the end of the method.
		Bundle arguments = getArguments();
		if (arguments != null) {
			// A numeric KEY_SERIAL wins over KEY_NAME; the name is only looked up when no serial
			// is given.
			if (arguments
					.containsKey("com.selbero.azimov.model.TopFilter.KEY_SERIAL")) {
				mTopFilterSerial = Integer.valueOf(arguments
						.getInt("com.selbero.azimov.model.TopFilter.KEY_SERIAL"));
			} else if (arguments
					.containsKey("com.selbero.azimov.model.TopFilter.KEY_NAME")) {
				mTopFilterSerial = Integer.valueOf(TopFilter
						.getTopFilterSerialByName(arguments.getString("com.selbero.azimov.model.TopFilter.KEY_NAME")));
			}
			if (arguments.containsKey(TOP_FILTER_SERIAL_IN)) {
				mTopFilterSerialIN = arguments.getString(TOP_FILTER_SERIAL_IN);
			}
			if (arguments.containsKey(DISABLE_FILTERS)) {
				mDisableFilters = arguments.getBoolean(DISABLE_FILTERS);
			}
			if (arguments.containsKey(SELECTED_DAY)) {
				mSelectedDay = arguments.getLong(SELECTED_DAY);
			}

			// The section match ignores case. For example, "?section=Next" sets FUTURE and "now"
			// sets NOW; any other value leaves mTimeFrame unchanged.
			String deepLink = arguments.getString("ARGS_DEEP_LINK");
			if (!TextUtils.isEmpty(deepLink)) {
				Uri deepLinkUri = Uri.parse(deepLink);
				String section = deepLinkUri.getQueryParameter("section");
				if (!TextUtils.isEmpty(section)) {
					if (section.toLowerCase().equals("now")) {
						mTimeFrame = Event.TimeFrame.NOW;
					} else if (section.toLowerCase().equals("next")) {
						mTimeFrame = Event.TimeFrame.FUTURE;
					}
				}
			}

		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Redraws the existing rows for the new state without restarting the loader.
	 */
	@Subscribe
	public void onRegistrationStateChanged(RegistrationSession.OnRegistrationStateChanged event) {
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onEventbriteSynced(EventbriteApi.OnEventbriteSynced event) {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initListView() {
		super.initListView();

		getListView().setDividerHeight(0);
	}

	@Override
	public void initDataset() {
		// tracker
		initGA();

		initSchedule();

		// The right pane counts as visible only if the dual_pane resource is true, the layout
		// exists and the layout is VISIBLE.
		final View rightLayout = getActivity().findViewById(R.id.layout_right);
		final boolean isRightLayoutVisible = getResources().getBoolean(
				R.bool.dual_pane)
				&& rightLayout != null
				&& rightLayout.getVisibility() == View.VISIBLE;
		// reset selection in dual pane
		if (mCurCheckPosition >= 0
				&& getResources().getBoolean(R.bool.dual_pane)) {
			getListView().setSelection(mCurCheckPosition);
			if (!isRightLayoutVisible) {
				// restore check
				getListView().setItemChecked(mCurCheckPosition, true);
			}
		}
	}

	private void showEvent(int serial, final int position) {
		final OnEventSelectedListener listener = mOnEventSelectedListener;
		if (listener != null) {
			listener.onEventSelected(serial, position, null);
		}
	}

	private void initSchedule() {

		// Starts with no cursor; rows arrive through the loader.
		mAdapter = EventAdapter.newInstance(getActivity(), null,
				mOnItemClickListener, mGAPageUri);
		((EventAdapter) mAdapter).setShowNameIndexSectionHeader(Settings
				.getBoolean("CONFIG_schedule_enable_name_index_sections", false));

		// Adapters are added in a fixed order: countdown banners, gallery placeholder, empty view,
		// then events. onLoadFinished relies on the events coming last when it computes its scroll
		// offset.
		MergeAdapter mergeAdapter = new MergeAdapter();

		ArrayList<CountdownBanner> countdownBanners;
		if (Settings.getBoolean("CONFIG_schedule_show_countdown_banner", false)) {
			// add countdown banners
			countdownBanners = new ArrayList<CountdownBanner>();
			// getView builds a fresh view from the banner on each call and ignores convertView.
			ArrayAdapter<CountdownBanner> adapter = mCountdownBannerAdapter = new ArrayAdapter<CountdownBanner>(
					getApplicationContext(), 0, 0, countdownBanners) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					CountdownBanner item = getItem(position);
					return item.getView(parent.getContext());
				}
			};

			mergeAdapter.addAdapter(adapter);
			// update banners
			updateCountdownBanners();
		}

		// add top banners
		ArrayList<IBanner> bannerList = AdOld.getBannersForPage(
				getApplicationContext(), this);

			// The ad bar is only set up when at least one banner exists for this page.
			if (bannerList.size() > 0) {

			// gallery, default 5 sec per banner
			final AdGallery myGallery = new AdGallery(this, bannerList,
					(int) (Settings.getDouble(
							"CONFIG_whatson_banner_duration_sec", Double.valueOf(5)) * 1000));

			final ViewAdapter myViewAdapter = new ViewAdapter(
					getApplicationContext());

			// Reserves a list row as tall as the gallery that sits in the quick_return_bar frame.
			addGalleryDummySpace(myGallery, myViewAdapter);

			/*
			 * add the placeholder space for the banner to the merge adapter
			 */
			mergeAdapter.addAdapter(myViewAdapter);
			// gallery
			final FrameLayout myFrame = (FrameLayout) getView().findViewById(
					R.id.quick_return_bar);

			myGallery.setVisibility(View.VISIBLE);
			myFrame.addView(myGallery);
			myFrame.setVisibility(View.VISIBLE);

			// Ending with INVISIBLE rather than GONE keeps the frame's layout space once the
			// slide-out finishes.
			final Animation hideAnimation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.ad_slide_out_top);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// not used
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// hide the ad bar
					myFrame.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// not used
				}
			});

			// Replaces any scroll listener already set on the list.
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

				// Tracks whether the ad bar is currently shown, so each show or hide animation
				// starts only once per change of direction.
				boolean isUp = true;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// not used
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// A smaller first visible index means the list moved back toward the top. For
					// example, a previous value of 5 and a current value of 4 give -1, which
					// brings the bar back, restarts its timer and records an impression.
					if (firstVisibleItem - mLastScrollTopPos < 0) {
						if (isUp == false) {
							Animation animation = AnimationUtils.loadAnimation(
									getApplicationContext(),
									R.anim.ad_slide_in_top);
							myFrame.startAnimation(animation);
							myFrame.setVisibility(View.VISIBLE);

							myGallery.startTimer();
							myGallery.trackImpression();
							isUp = true;
						}

					} else if (firstVisibleItem - mLastScrollTopPos > 0
							&& isUp == true) {

						isUp = false;
						myFrame.startAnimation(hideAnimation);

						myGallery.pauseTimer();
					}

					mLastScrollTopPos = firstVisibleItem;
				}
			});

		}

		// Starts hidden; toggleEmptyView shows it once a load returns no rows.
		mEmptyViewAdapter = new WhatsOnEmptyViewAdapter();
		mEmptyViewAdapter.hide();
		mergeAdapter.addAdapter(mEmptyViewAdapter);
		mergeAdapter.addAdapter(mAdapter);

		/* Finally set the adapter */
		setListAdapter(mergeAdapter);

		/* Load the data */
		launchScheduleLoader();
	}

	/**
	 * Waits until the gallery has been measured. If its height is still 0, it retries after the
	 * first image has downloaded, which adds a new pre-draw listener.
	 */
	private void addGalleryDummySpace(final AdGallery myGallery,
			final ViewAdapter myViewAdapter) {
		myGallery.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						int height = myGallery.getHeight();
						if (height > 0) {
							// placeholder as tall as the gallery
							View dummy = new View(getActivity());
							dummy.setLayoutParams(new AbsListView.LayoutParams(
									AbsListView.LayoutParams.MATCH_PARENT, height));
							myViewAdapter.removeAllView();
							myViewAdapter.addLayoutView(dummy);
						} else {
							myGallery
									.setOnFirstImageDownloadedListener(new Runnable() {
										public void run() {
											addGalleryDummySpace(myGallery,
													myViewAdapter);
										}

									});
						}

						// The listener removes itself after one pass. Returning false cancels the
						// frame being drawn.
						myGallery.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						return false;
					}
				});
	}

	/**
	 * Does nothing unless the countdown adapter was created in initSchedule. Banners for the same
	 * day range as the event query are kept only while their disable time is later than the
	 * adjusted current time.
	 */
	protected void updateCountdownBanners() {

		if (mCountdownBannerAdapter != null) {
			CalendarFromTo calendars = new CalendarFromTo(getActivity(),
					mDisableFilters).setDay(mSelectedDay).invoke();
			// An invalid range returns before clear, so the banners already shown stay in place.
			if (!calendars.isValid()) {
				return;
			}
			Calendar fromCal = calendars.getFromCal();
			Calendar toCal = calendars.getToCal();
			mCountdownBannerAdapter.clear();
			for (CountdownBanner banner : CountdownBanner.getCountdownBanners(
					getActivity(), fromCal, toCal)) {

				// only keep banners whose countdown has not ended yet
				if (banner.countdown_disable_time().getTime() > DateUtil
						.currentTimeMillisAdjusted(getActivity())) {

					// add banner
					mCountdownBannerAdapter.add(banner);
				}
			}
			mCountdownBannerAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe
	public void onRefreshListToday(Schedule_Activity_Fragment.RefreshListToday event) {
		// Starts location updates here only when proximity is active and no fix is held yet.
		if (Proximity.isActive(getActivity().getApplicationContext())
				&& mLocation == null) {
			mLocManager = AzimovLocationManager
					.getInstance(getActivity().getApplicationContext());
			mLocation = mLocManager.getLastLocation();
			mLocManager.addOnLocationChangedListener(this);
		}

		updateCountdownBanners();
		launchScheduleLoader();
	}

	/**
	 * prepareScheduleLoader runs in doInBackground. The loader is restarted in onPostExecute only
	 * if the activity is still alive and arguments were produced.
	 */
	private void launchScheduleLoader() {
		setListShown(false);
		AsyncTask<Void, Void, Bundle> task = new AsyncTask<Void, Void, Bundle>() {

			@Override
			protected Bundle doInBackground(Void... params) {

				Bundle args = prepareScheduleLoader(getActivity(),
						mDisableFilters, mTopFilterSerial, mTopFilterSerialIN,
						mSelectedDay, mTimeFrame);

				return args;
			}

			@Override
			protected void onPostExecute(Bundle args) {
				if (getActivity() != null && !getActivity().isFinishing()
						&& args != null) {
					// restartLoader replaces any earlier load for LOADER_ADAPTER with one that
					// uses the new arguments.
					getLoaderManager().restartLoader(LOADER_ADAPTER, args, Schedule_F.this);
				}

			}

		};

		task.execute();
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id,
			Bundle args) {
		SqlCursorLoader loader = null;

		// Only LOADER_ADAPTER is handled; any other id returns a null loader.
		switch (id) {
		case LOADER_ADAPTER:
			EventsQueryBuilder eventsQueryBuilder = getEventsQueryBuilder(args);
			loader = eventsQueryBuilder.getSqlCursorLoader();
			break;
		}

		return loader;
	}

	protected EventsQueryBuilder getEventsQueryBuilder(Bundle args) {
		double proximity = args.getDouble(LOADER_ARG_PROXIMITY);
		int price = args.getInt(LOADER_ARG_PRICE);
		Long[] eventSerialsIn = null;
		boolean shareMyScheduleFilter = args
				.getBoolean(LOADER_ARG_FRIENDS_FILTER_ON);
		if (shareMyScheduleFilter) {
			eventSerialsIn = ShareMySchedule.getInstance(getActivity())
					.getAllEventSerials();
		}
		// With proximity set to Proximity.ALL, the location is dropped so distance doesn't limit
		// the results.
		Location location = proximity == Proximity.ALL ? null : mLocation;
		String defaultSort = "event.time_start, event.name";
		String sortOrder = Settings.getString("CONFIG_schedule_sort_order", defaultSort);
		// A configured value of "0" stands for the default order "event.time_start, event.name",
		// just like a missing value.
		sortOrder = (sortOrder != null && sortOrder.equals("0")) ? defaultSort
				: sortOrder;

		EventsQueryBuilder eventsQueryBuilder = EventsQueryBuilder
				.with(getApplicationContext()).withLocation(location)
				.withRadiusKm(proximity).withEventSerialsIn(eventSerialsIn)
				.withOrderBy(sortOrder).withIsWhatson(true).withPrice(price);

		if (args.containsKey(LOADER_ARG_FROM)) {
			Date from = new Date(args.getLong(LOADER_ARG_FROM));
			eventsQueryBuilder.withFrom(from);
		}

		if (args.containsKey(LOADER_ARG_TO)) {
			Date to = new Date(args.getLong(LOADER_ARG_TO));
			eventsQueryBuilder.withTo(to);
		}

		if (args.containsKey(LOADER_ARG_TOPFILTER)) {
			int topFilterSerial = args.getInt(LOADER_ARG_TOPFILTER);
			eventsQueryBuilder.withTopFilter(topFilterSerial);
		}

		// Always true for Bundles from prepareScheduleLoader, because that method stores this key
		// unconditionally.
		if (args.containsKey(LOADER_ARG_TOPFILTER_IN)) {
			String topFilterSerialIN = args.getString(LOADER_ARG_TOPFILTER_IN);
			eventsQueryBuilder.withTopFiltersIN(topFilterSerialIN);
		}

		if (args.containsKey(LOADER_ARG_CATEGORIES)) {
			String categories = args.getString(LOADER_ARG_CATEGORIES);
			eventsQueryBuilder.withCategories(categories);
		}

		if (args.containsKey(LOADER_ARG_TIME_FRAME)) {
			eventsQueryBuilder
					.withTimeFrame((Event.TimeFrame) args.getSerializable(LOADER_ARG_TIME_FRAME));
		}

		return eventsQueryBuilder;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader,
			Cursor data) {

		toggleEmptyView(data);
		// The row index is converted to a position in the merged list by adding the rows that come
		// before the events. For example, 12 merged rows, 10 event rows and scrollTo 4 give 12 + 4
		// - 10 = 6.
		int scrollTo = Event.getPositionOfCurrentTime(data);
		// Zero or a negative position scrolls to the top of the list.
		if (scrollTo <= 0) {
			setSelection(0);
		} else {

			setSelection(getListView().getAdapter().getCount() + scrollTo
					- mAdapter.getCount());
		}

		super.onLoadFinished(cursorLoader, data);
	}

	@Override
	public CharSequence getTitle() {
		return Settings.getString("SEMANTICS_title_schedule", R.string.title_schedule);
	}

	/**
	 * The view is inflated once and then reused through convertView. The change-filter button
	 * appears only when an event filter is set and filters are not disabled for this fragment.
	 */
	private class WhatsOnEmptyViewAdapter extends EmptyViewAdapter {

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = View.inflate(viewGroup.getContext(),
						R.layout.empty_whatson, null);

				Button changeFilters = (Button) view
						.findViewById(R.id.change_filter);

				boolean showBtn = ScheduleFilter_F
						.hasEventFilter(getActivity());

				if (mDisableFilters) {
					// Hide button
					showBtn = false;
				}

				if (showBtn) {
					changeFilters.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
						}
					});
				} else {
					changeFilters.setVisibility(View.GONE);
				}
			}
			return view;
		}
	}

	@Override
	protected void initGA() {
	}

	@Override
	protected void toggleEmptyView(Cursor data) {
		// A null cursor counts as empty, just like a cursor with zero rows.
		if (data == null || data.getCount() <= 0) {
			if (mEmptyViewAdapter != null) {
				mEmptyViewAdapter.show();
			}
		} else {
			if (mEmptyViewAdapter != null) {
				mEmptyViewAdapter.hide();
			}
		}
	}

}
