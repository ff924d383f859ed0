/*
 * Builds the app's navigation menu from the schedule database: sections are read first, then items
 * are read and attached to their section by serial key. Each item gets a Nav that comes from its
 * link_url, or else from its classname, and that carries its JSON options. Items whose target
 * resolves to no Nav are dropped. In debug mode a Diagnostics item is added to the last section
 * that is not pinned, and the result is returned as an array in sort order.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.selbero.azimov.pojo.Nav;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class NavigationSection extends ScheduleDBObject {

    private static final String TAG = "eb.NavigationSection";
    private final static String TABLE_NAME = "navigation_section";
    /**
     * Set only inside all() from the pinned column, and decides whether the Diagnostics item can
     * be placed in this section.
     */
    private boolean mPinned;
    /**
     * Filled only by all(), in the items' sort_order; a section can stay empty if none of its rows
     * resolve.
     */
    private ArrayList<NavigationItem> mItems = new ArrayList<NavigationItem>();

    /**
     * Instances are made through helper().createWithUid, not by callers directly.
     */
    protected NavigationSection(String uid) {
        super(uid);
    }



    /**
     * Factory that the shared helper prototype uses to create sections with a given serial.
     */
    @NonNull
    @Override
    public DataObject createWithUid(@Nullable String uid) {
        return new NavigationSection(uid);
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static DataObject helper() {
        return ScheduleDBObject.helper(NavigationSection.class);
    }

    @Nullable
    @Override
    public String getDbTableName() {
        return "navigation_section";
    }

    @Nullable
    @Override
    public String getDbTypeName() {
        return "ns";
    }

    public boolean isPinned() {
        return mPinned;
    }

    public int getItemCount() {
        return mItems.size();
    }

    @Nullable
    public NavigationItem getItem(int i) {
        // Returns null only at or past the end; callers must pass a non-negative index, since a
        // negative one goes straight to get.
        return i < mItems.size() ? mItems.get(i) : null;
    }

    public static NavigationSection[] all() {
        // If there is no schedule database, the method returns an empty array.
        SqliteDB db = Model.sharedInstance().getScheduleDb();

        ArrayList<NavigationSection> sections = new ArrayList<NavigationSection>();
        // Maps a section serial to its object so item rows can find their section; if two sections
        // share a serial, the later one takes the map entry and receives the items, though both
        // stay in the list.
        HashMap<String, NavigationSection> sectionByKey = new HashMap<String, NavigationSection>();

        if (db != null) {
            Cursor cursor = null;

            try {

                // get the sections themselves
                cursor = db.query("SELECT serial, name, pinned FROM " + NavigationSection.TABLE_NAME + " WHERE device = 'all'"
                        + " OR device = 'android' ORDER BY sort_order");

                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    NavigationSection section = (NavigationSection) helper().createWithUid(key);
                    section.mName = cursor.getString(1);
                    section.mPinned = SqliteDB.bool(cursor, 2, false);

                    sections.add(section);
                    sectionByKey.put(key, section);
                }

            } catch (Exception ex) {
                // A failure here keeps the sections read so far and still goes on to load items;
                // their sections are then created as placeholders below.
                Log.e(TAG, Log.currentMethodName(), ex);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        Log.e(TAG, Log.currentMethodName() + " close", ex);
                    }
                }
            }

            // get all the items
            cursor = null;
            try {
                String query = "SELECT serial, navigation_section_ref, title, icon, classname, options";
                Log.xpire(TAG, "2015-08-01", "Should always have access_restriction by now");
                // Optional columns are appended only if they exist, so the column indexes read
                // later depend on these three flags.
                boolean hasAccessRestriction = db.columnExists("navigation", "access_restriction");
                if (hasAccessRestriction) {
                    query += ", access_restriction";
                }
                Log.xpire(TAG, "2015-08-01", "Should always have access_effect by now");
                boolean hasAccessEffect = db.columnExists("navigation", "access_effect");
                if (hasAccessEffect) {
                    query += ", access_effect";
                }
                Log.xpire(TAG, "2015-08-01", "Should always have link_url by now");
                boolean hasLinkUrl = db.columnExists("navigation", "link_url");
                if (hasLinkUrl) {
                    query += ", link_url";
                }
                query += " FROM navigation WHERE (device = 'all' OR device = 'android')";

                query += " ORDER BY sort_order";
                cursor = db.query(query);

                while (cursor.moveToNext()) {
                    // get the section that corresponds to this item
                    String key = SqliteDB.string(cursor, 0, null);
                    // A row with no section reference falls under key "0".
                    String sectionKey = SqliteDB.string(cursor, 1, "0");
                    NavigationSection section = sectionByKey.get(sectionKey);

                    // if we're somehow referencing a section that does not exist, add it anyway
                    if (section == null) {
                        // The placeholder section has no name and keeps the default pinned flag;
                        // it is added at the end of the list, after all real sections.
                        section = (NavigationSection) helper().createWithUid(sectionKey);
                        sections.add(section);
                        sectionByKey.put(sectionKey, section);
                        Log.w(TAG, "Undefined section for key: " + sectionKey);
                    }

                    // get the arguments
                    JSONObject jso = null;
                    String jsonText = SqliteDB.string(cursor, 5, null);
                    if (jsonText != null) {
                        jso = JsonUtil.jso(jsonText);
                    }
                    if (jso == null) {
                        jso = new JSONObject();
                    }

                    // there may be a classname
                    String cn = SqliteDB.string(cursor, 4, null);

                    // if title is not provided in the json, set it as a quasi-argument
                    String title = SqliteDB.string(cursor, 2, null);
                    String jsoTitle = JsonUtil.nullString(jso, "title");
                    if (jsoTitle == null || jsoTitle.length() == 0) {
                        // The column title fills in only when the options JSON has no title or an
                        // empty one.
                        jso.put("title", title);
                    }

                    Log.xpire(TAG, "2015-09-01", "Should not use 'quiz' option anymore");
                    if (jso.has("quiz")) {
                        // Copies the quiz value into serial, replacing any serial already there,
                        // and removes quiz.
                        jso.put("serial", JsonUtil.nullString(jso, "quiz"));
                        jso.remove("quiz");
                    }

                    // optional columns follow the fixed ones
                    int index = 6;

                    String accessRestriction = null;
                    if (hasAccessRestriction) {
                        accessRestriction = SqliteDB.string(cursor, index++, null);
                    }

                    String accessEffect = null;
                    if (hasAccessEffect) {
                        accessEffect = SqliteDB.string(cursor, index++, null);
                    }

                    String link_url = null;
                    if (hasLinkUrl) {
                        link_url = SqliteDB.string(cursor, index++, null);
                    }

                    // combine
                    Nav n = null;
                    // A non-empty link_url takes priority over the classname; a malformed one
                    // throws, which ends the loop through the catch below.
                    if (link_url != null && link_url.length() != 0) {
                        n = new Nav(new URI(link_url));
                    }

                    if (n == null && cn != null) {
                        // backward compatibility
                        Log.d(TAG, "Fell back to classname: " + cn);
                        n = Nav.byClassName(cn);
                    }

                    if (n == null) {
                        Log.e(TAG, "Could not resolve url " + link_url + " and classname " + cn);
                        // Rows that yield no Nav are skipped, so that item never appears in its
                        // section.
                        continue;
                    }

                    n.addArgsFromJson(jso);
                    n.setRoot(true);
                    // Arguments and the root flag are set before the Nav is passed to
                    // Screen.applyToNav.
                    Screen.applyToNav(n);

                    NavigationItem navItem = new NavigationItem(key,
                            title,
                            SqliteDB.string(cursor, 3, null),
                            accessRestriction,
                            accessEffect,
                            n);

                    section.mItems.add(navItem);
                }

            } catch (Exception ex) {
                // Any exception stops reading the remaining rows, but the items already attached
                // stay in their sections.
                Log.e(TAG, Log.currentMethodName(), ex);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ex) {
                        Log.e(TAG, Log.currentMethodName() + " close", ex);
                    }
                }
            }
        }

        // if we are in debug mode, add the "Diagnostics" item to the last non-pinned section
        if (Prefs.sharedInstance().getDebugModeOrBuild()) {
            // Walks backward from the last section and stops at the first one that is not pinned;
            // if every section is pinned or there are none, no item is added.
            for (int i = sections.size(); !sections.isEmpty() && i > 0; --i) {
                NavigationSection firstSection = sections.get(i - 1);
                if (!firstSection.isPinned()) {
                    Nav n = new Nav("/debug");
                    n.setRoot(true);

                    NavigationItem item = new NavigationItem("__diagnostics__",
                            "Diagnostics",
                            "nav_settings",
                            null,
                            null,
                            n);

                    // Appended after all database items of that section, so it shows last.
                    firstSection.mItems.add(item);
                    break;
                }
            }
        }


        return sections.toArray(new NavigationSection[sections.size()]);
    }
}
