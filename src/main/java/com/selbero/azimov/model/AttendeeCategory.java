package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.SQLException;

/**
 * Category for Attendees
 */
public class AttendeeCategory extends DataObject {
    /**
     * the TAG for this class
     */
    private static final String TAG = AttendeeCategory.class.getSimpleName();

    /**
     * The table name
     */
    private static final String TABLE_NAME = "attendees.attendee_category";

    /**
     * Attendee Category to Attendee link table
     */
    static final String LINKS_TABLE_NAME = "attendees.attendee_category_links";

    /**
     * Data type for JSON sync
     */
    public static final String TYPE = "attendee_category";

    /**
     * Constructor
     *
     * @param serial the serial
     */
    public AttendeeCategory(long serial) {
        // Only the serial is stored here; the title is read later by HYDRATE_QUERY.
        super(serial);
    }

    /**
     * Do the hydrate
     */
    @Override
    protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
    }

    /**
     * Get the json type
     *
     * @see DataObject#getType()
     */
    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Get the table name
     *
     * @see DataObject#getTableName()
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Set the <code>name</code> for the given category
     *
     * @param name the name to set
     */
    public void setName(String name) {
        // Also marks the object hydrated, because the name is now set directly rather than loaded
        // by HYDRATE_QUERY.
        mHydrated = true;
        mName = name;
    }

    @Override
    public String toString() {
        return name();
    }

    @Override
    public boolean equals(final Object obj) {
        // Two categories are equal only when they are of the same class and have the same serial.
        // The name takes no part in this.
        if (this != obj) {
            if (obj == null || this.getClass() != obj.getClass()) {
                return false;
            } else {
                final DataObject other = (DataObject) obj;
                return !(mSerial != other.mSerial);
            }
        } else {
            return true;
        }
    }

    /**
     * Get the category for an attendee
     *
     * @param attendee_serial the serial of the attendee to check for
     * @return the AttendeeCategory or null if none
     */
    public static AttendeeCategory getCategoryForAttendee(Context context, int attendee_serial) {
        // Returns null both when the attendee database cannot be attached and when no category
        // matches, so callers cannot tell the two cases apart.
        if (!AttendeeApi.getInstance().attachDB(context, false)) {
            return null;
        }

        AttendeeCategory cat = null;

        SqlQuery query = new SqlQuery();
        // Only active categories match. If the attendee is linked to several, only the first row
        // the database returns is used.
        query.sqlAppend("SELECT ac.serial as _id, ac.title FROM " + TABLE_NAME + " ac " + "JOIN " + LINKS_TABLE_NAME
                + " acl ON acl.category = ac.serial " + "AND acl.attendee = ? AND ac.active = 1");
        query.sqlArgsAppend(Integer.toString(attendee_serial));

        SqliteDB db = Database.getDB(context);
        Cursor cursor = db.query(query);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The result holds only the serial; its title comes from hydration, not from this
                // cursor.
                cat = new AttendeeCategory(cursor.getInt(0));
            }

            cursor.close();
        }

        return cat;
    }

    /**
     * Return all of the available categories
     *
     * @return the list of AttendeeCategory elements
     */
    public static List<AttendeeCategory> getAllCategories(Context context) {
        Cursor cursor = null;
        try {
            // If the database cannot be attached, the loader is null and this call throws. The
            // catch logs it and the method returns an empty list instead of null.
            cursor = getCategoriesCursorLoader(context).loadInBackground();
        } catch (Exception e) {
            Log.e(TAG, "getAllCategories", e);
        }

        final List<AttendeeCategory> ret;
        if (cursor != null) {
            final int num_recs = cursor.getCount();
            ret = new ArrayList<AttendeeCategory>(num_recs);
            // The cursor starts before the first row, so moveToNext visits every row in the
            // loader's sort_order, title order.
            while (cursor.moveToNext()) {
                ret.add(new AttendeeCategory(cursor.getInt(0)));
            }
            cursor.close();
        } else {
            ret = new ArrayList<AttendeeCategory>();
        }

        return ret;
    }

    /**
     * Returns boolean for whether or not there is more than one category
     *
     * @return true if there is more than 1 category, false otherwise
     */
    public static boolean atLeastTwoCategory(Context context) {

        // False when there is no loader, when loading fails, or when zero or one category passes
        // the filters.
        boolean retval = false;
        SqlCursorLoader cl = getCategoriesCursorLoader(context);
        if (cl != null) {
            Cursor cursor = null;
            try {
                cursor = cl.loadInBackground();
            } catch (Exception e) {
                Log.e(TAG, "atLeastTwoCategory", e);
            }
            if (cursor != null) {
                retval = cursor.getCount() > 1;
                cursor.close();
            }
        }

        return retval;
    }

    /**
     * Return the loader for the categories
     *
     * @return the loader or null
     */
    public static SqlCursorLoader getCategoriesCursorLoader(Context context) {
        return getCategoriesCursorLoader(context, null);
    }

    /**
     * Return the loader for the categories limited by optional topfilters
     *
     * @param topfiltersCSV a csv list of top-filter to apply or null. When set, only and all of the returned categories contain at least one attendee that is part of any of the specified top-filters.
     * @return the loader or null
     */
    public static SqlCursorLoader getCategoriesCursorLoader(Context context, String topfiltersCSV) {
        // Null means the attendee database could not be attached; every caller here checks for it
        // or catches the failure.
        if (!AttendeeApi.getInstance().attachDB(context, false)) {
            return null;
        }

        SqlQuery q = new SqlQuery();
        // DISTINCT is needed because the inner join with the links table yields one row per linked
        // attendee, and the permission joins multiply rows again. Categories with no linked
        // attendee never appear.
        q.sqlAppend("SELECT distinct ac.serial AS _id, ac.title, ac.picture_url FROM ");
        q.sqlAppend(TABLE_NAME);
        q.sqlAppend(" as ac JOIN ");
        q.sqlAppend(LINKS_TABLE_NAME);
        q.sqlAppend(" AS acl on category = ac.serial");

        // Limit the categories to those that contain attendees that belong to one of the specified topfilters
        if (!TextUtils.isEmpty(topfiltersCSV)) {
            // Each entry gets its own bound placeholder, e.g. "a, b" gives "?,?" with arguments
            // "a" and "b". String.split drops trailing empty entries, so "a,b," also gives two.
            String[] topfilters = topfiltersCSV.split(",");
            String placeholders = TextUtils.join(",", Collections.nCopies(topfilters.length, "?"));
            q.sqlAppend(" JOIN attendees.attendee AS a ON acl.attendee = a.serial JOIN attendees.attendee_top_filter AS atf "
                    + "ON a.attendee_top_filter_ref = atf.uid AND atf.uid IN ( " + placeholders + " ) COLLATE NOCASE");
            for (String topfilter : topfilters) {
                q.sqlArgsAppend(topfilter.trim());
            }
        }

        // When the permission tables are absent, no permission filtering is applied at all.
        boolean attachpermissions = Attendee.permissionTablesExist();
        if (attachpermissions) {
            // This second join uses its own alias "at", so it does not clash with "a" from the
            // top-filter join.
            q.sqlAppend(" JOIN attendees.attendee AS at ON acl.attendee = at.serial");
            // The LEFT JOINs keep attendees that have no permission links. For those rows
            // p.permission is NULL, which the WHERE clause lets through.
            q.sqlAppend(" LEFT JOIN attendees.attendee_permission_links AS apl ON at.serial = apl.attendee ");
            q.sqlAppend(" LEFT JOIN attendees.permission AS p ON p.serial = apl.permission");
        }

        q.sqlAppend(" WHERE ac.active = 1");

        if (attachpermissions) {
            // escape quotes so each permission stays a single SQL string literal
            List<String> escapedPermissions = new ArrayList<String>();
            for (Object permission : Sync.getPermissions(context)) {
                // Doubling single quotes keeps each value inside its literal, e.g. it's becomes
                // it''s.
                escapedPermissions.add(String.valueOf(permission).replace("'", "''"));
            }
            // Joining with "','" and then wrapping the result in quotes gives 'a','b' for two
            // permissions.
            String csv = TextUtils.join("','", escapedPermissions);
            q.sqlAppend(" AND (p.permission IN ('" + csv + "') OR p.permission IS NULL)");
        }

        // Categories are ordered by sort_order first; title only breaks ties.
        q.sqlAppend(" ORDER BY ac.sort_order, ac.title");

        // The loader is returned unstarted; callers load it themselves.
        return new SqlCursorLoader(context, q);
    }

    /**
     * the RowQuery for updating hydrated data for an AttendeeCategory
     */
    private static DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
            "SELECT title FROM " + TABLE_NAME + " WHERE serial = ?1") {
        protected String signature(DataObject object) {
            return "hydrate( " + object.serial() + " )";
        }

        protected void onRow(DataObject object, Cursor cursor) throws SQLException {
            AttendeeCategory ac = (AttendeeCategory) object;
            // The name is null when the title column is null.
            ac.mName = SqliteDB.string(cursor, 0, null);
            reset();
        }
    };

    @Override
    public String getNavPath() {
        return "/attendees";
    }
}
