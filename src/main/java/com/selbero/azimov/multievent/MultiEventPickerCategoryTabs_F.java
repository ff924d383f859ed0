package com.selbero.azimov.multievent;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;

import com.selbero.azimov.MultiEventPickerCategory_Activity;
import com.selbero.azimov.fragments.MultiEventPickerCategory_F;
import com.selbero.azimov.model.baseDb.CachePidTable;

/**
 * The tabs of one catalogue category: each lists the category's events in the order that the tab names
 */
public class MultiEventPickerCategoryTabs_F extends MultiEventPickerMainTabs_F {

    @Override
    protected PagerAdapter getNewPagerAdapter() {
        return new MultiEventPickerPagerAdapter(getChildFragmentManager(), mTabNames, mContext) {

            @Override
            public Fragment getItem(int position) {
                CachePidTable.SORT order = CachePidTable.SORT.DATE;
                for (CachePidTable.SORT sort : CachePidTable.SORT.values()) {
                    if (sort.getDisplayName().equals(mTabNames[position])) {
                        order = sort;
                    }
                }
                return MultiEventPickerCategory_F.newInstance(
                        getArguments().getInt(MultiEventPickerCategory_Activity.EXTRA_CATEGORY, -1), order);
            }
        };
    }
}
