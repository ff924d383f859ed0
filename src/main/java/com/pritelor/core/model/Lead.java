/*
 * Stores leads in a local SQLite table holding a few typed columns, plus a companion key/value
 * table for open-ended fields such as names, picture URL, company and position. Typed fields load
 * lazily through hydrate the first time a getter needs them. The extension map loads once and is
 * then edited only in memory. save writes the main row with REPLACE and then rewrites every
 * extension row. Filtered lookups go through helper() into cursorForFilters, which builds the uid
 * query. migrate must have created both tables before any of this runs.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class Lead extends DataObject {

    /**
     * Tables are created only when absent, so an existing table keeps its old columns. Any failure
     * is logged rather than thrown, and migration of the other models goes on.
     */
    static void migrate(Store db) {
        try {
            // note we don't have a bool type so we use a varchar and interpret it as false unless it's literally '1'
            if (!db.tableExists(TABLE_NAME)) {
                db.execute("CREATE TABLE " + TABLE_NAME + " (uid VARCHAR PRIMARY KEY NOT NULL," +
                        "active INTEGER DEFAULT 1," +
                        "met_date DATETIME DEFAULT NULL," +
                        "pulled_private VARCHAR DEFAULT '0'," +
                        "badge_id VARCHAR DEFAULT NULL," +
                        "synced VARCHAR DEFAULT '0')");
            }

            if (!db.tableExists(DATA_EXTENSIONS_TABLE_NAME)) {
                db.execute("CREATE TABLE " + DATA_EXTENSIONS_TABLE_NAME + " (uid VARCHAR NOT NULL,key VARCHAR NOT NULL,value VARCHAR DEFAULT NULL)");
                // The unique (uid,key) index allows one value per key per lead, so REPLACE INTO in
                // save overwrites instead of duplicating.
                db.execute("CREATE UNIQUE INDEX " + DATA_EXTENSIONS_TABLE_NAME + "_uid_key ON " + DATA_EXTENSIONS_TABLE_NAME + "(uid,key)");
            }

        } catch (Exception e) {
            Log.e(TAG, Log.currentMethodName(), e);
        }
    }

    @NonNull
    public DataObject createWithUid(@Nullable String serial) {
        Store storeIn = getStore();
        DataObject instance;
        if (storeIn != null) {
            instance = storeIn.getCachedObject(serial, getDbTypeName());
            if (instance == null) {
                instance = new Lead(serial);
                if (serial != null) {
                    storeIn.setCachedObject(instance);
                } else {
                    instance.mHydrated = true;
                }
            }
        } else {
            instance = new Lead(serial);
        }
        return instance;
    }

    /**
     * Marked hydrated and valid so the getters never query for a row that doesn't exist yet; it is
     * written only when save is called. The met date stays null, so getHeaderSubtitle returns
     * null.
     */
    public static Lead createAsNewManualLead() {
        Lead returnIt = new Lead(StringUtil.uuid());
        returnIt.mHydrated = true;
        returnIt.mValid = true;
        returnIt.mIsActive = true;
        // if we created this untethered then it won't be synced up
        // considered private
        returnIt.mIsSyncedPrivate = true;
        return returnIt;
    }

    /**
     * The name and picture go into the extension map, which is first loaded from the store for the
     * new uuid. The met date is the current time, and the lead is not private. Nothing is
     * persisted until save.
     */
    public static Lead createWithAttendee(@NonNull Attendee attendee) {
        Lead returnIt = new Lead(StringUtil.uuid());
        // update it with the attendee info
        returnIt.setDataExtensionValue(Lead.FIRST_NAME, attendee.getNameFirst());
        returnIt.setDataExtensionValue(Lead.LAST_NAME, attendee.getNameLast());
        returnIt.setDataExtensionValue(Lead.PICTURE_URL, attendee.getPictureUrl());
        returnIt.mHydrated = true;
        returnIt.mValid = true;
        returnIt.mIsActive = true;
        returnIt.mMetDate = Model.currentDateTime();
        returnIt.mIsSyncedPrivate = false;
        return returnIt;
    }

    protected Lead(@Nullable String uid) {
        super(uid, Model.sharedInstance().getLocalStore());
    }

    @NonNull
    public static DataObject helper() {
        return DataObject.helper(Lead.class);
    }

    @Nullable
    public String getDbTableName() { return TABLE_NAME; }

    @Nullable
    public String getDbTypeName() { return "l"; }

    @Nullable
    public String getDetailsDisplayType() { return KV.CONFIG_leadgen_detail_display(); }

    /**
     * True only when there is a store, the uid is non-null and a lead row with that uid exists.
     */
    public boolean existsInDb(@Nullable String uid) {
        Store store = getStore();
        return uid != null && store != null && store.getString("SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?", uid) != null;
    }

    /**
     * Returns the first lead listed for the badge filter, or null when none matches.
     */
    @Nullable
    public static Lead forBadgeId(String badgeId) {
        FilterSet filterSet = new FilterSet();
        filterSet.badgeId = badgeId;
        DataObject[] leads = helper().listForFilters(filterSet, Sort.SORT_NONE);
        return leads.length == 0 ? null : (Lead) leads[0];
    }

    @NonNull
    public static HashMap<String, DataObject> allLeads(boolean unSyncedOnly) {
        FilterSet filterSet = new FilterSet();
        if (unSyncedOnly) {
            filterSet.synced = false;
        }
        return helper().mapForFilters(filterSet);
    }

    @NonNull
    public static DataObject[] unsyncedPrivateDataLeads() {
        FilterSet filterSet = new FilterSet();
        filterSet.isPrivate = true;
        filterSet.synced = false;
        return helper().listForFilters(filterSet, Sort.SORT_NONE);
    }

    /**
     * Runs only once per instance. mValid stays false unless a row is found, so a missing row
     * leaves the lead hydrated but invalid. mHydrated is set even when there is no store or the
     * query throws, so a failed load is never retried and the fields keep their defaults.
     */
    protected void hydrate() {
        if (!mHydrated) {
            mValid = false;
            SqliteDB db = getStore();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
                return;
            }
            String sql = "SELECT active, met_date, pulled_private, badge_id, synced";
            sql = sql + " FROM " + getDbTableName() + " WHERE uid = ?";
            Cursor c = null;
            try {
                c = db.query(sql, mUid);
                if (c.moveToNext()) {
                    // Each read advances i in the same order as the SELECT column list; adding a
                    // column means changing both together.
                    int i = 0;
                    mIsActive = SqliteDB.bool(c, i++, false);
                    mMetDate = SqliteDB.date(c, i++);
                    mIsSyncedPrivate = SqliteDB.bool(c, i++, false);
                    mBadgeId = SqliteDB.string(c, i++, null);
                    mIsSynced = SqliteDB.bool(c, i++, false);
                    mValid = true;
                }
            } catch (Exception e) {
                Log.e(TAG, Log.currentMethodName() + " " + sql, e);
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (SQLiteException e) {
                        Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                    }
                }
            }
            mHydrated = true;
        }
    }

    @Nullable
    public String getName() {
        // Combines first and last name from the extension map through StringUtil.properName.
        return StringUtil.properName(getNameFirst(), getNameLast());
    }

    @Nullable
    public String getNameFirst() {
        return getDataExtensionForKey(Lead.FIRST_NAME);
    }

    /**
     * Returns true only when StringUtil.nullOrEmptyEquals reports the stored first name as
     * different. The change lives in the extension map until save.
     */
    public boolean updateNameFirst(String first) {
        if (StringUtil.nullOrEmptyEquals(getNameFirst(), first)) {
            return false;
        } else {
            setDataExtensionValue(Lead.FIRST_NAME, first);
            return true;
        }
    }

    @Nullable
    public String getNameLast() {
        return getDataExtensionForKey(Lead.LAST_NAME);
    }

    public boolean updateNameLast(String last) {
        if (StringUtil.nullOrEmptyEquals(getNameLast(), last)) {
            return false;
        } else {
            setDataExtensionValue(Lead.LAST_NAME, last);
            return true;
        }
    }

    @Nullable
    public String getDesc() {
        return getDataExtensionForKey("description");
    }

    @Nullable
    public String getPictureUrl() {
        return getDataExtensionForKey(Lead.PICTURE_URL);
    }

    @Nullable
    public String getPictureBigUrl() { return getDataExtensionForKey("picture_big_url"); }

    @Nullable
    public Date getMetDate() {
        if (!mHydrated) {
            hydrate();
        }
        return mMetDate;
    }

    @Nullable
    public String getCellSubtitle() {
        return StringUtil.properName(getDataExtensionForKey(COMPANY), getDataExtensionForKey(POSITION));
    }

    @Nullable
    public String getHeaderSubtitle() {
        // Null when there is no met date, otherwise the localized "met on" text followed by the
        // UI-formatted date.
        Date met = getMetDate();
        return met == null ? null : Rx.s(R.string.met_on) + " " + DateUtil.uiDate(met);
    }

    public boolean getCellShowLeftImage() {
        return false;
    }

    public boolean getCellShowFavorite() {
        return false;
    }

    public boolean getCellShowTopRightImage() { return false; }

    @Nullable
    public DataObject getLead() {
        return this;
    }

    public boolean isSyncedPrivate() {
        if (!mHydrated) {
            hydrate();
        }
        return mIsSyncedPrivate;
    }

    /**
     * isSyncedPrivate() hydrates first, so the comparison is against the stored value and a later
     * hydrate can't overwrite the change. Returns whether the value changed; it is persisted only
     * by save.
     */
    public boolean updateIsSyncedPrivate(boolean isSyncedPrivate) {
        if (isSyncedPrivate() == isSyncedPrivate) {
            return false;
        }
        mIsSyncedPrivate = isSyncedPrivate;
        return true;
    }

    public boolean isActive() {
        if (!mHydrated) {
            hydrate();
        }
        return mIsActive;
    }

    /**
     * Same pattern as updateIsSyncedPrivate: hydrate, compare, set in memory, and report whether
     * anything changed.
     */
    public boolean updateIsActive(boolean isActive) {
        if (isActive() == isActive) {
            return false;
        }
        mIsActive = isActive;
        return true;
    }

    @Nullable
    public String getBadgeId() {
        if (!mHydrated) {
            hydrate();
        }
        return mBadgeId;
    }

    public boolean isMyself() {
        return false;
    }

    public DataObject getAttendee() {
        String bid = getBadgeId();
        // The full display name and the last name are both passed, so getAttendeeByBadge can
        // accept a match on either one.
        return getAttendeeByBadge(bid, getName(), getNameLast());
    }

    /**
     * Finds the attendee whose configured badge-code extension equals badgeId in the attendee
     * database. The attendee is returned only when its last name or full name also matches, so a
     * badge code alone is not enough. An empty or null badge, no attendee database, or no match
     * gives null.
     */
    public static DataObject getAttendeeByBadge(@Nullable String badgeId, @Nullable String name, @Nullable String nameLast) {
        if (badgeId == null || badgeId.length() == 0) {
            return null;
        }
        SqliteDB db = Model.sharedInstance().getAttendeeDb();
        if (db == null) {
            return null;
        }
        String uid = db.getString("SELECT DISTINCT serial_ref FROM data_extensions WHERE key = ? AND value = ?",
                KV.CONFIG_attendee_badge_code_dx_key(), badgeId);
        if (uid != null) {
            DataObject attendee = Attendee.helper().findByUid(uid);
            if (attendee != null && (StringUtil.nullOrEmptyEquals(nameLast, attendee.getNameLast()) || StringUtil.nullOrEmptyEquals(name, attendee.getName()))) {
                return attendee;
            }
        }
        return null;
    }

    @Nullable
    public String[] getAccessScope() {
        return ACCESS_SCOPE;
    }

    @Nullable
    public String getDataExtensionForKey(@Nullable String key) {
        // A null key gives null without loading the map.
        return key == null ? null : getDataExtensions().get(key);
    }

    /**
     * The first call with a store loads all key/value rows for this uid and caches the map. Later
     * reads and writes then use that cached map. Without a store, StringUtil.EMPTY_MAP is returned
     * and nothing is cached, so the next call tries again.
     */
    @NonNull
    public HashMap<String, String> getDataExtensions() {
        if (mDataExtensions == null) {
            Store store = getStore();
            if (store != null) {
                mDataExtensions = store.getStringMap("SELECT key, value FROM " + DATA_EXTENSIONS_TABLE_NAME + " WHERE uid = ?", getUid());
            }
        }
        return mDataExtensions == null ? StringUtil.EMPTY_MAP : mDataExtensions;
    }

    /**
     * A null value removes the key. Because save rewrites the whole table for this uid, the key
     * then disappears from the database too.
     */
    public void setDataExtensionValue(@Nullable String key, @Nullable String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            getDataExtensions().remove(key);
        } else {
            getDataExtensions().put(key, value);
        }
    }

    /**
     * Every key of the object is passed to updateDataExtensionValue, and the results are ORed, so
     * the method returns true if any key changed. Afterwards the lead is marked hydrated and valid
     * even for a null object, so hydrate will not later reload the typed fields from the database.
     */
    public boolean updateWithJso(@Nullable JSONObject jso) {
        boolean didChange = false;
        if (jso != null) {
            Iterator<String> i = jso.keys();
            while (i.hasNext()) {
                String key = i.next();
                didChange |= updateDataExtensionValue(key, JsonUtil.nullString(jso, key));
            }
        }
        mHydrated = true;
        mValid = true;
        return didChange;
    }

    /**
     * For a deleted lead, both its main row and its extension rows are removed. Otherwise the lead
     * is hydrated first, so that REPLACE writes the stored typed values rather than the defaults
     * of an unloaded object. Errors are logged and not rethrown.
     */
    public void save() {
        SqliteDB db = getStore();
        try {
            if (db != null) {
                if (mDeleted) {
                    db.execute("DELETE FROM " + TABLE_NAME +" WHERE uid = ?", getUid());
                    db.execute("DELETE FROM " + DATA_EXTENSIONS_TABLE_NAME + " WHERE uid = ?", getUid());
                } else {
                    if (!mHydrated) {
                        hydrate();
                    }
                    db.execute("REPLACE INTO " + TABLE_NAME + "( uid, active, met_date, pulled_private, badge_id, synced ) VALUES ( ?, ?, ?, ?, ?, ? )",
                            getUid(), mIsActive, mMetDate, mIsSyncedPrivate, mBadgeId, mIsSynced);
                    // load the extensions before their stored rows are replaced
                    HashMap<String, String> extensions = getDataExtensions();
                    // The delete-then-insert sequence drops extension keys that were removed from
                    // the map since it was loaded.
                    db.execute("DELETE FROM " + DATA_EXTENSIONS_TABLE_NAME +" WHERE uid = ?", getUid());
                    Set<String> keys = extensions.keySet();
                    for (String key : keys) {
                        db.execute("REPLACE INTO " + DATA_EXTENSIONS_TABLE_NAME + "(uid, key, value) VALUES (?,?,?)", getUid(), key, extensions.get(key));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    /**
     * WHERE 1 matches every row, so both tables are emptied; the tables themselves remain.
     */
    protected void doResetTable() {
        Store store = getStore();
        if (store == null) {
            return;
        }
        try {
            store.execute("DELETE FROM " + TABLE_NAME + " WHERE 1");
            store.execute("DELETE FROM " + DATA_EXTENSIONS_TABLE_NAME + " WHERE 1");
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filterSet, Sort sort, Section section) {
        SqliteDB db = getStore();
        try {
            if (db != null) {
                String dbTableName = getDbTableName();
                String sql = "SELECT DISTINCT l.uid";
                String where = "";
                String join = "";
                String from = " FROM " + dbTableName + " AS l";
                String orderBy = "";
                ArrayList<Object> args = new ArrayList<>();
                switch (section) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;
                    default:
                        break;
                }
                if (filterSet != null) {
                    // badge id filter
                    String _badgeId = filterSet.badgeId;
                    if (_badgeId != null) {
                        where = where + (where.length() == 0 ? " WHERE" : " AND");
                        where = where + " l.badge_id = ?";
                        args.add(_badgeId);
                    }
                    // private filter
                    if (filterSet.isPrivate) {
                        where = where + (where.length() == 0 ? " WHERE" : " AND");
                        where = where + " l.pulled_private = 1";
                    }
                    // synced filter
                    if (filterSet.synced != null) {
                        where = where + (where.length() == 0 ? " WHERE" : " AND");
                        where = where + " l.synced = ?";
                        // synced is stored as the strings '0' and '1', so the argument is passed
                        // as a string.
                        args.add(filterSet.synced ? "1" : "0");
                    }
                }
                // Only SORT_DEFAULT and SORT_NAME add ORDER BY l.uid; the other sorts are logged
                // and the query runs unordered.
                switch (sort) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        orderBy += " l.uid";
                        break;
                    case SORT_DATE:
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                    default:
                        break;
                }
                sql += from;
                sql +=  join;
                sql +=  where;
                sql +=  orderBy;
                return db.query(sql, args);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return null;
    }

    // member vars
    private boolean mIsActive;
    /**
     * Null until it is set by hydrate or by createWithAttendee.
     */
    private Date mMetDate;
    private boolean mIsSyncedPrivate;
    private String mBadgeId;
    /**
     * Null until getDataExtensions loads it; afterwards it holds unsaved edits.
     */
    private HashMap<String, String> mDataExtensions;
    private boolean mIsSynced;

    // constants
    private static final String TAG = "eb.Lead";
    private static final String TABLE_NAME = "lead";
    /**
     * Resolves to "lead_data_extensions".
     */
    private static final String DATA_EXTENSIONS_TABLE_NAME = TABLE_NAME + "_data_extensions";
    private static final String[] ACCESS_SCOPE = { Lead.TABLE_NAME };
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String PICTURE_URL = "picture_url";

    private static final String COMPANY = "company";
    private static final String POSITION = "position";
}
