/*
 * Models one row of the venue_category table and offers static helpers that build category-list
 * SQL, count and list venues, and keep per-map-region category selections in preferences. An
 * instance is built from a serial only; name, picture URL and top filter reference are filled on
 * first use, when hydrate() runs HydrationQuery, whose onRow callback writes them into the
 * instance. venueCategoriesQuery is the core builder: it returns one row per child of a parent
 * (root categories for -1), optionally led by a synthetic "All" row, with leaf and selected-leaf
 * counts; the cursor and loader helpers wrap it. Selections are stored as a comma-joined list of
 * serials under a key that ends with the current map region serial, so getSelected and setSelected
 * read and write the region that is current at call time.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.SQLException;

public class VenueCategory extends Category {

    private static final String TAG = "VenueCategory";

    public static final String TYPE = "venue_categories";
    public static final String KEY_SERIAL = "venueCategorySerial";
    /**
     * Key prefix for the selection preference; getSelected and setSelected append the current map
     * region serial, so region 7 stores its list under this name followed by 7.
     */
    public static final String PREF_NAME = "com.selbero.azimov.model.VenueCategory.SELECTED";

    public static final String TABLE_NAME = "venue_category";
    /**
     * Column order (name, picture_url, top_filter_ref) must match indexes 0, 1 and 2 read in
     * HydrationQuery.onRow; ?1 is the first positional parameter and holds the category serial.
     */
    private static final String HYDRATION_QUERY_STRING = "SELECT " + "name, picture_url, top_filter_ref FROM venue_category WHERE serial = ?1";
    /**
     * Set only by HydrationQuery.onRow and read through top_filter_ref(), which hydrates first.
     */
    private int top_filter_ref_;

    public VenueCategory(long serial) {
        super(TABLE_NAME, serial);
    }

    @Override
    protected final void do_hydrate() {
        // Passes this instance as the target, so onRow casts it back to VenueCategory and writes
        // the fields directly.
        new HydrationQuery(HYDRATION_QUERY_STRING).run(this);
    }

    public static boolean isEmpty(Context ctx) {
        return venueCategoryCount(ctx) == 0;

    }

    public static int venueCategoryCount(Context ctx) {
        // Counts every row of venue_category with no WHERE clause, so subcategories are included
        // in the total.
        return Database.getDB(ctx).getInt(TABLE_NAME, "COUNT(*)", null, null, null, null, null, 0);
    }

    public static String getName(Context ctx, long serial) {
        // The serial is concatenated into the WHERE clause as a number; no placeholder is used.
        return Database.getDB(ctx).getString(TABLE_NAME, "name", "serial=" + serial, null, null, null, null, null);
    }

    public static long getParentSerial(long venueCategorySerial) {
        return getParentSerial(TABLE_NAME, venueCategorySerial);
    }

    /**
     * @return the top_filter_ref
     */
    public final int top_filter_ref() {
        // Hydrate before reading, otherwise the field still holds its default 0.
        hydrate();
        return top_filter_ref_;
    }

    @Override
    public String picture_url() {
        return getString("picture_url");
    }

    public String pinPictureUrl() {
        return getString("pin_picture_url");
    }

    public static Cursor venueCategoriesCursor(Context ctx, boolean allFirst) {
        // Passes -1 for both top filter and parent, so only root categories are returned, with no
        // preset filters.
        return venueCategoriesCursor(ctx, -1, -1, null, allFirst);
    }

    public static SqlCursorLoader venueCategoriesCursorLoader(Context ctx, long parentRef, String preSetFilters, boolean addAllOption) {
        // A null region serial leaves out the region joins in venueCategoriesQuery.
        return venueCategoriesCursorLoader(ctx, parentRef, preSetFilters, addAllOption, null);
    }

    public static SqlCursorLoader venueCategoriesCursorLoader(Context ctx, long parentRef, String preSetFilters, boolean addAllOption, Long regionSerial) {
        SqlQuery sql = venueCategoriesQuery(ctx, parentRef, preSetFilters, addAllOption, regionSerial);

        return new SqlCursorLoader(ctx, sql);
    }
    
    /**
     * Returns null when building or running the query throws; top_filter_ref only appears in the
     * logged error tag.
     */
    public static Cursor venueCategoriesCursor(Context ctx, int top_filter_ref, long parentRef, String preSetFilters, boolean allFirst) {
        Cursor cursor = null;
        try {
            SqlQuery sql = venueCategoriesQuery(ctx, parentRef, preSetFilters, allFirst, null);
            cursor = Database.getDB(ctx).query(sql);

        } catch (Throwable t) {
            Log.e(TAG + "venueCategoriesCursor(allFirst, " + top_filter_ref + ")", t.toString());
        }
        return cursor;
    }

    /**
     * Every row has eight columns: _id, venue count or -1, name, picture URL, sort order,
     * LEAF_COUNT, SELECTED_LEAF_COUNT and left image URL.
     */
    public static SqlQuery venueCategoriesQuery(Context ctx, long parentRef, String preSetFilters, boolean allFirst, Long regionSerial) {
        SqlQuery sql = new SqlQuery();

        if (allFirst) {
            // The "All" row supplies the same eight columns as the category SELECT, which UNION
            // requires; it has _id -1, the total venue count, sort order -1 and NULL leaf counts.
            sql.sqlAppend("SELECT -1 AS _id, (SELECT COUNT(serial) FROM venue), '" + ctx.getString(R.string.all) + "', '', -1, NULL, NULL, '' UNION ");
        }

        sql.sqlAppend("SELECT cat.serial AS _id, -1, cat.name, cat.picture_url, IFNULL(cat.sort_order, 0),");

        // Counts direct children of cat that have no children of their own, plus every grandchild
        // reached through a child that has children. Example: A has B (no children) and C, and C
        // has D and E, so A counts B, D and E, which is 3. The string leaves the subquery's
        // opening parenthesis unclosed on purpose.
        String venueCategoryLeafCountQuery = "(select count(1) from  venue_category c1 where ((c1.parent_ref = cat.serial and c1.serial not in (select parent_ref from venue_category)) or (c1.parent_ref in (select serial from  venue_category c1 where c1.parent_ref = cat.serial and c1.serial in (select parent_ref from venue_category))))";

        // Here the open subquery is closed unchanged.
        sql.sqlAppend(venueCategoryLeafCountQuery + ") AS LEAF_COUNT,");

        // Here one more WHERE condition is added before closing, so only leaves whose serial is in
        // the comma-separated preSetFilters are counted. Null becomes an empty IN list, which
        // matches nothing and yields 0.
        sql.sqlAppendFormat(venueCategoryLeafCountQuery + " AND c1.serial IN (%s)) AS SELECTED_LEAF_COUNT",
                preSetFilters == null ? "" : preSetFilters);

        // An empty string stands in when the column is missing from the table, which keeps the
        // column count at eight.
        sql.sqlAppend(SqliteDB.fieldExists(TABLE_NAME, "left_image_url") ? " , cat.left_image_url" : ", ''");
        sql.sqlAppend(" FROM venue_category cat");

        // Inner joins keep only categories with a venue in this region, attached either to the
        // category or to one of its direct children; a category with several such venues yields
        // several rows.
        if (regionSerial != null) {
            sql.sqlAppend(" LEFT JOIN venue_category sub_cat ON sub_cat.parent_ref = cat.serial");
            sql.sqlAppend(" JOIN venue v ON v.venue_category_ref=cat.serial OR v.venue_category_ref=sub_cat.serial");
            sql.sqlAppend(" JOIN venue_map_region_links vmrl ON vmrl.venue=v.serial AND vmrl.map_region=" + regionSerial);
        }

        // A constant true condition, so each following filter can start with AND.
        sql.sqlAppend(" WHERE 1 ");

        // -1 selects root categories, which store NULL or 0 as parent.
        if (parentRef == -1) {
            sql.sqlAppend(" AND (cat.parent_ref IS NULL OR cat.parent_ref=0)");
        } else {
            sql.sqlAppend(" AND cat.parent_ref=" + parentRef);
        }

        // GROUP BY 1 belongs to the category SELECT and folds rows multiplied by the region joins
        // back to one per category. ORDER BY applies to the whole UNION, so the "All" row is
        // sorted by its name like the others.
        sql.sqlAppend(" GROUP BY 1 ORDER BY 3,2 ASC");

        return sql;
    }

    public static SQLiteCursor venues(Context ctx, long venueCategorySerial) {
        SQLiteCursor cursor = null;
        try {

            // The default "1" leaves the filter a no-op when the serial is -1, meaning all venues.
            String venueCategoryFilter = "1";
            String topFilter = "1";

            if (venueCategorySerial != -1)
                venueCategoryFilter = "v.venue_category_ref=" + venueCategorySerial;

            // The second column repeats the requested serial as a string literal on every row;
            // returns null if the query throws.
            cursor = (SQLiteCursor) Database.getDB(ctx).query("SELECT DISTINCT(v.serial) AS _id, " + "'" + venueCategorySerial + "', " + "v.name_index FROM venue " +
                    "v WHERE " + venueCategoryFilter + " AND " + topFilter + " ORDER BY v.name");
        } catch (Throwable t) {
            Log.e(TAG + ".venues( " + venueCategorySerial + " )", t.toString());
        }
        return cursor;
    }

    /**
     * Lists only venues whose parent_ref is 0; -1 for either argument drops that filter. For
     * serial 5 and topFilterRef -1 the WHERE becomes v.parent_ref = 0 AND v.venue_category_ref=5
     * AND 1.
     */
    public static SQLiteCursor topLevelVenues(Context ctx, long venueCategorySerial, int topFilterRef) {
        SQLiteCursor cursor = null;
        try {

            String venueCategoryFilter = "1";
            String topFilter = "1";

            if (venueCategorySerial != -1)
                venueCategoryFilter = "v.venue_category_ref=" + venueCategorySerial;

            if (topFilterRef != -1)
                topFilter = "v.top_filter_ref = " + topFilterRef;

            cursor = (SQLiteCursor) Database.getDB(ctx).query("SELECT DISTINCT(v.serial) AS _id, " +
                    "'" + venueCategorySerial + "', " + "v.name_index FROM venue " +
                    "v WHERE v.parent_ref = 0 AND " + venueCategoryFilter + " AND " + topFilter + " ORDER BY v.name");
        } catch (Throwable t) {
            Log.e(TAG + ".venues( " + venueCategorySerial + " )", t.toString());
        }
        return cursor;
    }

    /**
     * Counts venues that reference this category directly, not those of its subcategories; returns
     * 0 if the query fails.
     */
    public int nbVenues(Context ctx) {
        int nb_venues = 0;
        try {
            SQLiteCursor data = (SQLiteCursor) Database.getDB(ctx).query("SELECT COUNT(serial) FROM venue WHERE venue_category_ref = " + serial());

            while (data.moveToNext()) {
                nb_venues = data.getInt(0);
            }

            data.close();
        } catch (Throwable t) {
            Log.e(TAG + "nbVenues()", t.toString());
        }

        return nb_venues;
    }

    /**
     * Walks root categories only (parentRef -1, no "All" row) and removes each
     * pref_venuefilter_<serial>_enable key that exists; returns early when the cursor is null.
     */
    public static void clearFiltersPreferences(Context ctx) {
        Prefs prefs = Prefs.getInstance();

        Cursor venueCategories = venueCategoriesCursor(ctx, false);
        if (venueCategories == null) {
            return;
        }

        while (venueCategories.moveToNext()) {
            long venueCategorySerial = venueCategories.getLong(0);
            String pref_venueFilterEnable = "pref_venuefilter_" + venueCategorySerial + "_enable";
            if (prefs.contains(pref_venueFilterEnable)) {
                prefs.remove(pref_venueFilterEnable);
            }
        }
    }

    public static Set<Long> getSelected(Context ctx) {
        Set<Long> categories = new HashSet<Long>();

        Prefs prefs = Prefs.getInstance();

        long regionSerial = MapRegion.getCurrentMapRegionSerial(ctx);
        // An empty string means nothing is selected for this region and yields an empty set.
        String prefString = prefs.get(PREF_NAME + regionSerial, "");

        if (prefString.length() > 0) {
            String[] ids = prefString.split(",");

            // Each comma-separated part is parsed as a Long, so "3,12" gives {3, 12}; a
            // non-numeric part throws NumberFormatException.
            for (String id : ids)
                categories.add(Long.valueOf(id));
        }

        return categories;
    }

    public static void clearSelection(Context ctx) {
        // An empty set joins to "", which getSelected reads back as an empty selection.
        setSelected(ctx, new HashSet<Long>());
    }

    public static void setSelected(Context ctx, Set<Long> categories) {
        Prefs prefs = Prefs.getInstance();
        // The order of the joined list follows the set's iteration order.
        String prefString = TextUtils.join(",", categories);

        long regionSerial = MapRegion.getCurrentMapRegionSerial(ctx);

        prefs.put(PREF_NAME + regionSerial, prefString);
    }

    public static boolean isSelected(Context ctx, long serial) {
        // Rereads and parses the stored list on each call.
        Set<Long> selectedCategories = getSelected(ctx);

        return selectedCategories.contains(serial);
    }

    // Inner Classes
    private static class HydrationQuery extends RowQuery {
        protected HydrationQuery(String queryString) {
            super(queryString);
        }

        @Override
        protected String signature(DataObject obj) {
            return "hydrate( " + obj.serial() + " )";
        }

        /**
         * Indexes follow HYDRATION_QUERY_STRING; the picture URL falls back to null through
         * SqliteDB.string.
         */
        @Override
        protected void onRow(DataObject o, Cursor row) throws SQLException {
            VenueCategory me = (VenueCategory) o;
            me.mName = row.getString(0);
            me.mPicture_url = SqliteDB.string(row, 1, null);
            me.top_filter_ref_ = row.getInt(2);
        }
    }
}
