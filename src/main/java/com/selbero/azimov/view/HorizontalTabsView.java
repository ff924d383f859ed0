package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.CustomFont;

import java.util.ArrayList;

/**
 * A row of button tabs where the selected tab is the one that is disabled. Besides
 * mSelectedTabIndex, the enabled state is the only record of selection.
 */
public class HorizontalTabsView extends LinearLayout {
	private int mSelectedTabIndex; // Upon the first draw of the view, the first
									// tab is selected
	private final ArrayList<View> mTabs;
	private Context mContext;
	private LayoutParams mTabLayoutParams;
	private android.view.View.OnClickListener mTabOnClickListener;
	private OnTabSelectedListener mListener;

	public interface OnTabSelectedListener {

		/**
		 * Handle tab selected.
		 * 
		 * @param button
		 *            the button
		 * @param id
		 *            the id
		 */
		void onTabSelected(View button, int id);
	}

	/**
	 * Instantiates a new horizontal tabs view.
	 * 
	 * @param context
	 *            the context
	 */
	public HorizontalTabsView(Context context) {
		super(context);
		mTabs = new ArrayList<View>();
		mSelectedTabIndex = 0;
		constructorSetup(context);
	}

	/**
	 * Instantiates a new horizontal tabs view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public HorizontalTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTabs = new ArrayList<View>();
		mSelectedTabIndex = 0;
		constructorSetup(context);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// when disabling, remember the selected tab so it stays disabled on
		// re-enabling
		for (int i = 0; i < getChildCount(); i++) {
			// Disabling records the index of the currently disabled child (the last one if there
			// are several) before disabling all. Enabling then re-enables all but that index, so
			// the selection survives. If no child is disabled, the old index is kept.
			View v = getChildAt(i);

			if (!enabled) {
				if (!v.isEnabled())
					mSelectedTabIndex = i;
				v.setEnabled(false);
			} else {
				if (mSelectedTabIndex != i)
					v.setEnabled(true);
			}
		}
	}

	@Override
	public void setClickable(boolean isClickable) {
		super.setClickable(isClickable);

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// Clickability is applied to every child as well as the row.
			v.setClickable(isClickable);
		}
	}

	/**
	 * Constructor setup.
	 * 
	 * @param context
	 *            the context
	 */
	private void constructorSetup(Context context) {
		mContext = context;
		initTabLayoutParams();
		initTabOnClickListener();
	}

	public void setOnTabSelectedListener(
			final OnTabSelectedListener onTabSelectedListener) {
		mListener = onTabSelectedListener;
	}

	/**
	 * Init tab layout params.
	 */
	private void initTabLayoutParams() {
		mTabLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Weight 1 on wrap-content tabs splits the spare width equally. All tabs share this one
		// LayoutParams object, so changing it changes every tab.
		mTabLayoutParams.weight = 1;
	}

	/**
	 * Inits the tab on click listener
	 */
	private void initTabOnClickListener() {
		mTabOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clicked tab is disabled and bold to mark it selected; all others are enabled
				// and normal. The tag must be the Integer set in addTextTab.
				v.setEnabled(false);
				// Every tab must be a TextView for this cast; Button is one.
				CustomFont.getInstance(getContext()).applyfont((TextView) v,
						Typeface.BOLD);
				for (View view : mTabs) {
					if (!view.equals(v)) {
						view.setEnabled(true);
						CustomFont
								.getInstance(getContext())
								.applyfont((TextView) view, Typeface.NORMAL);
					}
				}

				if (mListener != null)
					mListener.onTabSelected(v, (Integer) v.getTag());
			}
		};
	}

	/**
	 * Add a tab to the tab view.
	 * 
	 * @param ID
	 *            the tab id
	 * @param name
	 *            the tab title
	 * @param selected
	 *            whether the tab is selected
	 */
	public void addTextTab(int ID, String name, boolean selected) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		Button button = (Button) inflater.inflate(R.layout.tab_button, this,
				false);

		button.setTag(Integer.valueOf(ID));
		button.setLayoutParams(mTabLayoutParams);
		button.setTextAppearance(mContext, R.style.tabbar_button_model_text);
		button.setOnClickListener(mTabOnClickListener);
		button.setText(name);
		// A selected tab starts disabled.
		button.setEnabled(!selected);

		mTabs.add(button);
		addView(button);
		// Only the first disabled tab stays selected, and later ones are re-enabled. Adding two
		// tabs with selected true keeps the first one selected.
		updateTabs();
	}

	/**
	 * Update tabs.
	 */
	private void updateTabs() {
		int numTabs = mTabs.size();
		boolean hasFoundSelectedTab = false;
		for (int i = 0; i < numTabs; i++) {
			View tab = mTabs.get(i);
			tab.setBackgroundResource(R.drawable.vpi_tab);

			if (!hasFoundSelectedTab && !tab.isEnabled()) {
				hasFoundSelectedTab = true;
				mSelectedTabIndex = i;
				CustomFont.getInstance(getContext()).applyfont((TextView) tab,
						Typeface.BOLD);
			} else {
				tab.setEnabled(true);
				CustomFont.getInstance(getContext()).applyfont((TextView) tab,
						Typeface.NORMAL);
			}
		}
	}

	/**
	 * Sets the selected tab.
	 * 
	 * @param serial
	 *            the new selected tab
	 */
	public void setSelectedTab(int serial) {
		for (View v : mTabs) {
			// If no tag matches, every tab is enabled and none is selected. Fonts and
			// mSelectedTabIndex are left unchanged.
			if (v.getTag().equals(serial)) {
				v.setEnabled(false);
			} else {
				v.setEnabled(true);
			}
		}
	}

	/**
	 * Sets the selected first tab.
	 * 
	 * @return the id of the first tab, or -1 if there are no tabs
	 */
	public int setSelectedFirstTab() {
		int i = 0;
		int serial = -1;
		for (View v : mTabs) {
			// The first tab in insertion order is selected. With no tabs, nothing changes and -1
			// is returned.
			if (i++ == 0) {
				serial = (Integer) v.getTag();
				v.setEnabled(false);
			} else {
				v.setEnabled(true);
			}
		}
		return serial;
	}

	/**
	 * Removes all tabs
	 */
	public void removeAllTabs() {
		// mSelectedTabIndex keeps its old value.
		mTabs.clear();
		removeAllViews();
	}
}
