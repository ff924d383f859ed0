package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.listeners.BooleanRunnable;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.SQLException;

/**
 * Event categories
 */
public class EventCategory extends com.selbero.azimov.model.Category {

    private static final String TAG = "EventCategory";

    //The prefs name for the selected event categories
    public static final String PREF_NAME = "com.selbero.azimov.model.EventCategory.SELECTED";

    // Key for the db serial
    public static final String KEY_SERIAL = "eventCategorySerial";

    // Constant name of the table
    public static final String TABLE_NAME = "event_category";

    // The type
    public static final String TYPE = "event_categories";

    // The read-only hydration query
    static final RowQuery HYDRATE_QUERY = new RowQuery("SELECT name, picture_url, top_filter_ref FROM " + TABLE_NAME + " WHERE serial = ?1") {
        @Override
        protected String signature(DataObject o ) { return "hydrate( " + o.serial() + " )"; }
        @Override
        protected void onRow(DataObject o, Cursor c ) throws SQLException {
            // Columns are read by position, so their order must match the SELECT above. A null
            // picture_url stays null.
            EventCategory event_category = (EventCategory) o;
            event_category.mName = c.getString(0);
            event_category.mPicture_url = SqliteDB.string(c, 1, null);
            event_category.top_filter_ref_ = c.getInt(2);
        }
    };

    /**
     * Get the event category table name
     * @return
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    // The top-filter
    private int top_filter_ref_;

    /**
     * Build it
     * @param serial
     */
    public EventCategory(long serial) {
        super("event_category", serial);
    }

    /**
     * Fetch the parent serial
     * @param serial
     * @return
     */
    public static long getParentSerial( long serial ) {
        return Category.getParentSerial("event_category", serial);
    }


    /**
     * Toggle the selected state
     * @param context
     * @param categorySerial
     * @return
     */
    public static boolean toggleSelected( Context context, int categorySerial) {

        boolean state = false;
        // The return value is the state after the toggle: true means the category is now selected.
        if ( isSelected( context, categorySerial) ) {
            deselect(  context, categorySerial );
            state = false;
        } else {
            select( context, categorySerial);
            state = true;
        }

        return state;
    }

    /*
     * Clear the selection across all top-filters
     */
    public static void clearSelection(Context context ) {

        //delete for each top-filter
        for (int top_filter_serial : TopFilter.getTopFilterSerials(true)) {
            Prefs.getInstance().remove(getPrefNameKeyForTopFilterSerial(top_filter_serial));
        }

    }

    /**
     * Save the selection for the current top-filter
     * @param context
     * @param serialsArr
     */
    public static void setSelected( Context context, Set<Long> serialsArr) {
        // The set is stored as a comma-joined string: {4, 9} becomes "4,9", in HashSet order. An
        // empty set stores "", which getSelected reads back as no selection.
        String serials = TextUtils.join(",", serialsArr);
        Prefs.getInstance().put(getPrefNameKey(context), serials);
    }

    /**
     * Get the prefs key for the currently selected top-filter
     * @param context
     * @return
     */
    public static String getPrefNameKey(Context context) {
        return getPrefNameKeyForTopFilterSerial( TopFilter.getSelected(context));
    }

    /**
     * Get the prefs key for the given top-filter
     * @param top_filter_serial
     * @return
     */
    public static String getPrefNameKeyForTopFilterSerial( int top_filter_serial ) {
        // Selections are stored per top filter, so top filter 3 uses the key PREF_NAME followed by
        // "3", and switching top filters switches the whole selection.
        return PREF_NAME + top_filter_serial;
    }

    /**
     * Select the provided category
     * @param context
     * @param categorySerial
     */
    public static void select( Context context, long categorySerial) {

        // This is a read-modify-write on the current top filter's key, and the prefs are written
        // only when the set actually changes.
        Set<Long> selected = getSelected(context);

        if ( ! selected.contains(categorySerial)) {
            selected.add(categorySerial);
            EventCategory.setSelected(context, selected);
        }
    }

    /**
     * De-select the provided category
     * @param context
     * @param categorySerial
     */
    public static void deselect( Context context, long categorySerial) {

        Set<Long> selected = getSelected(context);

        if ( selected.contains(categorySerial)) {
            selected.remove(categorySerial);
            EventCategory.setSelected(context, selected);
        }
    }

    /**
     * The set of selected event category serials
     *
     * @param context
     * @return
     */
    public static Set<Long> getSelected( Context context) {

        HashSet<Long> selected = new HashSet<Long>();

        // This returns a fresh set each call, so changes to it persist only through setSelected.
        // An entry that is not a number makes Long.valueOf throw NumberFormatException.
        String serials = Prefs.getInstance().get( getPrefNameKey(context), "");

        if ( serials.length() > 0 ) {

            String[] serialsArr = serials.split(",");

            for ( String serial : serialsArr ) {
                selected.add( Long.valueOf(serial) );
            }

        }

        return selected;
    }

