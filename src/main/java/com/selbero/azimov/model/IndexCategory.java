package com.selbero.azimov.model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

/**
 * The index category utility
 */

public class IndexCategory extends Category {

    public static final String TABLE_NAME = "event_type_category";
    public static final String TYPE = "index_categories";

    public IndexCategory(long serial) {
        super(TABLE_NAME, serial);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getTypeShort() {
        return "etc";
    }

    /**
     * Get the index category name
     *
     * @param serialCategory the index category serial
     * @return the index category name
     */
    public static String getName(long serialCategory) {
        // Returns "" when no row has this serial.
        return db_ascii("SELECT name FROM " + TABLE_NAME + " WHERE serial=" + serialCategory, "");
    }

    /**
     * Get the parent category serial number
     *
     * @param serialCategory the category serial
     * @return the parent category serial number or 0
     */
    public static long getParentSerial(long serialCategory) {
        // 0 means the category has no parent, or the serial does not exist.
        return db_long("SELECT parent_ref FROM " + TABLE_NAME + " WHERE serial=" + serialCategory, 0);
    }

    /**
     * Get the parent category name if any
     *
     * @param serialCategory the serial category
     * @return the name or null
     */
    @Nullable
    public static String getParentName(long serialCategory) {
        long parentSerial = getParentSerial(serialCategory);
        if (parentSerial != 0) {
            return getName(parentSerial);
        }
        return null;
    }

    /**
     * Check if the index provides an index category
     *
     * @return true if at least a category has been configured
     */
    public static boolean hasCategory() {
        // True when the first serial read from the table is not empty, that is when at least one
        // category row exists.
        return !TextUtils.isEmpty(Database.getDB().getString("SELECT serial FROM " + TABLE_NAME));
    }

    /**
     * Return a cursor loader about index level categories
     *
     * @param context         the caller context
     * @param topFilterSerial the top filter serial, or 0 or less for none
     * @param categorySerial  the parent category serial or -1
     * @param addAllOption    whether to add an "all" entry when there is no top filter
     * @param extraWhere      additional where clause, may be null
     * @return the loader
     */
    public static SqlCursorLoader getAllIndexCategoriesCursorLoader(Context context, int topFilterSerial, long categorySerial, boolean addAllOption, String extraWhere) {

        String whereParentRef;
        if (categorySerial == -1) {
            // A top-level category may store its missing parent as NULL, 0 or an empty string, so
            // all three count.
            whereParentRef = " AND (cat.parent_ref IS NULL OR cat.parent_ref=0 OR cat.parent_ref = '')";
        } else {
            whereParentRef = " AND cat.parent_ref=" + categorySerial;
        }

        // The count column adds linked event types and child categories, so a category with only
        // sub-categories still counts as non-empty; "WHERE 1" lets every filter start with AND.
        String sql = "SELECT cat.serial AS _id, "
                + "count(links.event_type) + count(children.serial), "
                + "cat.name, "
                + "cat.picture_url, "
                + "IFNULL(cat.sort_order, 0) "
                + "FROM " + TABLE_NAME + " AS cat "
                + " LEFT JOIN event_type_event_type_category_links AS links ON cat.serial = links.event_type_category "
                + " LEFT JOIN " + TABLE_NAME + " AS children ON cat.serial = children.parent_ref "
                + " WHERE 1"
                + (topFilterSerial > 0 ? " AND (cat.top_filter_ref=" + topFilterSerial + " ) " : "")
                + whereParentRef
                + (extraWhere == null ? "" : extraWhere)
                + " GROUP BY cat.serial"
                + " ORDER BY 5 ASC, cat.name ASC";

        SqlQuery sqla = new SqlQuery();

        //add first item to the list manually
        if (addAllOption == true && topFilterSerial <= 0) {
            // The "All" row has _id -1, the total event count and sort order -1, so under ORDER BY
            // 5 it sorts before categories whose sort order is 0 or more.
            String baseSelect = "SELECT -1 as _id, "
                    + "(SELECT COUNT(serial) FROM event), "
                    + "'" + context.getString(R.string.all) + "' as name, '', -1";
            // An ORDER BY at the end of a UNION orders the combined result, so the "All" row is
            // sorted along with the categories.
            sql = baseSelect + " UNION " + sql;
        }

        sqla.sqlAppend(sql);
        return new SqlCursorLoader(context, sqla);
    }


    public String backgroundColor() {
        return getString("background_color");
    }

    public String textColor() {
        return getString("text_color");
    }

}// END class
