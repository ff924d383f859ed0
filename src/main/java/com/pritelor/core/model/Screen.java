/*
 * Maps a navigation path and its query parameters to a row of the SQLite screen table, then copies
 * that row's title, buttons, extra arguments and analytics settings onto a Nav. applyToNav calls
 * forNav on the helper instance. forNav creates the table from the bundled screen.sql asset if a
 * column is missing, lists the rows for the nav's path, and returns the first whose unique params
 * fit the nav. hydrate then loads that row by serial, and applyToNav fills in only what the nav
 * has left unset. Accessors hydrate lazily. mHydrated is set even when loading fails, so a failed
 * load is not retried, and mValid tells whether a row was read.
 */
package com.pritelor.core.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.pojo.Nav;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class Screen extends ScheduleDBObject {

    // ivars
    private static final String TAG = "eb.Screen";
    /**
     * A stored title with this prefix is replaced by the screen path wrapped in "{:" and ":}",
     * while a stored analytics value with it keeps its own text inside the same braces.
     */
    private static final String SEMANTICS_START = "SEMANTICS_";
    private static final String TABLE_NAME = "screen";
    private String mTitle;
    private boolean mAnalyticsEnabled;              // can analytics setting turn this on/off
    private boolean mAnalyticsEnabledCustom;        // endpoint analytics setting turns this on/off for all screens
    private String mAnalytics;
    private JSONObject mLeftNavButton;
    private JSONObject mRightNavButton;
    private JSONObject mLeftToolButton;
    private JSONObject mRightToolButton;
    private JSONObject mUriParams;
    /**
     * Set only by the three-argument constructor from the unique_params column; forNav matches
     * every key in it against the nav's query string.
     */
    private JSONObject mUniqueParamsJso;                // for each nav item, lookup the unique params

    // helpers
    @NonNull
    public static DataObject helper() {
        return helper(Screen.class);
    }

    @Override
    @NonNull
    public DataObject createWithUid(@Nullable String uid) {
        // Reuses a cached Screen for this uid under the "scr" type name when a store exists, so
        // repeated lookups share one instance and one hydration.
        Store store = getStore();
        DataObject tempObj;
        if (null != store) {
            tempObj = store.getCachedObject(uid, this.getDbTypeName());
            if (null == tempObj) {
                tempObj = new Screen(uid);
                if (null != uid) {
                    // Only objects with a uid are cached; a null uid has no row to load, so it is
                    // marked hydrated instead and never queries.
                    store.setCachedObject(tempObj);
                } else {
                    tempObj.mHydrated = true;
                }
            }
        } else {
            // Without a store the object is neither cached nor hydrated, and its accessors will
            // try the database on first use.
            tempObj = new Screen(uid);
        }
        return tempObj;
    }

    protected Screen(String uid) {
        super(uid);
    }

    // construct a primed object in a list
    protected Screen(String serial, String path, String json) {
        // The serial becomes the uid that hydrate queries by, and the path goes into mName so a
        // semantic title can be rebuilt from it.
        super(serial);
        mName = path;
        mUniqueParamsJso = JsonUtil.jso(json);
    }

    // subclass hooks
    @Nullable
    @Override
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Nullable
    public String getDbTypeName() {
        return "scr";
    }

    // special, this is called not by serial, but by path
    private static Screen createAsDefaultPath(String path) {
        Screen screen = new Screen(path);
        screen.mName = path;
        screen.mAnalyticsEnabled = true;            // analytics are ON by default
        screen.mAnalyticsEnabledCustom = true;
        screen.mHydrated = true;
        return screen;
    }

    protected void hydrate() {
        if (!mHydrated) {
            // mValid stays false unless a matching row is actually read below.
            mValid = false;

            SqliteDB db = getDb();
            if (null == db) {
                Log.e(TAG, "hydrate no db");
                // Marked hydrated even without a database, so every later accessor returns the
                // current field values instead of retrying.
                mHydrated = true;
                return;
            }

            String tableName = getDbTableName();
            String sql =
                    "SELECT title, left_nav_button, right_nav_button, left_tool_button, right_tool_button, uri_params, analytics, analytics_enabled, analytics_enabled_custom";
            sql += " FROM " + tableName + " WHERE serial = ?";

            Cursor cursor = null;
            try {
                cursor = db.query(sql, mUid);
                if (cursor.moveToNext()) {
                    int col = 0;
                    // Columns are read by position, so col must advance in exactly the order of
                    // the SELECT list; adding a column means changing both together.
                    mTitle = SqliteDB.string(cursor, col++, null);
                    if (null != mTitle) {
                        if (mTitle.startsWith(SEMANTICS_START)) {
                            // For example, a path of "home" with a title of "SEMANTICS_HOME"
                            // yields the title "{:home:}".
                            mTitle = "{:" + mName + ":}";
                        }
                    }
                    mLeftNavButton = JsonUtil.jso(SqliteDB.string(cursor, col++, null));
                    mRightNavButton = JsonUtil.jso(SqliteDB.string(cursor, col++, null));
                    mLeftToolButton = JsonUtil.jso(SqliteDB.string(cursor, col++, null));
                    mRightToolButton = JsonUtil.jso(SqliteDB.string(cursor, col++, null));
                    mUriParams = JsonUtil.jso(SqliteDB.string(cursor, col++, null));
                    mAnalytics = SqliteDB.string(cursor, col++, null);                      // analytics can be null
                    if (null != mAnalytics && mAnalytics.startsWith(SEMANTICS_START)) {     // with support for semantics
                        // Here the original text is kept, so "SEMANTICS_X" becomes
                        // "{:SEMANTICS_X:}".
                        mAnalytics = "{:" + mAnalytics + ":}";
                    }
                    mAnalyticsEnabled = SqliteDB.bool(cursor, col++, false);
                    // The last column, so col is not advanced again.
                    mAnalyticsEnabledCustom = SqliteDB.bool(cursor, col, false);

                    mValid = true;
                }
            } catch (Exception e) {
                // A failed query is logged and leaves mValid false; the fields already read keep
                // their new values.
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (null != cursor) {
                    try {
                        cursor.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }
            // Set on every path out of the query, so the lookup runs at most once per object.
            mHydrated = true;
        }
    }

    // member convenience accessors
    public String getPath() {
        if (!mHydrated) {
            hydrate();
        }
        return mName;
    }

    public String getTitle() {
        if (!mHydrated) {
            hydrate();
        }
        return mTitle;
    }

    public String getAnalytics() {
        if (!mHydrated) {
            hydrate();
        }
        return mAnalytics;
    }

    public boolean isAnalyticsEnabled() {
        if (!mHydrated) {
            hydrate();
        }
        return mAnalyticsEnabled;
    }

    public boolean isAnalyticsEnabledCustom() {
        if (!mHydrated) {
            hydrate();
        }
        return mAnalyticsEnabledCustom;
    }

    @Nullable
    private String titleForNav(@NonNull Nav nav) {
        // nothing in nav nor in screen?
        String title = nav.getTitle();
        // A non-empty nav title wins as is; otherwise the screen title, if it is non-empty, goes
        // through StringUtil.inject with the nav, and a null screen title gives null.
        if (null == title || title.length() == 0) {
            title = getTitle();
            if (title != null && title.length() > 0) {
                title = StringUtil.inject(title, nav);
            }
        }
        return title;
    }

    @Nullable
    private String analyticsForNav(@NonNull Nav nav) {
        // nothing in nav nor in screen?
        String analytics = getAnalytics();
        // Falls back from the stored analytics value to the screen title and then to the nav
        // title, and passes whichever is chosen through StringUtil.inject with the nav.
        if (null == analytics) {
            analytics = getTitle();
            if (null == analytics) {
                analytics = nav.getTitle();
            }
        }
        return StringUtil.inject(analytics, nav);
    }


    Screen forNav(@NonNull Nav nav) {

        // be sure and check for Db
        SqliteDB db = getDb();

        // check path
        String path = nav.getPath();
        // No database or an empty path means no screen applies, and the caller gets null.
        if (null == db || null == path || path.length() <= 0) {
            return null;
        }

        Log.xpire(this, "2015-12-01", "Table " + TABLE_NAME + " should exists by Dec 2015");

        // create the table from the bundled script when it is missing
        if (!db.columnExists(TABLE_NAME, "left_nav_button")) {
            // Runs the whole asset script as one batch inside a transaction; a missing or empty
            // asset skips the batch and the query below still runs.
            try {
                Context context = Model.sharedInstance().getContext();
                byte[] ddl = FileUtil.readAsset(context, "screen.sql");
                if (null != ddl && ddl.length > 0) {
                    db.beginTransaction();
                    try {
                        db.batch(new String(ddl, "UTF-8"));
                    } finally {
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName() + " screen.sql", e);
                // Any failure while creating the table abandons the lookup.
                return null;
            }
        }

        // fetch the most specific unique params that match this path
        String sql =
                "SELECT serial, unique_params FROM screen WHERE path = ? ORDER BY sort_order, LENGTH(unique_params) DESC, serial";

        Cursor cursor = null;
        ArrayList<Screen> screens = new ArrayList<>();
        try {
            cursor = db.query(sql, path);
            while (cursor.moveToNext()) {
                int col = 0;
                String serial = SqliteDB.string(cursor, col++, null);
                String unique_params = SqliteDB.string(cursor, col, null);
                // These row objects bypass the store cache and are not hydrated yet; only their
                // serial, path and unique params are known at this point.
                screens.add(new Screen(serial, path, unique_params));
            }
        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName() + " " + sql, e);
        } finally {
            if (null != cursor) {
                try {
                    cursor.close();
                } catch (SQLiteException e) {
                    Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                }
            }
        }

        // does this nav match the params?
        for(Screen screen : screens) {
            // no params -> match
            if (null == screen.mUniqueParamsJso) {
                // Rows are in query order: sort_order first, then longer unique_params text first,
                // then serial. The first row that matches wins, so a row with no params accepts
                // any nav and hides all rows after it.
                return screen;
            }

            // any param mismatch -> no match
            boolean match = true;

            // look through each param
            Iterator<String> keys = screen.mUniqueParamsJso.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                // For example, params {"type":"a","id":"*"} match a nav with type=a and id=5 and
                // one with only id=5, but not one with type=b or one without id.
                String value = JsonUtil.nullString(screen.mUniqueParamsJso, key);

                // null value -> ignore
                if (null == value) {
                    continue;
                }

                // star (exists) param
                if ("*".equals(value)) {
                    // "*" only requires the key to be present in the nav's query string, with any
                    // value.
                    if (null == nav.getQueryString(key)) {
                        match = false;
                        break;  // stop checking
                    }
                    // no more to check
                    continue;
                }

                // specific param match?
                String navParamValue = nav.getQueryString(key);
                if (!value.equals(navParamValue)) {
                    if ("details_display_type".equals(key)) {
                        DataObject navObj = nav.getObj();
                        // For details_display_type, a query value that differs or is absent can
                        // still match through the nav object's own display type; a null nav object
                        // or a different type rejects the row.
                        if (navObj == null || !value.equals(navObj.getDetailsDisplayType())) {
                            match = false;
                            break;  // stop checking
                        }
                        else {
                            continue;
                        }
                    }

                    // nav has a different value for this param
                    if (null != navParamValue) {
                        // A key the nav does not carry at all does not reject the row; only a
                        // different non-null value does.
                        match = false;
                        break;  // stop checking
                    }
                }
            }

            // did we 'break' (no match) or not (match)
            if (match) {
                return screen;
            }
        }
        // No row for the path, or none whose params fit, yields null.
        return null;
    }

    // set the appearance of the navigation header
    public static void applyToNav(@NonNull Nav nav) {
        // forNav runs on the shared helper instance and returns a new row object, or null when
        // nothing fits.
        Screen screen = ((Screen) helper()).forNav(nav);
        if (null != screen) {
            // hydrate
            screen.hydrate();

            // Title is overriden by nav arg title
            if (TextUtils.isEmpty(nav.getTitle())) {
                // Only an empty nav title is replaced, so a title set by the caller is kept.
                nav.setTitle(screen.titleForNav(nav));
            }

            // buttons are overridden only if nav not explicitly adjusted
            if (nav.getLeftNavButton() == null)
                nav.setLeftNavButton(screen.mLeftNavButton);
            if (nav.getRightNavButton() == null)
                nav.setRightNavButton(screen.mRightNavButton);
            if (nav.getLeftToolButton() == null)
                nav.setLeftToolButton(screen.mLeftToolButton);
            if (nav.getRightToolButton() == null)
                nav.setRightToolButton(screen.mRightToolButton);

            // replace unspecified args
            nav.addArgsFromJson(screen.mUriParams, true);
        }
    }

}
