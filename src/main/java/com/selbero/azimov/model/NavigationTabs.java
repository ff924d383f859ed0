/*
 * Builds the app's left-menu items once from the local SQLCipher database and answers lookups over
 * them. The constructor queries navigation rows, joined to their Android sections when a section
 * table exists. It turns each row into a class through the link URL, the legacy-name map and a
 * "_Fragment" suffix, drops rows barred by an access restriction, and keeps only items whose
 * getNav() is non-null. A synchronized singleton holds the list, and resetInstance rebuilds it.
 * The title helpers derive display titles from tab class names, from a single keyword match among
 * the tabs, or from Settings keys with string-resource defaults.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pritelor.core.model.Product;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.ActionLinks_Fragment;
import com.selbero.azimov.fragments.Discover_Fragment;
import com.selbero.azimov.fragments.EventCategoryList_Fragment;
import com.selbero.azimov.fragments.FeedbackList_Activity_Fragment;
import com.selbero.azimov.fragments.IndexCategoryList_Fragment;
import com.selbero.azimov.fragments.IndexList_Fragment;
import com.selbero.azimov.fragments.Matches_Fragment;
import com.selbero.azimov.fragments.MyProfile_Fragment;
import com.selbero.azimov.fragments.Schedule_Pager_Fragment;
import com.selbero.azimov.fragments.VenueCategoryList_Fragment;
import com.selbero.azimov.fragments.WebView_Fragment;
import com.selbero.azimov.game.Game_Fragment;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Projection;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;
import com.selbero.instagram.view.InstagramGallery_Fragment;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteQueryBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for manipulating the left menu
 */
public class NavigationTabs {

    private static final String TAG = "com.selbero.azimov.model.NavigationTabs";
    /**
     * The shared instance is created lazily by getInstance and replaced by resetInstance; both
     * methods are synchronized on the class.
     */
    private static NavigationTabs instance;

    /**
     * This is a mapping of the old class names to the properly formed ones.
     */
    private final Map<String, String> mOldClassNameLookup = new HashMap<String, String>();

