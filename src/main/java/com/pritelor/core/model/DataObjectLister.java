/*
 * Provides the shared machinery that turns a subclass's query cursor into data objects. A subclass
 * supplies cursorForFilters, whose column 0 must be each row's uid. For sectioned lists, column 1
 * must also hold the section name. The list, map and sectioned builders iterate the cursor and
 * skip empty uids. They create each item through the helper's createWithUid, and they always close
 * the cursor themselves. A failure partway through is logged, and whatever was collected up to
 * that point is returned.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Generic lister of data objects.
 *
 */
public abstract class DataObjectLister {
    public enum Sort {
        SORT_NONE("none"),
        SORT_DEFAULT("default"),
        SORT_NAME("name"),
        SORT_DATE("date"),
        SORT_DISTANCE("distance"),
        SORT_TIME_FROM_NOW("time_from_now"),
        ;

        /**
         * The stored lowercase name is what toString returns; for example, SORT_TIME_FROM_NOW
         * prints as "time_from_now".
         */
        Sort(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

        private String mName;
    }

    public enum Section {
        SECTION_NONE,
        SECTION_DEFAULT,
        SECTION_NAME_INDEX,
        SECTION_NAME_INDEX_FIRST_LETTER,
        SECTION_ENTITY_NAME,
        SECTION_WHATSON,
    }

    /**
     * The helper acts as a prototype: its createWithUid builds every row's object.
     */
    public DataObjectLister(@NonNull DataObject helper) {
        mHelper = helper;
    }

    // cursor is the implementation-specific part
    @Nullable
    protected abstract Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section tableSection);

    /**
     * Always passes SECTION_NONE. The result is never actually null, because listForCursor returns
     * an empty array for a null cursor.
     */
    @Nullable
    public DataObject[] listForFilters(@Nullable FilterSet filters, Sort sort) {
        Cursor cursor = cursorForFilters(filters, sort, Section.SECTION_NONE);
        return listForCursor(cursor, false);
    }

    @NonNull
    public DataObject[] listForCursor(@Nullable Cursor cursor, boolean validateExistence) {
        ArrayList<DataObject> results = new ArrayList<DataObject>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);

                    // ERROR
                    if (uid == null || uid.length() == 0) {
                        Log.e(this, "Should never receive NULL uid");
                        continue;
                    }

                    if (validateExistence && !mHelper.existsInDb(uid)) {
                        continue;
                    }

                    DataObject obj;
                    obj = mHelper.createWithUid(uid);
                    results.add(obj);
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e(this, "listForCursor close", e);
                }
            }
        }

        return results.toArray(new DataObject[results.size()]);
    }

    @NonNull
    public SectionedList sectionedListForFilters(FilterSet filters, Sort sort, Section tableSection, String defaultSection) {
        return sectionedListForFilters(filters, sort, tableSection, defaultSection, null);
    }

    @NonNull
    public SectionedList sectionedListForFilters(FilterSet filters, Sort sort, Section tableSection, String defaultSection, DataObject sectionHelper) {
        Cursor cursor = cursorForFilters(filters, sort, tableSection);
        SectionedList results = new SectionedList();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);

                    // ERROR
                    if (uid == null || uid.length() == 0) {
                        Log.e(this, "Should never receive NULL uid");
                        continue;
                    }

                    // An empty section falls back to defaultSection. In first-letter mode,
                    // "Beacon" becomes "B". With a sectionHelper, the section string is used as a
                    // uid for a section object instead of a plain string.
                    String section = cursor.getString(1);

                    if (section == null || section.length() == 0) {
                        section = defaultSection;
                    }

                    if (tableSection == Section.SECTION_NAME_INDEX_FIRST_LETTER && section != null && section.length() > 0) {
                        section = section.substring(0, 1);
                    }

                    Object sectionObj = null;
                    if (section != null && section.length() != 0) {
                        if (sectionHelper == null) {
                            sectionObj = section;
                        } else {
                            sectionObj = sectionHelper.createWithUid(section);
                        }
                    }


                    // Rows with no section, including those where defaultSection is null or empty,
                    // are left out of the result entirely.
                    if (sectionObj != null) {
                        DataObject obj = mHelper.createWithUid(uid);
                        results.add(obj, sectionObj);
                    }
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e(this, "sectionedListForFilters close", e);
                }
            }
        }

        return results;
    }

    @NonNull
    public HashMap<String, DataObject> mapForFilters(@Nullable FilterSet filters) {
        // No sort is requested, because map order does not depend on row order.
        Cursor cursor = cursorForFilters(filters, Sort.SORT_NONE, Section.SECTION_NONE);
        return mapForCursor(cursor, false);
    }

    @NonNull
    public HashMap<String, DataObject> mapForCursor(@Nullable Cursor cursor, boolean validateExistence) {
        HashMap<String, DataObject> results = new HashMap<String, DataObject>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);

                    // ERROR
                    if (uid == null || uid.length() == 0) {
                        Log.e(this, "Should never receive NULL uid");
                        continue;
                    }

                    if (validateExistence && !mHelper.existsInDb(uid)) {
                        continue;
                    }

                    DataObject obj = mHelper.createWithUid(uid);
                    // A repeated uid replaces the earlier entry, so the map holds at most one
                    // object per uid.
                    results.put(uid, obj);
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e(this, "mapForCursor close", e);
                }
            }
        }

        return results;
    }



    /**
     * Each fragment begins with a space so subclasses can append it directly to a query string.
     */
    protected static final String _ORDER_BY = " ORDER BY";
    protected static final String _WHERE = " WHERE";
    protected static final String _AND = " AND";

    protected final DataObject mHelper;
}
