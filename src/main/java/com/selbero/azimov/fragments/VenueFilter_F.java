/*
 * Builds a filter screen that narrows venues to a set of selected categories and, optionally, to
 * favourites, moving through the category tree one level at a time. Each level is rebuilt by
 * initializeCategory into a fresh MergeAdapter: header rows, then either a favourites row or an
 * "All" row, then a CategoryFilterAdapter whose cursor arrives later from the category loader. The
 * selected-category set is read once from VenueCategory and edited in place by row clicks. After
 * each edit the set is written back with setSelected, then the change is broadcast. Every change
 * posts a VenueFilterUpdated event on the shared bus and refreshes the footer. At a sub-level the
 * footer shows a selected count; at the root it shows a clear button.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryFilterAdapter;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.Set;

public class VenueFilter_F extends AzimovList_F {

	/**
	 * Loader id for the one category cursor; onCreateLoader throws for any other id.
	 */
	private static final int LOADER_VENUE_CATEGORIES = 0;

	/**
	 * Preferences key holding the favourites flag, read and written through the static accessors
	 * so no fragment instance is needed.
	 */
	private static final String PREF_MAP_FILTER_MY_FAVORITES_ON = "pref_map_filter_my_favorites_on";

	/**
	 * In-memory copy of the favourites flag; initFavourites reloads it from preferences and each
	 * toggle writes it back.
	 */
	private boolean mFavouritesFilterOn = false;
	private CategoryFilterAdapter mVenueCategoryFilterAdapter;

	/**
	 * Serial of the category level on screen; both 0 and -1 mean the root level, which changes the
	 * header, back button and footer.
	 */
	private long mCurrentCategorySelection = 0;
	/**
	 * Lazily loaded selection shared by the row click handlers, the loader query and the footer;
	 * edited in place and persisted through VenueCategory.setSelected.
	 */
	private Set<Long> mSelectedCategories;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filters, null);
		ProgressBar empty = (ProgressBar)view.findViewById(R.id.empty_progress);
		// remove as only used in body of listview
		empty.setVisibility(View.GONE);
		return view;
	}

	private Set<Long> getSelectedCategories() {
		// Loaded only on first use, so later callers see the in-place edits rather than a fresh
		// read.
		if(mSelectedCategories == null){
			mSelectedCategories = VenueCategory.getSelected(getApplicationContext());
		}
		return mSelectedCategories;
	}

	@Override
	protected void initDataset() {
		// Starts at the root; -1 is treated like 0 by initializeCategory and initializeFooter.
		initializeCategory(-1L);
	}

	/**
	 * Adds the favourites toggle row, used only at the root level; its checkmark starts from the
	 * stored preference.
	 */
	private void initFavourites(MergeAdapter mergeAdapter) {
		View favouritesHeader =  getActivity().getLayoutInflater().inflate(R.layout.row_1or2lines_checkable, null);

		TextView title = (TextView) favouritesHeader.findViewById(R.id.title);
		title.setText(R.string.placesfilters_my_favorites);

		final ImageButton checkmark = (ImageButton) favouritesHeader.findViewById(R.id.checkmark);

		//Fetch preferences for favorites filter
		mFavouritesFilterOn = isFavouritesFilterOn(getActivity());
		checkmark.setSelected(mFavouritesFilterOn);

		checkmark.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Flip, persist, update the checkmark, then broadcast, so subscribers that read
				// the preference see the new value.
				mFavouritesFilterOn = !mFavouritesFilterOn;
				//Persist favorites filter on
				setFavouritesFilterOn(getActivity(),mFavouritesFilterOn);
				v.setSelected(mFavouritesFilterOn);
				notifyFilterUpdated();
			}
		});

		mergeAdapter.addView(favouritesHeader);
	}

	/**
	 * The event carries no data, so subscribers must re-read the filter state; the footer is
	 * redrawn because its count or clear button may change.
	 */
	private void notifyFilterUpdated() {
		BusProvider.getInstance().post(new VenueFilterSubscriber.VenueFilterUpdated());
		//notify of row updates
		initializeFooter();
	}

	/**
	 * Returns false when the preference was never written.
	 */
	public static boolean isFavouritesFilterOn(Context context) {
		return Prefs.getInstance().get(PREF_MAP_FILTER_MY_FAVORITES_ON, false);
	}

	private static void setFavouritesFilterOn(Context context, boolean b) {
		Prefs.getInstance().put(PREF_MAP_FILTER_MY_FAVORITES_ON, b);
	}

	private void requestCategoryLoad(long category) {

		Bundle args = new Bundle();
		args.putLong("venueCategorySerial", category);

		// restartLoader rather than initLoader, so a new serial or changed selection always runs a
		// fresh query through onCreateLoader.
		getLoaderManager().restartLoader(LOADER_VENUE_CATEGORIES, args, VenueFilter_F.this);
	}

	/**
	 * Rebuilds the whole list for one level: a new MergeAdapter replaces the old one, and the
	 * loader is restarted to fill its category rows.
	 */
	private void initializeCategory(long category) {
		//Track current category selection
		mCurrentCategorySelection = category;

		MergeAdapter mergeAdapter = new MergeAdapter();

		View back = getView().findViewById(R.id.back);

		// Hidden here; initializeFooter shows it again when a sub-level has selected leaves.
		getView().findViewById(R.id.selected_categories_count).setVisibility(View.GONE);

		LayoutInflater inflater = LayoutInflater.from(getActivity());

		final View allView = inflater.inflate(R.layout.row_1or2lines_checkable, null);

		final VenueCategory vc = new VenueCategory(mCurrentCategorySelection);
		// Leaves under the current level, computed once per rebuild and captured by the click
		// handlers; the All row selects or clears exactly this set.
		final Set<Long> leavesCategories = vc.getLeavesCategories(getApplicationContext());

		// Root: no back button, a filters header, an optional favourites row and a categories
		// header. Any other level: back button, category title and an All row.
		if (mCurrentCategorySelection == 0L || mCurrentCategorySelection == -1) {
			back.setVisibility(View.GONE);
			back.setOnClickListener(null);

			View header = ViewUtil.MakeSectionHeaderItem.with(getActivity(), Settings.getString("SEMANTICS_filter_screen_filter", R.string.filters)).getView();

			mergeAdapter.addView(header);

			if(Settings.getBoolean("CONFIG_map_filter_favorites",true)) {
				initFavourites(mergeAdapter);
			}

			header = ViewUtil.MakeSectionHeaderItem.with(getActivity(),
					Settings.getString("SEMANTICS_filter_screen_categories", R.string.filters_categories)).getView();

			mergeAdapter.addView(header);
		}else{
			back.setVisibility(View.VISIBLE);
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves up one level; a parent serial of 0 rebuilds the root layout.
					initializeCategory(VenueCategory.getParentSerial(mCurrentCategorySelection));
				}
			});

			String currentCatName = VenueCategory.getName(getActivity(), mCurrentCategorySelection);



			View categoryTitle = ViewUtil.MakeSectionHeaderItem.with(getActivity(), currentCatName).getView();

			mergeAdapter.addView(categoryTitle);

			allView.findViewById(R.id.arrow).setVisibility(View.GONE);

			ImageButton allCheckmark = (ImageButton) allView.findViewById(R.id.checkmark);
			allCheckmark.setImageDrawable(Theme.getDrawableSelector(getApplicationContext(), R.drawable.btn_checkmark));

			TextView allTitle = (TextView) allView.findViewById(R.id.title);
			allTitle.setText(R.string.all);

			allView.findViewById(R.id.favorite).setVisibility(View.GONE);
			allView.findViewById(R.id.thumbnail).setVisibility(View.GONE);

			mergeAdapter.addView(allView);
			initAllSelected(allView, leavesCategories);

			allView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					View checkmark = v.findViewById(R.id.checkmark);
					// The new state is the opposite of the checkmark, so clicking All on a partly
					// selected level, where the checkmark is off, selects every leaf.
					boolean select = (!checkmark.isSelected());

					checkmark.setSelected(select);

					if (select) {
						getSelectedCategories().addAll(leavesCategories);
					} else {
						getSelectedCategories().removeAll(leavesCategories);
					}
					//if All checked  or unchecked, old behaviour of selecting all in the category,
					requestCategoryLoad(mCurrentCategorySelection);
					// The loader reads the in-memory set, which is already updated, so the
					// reloaded rows reflect the change.
					VenueCategory.setSelected(getApplicationContext(), getSelectedCategories());
					notifyFilterUpdated();
				}
			});
		}

		// VENUE CATEGORIES
		mVenueCategoryFilterAdapter = new CategoryFilterAdapter(getActivity(), "venue", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				// Rows carry their category serial as a Long tag; other tags are ignored.
				if (tag != null && tag instanceof Long) {
					long catSerial = (Long) tag;

					View categoryOpenBtn = v.findViewById(R.id.checkmark);
					// A visible checkmark marks a selectable row; a row without one opens its own
					// level instead.
					if (categoryOpenBtn.getVisibility() == View.VISIBLE) {
						boolean select = (!categoryOpenBtn.isSelected());
						categoryOpenBtn.setSelected(select);

						if (select) {
							getSelectedCategories().add(catSerial);
						} else {
							getSelectedCategories().remove(catSerial);
						}
						// Keeps the All checkmark in step: it is on only when every leaf of this
						// level is selected.
						initAllSelected(allView, leavesCategories);
						VenueCategory.setSelected(getApplicationContext(), getSelectedCategories());
						notifyFilterUpdated();

					} else {
						initializeCategory(catSerial);
					}
				}
			}

		}, getSelectedCategories());

		// Category rows follow the header rows added above.
		mergeAdapter.addAdapter(mVenueCategoryFilterAdapter);

		setListAdapter(mergeAdapter);

		// The category adapter starts without a cursor; onLoadFinished swaps one in.
		this.requestCategoryLoad(mCurrentCategorySelection);

		initializeFooter();

	}

	/**
	 * containsAll of an empty leaf set is true, so a level with no leaves shows All as checked.
	 */
	private void initAllSelected(View allView, Set<Long> leavesCategories) {
		if (allView != null) {
			ImageButton allCheckmark = (ImageButton) allView.findViewById(R.id.checkmark);
			allCheckmark.setSelected(getSelectedCategories().containsAll(leavesCategories));
		}
	}

	private void initializeFooter() {
		View clear_btn = getView().findViewById(R.id.clear_btn);
		TextView selectedCategories = (TextView) getView().findViewById(R.id.selected_categories_count);
		// Sub-level: no clear button, only a count of this level's leaves that are selected;
		// leaves {1,2,3} with selection {2,3,9} show 2.
		if(mCurrentCategorySelection != 0L && mCurrentCategorySelection != -1){
			clear_btn.setVisibility(View.GONE);
			clear_btn.setOnClickListener(null);

			VenueCategory vc = new VenueCategory(mCurrentCategorySelection);
			Set<Long> leavesInThisPage = vc.getLeavesCategories(getApplicationContext());
			int selectedCount = Util.intersection(leavesInThisPage, getSelectedCategories()).size();
			if(selectedCount > 0){
				selectedCategories.setVisibility(View.VISIBLE);
				selectedCategories.setText(getString(R.string.filters_category_x_selected, selectedCount));
			}else{
				selectedCategories.setVisibility(View.GONE);
			}

		}else{
			selectedCategories.setVisibility(View.GONE);
			// At the root the clear button appears when any category or the favourites filter is
			// active.
			if(getSelectedCategories().size() > 0 || isFavouritesFilterOn(getApplicationContext()) ) {
				clear_btn.setVisibility(View.VISIBLE);
				clear_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearFilters();
					}
				});
			}else{
				clear_btn.setVisibility(View.GONE);
				clear_btn.setOnClickListener(null);
			}
		}

	}

	/**
	 * Resets and persists both filters, rebuilds the root level, then broadcasts.
	 */
	private void clearFilters() {
		getSelectedCategories().clear();
		VenueCategory.setSelected(getApplicationContext(), getSelectedCategories());
		// clear favourite filter
		mFavouritesFilterOn = false;
		setFavouritesFilterOn(getActivity(), mFavouritesFilterOn);
		//go back to root category
		initializeCategory(-1L);
		// notify filter updated
		notifyFilterUpdated();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;

		switch (id) {
			case LOADER_VENUE_CATEGORIES:
				long category = args.getLong("venueCategorySerial");
				// The query gets the selection as comma-joined serials; {4, 7} becomes "4,7" in
				// the set's iteration order.
				String place_categories = TextUtils.join(",", getSelectedCategories());
				loader = VenueCategory.venueCategoriesCursorLoader(getActivity(), category, place_categories, false);
				break;

			default:
				throw new IllegalArgumentException(String.format("VenueFilter_F does not support loader with ID => %d", id));
		}

		return loader;
	}

	public static Boolean isCategoriesEnabled(android.content.Context context){
		// Offered only when enabled in settings (default on) and the category table is not empty.
		return(Settings.getBoolean("CONFIG_map_filter_categories", true) && !VenueCategory.isEmpty(context));
	}

	/**
	 * Returns true if any venue category is selected as a filter
	 * @param activity
	 * @return
	 */
	public static boolean isPlacesFilterSet(FragmentActivity activity){
		// Reads the persisted selection, not any fragment's in-memory set.
		return !VenueCategory.getSelected(activity).isEmpty();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Only the category loader is handled; its cursor goes to the adapter created by the
		// latest initializeCategory.
		switch (cursorLoader.getId()) {
			case LOADER_VENUE_CATEGORIES:
				// fill categories
				mVenueCategoryFilterAdapter.swapCursor(cursor);
				break;
		}
	}

	/**
	 * Contract for screens that react to filter changes, registered through BusProvider.
	 */
	public interface VenueFilterSubscriber {

		void onVenueFilterUpdated(VenueFilterUpdated venueFilterUpdated);

		/**
		 * Event emmited when a filter is updated. To subscribe  ask the BusProvider to register
		 */
		class VenueFilterUpdated {
			public VenueFilterUpdated() {
			}
		}
	}
}
