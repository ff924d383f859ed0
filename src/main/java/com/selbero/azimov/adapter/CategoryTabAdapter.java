package com.selbero.azimov.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.model.TopFilter;

/**
 * Backs the FilterTabStrip: one page per top filter, the "all" entry first, in the order of
 * {@link TopFilter#getTopFilterSerials(boolean)}.
 */
public class CategoryTabAdapter extends PagerAdapter {

    private final int[] mSerials;
    private final String[] mNames;

    public CategoryTabAdapter() {
        mSerials = TopFilter.getTopFilterSerials(true);
        String[] names = TopFilter.getTopFilterNames(true, "top_filter", "ORDER BY serial");
        mNames = names != null ? names : new String[0];
    }

    /**
     * @return the serial of the top filter of the tab at the given position
     */
    public int getTabSerial(int position) {
        return mSerials[position];
    }

    @Override
    public int getCount() {
        return Math.min(mSerials.length, mNames.length);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mNames[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // the pager only backs the strip: its pages are never shown
        View page = new View(container.getContext());
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
