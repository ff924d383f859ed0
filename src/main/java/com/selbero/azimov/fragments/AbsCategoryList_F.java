/*
 * Shows a category list backed by a MergeAdapter, which stacks an optional top-level "all" row, a
 * section header, an optional "all in this category" row, and a cursor-filled CategoryAdapter.
 * onViewCreated calls init, which reads the category serial from the Nav, adds those pieces in
 * order, binds the list view, optionally sets up a top filter strip, and starts the loader.
 * Subclasses supply the cursor loader, table name, default icon and the two target classes. Every
 * row click reaches onCategorySelected, which posts a new Nav through ReplaceInfoUtil.
 * mTopFilterSerial is shared by the filter strip callback, the "all" row and the loader.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryAdapter;
import com.selbero.azimov.interfaces.OnCategorySelectedListener;
import com.selbero.azimov.model.Category;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.CustomFont;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovListViewWithAd;
import com.selbero.azimov.view.FilterTabStrip;

public abstract class AbsCategoryList_F extends AzimovFragmentImpl implements
		LoaderManager.LoaderCallbacks<Cursor>, OnCategorySelectedListener {
	/**
	 * Loader id used both when restarting the loader and to pick the branch in the loader
	 * callbacks.
	 */
	protected static final int LOADER_ADAPTER = 0;
	protected Category category;
	protected CategoryAdapter mAdapter;
	protected MergeAdapter mMergeAdapter;
	private AzimovListViewWithAd mListView;
	private View mAllView;
	private FilterTabStrip mTabFilter;

	protected OnCategorySelectedListener mOnSelectedListener;

	/**
	 * Click handler handed to CategoryAdapter; it expects the row's tag to be a Long category
	 * serial. The second argument comes from a setting, so configuration decides whether tapping a
	 * parent opens all of its leaves directly.
	 */
	protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (mOnSelectedListener != null) {
				Long categorySerial = (Long) view.getTag();
				mOnSelectedListener.onCategorySelected(categorySerial,
						Settings.getBoolean(
								"CONFIG_index_category_show_all_in_parent",
								false));
			}
		}
	};

	/**
	 * -1 means no top filter is chosen; the "all" row is shown only in that state, and the value
	 * is passed to getCursorLoader.
	 */
	private int mTopFilterSerial = -1;
	/**
	 * Index into the TopFilter serials; it is restored from the Nav in createFilter and applied to
	 * the strip later.
	 */
	private int mTopFilterPosition = 0;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init calls getView(), so it has to run here, once the view exists, rather than in
		// onCreate.
		init();
		try {
			mOnSelectedListener = this;

		} catch (Exception e) {
			throw new ClassCastException(getParentFragment().toString()
					+ " must implement OnCategorySelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_category_list, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Rows appear in the order they are added: the "all" row (top level only), the header, the
	 * "all in category" row (subcategory only), then the categories. mMergeAdapter and mListView
	 * must exist before the init* helpers use them.
	 */
	public void init() {
		mMergeAdapter = new MergeAdapter();

		initGlobalViews();

		long categorySerial = -1;
		// The Nav category is a numeric string, for example "42" gives serial 42 and
		// Category(table, 42); a non-numeric value would throw NumberFormatException.
		if (getNav() != null) {
			Nav nav = getNav();
			String categoryValue = nav.getCategory();
			if (!TextUtils.isEmpty(categoryValue)) {
				if (!TextUtils.isEmpty(categoryValue)) {
					categorySerial = Long.parseLong(categoryValue);
					category = new Category(getTableName(), categorySerial);
				}
			}
		}

		// No category means top level; the serial stays -1, so initHeader draws the generic header
		// and no "all in category" row is added.
		if (category == null) {
			categorySerial = -1;
			initAll(mMergeAdapter);
		}

		initHeader(mMergeAdapter, categorySerial, category);

		if (categorySerial != -1) {
			initAllSubCategories(mMergeAdapter, category);
		}
		initGA();

		initCategories(mMergeAdapter);
		initListView();

		// The key is built from the table name, so a table "events" reads
		// "CONFIG_enable_events_top_filter".
		if (Settings.getBoolean(
				"CONFIG_enable_" + getTableName() + "_top_filter", false)) {
			if (!TopFilter.isEmpty()) {
				createFilter();
			}
		}

		// Started last because onLoadFinished uses mListView and mAdapter, which are set above.
		launchLoader();
	}

	protected void createFilter() {
		mTabFilter = (FilterTabStrip) getView().findViewById(R.id.tab_strip);
		mTabFilter.setVisibility(View.VISIBLE);
		mTopFilterPosition = 0;

		// current filter saved?
		Nav nav = getNav();
		// The loop does not break, so the last serial that matches the Nav's filter wins; with no
		// match, position 0 is kept.
		int[] filters = TopFilter.getTopFilterSerials(true);
		for (int i = 0; nav != null && i < filters.length; i++) {
			if (filters[i] == nav.getTopFilter()) {
				mTopFilterPosition = i;
			}
		}

		mTabFilter
				.setOnFilterChangeListener(new FilterTabStrip.OnFilterChangeListener() {
					@Override
					public void onTabChange(int filterId, int position) {
						mTopFilterSerial = filterId;
						mTopFilterPosition = position;
						updateShowAllRow();
						launchLoader();
					}
				});

		// The selection is deferred through post instead of being set immediately.
		mTabFilter.post(new Runnable() {
			@Override
			public void run() {
				mTabFilter.setCurrentItem(mTopFilterPosition);
			}
		});
	}

	/**
	 * Add/remove the ShowAll row header
	 */
	private void updateShowAllRow() {
		// mAllView is null when the "all" row is hidden by configuration. The row is a ListView
		// header rather than a merge adapter piece, so it can be toggled without rebuilding the
		// adapter.
		if (mAllView != null) {
			if (mTopFilterSerial == -1) {
				mListView.addHeaderView(mAllView);
			} else {
				mListView.removeHeaderView(mAllView);
			}
		}
	}

	private void initListView() {
		mListView.setAdapter(mMergeAdapter);
		mListView.setEmptyView(getEmptyView());
	}

	/**
	 * Starts as GONE; ListView.setEmptyView then shows or hides it depending on whether the
	 * adapter is empty. The picture is hidden when getEmptyPictureDrawable returns null.
	 */
	private View getEmptyView() {
		View emptyMessageView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.empty_message, null);
		emptyMessageView.setVisibility(View.GONE);
		String emptyTitle = getEmptyTitle();
		TextView emptyTitleTV = (TextView) emptyMessageView
				.findViewById(R.id.empty_title);
		ViewUtil.setTvText(emptyTitleTV, emptyTitle);

		String emptySubtitle = getEmptySubtitle();
		TextView emptySubtitleTV = (TextView) emptyMessageView
				.findViewById(R.id.empty_subtitle);
		ViewUtil.setTvText(emptySubtitleTV, emptySubtitle);

		Drawable emptyPictureDrawable = getEmptyPictureDrawable();

		ImageView emptyPictureIV = (ImageView) emptyMessageView
				.findViewById(R.id.empty_picture);

		if (emptyPictureDrawable != null) {
			emptyPictureIV.setImageDrawable(emptyPictureDrawable);
		} else {
			emptyPictureIV.setVisibility(View.GONE);
		}

		return emptyMessageView;
	}

	/**
	 * Subclasses can override this and the two methods below to change the empty message.
	 */
	public String getEmptyTitle() {
		return this.getString(R.string.tba_title);
	}

	public String getEmptySubtitle() {
		return this.getString(R.string.tba_subtitle);
	}

	public Drawable getEmptyPictureDrawable() {
		return Theme.DrawableBuilder.with(getApplicationContext())
				.res(R.drawable.megaphone).build();
	}

	private void initGlobalViews() {
		mListView = (AzimovListViewWithAd) getView().findViewById(R.id.list);
	}

	protected void initGA() {
	}

	/**
	 * At top level (serial -1) the header is the "categories" semantics string. Otherwise, when
	 * two-line headers are enabled, the parent's name goes on the second line; a parent serial of
	 * 0 is treated as no parent, so that line gets null.
	 */
	protected void initHeader(MergeAdapter mergeAdapter, long categorySerial,
			Category category) {
		/*
		 * If top level, show categories header. Otherwise, show either a New 2
		 * lines header, or the old One line header.
		 */
		if (categorySerial == -1) {
			mergeAdapter.addView(ViewUtil.MakeSectionHeaderItem
					.with(getActivity(),
							Settings.getString(
									"SEMANTICS_detail_event_header_categories",
									getString(R.string.categories))).getView());
		} else {
			String categoryName = category.name();
			if (Settings.getBoolean("CONFIG_enable_subcategory_list_headers",
					false)) {
				long parentCategorySerial = Category
						.getParentSerial(getTableName(), categorySerial);

				String parentCategoryName = null;
				if (parentCategorySerial != 0) {
					parentCategoryName = Category.getName(getTableName(),
							parentCategorySerial);
				}

				mergeAdapter.addView(ViewUtil.makeListHeaderItem2Lines(
						getActivity(), categoryName, parentCategoryName));
			} else {
				mergeAdapter
						.addView(ViewUtil.MakeSectionHeaderItem.with(
								getActivity(), categoryName).getView());
			}
		}
	}

	/**
	 * Adds an "All <name>" row that selects this category with allLeaves true, so
	 * onCategorySelected always opens the list class for it.
	 */
	protected void initAllSubCategories(MergeAdapter mergeAdapter,
			final Category category) {
		if (!Settings.getBoolean("CONFIG_sub_category_list_hide_all_cell",
				false)) {
			mAllView = getActivity().getLayoutInflater().inflate(
					R.layout.row_1line, null, false);
			TextView allViewTitle = (TextView) mAllView
					.findViewById(R.id.title);

			ImageView thumbIV = (ImageView) mAllView
					.findViewById(R.id.thumbnail);

			if (Settings.getBoolean("CONFIG_show_category_row_thumbnail", true)) {
				thumbIV.setVisibility(View.VISIBLE);
				ImageUtil.populateImageView(getActivity(), thumbIV,
						category.picture_url(), this.getDefaultIcon());
			} else {
				thumbIV.setVisibility(View.GONE);
			}

			// For example, prefix "All" and name "Drinks" give "All Drinks"; an empty name leaves
			// the prefix alone.
			String prefix = getString(R.string.category_all_item_prefix);
			String categoryName = category.name();
			if (!TextUtils.isEmpty(categoryName)) {
				prefix += " " + categoryName;
			}
			allViewTitle.setText(prefix);
			applyAllTheme(allViewTitle);

			mAllView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (mOnSelectedListener != null) {
						mOnSelectedListener.onCategorySelected(
								category.serial(), true);
					}
				}
			});
			// mListView is already set by initGlobalViews, and the row is only attached while no
			// top filter is chosen.
			updateShowAllRow();
		}
	}

	private void applyAllTheme(TextView allViewTitle) {
		Context context = getApplicationContext();
		final CustomFont cf = CustomFont.getInstance(context);
		cf.applyfont(allViewTitle, Theme.getTextStyle(context,
				"category_list_all_textStyle",
				R.integer.category_list_all_textStyle));
	}

	/**
	 * Top-level "all" row; clicking it selects serial -1 with allLeaves false.
	 */
	protected void initAll(MergeAdapter mergeAdapter) {
		if (!Settings.getBoolean("CONFIG_category_list_hide_all_cell", false)) {
			mAllView = getActivity().getLayoutInflater().inflate(
					R.layout.row_1line, null, false);
			TextView allViewTitle = (TextView) mAllView
					.findViewById(R.id.title);

			ImageView thumbIV = (ImageView) mAllView
					.findViewById(R.id.thumbnail);

			// Both settings must be true, and the second one defaults to false, so by default this
			// row has no thumbnail.
			if (Settings.getBoolean("CONFIG_show_category_row_thumbnail", true)
					&& Settings.getBoolean(
							"CONFIG_show_category_row_all_thumbnail", false)) {
				thumbIV.setVisibility(View.VISIBLE);
				thumbIV.setImageDrawable(this.getDefaultIcon());
			} else {
				thumbIV.setVisibility(View.GONE);
			}
			View divider = mAllView.findViewById(R.id.divider);
			// Sets the divider height to the section header height; the float dimension is
			// truncated to an int.
			divider.getLayoutParams().height = Theme.GetDimension
					.with(Controller.getContext())
					.res(R.dimen.section_header_height).getDimensionFloat()
					.intValue();
			allViewTitle.setText(getAllText());
			applyAllTheme(allViewTitle);

			mAllView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (mOnSelectedListener != null) {
						mOnSelectedListener.onCategorySelected(-1, false);
					}
				}
			});
			updateShowAllRow();
		}
	}

	protected String getAllText() {
		return Settings.getString("SEMANTICS_category_all_cell_text",
				R.string.all);
	}

	/**
	 * The adapter starts without a cursor and is filled by swapCursor in onLoadFinished.
	 */
	protected void initCategories(MergeAdapter mergeAdapter) {
		mAdapter = new CategoryAdapter(getActivity(), null, mOnClickListener,
				getTableName());
		mergeAdapter.addAdapter(mAdapter);
	}

	/**
	 * Per the comments below, 1 marks loading and 0 marks loaded. restartLoader discards the
	 * previous load, so a filter change reloads with the new mTopFilterSerial.
	 */
	protected void launchLoader() {
		// loading state
		mListView.setEmptyState(1);
		getLoaderManager().restartLoader(LOADER_ADAPTER, null, this);
	}

	public void restart() {
		launchLoader();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		SqlCursorLoader loader = null;

		switch (id) {
		case LOADER_ADAPTER:
			// The serial is read from the Nav again rather than from the category field, and stays
			// -1 when it is absent. The loader is always asked for no extra filter and no
			// subcategories.
			long categorySerial = -1;
			Nav nav = getNav();
			if (nav != null) {
				String category = nav.getCategory();
				if (!TextUtils.isEmpty(category)) {
					categorySerial = Long.parseLong(category);
				}
			}
			loader = getCursorLoader(mTopFilterSerial, categorySerial, null,
					false);
			break;
		}

		return loader;
	}

	protected abstract SqlCursorLoader getCursorLoader(int selectedTopFilter,
			long category, String additionalFilter, boolean includeSubCategories);

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_ADAPTER:
			// With an empty cursor the list gets a blank MergeAdapter, so the headers and "all"
			// rows vanish and the empty view can show; otherwise the full merge adapter is
			// restored.
			if (!data.moveToFirst()) {
				mListView.setAdapter(new MergeAdapter());
			} else {
				mListView.setAdapter(mMergeAdapter);
			}

			mAdapter.swapCursor(data);

			// loaded state
			mListView.setEmptyState(0);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	protected abstract Drawable getDefaultIcon();

	protected abstract Class getCategoryListClass();

	protected abstract Class getListClass();

	protected abstract String getTableName();

	protected Category getCategoryFromSerial(long categorySerial) {
		return new Category(getTableName(), categorySerial);
	}

	/**
	 * A category without children, or any request for all leaves, opens the list class; otherwise
	 * it opens another category list. The serial travels as a string, so 42 is stored as "42" and
	 * parsed again by the next fragment's init.
	 */
	@Override
	public void onCategorySelected(long categorySerial,
			boolean allLeavesInCategory) {

		Category category = getCategoryFromSerial(categorySerial);
		Class activityClassName;

		if (!category.hasChildren(getApplicationContext())
				|| allLeavesInCategory) {
			activityClassName = getListClass();
		} else {
			activityClassName = getCategoryListClass();
		}

		Nav newNav = Nav.byClassName(activityClassName);
		newNav.setCategory("" + categorySerial);
		if (allLeavesInCategory) {
			newNav.setAllLeaves(true);
		}

		ReplaceInfoUtil.post(newNav);
	}
}
