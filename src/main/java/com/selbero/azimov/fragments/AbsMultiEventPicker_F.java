/*
 * Shows a catalog list that is filled from a local cache and refreshed from a URL. initDataset
 * sets up the click listener, lets the subclass fill a MergeAdapter, takes the URL from the
 * EXTRA_URL argument or getUrl, and calls loadCatalog. loadCatalog uses connectivity and
 * CacheRecordTable to choose between the cache and a download. A download runs on a new thread; on
 * success the subclass rewrites the cache, the timestamp is updated and the cache is reloaded on
 * the UI thread. mLoadState is the shared status that updateStatusIndicator renders into the empty
 * layout and button.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.MultiEventCategory;
import com.selbero.azimov.model.Pid;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.multievent.MultiEventPidSelectedListener;
import com.selbero.azimov.multievent.OnPidSelectedListener;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

abstract public class AbsMultiEventPicker_F extends AzimovList_F {

	private static final String TAG = "com.selbero.azimov.fragments.AbsMultiEventPicker_F";

	public enum State {
		LOADING, AUTH_REQUIRED, FAILED, EMPTY, LOC_WAIT, SUCCESS
	};

	public static final String EXTRA_URL = "EXTRA_URL";
	protected OnPidSelectedListener mOnPidSelectedListener;
	protected View.OnClickListener onPidClickListener;
	/**
	 * Starts as LOADING; the download error callback only switches to FAILED from LOADING, so it
	 * does not override another state that was already set.
	 */
	protected State mLoadState = State.LOADING;

	private MergeAdapter mMergeAdapter;

	protected Button button;
	protected View emptyLayout;
	protected TextView emptyText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.multieventpicker, container, false);

		button = (Button) v.findViewById(R.id.extra_button);
		emptyLayout = v.findViewById(R.id.empty_layout);
		emptyText = (TextView) v.findViewById(R.id.empty_text);
		return v;
	}

	/**
	 * init runs first so onPidClickListener is already set when customizeAdapters runs inside
	 * setupAdapters.
	 */
	@Override
	protected void initDataset() {
		init();
		setupAdapters(getActivity());
		String url = null;
		Bundle arguments = getArguments();
		if (arguments != null) {
			url = arguments.getString(EXTRA_URL);
		}

		// A non-empty argument URL wins; otherwise getUrl is used, which returns null by default,
		// and then only the cache is loaded.
		if (TextUtils.isEmpty(url)) {
			url = getUrl();
		}

		loadCatalog(getActivity().getApplicationContext(), url);
	}

	@Override
	protected void initView() {
		super.initView();
		updateStatusIndicator();
	}

	protected void init() {
		onPidClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mOnPidSelectedListener != null) {
					Pid p = (Pid) view.getTag();
					if (p != null) {
						mOnPidSelectedListener.onPidSelected(p);
					}
				}
			}
		};
	}

	/**
	 * Without a URL only the cache is read. Offline, a cached record is shown, or the state
	 * becomes FAILED when there is none. Online, any cached record is shown first and a download
	 * follows only when the record has expired, so stale data stays visible while the download
	 * runs.
	 */
	protected void loadCatalog(Context context, final String url) {

		if (TextUtils.isEmpty(url)) {
			loadCatalogFromCache(context);
		} else {

			if (!NetworkUtil.isInternetConnected(context)) {
				if (!CacheRecordTable.getInstance(context).hasRecord(url)) {
					mLoadState = State.FAILED;
					updateStatusIndicator();
				} else {
					loadCatalogFromCache(context);
				}
			} else {

				if (CacheRecordTable.getInstance(context).hasRecord(url)) {
					loadCatalogFromCache(context);
				}

				if (CacheRecordTable.getInstance(context).isExpired(url)) {
					downloadCatalog(url);
				}
			}
		}
	}

	protected void setupAdapters(Context context) {
		mMergeAdapter = new MergeAdapter();
		customizeAdapters(context, mMergeAdapter);
		setListAdapter(mMergeAdapter);
	}

	public abstract void customizeAdapters(Context c,
			MergeAdapter mergeAdapter);

	public abstract void loadCatalogFromCache(Context c);

	public abstract void refreshCache(Context c, String response);

	protected String getUrl() {
		return null;
	}

	/**
	 * The request runs on its own thread, so both callbacks send UI work back through
	 * runOnUiThread, and only while the fragment is attached and has an activity.
	 */
	protected void downloadCatalog(final String url) {
		if (!TextUtils.isEmpty(url)) {
			new Thread(new StringRequest(url,
					new StringRequest.OnStringRequestListener() {

						@Override
						public void onError(String errorMessage) {
							if (!isDetached()) {
								final Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											if (mLoadState == State.LOADING) {
												mLoadState = State.FAILED;
												updateStatusIndicator();
											}
										}
									});
								}
							}
						}

						@Override
						public void onSuccess(final String response,
								final String url) {
							// The cache is refreshed through the Controller context even if the
							// fragment has detached; only the UI reload depends on the fragment
							// still being attached.
							Context context = Controller.getContext();
							if (context != null) {
								refreshCache(context, response);
								CacheRecordTable.getInstance(context)
										.updateTimeStamp(url);

								if (!isDetached()) {
									final Activity activity = getActivity();
									if (activity != null) {
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												loadCatalogFromCache(activity
														.getApplicationContext());
											}
										});
									}
								}
							}
						}
					})).start();
		}
	}

	/**
	 * Returns early until the view exists, so initView calls it again once the view is ready.
	 * getString throws IllegalStateException when the fragment is not attached, which is logged
	 * here rather than crashing.
	 */
	protected void updateStatusIndicator() {
		if (getView() == null) {
			return;
		}
		Button button = (Button) getView().findViewById(R.id.extra_button);
		View emptyLayout = getView().findViewById(R.id.empty_layout);
		TextView emptyText = (TextView) getView().findViewById(R.id.empty_text);
		try {
			switch (mLoadState) {
			case LOADING:
				emptyLayout.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
				emptyText.setText(getString(R.string.loading) + "...");
				break;
			case AUTH_REQUIRED:
				emptyLayout.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
				// Only this state shows the button, which opens AttendeeAuthentication_Activity.
				button.setText(getString(R.string.login).toUpperCase());
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								AttendeeAuthentication_Activity.class);
						startActivity(intent);
					}
				});
				emptyText
						.setText(getString(R.string.multievent_picker_authentication_required));
				break;
			case FAILED:
				emptyLayout.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
				emptyText
						.setText(getString(R.string.multievent_picker_update_error_msg));
				break;
			case EMPTY:
				emptyLayout.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
				emptyText.setText(getString(R.string.multievent_picker_empty_msg));
				break;
			case LOC_WAIT:
				emptyLayout.setVisibility(View.VISIBLE);
				button.setVisibility(View.INVISIBLE);
				emptyText
						.setText(getString(R.string.multievent_picker_location_wait));
				break;
			case SUCCESS:
				emptyLayout.setVisibility(View.GONE);
				button.setVisibility(View.INVISIBLE);
				break;
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "updateStatusIndicator", e);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Created on each attach from the current activity, so the Pid clicks handled by
		// onPidClickListener go to a listener built for that activity.
		mOnPidSelectedListener = new MultiEventPidSelectedListener(getActivity());
	}

	/**
	 * Binds each cursor row to a MultiEventCategory stored as the view's tag, which all rows share
	 * with a single click listener, and can show a section header above the first row.
	 */
	protected static class CategoryCursorAdapter extends
			ResourceCursorAdapter {

		private String mHeaderTitle;
		private View.OnClickListener mOnClickListener;

		public CategoryCursorAdapter(Context context, int layout, Cursor c,
                                     View.OnClickListener listener) {
			super(context, layout, c);
			mOnClickListener = listener;
		}

		public CategoryCursorAdapter(Context context, int layout,
				String headerTitle, Cursor c, View.OnClickListener listener) {
			this(context, layout, c, listener);
			mHeaderTitle = headerTitle;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			MultiEventCategory category = new MultiEventCategory(cursor);
			v.setTag(category);
			v.setOnClickListener(mOnClickListener);

			ImageView thumb = (ImageView) v.findViewById(R.id.thumbnail);
			thumb.setVisibility(View.VISIBLE);
			ImageUtil.PopulateImageView.with(context, thumb,
					category.getThumbImage())
					.placeholder(
							ViewUtil.getPlaceholderDrawable(context,
									ViewUtil.PLACEHOLDER_TYPE.GENERIC))
					.run();

			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(category.toString());

			LinearLayout layout = (LinearLayout) v
					.findViewById(R.id.header_layout);
			if (layout != null) { // Not all uses need/have header layout
				// Row views are reused, so the header container is cleared on every bind;
				// otherwise a header would reappear on recycled rows.
				layout.removeAllViews();
				// Only the row at cursor position 0 gets the header, and only when a header title
				// was given through the second constructor.
				if (cursor.getPosition() == 0
						&& !TextUtils.isEmpty(mHeaderTitle)) {
					layout.addView(
							ViewUtil.MakeSectionHeaderItem.with(mContext, mHeaderTitle)
									.prefix("multievent_").getView(),
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
			}
		}
	}
}
