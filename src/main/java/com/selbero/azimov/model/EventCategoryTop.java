package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.SQLException;

/**
 * Event categories
 */
public final class EventCategoryTop extends DataObject {

    private static final String TAG = "EventCategory";

    // Constant name of the table
    private static final String TABLE_NAME = "event_category";

    // The read-only hydration query
    static final RowQuery HYDRATE_QUERY = new RowQuery("SELECT name, picture_url, top_filter_ref, top_category FROM " + TABLE_NAME + " WHERE serial = ?1") {
        @Override
        protected String signature(DataObject o ) { return "hydrate( " + o.serial() + " )"; }
        @Override
        protected void onRow(DataObject o, Cursor c) throws SQLException {
            EventCategoryTop event_category = (EventCategoryTop) o;
            event_category.mName = c.getString(0);
            event_category.mPicture_url = SqliteDB.string(c, 1, null);
            event_category.top_filter_ref_ = c.getInt(2);
            event_category.top_category_ = c.getString(3);
        }
    };

    /**
     * Default constructor
     */
    public EventCategoryTop() {}

    /**
     * Build it
     * @param serial
     */
    public EventCategoryTop(long serial) {
        super(serial);
    }

    /**
     * The table name
     * @return
     */
    @Override
    public String getTableName(){ return TABLE_NAME; }

    /**
     * Hydrate
     */
    @Override
    protected final void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    // The top-filter
    private int top_filter_ref_;
    private String top_category_;

    public final int top_filter_ref() { hydrate(); return top_filter_ref_; }
    public final String top_category() { hydrate(); return top_category_; }
    
    //A description
    public String description() { return this.getString("description"); }

    //Picture url read straight from the table
    @Override
    public String picture_url() {
        // This queries the table directly instead of using the hydrated mPicture_url, and returns
        // null when nothing is found.
        return db_ascii("SELECT picture_url FROM " + TABLE_NAME + " WHERE serial = " + this.serial(),null);
    }

    /**
     * Get the event categories
     *
     * @param top_filter_serial
     * @return
     */
    public final Cursor event_categories( int top_filter_serial) {
        Cursor c = null;
        try {

            // The filter
            String filter = "1";
            // A top filter of -1 leaves the filter as "1", which matches every row.
            if ( top_filter_serial != -1 ) {
                filter = "top_filter_ref=" + top_filter_serial;
            }

            // Rows sort by top_category, then name, so rows with the same top category end up next
            // to each other.
            c = Database
                    .getDB()
                    .query(
                            "SELECT serial AS _id, top_category" +
                                    "  FROM " + TABLE_NAME + " WHERE " + filter +
                                    " ORDER BY top_category, name");
        } catch (Throwable t) {
            Log.e("EventCategory.event_categories( " + this.serial() + " )", t.toString());
        }

        return c;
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

            // COUNT returns one row. On error, the failure is logged and 0 is returned.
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
            // DISTINCT covers all three columns, so one top category can appear once per distinct
            // top_filter_ref, each time with its total count. This returns null on error.
            c = Database
                    .getDB()
                    .query(
                            "SELECT DISTINCT(ec.top_category), (SELECT COUNT(ecc.serial) FROM " + TABLE_NAME +
                                    " ecc WHERE ec.top_category=ecc.top_category) AS count, top_filter_ref FROM " + TABLE_NAME + " AS ec ORDER BY 1");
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
                    "SELECT name, serial FROM " + TABLE_NAME + " WHERE top_category LIKE '" + top_category.replace("'", "''")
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
            c = Database.getDB().query("SELECT serial FROM " + TABLE_NAME);
        } catch (Throwable t) {
            Log.e("EventCategory.event_categories_serial()", t.toString());
        }

        return c;
    }
    
}
