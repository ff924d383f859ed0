/*
 * Shows the venues of one category as a master list with a category header and a map action. The
 * category serial is taken from the navigation path in the arguments before
 * super.onActivityCreated runs. initDataset adds the header and the venue adapter to the inherited
 * merge adapter, hides the list and restarts the loader. When the cursor arrives it is swapped
 * into the adapter and the list is shown. Venue clicks and the map action both post a navigation
 * target through ReplaceInfoUtil.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.VenueAdapter;
import com.selbero.azimov.enums.FragmentPlacement;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * Venue List Fragment
 */
public class VenueList_Fragment extends DualPaneList_F {

	private static final int LOADER_ADAPTER = 0;

	/**
	 * -1 means no category: the header reads All and the loader receives -1 unchanged.
	 */
	private long mVenueCategorySerial = -1;

	private VenueAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//set menu
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// get the Venue Category at the current level from the path
		Nav pathNav = getNavFromArgs();
		// Stays -1 when the path has no category; a non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		if (pathNav != null) {
			String venueCategory = pathNav.getCategory();
			if (!TextUtils.isEmpty(venueCategory)) {
				mVenueCategorySerial = Long.parseLong(venueCategory);
			}
		}

		// Runs after the serial is set, so anything the superclass triggers sees the right
		// category.
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		//add launch map button
		addMapActionItem(menu);
	}

	protected void addMapActionItem(Menu menu) {
		Drawable icon = getResources().getDrawable(R.drawable.ic_dialog_map);
		// Tints the icon to the action bar text colour before the item is added.
		Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.actionbar_textColor);

		MenuItem listItem = menu.add(Settings.getString("SEMANTICS_actionbar_venue_map_text", "Map")).setIcon(icon).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				launchMap();
				// The map navigation is already posted; returning false leaves the click open to
				// further handling.
				return false;
			}
		});

		// Text beside the icon only when configured; in both cases the item shows in the bar only
		// if there is room.
		if (Settings.getBoolean("CONFIG_actionbar_show_venue_map_text", false)) {
			MenuItemCompat.setShowAsAction(listItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			MenuItemCompat.setShowAsAction(listItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}

	protected void launchMap() {
		Nav nav = new Nav("/map");
		ReplaceInfoUtil.post(nav);
	}

	@Override
	public void initDataset() {
		super.initDataset();

		initGA();
		initHeader();
		initList();

		// Stays hidden until onLoadFinished delivers the cursor.
		setListShown(false);

		launchLoader();
	}

	protected void initList() {
		mAdapter = new VenueAdapter(this, new View.OnClickListener(){

			@Override
			public void onClick(View venueView) {
				//get the Venue serial from tag
				long venueSerial = (Long) venueView.getTag();

				// Serials of zero or below are ignored.
				if (venueSerial > 0) {

					// store current check position if list view
					mCurCheckPosition = getListView().getPositionForView(venueView);
					// Stores the position relative to the adapter by subtracting list header
					// views; onSaveInstanceState saves it.
					mCurCheckPosition -= getListView().getHeaderViewsCount();

					onVenueClick(venueSerial);
				}
			}

		}, mGAPageUri);

		//add this adapter to the merge adapter
		mMergeAdapter.addAdapter(mAdapter);
	}

	protected void onVenueClick(long venueSerial) {
		Venue venue = new Venue(venueSerial);
		ReplaceInfoUtil.post(venue);

	}

	protected void initHeader() {
		String venueCategoryName = null;
		// -1 has no stored name, so the All string is used.
		if (mVenueCategorySerial == -1L) {
			venueCategoryName = getString(R.string.all);
		} else {
			venueCategoryName = VenueCategory.getName(getApplicationContext(), mVenueCategorySerial);
		}

		if (venueCategoryName != null) {
			// With subcategory headers enabled, a second line names the parent category unless its
			// serial is 0.
			if (Settings.getBoolean("CONFIG_enable_subcategory_list_headers", false)) {
				String parentCategoryName = null;
				long parentCategorySerial = VenueCategory.getParentSerial(mVenueCategorySerial);
				if (parentCategorySerial != 0L) {
					parentCategoryName = VenueCategory.getName(getApplicationContext(), parentCategorySerial);
				}

				mMergeAdapter.addView(ViewUtil.makeListHeaderItem2Lines(getActivity(), venueCategoryName, parentCategoryName));
			} else {
				mMergeAdapter.addView(ViewUtil.MakeSectionHeaderItem.with(getActivity(), venueCategoryName).getView());
			}
		}
	}

	@Override
	protected void initGA() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", mCurCheckPosition);
	}

	protected void launchLoader() {
		// launch the adapter loader
		getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		switch (id) {
			case LOADER_ADAPTER:
				loader = getCursorLoader();
				break;

			default:
				loader = null;
				break;
		}

		return loader;
	}

	protected SqlCursorLoader getCursorLoader() {
		// Loads the venues of the current category serial.
		return Venue.getTopLevelVenuesCursorLoader(getActivity(), mVenueCategorySerial);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

		mAdapter.swapCursor(cursor);

		// show the list
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		super.onLoadFinished(cursorLoader, cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	@Override
	public FragmentPlacement getFragmentPlacement() {
		// Puts this list in the master pane.
		return FragmentPlacement.MASTER;
	}
}
