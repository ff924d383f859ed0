package com.selbero.azimov.model;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsTabController;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.OnDetailListScrollEvent;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads the sections of a details screen over the tabs of its details display type
 * (details_display_tabs, linked by details_display.tabs_ref_uid). Without tabs, all the sections
 * are on a single tab. Each tab is a scroll view with a blank space for the header above the sections.
 */
public class DetailsTabControllerImpl implements DetailsTabController {

    private static final String TAG = DetailsTabControllerImpl.class.getSimpleName();

    private final Context mContext;
    private final String mDetailsDisplayType;

    /**
     * The tabs having sections, in order, with their sections
     */
    private final List<DetailsDisplayTab> mTabs = new ArrayList<DetailsDisplayTab>();
    private final List<List<DetailsSection>> mTabSections = new ArrayList<List<DetailsSection>>();

    private final SparseArray<View> mTabViews = new SparseArray<View>();

    /**
     * @param detailsDisplayType the details display type of the object shown
     */
    public DetailsTabControllerImpl(String detailsDisplayType) {
        mContext = Controller.getContext();
        mDetailsDisplayType = detailsDisplayType;
    }

    @Override
    public void indexSections(List<DetailsSection> sections) {
        mTabs.clear();
        mTabSections.clear();
        mTabViews.clear();

        List<DetailsDisplayTab> allTabs = DetailsDisplayTab.getTabsForDetailsDisplayType(mContext, mDetailsDisplayType);
        List<List<DetailsSection>> allSections = new ArrayList<List<DetailsSection>>();
        for (int i = 0; i < allTabs.size(); i++) {
            allSections.add(new ArrayList<DetailsSection>());
        }

        boolean haveTabRefs = !allTabs.isEmpty()
                && SqliteDB.fieldExists(Database.getDB(mContext), DetailsDisplay.TABLE_NAME, "tabs_ref_uid");
        List<DetailsSection> untabbed = new ArrayList<DetailsSection>();
        for (DetailsSection section : sections) {
            int tabIndex = haveTabRefs ? indexOfTab(allTabs, getTabSerial(section)) : -1;
            if (tabIndex >= 0) {
                allSections.get(tabIndex).add(section);
            } else {
                untabbed.add(section);
            }
        }

        for (int i = 0; i < allTabs.size(); i++) {
            if (!allSections.get(i).isEmpty()) {
                mTabs.add(allTabs.get(i));
                mTabSections.add(allSections.get(i));
            }
        }

        // sections without a tab go on the first tab
        if (!untabbed.isEmpty()) {
            if (mTabs.isEmpty()) {
                mTabs.add(new DetailsDisplayTab(-1, "", new ArrayList<DetailsDisplay.DisplayStyle>()));
                mTabSections.add(untabbed);
            } else {
                mTabSections.get(0).addAll(0, untabbed);
            }
        }
    }

    private long getTabSerial(DetailsSection section) {
        return Database.getDB(mContext).getInt(DetailsDisplay.TABLE_NAME, "tabs_ref_uid", "serial = ?",
                new String[]{String.valueOf(section.getId())}, null, null, null, -1);
    }

    private static int indexOfTab(List<DetailsDisplayTab> tabs, long tabSerial) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getSerial() == tabSerial) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getNumberOfTabs() {
        return mTabs.size();
    }

    /**
     * @return the tab name, followed by the count of the first section giving one
     */
    @Override
    public CharSequence getTabName(int position) {
        DetailsDisplayTab tab = mTabs.get(position);
        for (DetailsSection section : mTabSections.get(position)) {
            String count = section.hasTabExtras() ? section.getTabCount() : null;
            if (count != null && count.length() > 0) {
                return tab.getName() + " (" + count + ")";
            }
        }
        return tab.getName();
    }

    @Override
    public int getPositionByTabSerial(int tabSerial) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).getSerial() == tabSerial) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onTabSelected(int position) {
        if (position < 0 || position >= mTabSections.size()) {
            return;
        }
        for (DetailsSection section : mTabSections.get(position)) {
            section.onTabSelected();
        }
    }

    @Override
    public View getTabViewFor(int position, int dummyHeaderHeight) {
        View cached = mTabViews.get(position);
        if (cached != null) {
            if (cached.getParent() instanceof ViewGroup) {
                ((ViewGroup) cached.getParent()).removeView(cached);
            }
            return cached;
        }

        final AzimovScrollView scrollView = new AzimovScrollView(mContext);
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // room for the header drawn above the pager
        View dummyHeader = new View(mContext);
        content.addView(dummyHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dummyHeaderHeight));

        int sideMargin = Util.dpToPixel((int) Theme.GetDimension.with(mContext)
                .res(R.dimen.details_side_margin).getDimensionFloat().floatValue());

        for (DetailsSection section : mTabSections.get(position)) {
            View sectionView = section.createView();
            if (sectionView == null) {
                continue;
            }
            if (section.hasHeader()) {
                content.addView(ViewUtil.MakeSectionHeaderItem.with(mContext, section.getHeaderTitle())
                        .sidePadding(sideMargin).getView());
            }
            if (sectionView.getParent() instanceof ViewGroup) {
                ((ViewGroup) sectionView.getParent()).removeView(sectionView);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (section.hasPadding()) {
                params.setMargins(sideMargin, 0, sideMargin, 0);
            }
            content.addView(sectionView, params);
        }

        // the first tab moves the header while it scrolls
        if (position == 0) {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    BusProvider.post(new OnDetailListScrollEvent(scrollView.getScrollY()));
                }
            });
        }

        mTabViews.put(position, scrollView);
        return scrollView;
    }

    @Override
    public View getTabViewFromCache(int position) {
        return mTabViews.get(position);
    }
}
