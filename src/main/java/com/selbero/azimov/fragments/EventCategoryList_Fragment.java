/*
 * Specialises the shared category list for event categories. It supplies the event_category table
 * name, an event placeholder icon, and a cursor loader built by EventCategory. It also gives the
 * text for the "all" cell, which can be overridden through a setting, and the classes to use for
 * nested category lists and for the event list.
 */
package com.selbero.azimov.fragments;

import android.graphics.drawable.Drawable;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

/**
 * Fragment presenting a list of Event Categories
 *
 */
public class EventCategoryList_Fragment extends AbsCategoryList_F {

    @Override
    protected String getTableName() {
        return "event_category";
    }

    @Override
    protected Drawable getDefaultIcon() {
        return ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.EVENT);
    }

    @Override
    protected SqlCursorLoader getCursorLoader(int topFilterSerial, long categorySerial, String categoriesSaved, boolean addAllOption) {
        return EventCategory.getEventCategoriesCursorLoaderForList(getActivity(), topFilterSerial, categorySerial, categoriesSaved, addAllOption, null);
    }

    @Override
    protected Class getCategoryListClass() {
        // Uses the runtime class, so a subclass of this fragment returns its own class rather than
        // EventCategoryList_Fragment.
        return EventCategoryList_Fragment.this.getClass();
    }

    @Override
    protected Class getListClass() {
        return EventList_Activity_Fragment.class;
    }

    @Override
    protected String getAllText() {
        // The base class text is passed as the second argument, the same way the other Settings
        // lookups pass their defaults.
        return Settings.getString("SEMANTICS_event_category_all_cell_text", super.getAllText());
    }
}
