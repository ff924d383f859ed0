/*
 * Lists attendees from the local database in two levels: a category list, then the attendees of
 * the chosen category. Two cursor loaders feed two adapters held in the inherited merge adapter,
 * and each load clears the other adapter so only one level is visible. mCategorySerial (-1 when no
 * category is chosen) picks the level, survives state saves and is reset by back press. Login and
 * database events arrive on the bus and rebuild the dataset. An optional clickable header shows
 * the favourite attendee count and opens a configured deep link.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.AttendeeAdapter;
import com.selbero.azimov.adapter.AttendeeCategoryAdapter;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;

import java.net.URI;

/**
 * List of attendees
 */
public class AttendeeList_F extends ListWithAdBanners_F {

	private AttendeeAdapter mAttendeeAdapter;
	private AttendeeCategoryAdapter mAttendeeCategoryAdapter;
    private TextView mTxtFavoriteCount;
    private boolean mHeaderSet;

    private static final int LOADER_ATTENDEES = 1;
	private static final int LOADER_ATTENDEE_CATEGORIES = 0;
    private static final String SAVE_CATEGORY_SERIAL = "SAVE_CATEGORY_SERIAL";

	/**
	 * Serial of the chosen category; -1 means none is chosen, which allows the category level when
	 * enough categories exist.
	 */
	private long mCategorySerial = -1;

