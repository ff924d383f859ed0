package com.selbero.azimov.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.CategoryTabAdapter;
import com.selbero.azimov.pojo.CategoryViewCreator;
import com.selbero.azimov.util.PagerStripUtil;

/**
 * This is the header Tab that shows the tabs to select the schedule day or
 * events list category.
 */
public class FilterTabStrip extends CustomViewTabStrip {

	/**
	 * The last selected position from the view pager
	 */
	private int mLastSelectedPosition = -1;

	/**
	 * The listener for the tab change
	 */
	private OnFilterChangeListener onTabChangeListener;

	/**
	 * The adapter that shows the tabs
	 */
	private CategoryTabAdapter adapter;

	/**
	 * Instantiates a new filter tab strip.
	 * 
	 * @param context
	 *            the context
	 */
	public FilterTabStrip(Context context) {
		super(context);
		init();
	}

	/**
	 * Instantiates a new filter tab strip.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public FilterTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Instantiates a new filter tab strip.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public FilterTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Sets the tab listener
	 * 
	 * @param onTabChangeListener
	 *            the new filter change listener
	 */
	public void setOnFilterChangeListener(
			OnFilterChangeListener onTabChangeListener) {
		this.onTabChangeListener = onTabChangeListener;
	}

	/**
	 * Inits the view
	 */
	private void init() {
		// apply the view pager strip styles
		PagerStripUtil.stylePagerSlidingStrip(this);

		// set the minimum height
		setMinimumHeight(42);

		// specify the view creator
		setViewCreator(new CategoryViewCreator());

		// No tab padding and a zero-height indicator, so selection shows only through the tab
		// background selector.
		setTabPaddingLeftRight(0);
		setIndicatorHeight(0);

		// set the tab background
		setTabBackground(R.drawable.bg_selector_tabs);

		// create a view pager to back the strip
		ViewPager mViewPager = new ViewPager(getContext());

		// create the new adapter
		adapter = new CategoryTabAdapter();
		// This pager is created here only to back the strip. It holds the adapter that supplies
		// the tab count and serials.
		mViewPager.setAdapter(adapter);

		// set the view pager
		setViewPager(mViewPager);

		setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The listener is told on every selection, even of the current position. Only the
				// pager update and redraw below are skipped for a repeat.
				int tabSerial = adapter.getTabSerial(position);

				if (onTabChangeListener != null) {
					onTabChangeListener.onTabChange(tabSerial, position);
				}

				// block the call if the position is the same
				if (position != mLastSelectedPosition) {
					// Starts at -1, so the first selection, including position 0, always passes.
					mLastSelectedPosition = position;
					pager.setCurrentItem(position);

					// redraw the tabs
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// Do nothing
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Do nothing
			}
		});

		boolean fillViewPort = Settings.getBoolean(
				"CONFIG_tab_filter_fill", false);
		if (fillViewPort) {
			// Fill viewport and should-expand are exclusive here; should-expand applies only when
			// the setting is off.
			setFillViewport(fillViewPort);
		} else {
			setShouldExpand(true);
		}
	}

	/**
	 * Sets the current item for this category tab
	 * 
	 * @param pos
	 *            the position
	 */
	public void setCurrentItem(int pos) {
		// mLastSelectedPosition changes only in onPageSelected, not here.
		pager.setCurrentItem(pos);
	}

	/**
	 * Receives the tab serial from the adapter along with its position.
	 */
	public interface OnFilterChangeListener {

		/**
		 * Called when the selected tab changes
		 * 
		 * @param ID
		 *            the serial of the tab
		 * @param position
		 *            the position of the tab
		 */
		void onTabChange(int ID, int position);
	}

}