    /**
     * Check if an event category is selected
     * @param context
     * @param categorySerial
     * @return
     */
    public static boolean isSelected(Context context, long categorySerial) {
        Set<Long> selected = getSelected(context);
        // categorySerial is boxed to a Long here, which matches the stored elements. A boxed
        // Integer would never be equal to them.
        return selected.contains(categorySerial);
    }

    /**
     * Hydrate
     */
    @Override
    protected final void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    /**
     * Get the name
     * @param event_category_serial
     * @return
     */
    public static String getName( long event_category_serial ) {
        return getName( "event_category", event_category_serial);
    }

    /*
     * Check if any categories are in the database
     */
    public static boolean isEmpty(Context context ) {

        // The result comes through PrefsCache under the key "EventCategoryisEmpty". It is true
        // only when the count is exactly zero.
        return PrefsCache.getBoolean(context, "EventCategoryisEmpty", new BooleanRunnable() {
            @Override
            public boolean run() {
                return DataObject.db_double("SELECT COUNT(*) FROM event_category",  0.0d) == 0.0d;
            }
        });
    }

    //The top filter ref
    public final int top_filter_ref() { hydrate(); return top_filter_ref_; }

    //A description
    public String description() { return this.getString("description"); }

    //picture_url
    @Override
    public String picture_url() { return this.getString("picture_url");}

    //Background color
    public String backgroundColor() { return this.getString("background_color"); }

    //Text color
    public String textColor() { return this.getString("text_color"); }

    //event categories are never favorites
    @Override
    public boolean isFavorite() { return false; };

    //don't bother setting as favorite for event categories
    @Override
    public void setFavorite(Context context ) {};

    //don't bother removing as a favorite, for same reason as setFavorite(...)
    @Override
    public void removeFavorite(Context context ) { }

    /**
     * Get the event cat cursor loader
     *
     * @param context
     * @param top_filter_serial
     * @return
     */
    public static SqlCursorLoader getEventCategoriesCursorLoaderForList(Context context, int top_filter_serial,
                                                                        long parent_serial, String cat_filter_saved, boolean includeAllOption, String extra_event_category_join) {
        // The extra where
        String extra_where = "";
        SqliteDB db = Database.getDB(context);

        // Check if we have the field
        if ( SqliteDB.fieldExists(db, TABLE_NAME, "show_in_list")) {
            extra_where = " AND cat.show_in_list = 1";
        }

        return eventCategoriesCursorLoader(context, top_filter_serial, parent_serial, cat_filter_saved, includeAllOption, extra_where, extra_event_category_join, false, true);
    }

    /**
     * Get the event cat cursor loader
     *
     * @param context
     * @param top_filter_serial
     * @return
     */
    public static SqlCursorLoader getEventCategoriesCursorLoaderForFilter(Context context, int top_filter_serial,
                                                                          long parent_serial, String cat_filter_saved, boolean includeAllOption) {
        // The extra where
        String extra_where = "";
        SqliteDB db = Database.getDB(context);

        // Check if we have the field
        if ( SqliteDB.fieldExists(db, TABLE_NAME, "show_in_filters")) {
            extra_where = " AND cat.show_in_filters = 1";
        }

        return eventCategoriesCursorLoader(context, top_filter_serial, parent_serial, cat_filter_saved, includeAllOption, extra_where, null, true, false);
    }

    /**
     * Get a cursor loader for the event categories
     *
     * @param context
     * @param top_filter_serial
     * @return
     */
    private static SqlCursorLoader eventCategoriesCursorLoader(Context context,
                                                               int top_filter_serial, long parent_serial, String cat_filter_saved, boolean includeAllOption, String extra_where, String extra_event_category_join,
                                                               boolean add_nb_children, boolean add_nb_events) {

        // Build the query
        SqlQuery query = eventCategoriesQuery(context, top_filter_serial, parent_serial, cat_filter_saved,
                includeAllOption, extra_where, extra_event_category_join, add_nb_children, add_nb_events);

        // Return the loader
        return new SqlCursorLoader(context, query);
    }

