package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.model.TopFilter;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.view.FilterTabStrip;

/**
 * Bar of the top filters; selecting one stores it as the current top filter and
 * tells the listeners ({@link TopFilter.TopFilterChanged}).
 */
public class TopFilter_F extends Azimov_F {

    private static final String TAG = TopFilter_F.class.getSimpleName();

    /**
     * @param position tab position, the first one being "all"
     * @return the top filter serial shown at position, {@link TopFilter#ALL_SERIAL} if none
     */
    public static int getSerialFromPosition(int position) {
        int[] serials = TopFilter.getTopFilterSerials(true);
        if (position >= 0 && position < serials.length) {
            return serials[position];
        }
        return TopFilter.ALL_SERIAL;
    }

    /**
     * @return the tab position of a top filter serial, 0 ("all") if not found
     */
    public static int getPositionFromSerial(int serial) {
        int[] serials = TopFilter.getTopFilterSerials(true);
        for (int i = 0; i < serials.length; i++) {
            if (serials[i] == serial) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FilterTabStrip tabStrip = new FilterTabStrip(getActivity());
        tabStrip.setOnFilterChangeListener(new FilterTabStrip.OnFilterChangeListener() {
            @Override
            public void onTabChange(int filterSerial, int filterPosition) {
                if (filterSerial != TopFilter.getSelected(getApplicationContext())) {
                    TopFilter.select(getApplicationContext(), filterSerial);
                    BusProvider.post(new TopFilter.TopFilterChanged());
                }
            }
        });
        final int position = getPositionFromSerial(TopFilter.getSelected(getActivity()));
        tabStrip.post(new Runnable() {
            @Override
            public void run() {
                tabStrip.setCurrentItem(position);
            }
        });
        return tabStrip;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }
}
