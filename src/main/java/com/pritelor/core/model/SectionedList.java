/*
 * Groups DataObjects into sections keyed by a uid and exposes them both by section and row and as
 * one flat list in which each Section object is followed by its rows. add finds or creates the
 * section for a data key, appends the row, and drops the cached flat list, which getCount and get
 * rebuild lazily. getSectionForPosition and getPositionForSection convert between flat positions
 * and section indexes, counting one header slot per section.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/*
   "flattens" the section data: provides access to sections as well as mapping to linear indices
   based on them
 */


public class SectionedList {
    /**
     * Sections in the order their keys were first added; rows keep their insertion order inside
     * each section.
     */
    private ArrayList<Section>          mSections = new ArrayList<>();
    private HashMap<String, Section>    mSectionLookup = new HashMap<>();
    /**
     * Null means stale; every add clears it and the next linear access rebuilds it.
     */
    private ArrayList<Object>           mLinearList;

    // -----------------------------------------------------------------------------------------------
    // section based api
    // -----------------------------------------------------------------------------------------------

    public int getSectionCount() {
        return mSections.size();
    }

    @Nullable
    public DataObject get(int sectionIndex, int rowIndex) {
        // Expects a non-negative sectionIndex; an index at or past the section count gives null.
        Section section = (mSections.size() > sectionIndex) ? mSections.get(sectionIndex) : null;
        return (section == null) ? null : section.getRow(rowIndex);
    }

    // -----------------------------------------------------------------------------------------------
    // linear api
    // -----------------------------------------------------------------------------------------------

    private void updateLinearList() {
        if (mLinearList == null) {
            mLinearList = new ArrayList<>();

            int sectionCount = mSections.size();
            for(int i=0;i<sectionCount;i++) {
                // Each section is placed before its rows, so sections holding 2 and 3 rows give 7
                // entries: header, 2 rows, header, 3 rows.
                mLinearList.add(mSections.get(i));
                mLinearList.addAll(mSections.get(i).mRows);
            }
        }
    }

    public int getCount() {
        if (mLinearList == null) {
            updateLinearList();
        }
        return mLinearList.size();
    }

    @Nullable
    public Object get(int index) {
        if (mLinearList == null) {
            updateLinearList();
        }
        // Positions past the end give null.
        return (index < mLinearList.size()) ? mLinearList.get(index) : null;
    }

    public int getSectionForPosition(int index) {
        int section = 0;
        int position = 0;
        int sectionCount = mSections.size();
        for(int s=0;s<sectionCount;s++) {
            position += (mSections.get(s).getRowCount() + 1);
            // With sections of 2 and 3 rows, index 4 passes the first section's end of 3, then
            // stops at 7 and returns 1; an index beyond every section returns the section count.
            if (position > index) {
                break;
            }
            section++;
        }
        return section;
    }

    public int getPositionForSection(int section) {
        int index = 0;
        if (section < mSections.size()) {
            for (int s=0;s<section;s++) {
                // Sums each earlier section's rows plus its header, so section 1 after a 2-row
                // section starts at 3; an out-of-range section returns 0.
                index += mSections.get(s).getRowCount() + 1;
            }
        }
        return index;
    }

    @NonNull
    public Object[] getSections() {
        return mSections.toArray();
    }

    // -----------------------------------------------------------------------------------------------
    // add API
    // -----------------------------------------------------------------------------------------------

    public void add(DataObject obj, Object data) {
        if (obj == null) {
            Log.e(this,"tried adding null object");
        } else if (data == null) {
            Log.e(this,"tried adding null section");
        } else {
            // The same key puts rows in the same section, and the first data object seen for that
            // key becomes the section's object.
            String uid = Section.uid(data);
            Section section = mSectionLookup.get(uid);
            if (section == null) {
                section = new Section(data);
                mSections.add(section);
                mSectionLookup.put(uid,section);
            }
            section.addRow(obj);
            mLinearList = null;
        }
    }

    @NonNull
    public HashMap<String, DataObject[]> mapHack() {
        HashMap<String, DataObject[]> sections = new HashMap<>();
        int sectionCount = mSections.size();
        for (int s=0;s<sectionCount;s++) {
            Section section = mSections.get(s);
            // Keyed by each section's display text, so two sections with the same text share one
            // key and the later one replaces the earlier.
            sections.put(section.toString(), section.mRows.toArray(new DataObject[section.mRows.size()]));
        }
        return sections;
    }

    // -----------------------------------------------------------------------------------------------
    // our dirty little secret
    // -----------------------------------------------------------------------------------------------

    public static class Section {
        @NonNull private final Object mObj;
        private final ArrayList<DataObject> mRows = new ArrayList<>();

        Section(@NonNull Object obj) {
            mObj = obj;
        }

        @Override
        public String toString() {
            // A DataObject section shows its name; any other object shows its string form.
            return (mObj instanceof DataObject) ? ((DataObject)mObj).getName() : mObj.toString();
        }

        public static String uid(@NonNull Object obj) {
            // DataObjects group by uid, so two distinct objects with the same name still form
            // separate sections.
            return (obj instanceof DataObject) ? ((DataObject)obj).getUid() : obj.toString();
        }

        public String uid() {
            return uid(mObj);
        }

        public Object getObj() {
            return mObj;
        }

        public int getRowCount() {
            return mRows.size();
        }

        public DataObject getRow(int index) {
            return (index < mRows.size()) ? mRows.get(index) : null;
        }

        public void addRow(DataObject obj) {
            mRows.add(obj);
        }
    }
}
