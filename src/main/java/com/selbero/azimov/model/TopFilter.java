package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.Date;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.SQLException;

public class TopFilter extends DataObject {
	/**
	 * This is the serial for "no top filter".
	 */
	public static final int ALL_SERIAL = -1;

	/**
	 * This is a simple marker for serialization objects
	 */
	private static final String TYPE = "top_filter";

	/**
	 * This is the table name
	 */
	private static final String TABLE_NAME = TYPE;

	// ===========================================================
	// Fields
	// ===========================================================

	/** The color string of the top filter */
	private String mColor = "";

	public int getColor() {
		int result = Color.WHITE;
		// The "all" filter has no row, so its color comes from the theme and hydration is skipped.
		if (mSerial == ALL_SERIAL) {
			result = Theme.GetColor.with(Controller.getContext())
					.res(R.color.topfilter_all_color).getColor();
		} else {
			hydrate();
			// An empty or unparsable color string leaves the result at white.
			if (!TextUtils.isEmpty(mColor)) {
				try {
					result = Color.parseColor(mColor);
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "INVALID color = " + mColor, e);
				}
			}
		}
		return result;
	}

	// Constructor

	/**
	 * Create a new top filter object.
	 * 
	 * @param serial
	 *            The serial for the top filter.
	 */
	public TopFilter(final int serial) {
		super(serial);
	}
    
	// ******** SELECTED TOP FILTER - CACHE TO SHARED PREFS ********
	
	/**
	 * This is the preferences name for top filter global selection.
	 */
	public static final String PREF_NAME = "com.selbero.azimov.model.TopFilter.PREF_NAME";	
	
	/**
	 * This static method is fetching the serial of the filter that is currently
	 * selected, or {@link #ALL_SERIAL} if all events are to be shown.
	 * 
	 * @param context
	 *            The context in which this {@link #getSelected(Context)} call
	 *            is made.
	 */
	public static int getSelected(Context context) {
        return getSerialFromPrefs(context);
	}

    /**
     * This method allows to select the top filter.
     * 
     * @param context The context in which this {@link #select(Context, int)} call
     *        is made.
     * @param serial The serial to select or negative value in case that all
     *        events should be used.
     */
    public static void select(Context context, int serial) {
        saveSerialToPrefs(context, serial);        
    }
    
    /**
     * This static method return currently selected filter top filter id from shared prefs.
     * 
     * @param context,
     * @return currently selected filter top filter serial
     */
    public static int getSerialFromPrefs(Context context) {
       // Falls back to ALL_SERIAL when no selection has been saved.
       return Prefs.getInstance().get(PREF_NAME, ALL_SERIAL);
    }

    /**
     * This static method save top filter serial to shared prefs.
     * 
     * @param context,
     * @param topFilterSerial currently selected filter top filter serial
     */
    public static void saveSerialToPrefs(Context context, int topFilterSerial) {
        Prefs.getInstance().put(PREF_NAME, topFilterSerial);
    }
    
	/**
	 * This is the key for extra in an intent URI.
	 */
	public static final String INTENT_ACTION_URI = "com.selbero.azimov.model.TopFilter.INTENT_URL";

	/**
	 * This event is used to signal that the top filter has changed.
	 */
	public static class TopFilterChanged {
	}

	/**
	 * Hook for signalling a change in top filter; currently does nothing.
	 */
	public static void broadcastChange() {
	}

    /**
     * This is a marker for the class name of a specific sender.
     */
    public static final String SENDER_CLASSNAME = "com.selbero.azimov.model.TopFilter.SENDER_CLASSNAME";

    /**
     * This is a marker for the top filter name for a specific sender.
     */
    public static final String KEY_NAME = "com.selbero.azimov.model.TopFilter.KEY_NAME";

    /**
     * This is a marker for the explicit top filter serial.
     */
    public static final String KEY_SERIAL = "com.selbero.azimov.model.TopFilter.KEY_SERIAL";

    private static final String TAG = "TopFilter";

    public static boolean isEmpty() {
        return topfilter_count() == 0;
    }

    public static int topfilter_count() {
        // The count is cached in PrefsCache under "topfilter_count". The query result is read as a
        // double and truncated to int.
        return PrefsCache.getInt("topfilter_count", new PrefsCache.IntRunnable() {
            @Override
            public int run() {
                return DataObject.db_double("SELECT COUNT(*) FROM top_filter", 0.0d).intValue();
            }
        });
    }

    public static Cursor all() {
        try {
            SqliteDB db = Database.getDB();
            // Schemas without the Android picture columns use the plain query below.
            if (SqliteDB.fieldExists(db, TABLE_NAME, "picture_url_android")) {
                // An empty string in an Android-specific picture column is turned into NULL so
                // COALESCE falls back to the generic column. The aliases keep the column names the
                // same as in the query below.
                return db.query("SELECT serial as _id, name, COALESCE(CASE picture_url_android WHEN '' THEN null ELSE picture_url_android END, picture_url) AS picture_url, COALESCE(CASE picture_thumb_url_android WHEN '' THEN null ELSE picture_thumb_url_android END, picture_thumb_url) AS picture_thumb_url FROM top_filter");
            }
            return db.query("SELECT serial as _id, name, picture_url, picture_thumb_url FROM top_filter");
        } catch (Throwable th) {
            // Any failure, including a missing table, yields null, so callers must handle null.
            return null;
        }
    }

    public static SqlCursorLoader allCursorLoader(Context context, boolean addAllOption) {
        try {
            SqlQuery query = new SqlQuery();
            if (addAllOption)
            {
                // The "all" row uses _id -1 to match ALL_SERIAL. The localized label is escaped
                // because it may contain quotes. The two empty strings pad the row to four
                // columns, which UNION requires.
                query.sqlAppend("SELECT -1 as _id, " + DatabaseUtils.sqlEscapeString(context.getString(R.string.topfilter_all))
                    + " as name, '', '' UNION ");
            }
            query.sqlAppend("SELECT serial as _id, name, color, picture_url FROM top_filter");
            return new SqlCursorLoader(context, query);
        } catch (Throwable th) {
            return null;
        }
    }

    @Override
    public String name() {
        // The "all" filter has no row, so its name comes from the string resource.
        return mSerial == ALL_SERIAL ? Controller.getContext().getString(R.string.topfilter_all) : super
            .name();
    }

    /**
     * Return name of the topfilter for specified serial
     */
    public static String getTopFilterNameBySerial(final long serialId) {
        // The serial is a number, so it is concatenated into the SQL without quoting.
        return serialId == ALL_SERIAL ? Controller.getContext().getString(R.string.topfilter_all)
            : db_ascii("SELECT name" + " FROM top_filter WHERE serial = " + serialId, null);
    }

    /**
     * returns topfilter serial for specifed tab id
     * 
     * @param tabId
     * @return topfilter serial
     */

    public static int getTopFilterSerialByTabId(int tabId) {
        String[] topfilters = getTopFilterNamesOrderBySort(true);
        // Tab ids are 1-based and tab 1 is always the "all" entry, which is why -1 is returned for
        // it. The names array holds "all" at index 0, so tabId 3 reads topfilters[2], the second
        // filter by sort_order.
        return tabId == 1 ? -1 : getTopFilterSerialByName(topfilters[tabId - 1]);
    }

    /**
     * returns tab id for particular serial or 0 if filer not exists !!! WARNING
     * the tabs can be shiffled based on sort data attribute from db
     * 
     * @param serial
     * @return tab id
     */
    public static int getTopFilterTabIdBySerial(int serial) {
        if (serial != TopFilter.ALL_SERIAL) {
            int[] serials = getTopFilterSerials(true);

            for (int i = 0; i < serials.length; i++) {
                if (serials[i] == serial) {
                    // Index 0 holds ALL_SERIAL, so the first real filter (by serial) gets tab id
                    // 2. ALL_SERIAL itself and unknown serials both fall through and return 0.
                    return i + 1;
                }
            }
        }

        return 0;
    }

    public static int getTopFilterSerialByName(final String name) {

        // The localized "all" label maps to ALL_SERIAL. Otherwise the name is matched with LIKE,
        // so % and _ act as wildcards and ASCII case is ignored. When no row matches, the default
        // -1 equals ALL_SERIAL.
        return Controller.getContext().getString(R.string.topfilter_all).equals(name) ? ALL_SERIAL
            : db_int("SELECT serial" + " FROM top_filter WHERE name LIKE " + DatabaseUtils.sqlEscapeString(name), -1);
    }

    public static int[] getTopFilterSerials(boolean all) {

        return getTopFilterSerials(all, TABLE_NAME);
    }

    public static int[] getTopFilterSerials(boolean all, final String table_name) {
        int[] topFilterSerials = new int[0];
        Cursor cur = null;
        try {
            cur = Database.getDB().query("SELECT name , serial " + " FROM " + table_name
                + " ORDER BY serial");
            if (all) {
                // One extra slot is reserved so slot 0 holds ALL_SERIAL and each row lands at its
                // cursor position plus one.
                topFilterSerials = new int[cur.getCount() + 1];
                topFilterSerials[0] = ALL_SERIAL;
                while (cur.moveToNext()) {
                    topFilterSerials[cur.getPosition() + 1] = cur.getInt(1);
                }
            } else {
                topFilterSerials = new int[cur.getCount()];
                while (cur.moveToNext()) {
                    topFilterSerials[cur.getPosition()] = cur.getInt(1);
                }
            }

        } catch (Throwable th) {
            // On failure the array built so far is returned: empty if the query itself failed.
            Log.e(TAG + ".getTopFilterSerials(" + all + ")", th.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return topFilterSerials;
    }

    public static String[] getTopFilterNamesOrderBySort(boolean all) {
        return getTopFilterNames(all, TABLE_NAME, "ORDER BY sort_order");
    }

    public static String[] getTopFilterNamesOrderedByName(boolean all) {
        return getTopFilterNames(all, TABLE_NAME, "ORDER BY name");
    }

    /**
     * Static method returning the topfilter names of the given table in the
     * given order, optionally preceded by the 'all' entry; null on error
     * 
     * @param all
     * @param table_name
     * @param order_by
     * @return String[]
     */
    public static String[] getTopFilterNames(boolean all, final String table_name,
        final String order_by) {
        String[] topFilterNames = null;
        Cursor cur = null;
        try {
            cur = Database.getDB().query("SELECT name , serial " + " FROM " + table_name + " " + order_by);
            if (all) {
                topFilterNames = new String[cur.getCount() + 1];
                topFilterNames[0] = Controller.getContext().getString(R.string.topfilter_all);
                while (cur.moveToNext()) {
                    topFilterNames[cur.getPosition() + 1] = cur.getString(0);
                }
            } else {
                topFilterNames = new String[cur.getCount()];
                while (cur.moveToNext()) {
                    topFilterNames[cur.getPosition()] = cur.getString(0);
                }
            }

        } catch (Throwable th) {
            Log.e(TAG + ".getTopFilterNames(context, " + all + ")", th.toString());
            // Unlike getTopFilterSerials, an error yields null rather than a partial array.
            topFilterNames = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return topFilterNames;
    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected void do_hydrate() {
        HYDRATION_QUERY.run(this);
    }

    /**
     * The column order here must match the indexes read in onRow.
     */
    protected static RowQuery HYDRATION_QUERY = new RowQuery(
            "SELECT name, picture_url, picture_thumb_url,color FROM " + TABLE_NAME + " WHERE serial = ?1") {

        @Override
        protected String signature(DataObject object) {
            return "hydrate( " + object.serial() + " )";
        }

        @Override
        protected void onRow(DataObject object, Cursor row) throws SQLException {
            TopFilter item = (TopFilter) object;
            item.mName = SqliteDB.string(row, 0, null);
            item.mPicture_url = SqliteDB.string(row, 1, null);
            item.mPicture_big_url = SqliteDB.string(row, 2, null);
            // The default is "" so that getColor falls back to white when the column is NULL.
            item.mColor = SqliteDB.string(row, 3, "");
        }

    };

    public final Date first_day() {
        // The earliest event start of this filter, truncated to midnight.
        return DateUtil.midnight(Database.getDB().get_datetime(
            "SELECT MIN(time_start) FROM event WHERE top_filter_ref = " + serial()));
    }

    public final Date last_day() {
        return DateUtil.midnight(Database.getDB().get_datetime(
            "SELECT MAX(time_start) FROM event WHERE top_filter_ref = " + serial()));
    }

}