    {
        // This instance initializer runs before the constructor body, so the map is filled before
        // any row is resolved. Most values are simple class names, but the Game and AttendeeList
        // entries map to fully qualified names.
        mOldClassNameLookup.put("Events_ListToday_Activity_Fragment", Schedule_Pager_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("Discover_Activity_Fragment", Discover_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("MyProfile_Activity_Fragment", MyProfile_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("ActionLinks_Activity_Fragment", ActionLinks_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("WebView_Activity_Fragment", WebView_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("InstagramGallery_Activity_Fragment", InstagramGallery_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("Game_Activity_Fragment", Game_Fragment.class.getName());
        mOldClassNameLookup.put("AttendeeList_Activity", Matches_Fragment.class.getName());
        mOldClassNameLookup.put("IndexList_Activity_Fragment", IndexList_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("EventCategoryList_Activity_Fragment", EventCategoryList_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("IndexCategoryList_Activity_Fragment", IndexCategoryList_Fragment.class.getSimpleName());
        mOldClassNameLookup.put("VenueCategoryList_Activity_Fragment", VenueCategoryList_Fragment.class.getSimpleName());
    }

    /**
     * Menu items in display order. For database rows an item's index equals its list position,
     * because index is advanced only when an item is added.
     */
    private ArrayList<NavigationItem> tabs = new ArrayList<NavigationItem>();

    private NavigationTabs(final Context context) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SqliteDB db = Database.getDB(context);
        Cursor cursor;
        // Navigation rows are left-joined to sections, so a row without a matching section still
        // appears with null section columns. The device test sits in the ON clause, so it filters
        // sections rather than navigation rows.
        if (SqliteDB.tableExists(db, "navigation_section")) {
            queryBuilder.setTables(String.format(
                "%s AS n LEFT JOIN %s AS s ON %s = %s AND %s = 'android' COLLATE NOCASE",
                "navigation",
                "navigation_section",
                "n.navigation_section_ref",
                "s.serial",
                "s.device"));
            Projection projection = new Projection(
                "n.serial AS n_serial",
                "s.serial AS s_serial",
                "title",
                "icon",
                "classname",
                "options",
                "name",
                "pinned"
            );
            // Optional columns are projected only when the schema has them. The loop reads them
            // with getColumnIndex, which returns -1 when a column is absent, so both schemas work.
            if (SqliteDB.fieldExists(db, "navigation", "link_url")) {
                projection.addColumn("link_url");
            }
            if (SqliteDB.fieldExists(db, "navigation", "access_restriction")) {
                projection.addColumn("access_restriction");
            }

            // Keeps rows for android or all devices, matched case-insensitively. Rows are ordered
            // by section order, then section serial so rows of equally ordered sections stay
            // together, then navigation order.
            cursor = queryBuilder.query(
                db.getSQLiteDatabase(),
                projection.columnsSqlArray(),
                "n.device = 'android' COLLATE NOCASE OR n.device = 'all' COLLATE NOCASE",
                null, null, null,
                "s.sort_order, s.serial, n.sort_order"
            );
        } else {
            queryBuilder.setTables("navigation");
            // Constant columns give this cursor the same shape as the joined one: every row gets
            // section serial 1, an empty section name and pinned 0. link_url is never projected
            // here, so link handling is skipped.
            Projection projection = new Projection(
                "serial AS n_serial",
                "'1' AS s_serial",
                "title",
                "icon",
                "classname",
                "options",
                "'' AS name",
                "'0' AS pinned"
            );
            if (SqliteDB.fieldExists(db, "navigation", "access_restriction")) {
                projection.addColumn("access_restriction");
            }
            cursor = queryBuilder.query(
                db.getSQLiteDatabase(),
                projection.columnsSqlArray(),
                "device = 'android' COLLATE NOCASE OR device = 'all' COLLATE NOCASE",
                null, null, null, "sort_order"
            );
        }

        // Both calls are made before rows are resolved and their return values are discarded.
        IndexCategory.hasCategory();
        EventCategory.isEmpty(context);

        int index = 0;
        // Each row is handled inside its own try, so a failing row is logged and skipped without
        // ending the loop.
        while (cursor.moveToNext()) {
            try {
                JSONObject options = null;
                // Malformed options JSON is logged and treated as no options, but the raw string
                // is still passed on to the item.
                final String optionsStr = cursor.getString(cursor.getColumnIndexOrThrow("options"));
                if (!TextUtils.isEmpty(optionsStr)) {
                    try {
                        options = new JSONObject(optionsStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "NavigationTabs", e);
                    }
                }

                String accessRestriction = null;
                int ind = cursor.getColumnIndex("access_restriction");
                if (ind >= 0) accessRestriction = cursor.getString(ind);

                String className = cursor.getString(cursor.getColumnIndexOrThrow("classname"));


                // A non-empty link_url takes over: the class name comes from the parsed Nav and
                // replaces the classname column. URI.create throws on a malformed URL, which the
                // outer catch turns into a skipped row.
                Nav nav = null;
                ind = cursor.getColumnIndex("link_url");
                if (ind >= 0) {
                    final String linkUrl = cursor.getString(ind);
                    if (!TextUtils.isEmpty(linkUrl)) {
                        nav = new Nav(URI.create(linkUrl));
                        className = nav.getClassName();
                    }
                }
                // fall back to the access restriction given in the options
                if (TextUtils.isEmpty(accessRestriction) && options != null) {
                    // optString returns an empty string when the key is missing, so a missing key
                    // counts as no restriction.
                    accessRestriction = options.optString("access_restriction");
                }
                // A row with a restriction that is not allowed for this context is dropped before
                // any class lookup.
                if (!TextUtils.isEmpty(accessRestriction) && !Restrictions.getInstance().isAllowed(context, accessRestriction)) {
                    continue;
                }
                // A row needs a class name or a link. A row with a link but an empty class name
                // passes and gets no suffix below.
                if (TextUtils.isEmpty(className)
                    && nav == null) continue;
                if (mOldClassNameLookup.containsKey(className)) className = mOldClassNameLookup.get(className);
                // The suffix is added unless the name already ends with it or the Nav opens an
                // activity. For example, "Discover" becomes "Discover_Fragment".
                if (!TextUtils.isEmpty(className)
                    && !className.endsWith("_Fragment")
                    && (nav == null || !nav.isActivity()))
                    className += "_Fragment";

                // map legacy class names to their current ones
                final String newClassName = mOldClassNameLookup.get(className);
                // The second lookup catches names that become legacy keys only after suffixing.
                // For example, "IndexList_Activity" becomes "IndexList_Activity_Fragment" and then
                // "IndexList_Fragment".
                if (!TextUtils.isEmpty(newClassName)) className = newClassName;

                // If no class is resolved, the row is silently dropped and index does not advance.
                final Class<?> tabClass = Util.getClassFromString(className);

                if (tabClass != null) {

                    // pinned is true only when the column equals 1, so the sectionless query's '0'
                    // always gives false.
                    NavigationItem navigationItem = new NavigationItem(
                        index,
                        cursor.getInt(cursor.getColumnIndexOrThrow("n_serial")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        cursor.getString(cursor.getColumnIndexOrThrow("icon")),
                        tabClass,
                        optionsStr,
                        cursor.getInt(cursor.getColumnIndexOrThrow("s_serial")),
                        cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("pinned")) == 1,
                        nav == null ? null : nav.link_url()
                    );

                    // Only items with a Nav are kept and counted, which keeps index equal to the
                    // list position.
                    if (navigationItem.getNav() != null) {
                        tabs.add(navigationItem);
                        index++;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error during navigation tabs setup", e);
            }
        }
        cursor.close();

        // for debug mode add a diagnostics tab to the last section
        if (com.pritelor.core.model.Prefs.sharedInstance().getDebugModeOrBuild() && !tabs.isEmpty()) {
            // Debug entries join the section of the last kept item. With no items, no debug
            // entries are added.
            int sectionSerial = tabs.get(tabs.size() - 1).getSectionSerial();
            // The current index is used unchanged here because it already equals the list size.
            // The following entries pre-increment it so they stay aligned with their positions.
            tabs.add(new NavigationItem(index, 0, "Diagnostics",
                null, null, null, sectionSerial, null, false, "/debug"
            ));

            // extra test entries for single-test products
            if (Product.getInstance().isTestSingle()) {
                tabs.add(new NavigationItem(++index, 0, "Test Schedule",
                    null, null, null, sectionSerial, null, false, "/test_schedule"
                ));
                tabs.add(new NavigationItem(++index, 0, "Test Favorites",
                    null, null, null, sectionSerial, null, false, "/test_favorites"
                ));
            }

        }
    }

    /**
     * The application context is used so the singleton holds no Activity. Only the first caller's
     * context is used, and later contexts are ignored.
     */
    public static synchronized NavigationTabs getInstance(final Context context) {
        if (instance == null) {
            instance = new NavigationTabs(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * recreate the instance after a reset.
     */
    public static synchronized void resetInstance() {
        // Rebuilds unconditionally from Controller's context, re-reading the database and
        // re-checking restrictions.
        instance = new NavigationTabs(Controller.getContext());
    }

    /**
     * get the tab index for the tab with the provided title
     */
    public int getIndexByTitle(final String title) {
        // Every tab is scanned without an early exit, so with duplicate titles the last match
        // wins. Matching is case-sensitive, and the result is -1 for an empty title or no match.
        int ret = -1;

        if (!TextUtils.isEmpty(title)) {
            for (int i = 0; i < this.tabs.size(); i++) {
                if (title.equals(this.tabs.get(i).getTitle())) {
                    ret = i;
                }
            }
        }

        return ret;
    }

    public ArrayList<NavigationItem> getTabs() {
        // The live list is returned, so a caller's changes alter the singleton's state.
        return tabs;
    }

    /**
     * get the title based on the tab classname
     */
    public String getTitle(final String className) {
        String ret = "";

        if (!TextUtils.isEmpty(className)) {
            String title;
            // The package prefix is stripped, so "com.x.IndexList_Fragment" becomes
            // "IndexList_Fragment". A name starting with "." is kept whole because the dot must be
            // past position 0.
            int i = className.lastIndexOf(".");
            if (i > 0) {
                title = className.substring(i + 1);
            } else {
                title = className;
            }

            // The first matching keyword wins, in the order Index, Events or Schedule, Attendee,
            // Venue. "Schedule_Pager_Fragment" therefore resolves through "Events".
            if (title.contains("Index")) {
                ret = getTitle("Index", title);
            } else if (title.contains("Events") || title.contains("Schedule")) {
                ret = getTitle("Events", title);
            } else if (title.contains("Attendee")) {
                ret = getTitle("Attendee", title);
            } else if (title.contains("Venue")) {
                ret = getTitle("Venue", title);
            } else {
                ret = getTitle("", title);
            }
        }

        return ret;
    }

    public String getTitleByKeyWord(final String keyWord) {

        // With an empty title, an unknown keyword yields "" instead of a per-title setting.
        return getTitle(keyWord, "");
    }

    /**
     * gets the title by a keyword. used to override default names.
     *
     * @param keyWord
     * @param title
     * @return returns the tab title if exactly one matches, else the configured or default page title for the key ("Index", "Events", etc.), or the setting for the title if no known key is provided
     */
    private String getTitle(String keyWord, final String title) {

        if (!TextUtils.isEmpty(keyWord)) {
            boolean ambiguousTitle = false;
            int relatedTitleCnt = 0;
            String relatedTitle = "";
            // Counts tabs whose class name contains the keyword, whose Nav has a category and a
            // negative top filter, and which are not logout entries. The loop stops at the second
            // hit, because two hits already make the title ambiguous.
            for (final NavigationItem ti : tabs) {
                // check if the className contains the key word && a category exists && the top filter does not exist && is not a logout button
                if (ti.getTabClass().getName().contains(keyWord)
                    && !TextUtils.isEmpty(ti.getNav().getCategory())
                    && ti.getNav().getTopFilter() < 0
                    && !ti.getNav().isLogout()) {
                    relatedTitle = ti.getTitle();
                    relatedTitleCnt += 1;
                    if (relatedTitleCnt > 1) { // one is not enough
                        // we have more than one found
                        ambiguousTitle = true;
                        break;
                    }
                }
            }
            // we found "something" and it is not ambiguous
            if (!ambiguousTitle && relatedTitleCnt != 0) {
                // Exactly one candidate tab was found, so its configured title overrides any
                // setting.
                return relatedTitle;
            }
            // The Settings key is built from the lowercased keyword, so "Index" gives
            // "SEMANTICS_page_title_index". "Events" contains "Event" and reaches the schedule
            // branch with the key "SEMANTICS_page_title_events".
            if (keyWord.contains("Index")) {
                return Settings.getString(
                    "SEMANTICS_page_title_" + keyWord.toLowerCase(),
                    Controller.getContext().getString(R.string.speakers));
            } else if (keyWord.contains("Event")) {
                return Settings.getString(
                    "SEMANTICS_page_title_" + keyWord.toLowerCase(),
                    Controller.getContext().getString(R.string.schedule));
            } else if (keyWord.contains("Attendee")) {
                return Settings.getString(
                    "SEMANTICS_page_title_" + keyWord.toLowerCase(),
                    Controller.getContext().getString(R.string.attendees));
            } else if (keyWord.contains("Venue")) {
                return Settings.getString(
                    "SEMANTICS_page_title_" + keyWord.toLowerCase(),
                    Controller.getContext().getString(R.string.venues));
            }
            // An unknown keyword falls back to the per-title key. For example, "Foo_Fragment"
            // reads "com.selbero.azimov.Foo_Fragment" with an empty default.
            if (TextUtils.isEmpty(title)) {
                return "";
            }
            if (Controller.getContext() == null) { // might not be initialized
                return "";
            }
            return Settings.getString(
                "com.selbero.azimov." + title,
                "");
        }
        // With an empty keyword, the tab scan and the keyword defaults are skipped and only the
        // per-title setting is used.
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        if (Controller.getContext() == null) { // might not be initialized
            return "";
        }
        return Settings.getString("com.selbero.azimov." + title, "");
    }

    /**
     * get the tab title based on the provided index
     */
    public String getTitle(final int i) {
        // An index out of range returns null instead of throwing.
        if (i >= 0 && i < this.tabs.size()) {
            return this.tabs.get(i).getTitle();
        }
        return null;
    }

    /**
     * Returns navigation item details regarding the first menu item
     * Navigation can be a redirect such as /home or to other app fragments
     * @return null when no navigation row makes a tab
     */
    public NavigationItem getFirstNavigationItem() {
        // The first item whose Nav is flagged as the default selection wins; otherwise the first
        // item in menu order is returned.
        for (NavigationItem e : tabs) {
            if (e.getNav().isDefaultSelection()) return e;
        }
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    public Fragment getFirstFragment() {
        NavigationItem first = getFirstNavigationItem();
        // Null when no item exists; otherwise whatever the item's getFragment returns.
        return first == null ? null : first.getFragment();
    }

    public Nav getFirstNav() {
        NavigationItem first = getFirstNavigationItem();
        // Null when no item exists.
        return first == null ? null : first.getNav();
    }

    public boolean hasFeedbackList() {
        // Also matches subclasses of the feedback list fragment, through hasClass.
        return hasClass(FeedbackList_Activity_Fragment.class);
    }

    public boolean hasClass(Class<?> aClass) {
        for (final NavigationItem ti : getTabs()) {
            // isAssignableFrom is true for the class itself and any subclass, so tabs built from a
            // subclass also count.
            if (aClass.isAssignableFrom(ti.getTabClass())) {
                return true;
            }
        }
        return false;
    }
}
