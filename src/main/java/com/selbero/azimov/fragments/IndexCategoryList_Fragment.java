package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * Fragment presenting a list of Index (event type) Categories
 *
 */
public class IndexCategoryList_Fragment extends AbsCategoryList_F {

    @Override
    protected String getTableName() {
        return IndexCategory.TABLE_NAME;
    }

    @Override
    protected Drawable getDefaultIcon() {
        return ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.INDEX);
    }

    @Override
    protected SqlCursorLoader getCursorLoader(int topFilterSerial, long categorySerial, String categoriesSaved, boolean addAllOption) {
        return IndexCategory.getAllIndexCategoriesCursorLoader(getActivity(), topFilterSerial, categorySerial, addAllOption, null);
    }

    @Override
    protected Class getCategoryListClass() {
        return IndexCategoryList_Fragment.this.getClass();
    }

    @Override
    protected Class getListClass() {
        return IndexList_Fragment.class;
    }

    @Override
    protected String getAllText() {
        return Settings.getString("SEMANTICS_index_category_all_cell_text", super.getAllText());
    }
}
