package com.selbero.azimov.pojo;

import android.database.Cursor;
import android.text.TextUtils;

import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The titles and analytics names of the screens, read from the "screen" table of the
 * event database: a screen row applies to a path, and to the navigations carrying its
 * unique_params. The rows are cached by path until {@link #clear()} (new database).
 */
public class ScreenInfo {

    private static final String TAG = ScreenInfo.class.getSimpleName();

    private static final String TABLE_NAME = "screen";

    private static ScreenInfo sInstance;

    private final Map<String, List<Screen>> mScreensByPath = new HashMap<String, List<Screen>>();

    public static synchronized ScreenInfo getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenInfo();
        }
        return sInstance;
    }

    /**
     * Forget the cached screens, when another database is opened
     */
    public static synchronized void clear() {
        sInstance = null;
    }

    /**
     * @return the title the screen table gives to this navigation, or null
     */
    public String getTitleFromPath(Nav nav) {
        Screen screen = getScreen(nav);
        if (screen == null || TextUtils.isEmpty(screen.title)) {
            return null;
        }
        return StringUtil.inject(screen.title, nav);
    }

    /**
     * @return the analytics name of this navigation: the screen's analytics name, else its
     *         title, else the navigation's title, else its path
     */
    public String getAnalyticsFromPath(Nav nav) {
        Screen screen = getScreen(nav);
        String analytics = null;
        if (screen != null) {
            analytics = !TextUtils.isEmpty(screen.analytics) ? screen.analytics : screen.title;
        }
        if (TextUtils.isEmpty(analytics)) {
            analytics = nav.getTitle();
        }
        if (TextUtils.isEmpty(analytics)) {
            return nav.getPath();
        }
        return StringUtil.inject(analytics, nav);
    }

    /**
     * @return the first screen of the navigation's path whose unique params all match
     */
    private Screen getScreen(Nav nav) {
        String path = nav.getPath();
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        for (Screen screen : getScreens(path)) {
            if (screen.matches(nav)) {
                return screen;
            }
        }
        return null;
    }

    private synchronized List<Screen> getScreens(String path) {
        List<Screen> screens = mScreensByPath.get(path);
        if (screens == null) {
            screens = loadScreens(path);
            if (screens == null) {
                // no database yet: nothing to cache
                return new ArrayList<Screen>();
            }
            mScreensByPath.put(path, screens);
        }
        return screens;
    }

    /**
     * @return the screens of the path, or null when no database is open
     */
    private List<Screen> loadScreens(String path) {
        SqliteDB db = Database.getDB();
        if (db == null || db.getSQLiteDatabase() == null) {
            return null;
        }
        List<Screen> screens = new ArrayList<Screen>();
        if (!SqliteDB.tableExists(db, TABLE_NAME)) {
            return screens;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("SELECT title, analytics, unique_params FROM " + TABLE_NAME
                    + " WHERE path = ? ORDER BY sort_order, LENGTH(unique_params) DESC, serial", new String[]{path});
            while (cursor.moveToNext()) {
                screens.add(new Screen(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } catch (Exception e) {
            Log.e(TAG, "loadScreens " + path, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return screens;
    }

    /**
     * One row of the screen table
     */
    private static class Screen {

        final String title;

        final String analytics;

        private JSONObject mUniqueParams;

        Screen(String title, String analytics, String uniqueParams) {
            this.title = title;
            this.analytics = analytics;
            if (!TextUtils.isEmpty(uniqueParams)) {
                try {
                    mUniqueParams = new JSONObject(uniqueParams);
                } catch (JSONException e) {
                    Log.e(TAG, "unique_params " + uniqueParams, e);
                }
            }
        }

        /**
         * A "*" param only needs to be present; a null param is ignored
         */
        boolean matches(Nav nav) {
            if (mUniqueParams == null) {
                return true;
            }
            Iterator<String> keys = mUniqueParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (mUniqueParams.isNull(key)) {
                    continue;
                }
                String value = mUniqueParams.optString(key);
                String navValue = nav.getQueryString(key);
                if ("*".equals(value) ? navValue == null : !value.equals(navValue)) {
                    return false;
                }
            }
            return true;
        }
    }
}