	@Override
	protected boolean registerBusProviderOnResumeOnPause() {
		return true;
	}

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The serial is restored before super.onViewCreated, so the parent's view setup
            // already runs with the restored category.
            mCategorySerial = savedInstanceState.getLong(SAVE_CATEGORY_SERIAL, -1);
        }
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(SAVE_CATEGORY_SERIAL, mCategorySerial);
    }

    @Subscribe
	public void onAttendeeLogin(AttendeeApi.OnAttendeeLogin oal) {
		refresh();
	}

	@Subscribe
	public void onAttendeeDbReady(AttendeeApi.OnAttendeeDbReady odr) {
		refresh();
	}

	/**
	 * Called from bus events after login or after the attendee database is ready. It redraws the
	 * empty view in case its text changed and reloads the data.
	 */
	private void refresh() {
		View v = getView();
		if (v != null) {
			initEmptyView(v);
		}
		initDataset();
	}

    @Override
    public void onDestroyView()
    {
        // The header belongs to the destroyed list view, so these are cleared to let the next view
        // add its own header and to stop count updates reaching the old TextView.
        mHeaderSet = false;
        mTxtFavoriteCount = null;
        super.onDestroyView();
    }

	@Override
	protected void initDataset() {
		super.initDataset();
		AttendeeApi api = AttendeeApi.getInstance();
		// All three checks must pass before loading starts. If any fails, the empty view explains
		// which one it is (see getEmptyTitle).
		if (api.isLoggedIn(getApplicationContext()) && api.hasAttendeeListPermission(getApplicationContext()) && api.isDBPresent(getApplicationContext())) {
			initAttendeeListAdapter();
			initCategoryAdapter();
			launchLoader();

            initHeaders();
		} else {
			showEmptyView();
			setListShown(true);
		}
	}

	private void initHeaders() {
		String deepLinkUri = Settings.getString("CONFIG_favorites_attendees_deep_link", "");

		// The header is added at most once per view, and only when a deep link is configured.
		if (!mHeaderSet && !TextUtils.isEmpty(deepLinkUri))
		{
            mHeaderSet = true;

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			View v = inflater.inflate(R.layout.header_attendee_deep_link, null);
			TextView txtTitle = (TextView) v.findViewById(R.id.txt_title);
			txtTitle.setText(Settings.getString("SEMANTICS_attendee_deep_link_title", R.string.SEMANTICS_attendee_deep_link_title));

            mTxtFavoriteCount = (TextView) v.findViewById(R.id.txt_count);

            updateFavoriteCount();

			getListView().addHeaderView(v);

            final String deepLink = deepLinkUri;
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Nav nav = new Nav(URI.create(deepLink));
					ReplaceInfoUtil.post(nav);
				}
			});
		}

	}

    @Subscribe
    public void onFavoriteChange(FavoriteStatusChange fsc) {
        updateFavoriteCount();
    }

    private void updateFavoriteCount() {
        if (mTxtFavoriteCount != null) {
            mTxtFavoriteCount.setText("" + new AttendeeFavorites().getActiveCount());
        }
    }

	private void initAttendeeListAdapter() {
		mAttendeeAdapter = new AttendeeAdapter(getActivity(), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Row tags hold attendee serials; a serial of 0 or less opens nothing.
				long serial = (Long) view.getTag();
				if (serial > 0) {
					Attendee a = new Attendee(serial);
					ReplaceInfoUtil.post(a);
				}
			}
		});
		if (mCategorySerial != -1) {
			// disable fast-scroll if alpha
			AttendeeCategory c = new AttendeeCategory(mCategorySerial);
			String name = c.name();
			// A category named with a single character, such as "A", is treated as an alphabetical
			// section, and fast scroll is turned off for it. A null name leaves fast scroll on.
			if (name != null && name.length() <= 1) {
				getListView().setFastScrollEnabled(false);
			} else {
				getListView().setFastScrollEnabled(true);
			}
		} else {
			getListView().setFastScrollEnabled(true);
		}
		mMergeAdapter.addAdapter(mAttendeeAdapter);
	}

	private void initCategoryAdapter() {
		mAttendeeCategoryAdapter = new AttendeeCategoryAdapter(getActivity(), new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				long serial = (Long) view.getTag();
				if (serial > 0) {
					// Picking a category stores its serial and rebuilds the dataset. launchLoader
					// then runs the attendee loader for that category.
					mCategorySerial = serial;
					initDataset();
				}
			}
		});

		mMergeAdapter.addAdapter(mAttendeeCategoryAdapter);
	}

	protected void launchLoader() {
		// The category level is shown only when no category is chosen and there are at least two
		// categories. Otherwise attendees load directly, with -1 passed as the category.
		if (mCategorySerial == -1 && AttendeeCategory.atLeastTwoCategory(getApplicationContext())) {
			getLoaderManager().restartLoader(LOADER_ATTENDEE_CATEGORIES, null, this);
		} else {
			getLoaderManager().restartLoader(LOADER_ATTENDEES, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> cl = null;
		int f = getNavFromArgs().getTopFilter();
		// A negative top filter means no filter (null); otherwise it is passed as text, so 3
		// becomes "3".
		String tf = f < 0 ? null : Integer.toString(f);
		switch (loaderId) {
			case LOADER_ATTENDEE_CATEGORIES:
				cl = AttendeeCategory.getCategoriesCursorLoader(getActivity(), tf);
				break;
			case LOADER_ATTENDEES:
				cl = Attendee.getAttendeesCursorLoader(getActivity(), mCategorySerial, tf);
				break;
		}
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each load empties the other adapter, so the merged list never shows categories and
		// attendees together.
		switch (loader.getId()) {
			case LOADER_ATTENDEE_CATEGORIES:
				mAttendeeCategoryAdapter.swapCursor(cursor);
				mAttendeeCategoryAdapter.notifyDataSetChanged();
				mAttendeeAdapter.swapCursor(null);
				mAttendeeAdapter.notifyDataSetChanged();
				break;
			case LOADER_ATTENDEES:
				mAttendeeAdapter.swapCursor(cursor);
				mAttendeeAdapter.notifyDataSetChanged();
				mAttendeeCategoryAdapter.swapCursor(null);
				mAttendeeCategoryAdapter.notifyDataSetChanged();
				break;
		}
		setListShown(true);
		super.onLoadFinished(loader, cursor);
	}

	@Override
	public String getEmptyTitle() {
		AttendeeApi api = AttendeeApi.getInstance();
		// The checks run in the same order as in initDataset, and the first failing one chooses
		// the message. When every check passes, the text depends on whether a category is chosen.
		if (!api.isLoggedIn(getApplicationContext())) {
			return getString(R.string.attendee_list_login);
		} else if (!api.hasAttendeeListPermission(getApplicationContext())) {
			return getString(R.string.no_permission_attendee_list);
		} else if (!api.isDBPresent(getApplicationContext())) {
			return getString(R.string.loading_dots);
		} else {
			return getString(mCategorySerial == -1 ? R.string.no_attendees : R.string.no_attendees_for_category);
		}
	}

	@Override
	public String getEmptySubtitle() {
		return null;
	}

	@Override
	public Drawable getEmptyPictureDrawable() {
		AttendeeApi api = AttendeeApi.getInstance();
		if (!api.isLoggedIn(getApplicationContext())) {
			return getResources().getDrawable(R.drawable.attendee_list_login);
		} else {
			return null;
		}
	}

	@Override
	protected boolean showLoginButton() {
		AttendeeApi api = AttendeeApi.getInstance();
		if (!api.isLoggedIn(getApplicationContext())) {
			return true;
		}
		return super.showLoginButton();
	}

	@Override
	public boolean onBackPress() {
		// With a category chosen, back returns to the category level instead of leaving. Only the
		// loader is restarted here, since the adapters already exist.
		if (mCategorySerial > -1) {
			mCategorySerial = -1;
			launchLoader();
			return true;
		}
		return super.onBackPress();
	}
}
