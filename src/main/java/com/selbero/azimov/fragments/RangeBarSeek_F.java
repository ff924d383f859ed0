/*
 * Shows a two-thumb seek bar over the hours 0 to 24, built in code and added to a container from
 * the layout. While the user drags, the chosen range is written into a text view as "low - high".
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.view.RangeSeekBar;

/**
 * Displays a range seek bar to pick a range of hours.
 */
public class RangeBarSeek_F extends Azimov_F {

	public static final String TAG = "RangeBarSeek_F";

	private TextView mTimeRange;

	private Integer minRange = 0;

	private Integer maxRange = 24;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragments_rangebarseek, container, false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initDataset(Bundle savedInstanceState) {
		// Hours
		mTimeRange = (TextView) getView().findViewById(R.id.timerange);
		
		// The bar's bounds come from minRange and maxRange, which updateTimeRange also uses for
		// clamping.
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(minRange, maxRange, getActivity());
        // Reporting during the drag keeps the text updated continuously rather than only on
        // release.
        seekBar.setNotifyWhileDragging(true);
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void rangeSeekBarValuesChanged(Integer minValue, Integer maxValue, boolean isNew) {
				updateTimeRange(minValue, maxValue);
			}
		});

		//add RangeSeekBar to pre-defined layout
		ViewGroup layout = (ViewGroup) getView().findViewById(R.id.rangebarseek);
		layout.addView(seekBar);
		
	}
	
	/**
	 * Update the time range.
	 * @param low The low value.
	 * @param high The high value.
	 */
	private void updateTimeRange(Integer low, Integer high) {
		// When both thumbs sit on the same hour, the displayed range is widened by one hour so it
		// never shows a zero-length span. Example: 5 and 5 give "4 - 5", 0 and 0 give "0 - 1", and
		// 24 and 24 give "23 - 24". Only the text changes, not the bar's values.
		if (low.equals(high)) {
			if (low > minRange) {
				low = low - 1;
			} else if (high < maxRange) {
				high = high + 1;
			}
		}
		mTimeRange.setText((low) + " - " + (high));
	}
	

}
