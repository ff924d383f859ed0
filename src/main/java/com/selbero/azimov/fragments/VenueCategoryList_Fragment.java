package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * Fragment presenting a list of Venue Categories
 *
 */
public class VenueCategoryList_Fragment extends AbsCategoryList_F {

    @Override
    protected String getTableName() {
        return VenueCategory.TABLE_NAME;
    }

    @Override
    protected Drawable getDefaultIcon() {
        return ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE);
    }

    @Override
    protected SqlCursorLoader getCursorLoader(int topFilterSerial, long categorySerial, String categoriesSaved, boolean addAllOption) {
        return VenueCategory.venueCategoriesCursorLoader(getActivity(), categorySerial, categoriesSaved, addAllOption);
    }

    @Override
    protected Class getCategoryListClass() {
        return VenueCategoryList_Fragment.this.getClass();
    }

    @Override
    protected Class getListClass() {
        return VenueList_Fragment.class;
    }

    @Override
    protected String getAllText() {
        return Settings.getString("SEMANTICS_venue_category_all_cell_text", super.getAllText());
    }
}