    /**
     * The query
     * @param context
     * @param top_filter_serial
     * @return
     */
    private static SqlQuery eventCategoriesQuery( Context context, int top_filter_serial, long parent_serial,
                                                  String cat_filter_saved, boolean includeAllOption, String extra_where,
                                                  String extra_event_category_join, boolean add_nb_children, boolean add_nb_events) {

        // Build the query for the top filters table
        SqliteDB db = Database.getDB(context);
        boolean link_table_exists = SqliteDB.tableExists(db, "event_category_top_filter_links");

        if ( top_filter_serial != -1 && link_table_exists) {
            // With the link table present, the top-filter restriction is an inner join, so a
            // category shows only if it has a link row for that top filter. A serial of -1 applies
            // no top-filter restriction at all.
            extra_event_category_join = ( (extra_event_category_join == null ) ?
                    "" : extra_event_category_join) + " JOIN event_category_top_filter_links" +
                    " ON event_category_top_filter_links.event_category"
                    + " = cat.serial AND event_category_top_filter_links." +
                    "top_filter = " + top_filter_serial;
        }

        // Filter on the top filter column only when the link table is missing
        String filter_by_top_filter = "";
        // The top_filter_ref column is used only as the fallback when the link table is absent, so
        // the two restrictions never both apply.
        if ( ! link_table_exists && top_filter_serial != -1 ) {
            filter_by_top_filter = " AND (cat.top_filter_ref=" + top_filter_serial + ") ";
        }

        // Build the filter options
        String filter_category = "";
        // A parent of -1 selects root categories, where a parent_ref of NULL and a parent_ref of 0
        // both count as no parent.
        if ( parent_serial == -1) {
            filter_category = " AND (cat.parent_ref IS NULL OR cat.parent_ref=0)";
        } else {
            filter_category = " AND cat.parent_ref=" + parent_serial;
        }

        // Add the All option
        String all_option_sql = "SELECT -1 as _id, (SELECT COUNT(serial) FROM event), '" + context.getString(R.string.all) + "' as name, '', -1, 0, ''";

        // Include the number of children
        String children_concat = " 0";
        if ( add_nb_children ) {
            children_concat = "group_concat(child.serial) as children";
        }

        // GROUP BY cat.serial folds the rows multiplied by the LEFT JOINs back to one per
        // category. count(links.event) skips the NULLs from categories without events, so those
        // show 0. ORDER BY 5 is the IFNULL sort order, with name as the tie-breaker.
        String sql = "SELECT cat.serial AS _id," +
                ( add_nb_events ? " count(links.event) as num_events," : "0 as num_events,")
                + " cat.name," +
                " cat.picture_url," +
                " IFNULL(cat.sort_order, 0)"
                + ","+ children_concat+ (SqliteDB.fieldExists("event_category", "left_image_url") ? " , cat.left_image_url" : ", ''") 
                + " FROM " + EventCategory.TABLE_NAME + " AS cat "+
                (add_nb_events ? " LEFT JOIN event_event_category_links AS links ON cat.serial = links.event_category " : "" ) +
                (add_nb_children ? " LEFT JOIN event_category AS child ON child.parent_ref = cat.serial " : "") +
                (extra_event_category_join == null ? "" : extra_event_category_join) + " WHERE 1 " + filter_by_top_filter + filter_category +
                extra_where +
                " GROUP BY cat.serial" +
                " ORDER BY 5 ASC, cat.name ASC";

        // Create the SqlQuery and return
        SqlQuery query = new SqlQuery();

        if ( includeAllOption ) {

            // Add the all option
            sql = all_option_sql + " UNION " + sql;
        }

        // Return the query
        query.sqlAppend(sql);
        return query;
    }

    /**
     * Get the event categories cursor
     *
     * @param in_serials
     * @return
     */
    public static Cursor eventCategoriesForSerials(String in_serials) {
        return Database
                .getDB()
                .query(
                        "SELECT serial AS _id, name  FROM event_category WHERE serial"
                                + " in (" + in_serials + ")  ORDER BY name");
    }

    /**
     * Get the number of event types linked to this category
     *
     * @return
     */
    public final int event_categories_types() {
        int nb_event_types = 0;
        try {
            Cursor c = Database
                    .getDB()
                    .query(
                            "SELECT COUNT(event_type) FROM event_categories_types_link WHERE event_category = "
                                    + this.serial());

            // COUNT yields a single row; the loop just keeps that value. Any error is logged and 0
            // is returned.
            while (c.moveToNext()) {
                nb_event_types = c.getInt(0);
            }

            c.close();
        } catch (Throwable t) {
            Log.e("EventCategory.event_categories_types( " + this.serial() + " )", t.toString());
        }

        return nb_event_types;
    }

    /**
     * Get the distinct event category top categories
     *
     * @return
     */
    public final Cursor event_categories_top() {
        Cursor c = null;
        try {
            c = Database
                    .getDB()
                    .query(
                            "SELECT DISTINCT(ec.top_category), (SELECT COUNT(ecc.serial) FROM event_category ecc WHERE ec.top_category=ecc.top_category) AS count, top_filter_ref FROM event_category AS ec ORDER BY 1");
        } catch (Throwable t) {
            Log.e("EventCategory.event_categories_top()", t.toString());
        }

        return c;
    }

    /**
     * Get the event category names within a given top category
     *
     * @param top_category
     * @return
     */
    public final Cursor event_categories_name(String top_category) {
        Cursor c = null;
        try {
            // Escape quotes so the value stays inside the SQL literal
            c = Database.getDB().query(
                    "SELECT name, serial FROM event_category WHERE top_category LIKE '" + top_category.replace("'", "''")
                            + "' ORDER BY 1");
        } catch (Throwable t) {
            Log.e("EventCategory.event_categories_name()", t.toString());
        }

        return c;
    }

    /**
     * Query all event categories but only return their serial ids
     *
     * @return A cursor with only the serial id from the event categories
     */
    public final Cursor event_categories_serial() {
        Cursor c = null;
        try {
            // This returns null on error, and the caller must check for null and close the cursor.
            c = Database.getDB().query("SELECT serial FROM event_category");
        } catch (Throwable t) {
            Log.e("EventCategory.event_categories_serial()", t.toString());
        }

        return c;
    }

}
