/*
 * Persists per-user state attached to data objects in a SQLite database, including favorites,
 * feedback answers, user permissions, notes, ratings, list filters, attendee matches and polls,
 * and keeps in-memory caches in front of several of these tables. Every operation first calls
 * dynamicTable, which builds a table name from the object's database table and a TableType suffix
 * and creates that table if it does not exist yet. Most caches are two-level maps, keyed first by
 * the object's database table name and then by object uid; resetMemoryCaches, reset and clear drop
 * them when the database changes underneath. Subclasses provide migrate, and open runs it before
 * starting asyncOpen on a background thread. The static helpers decide where database files live
 * under the app folder and can delete them all.
 */
package com.pritelor.core.model;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Store extends SqliteDB {

    /**
     * Marker value -1; isFeedbackSubmitted uses the same -1 as the kv_key it excludes when it
     * counts submitted answers.
     */
    public static final int FEEDBACK_ENTRY_STATUS = -1;
    /**
     * Attendance values for a feedback entry: -1 absent, 0 pending, 1 present.
     */
    public static final int FEEDBACK_ENTRY_ATTENDANCE_ABSENT = -1;
    public static final int FEEDBACK_ENTRY_ATTENDANCE_PENDING = 0;
    public static final int FEEDBACK_ENTRY_ATTENDANCE_PRESENT = 1;

    /**
     * Filter context used when no real object is given; contextForObj returns the same
     * "__global__" string as a literal.
     */
    private static final String GLOBAL_CONTEXT = "__global__";

    /**
     * Returns the "databases" subfolder of the app folder and creates it when missing. Returns
     * null when FileUtil gives no app folder or when mkdirs fails; the failure is logged.
     */
    @Nullable
    public static File folder(Context context) {
        File folder = FileUtil.getAppFolder(context);
        if (folder != null) {
            // The trailing separator has no effect on the resulting File; callers build child
            // paths from getAbsolutePath plus their own separator.
            folder = new File(folder.getAbsolutePath() + File.separator + "databases" + File.separator);
            if (!folder.exists() && !folder.mkdirs()) {
                Log.e(Store.class, Log.currentMethodName() + " could not create " + folder);
                folder = null;
            }
        }
        return folder;
    }

    /**
     * Builds the database file path for a store type and optional pid. MASTER always maps to
     * "<folder>/master.sqlite". LOCAL with pid "42" maps to "<folder>/42_local.sqlite", and LOCAL
     * with a null pid maps to "<folder>/local.sqlite". Returns null only when folder() returns
     * null.
     */
    @Nullable
    public static File pathForTypeAndPid(Context context, Type type, @Nullable String pid) {
        Object ret = null;
        File folder = folder(context);
        if (folder != null) {
            ret = new File(folder.getAbsolutePath() + File.separator + (type == Type.MASTER || pid == null ? "" : pid + "_") + type.getUid() + ".sqlite");
        }
        return (File) ret;
    }

    /**
     * Deletes every entry in the databases folder, iterating from the last element down. A failure
     * on one file is logged and the loop moves on to the rest. Nothing happens if the folder
     * cannot be resolved.
     */
    public static void removeAllFiles(Context context) {
        File folder = folder(context);
        if (folder != null) {
            File[] files = folder.listFiles();
            int index = files.length;

            while (index-- > 0) {
                File file = files[index];

                try {
                    FileUtil.delete(file);
                } catch (Exception e) {
                    Log.e(Store.class, Log.currentMethodName(), e);
                }
            }
        }

    }

    /**
     * Identifier passed in at construction; only getPid reads it in this class, and it matches the
     * prefix pathForTypeAndPid puts into LOCAL file names.
     */
    private final String mPid;
    private final Store.Type mType;
    /**
     * Doubles as the monitor for dynamicTable, reset and clear, so a reset cannot run while a
     * table is being created. The map is checked before any table is created.
     */
    private final HashMap<String, String> mDynamicTables = new HashMap();
    /**
     * Loaded objects, keyed by db type name and then uid. resetMemoryCaches leaves this map alone;
     * only the clearObjectCache methods and removeCachedObject empty it.
     */
    private final HashMap<String, HashMap<String, DataObject>> mObjectCaches = new HashMap();
    /**
     * Favorite rows, keyed by db table name and then uid. A uid mapped to null means the database
     * was already checked and had no row.
     */
    private final HashMap<String, HashMap<String, Store.FaveCacheEntry>> mFavoritesCache = new HashMap();
    /**
     * Lazily built map from display type to favorite tab; null means it must be rebuilt on the
     * next canFavorite call.
     */
    private HashMap<String, TabDefinition> mCanFavoriteCache = null;
    /**
     * Permissions, keyed by table and then uid. An empty string means the lookup found no
     * permissions.
     */
    private final HashMap<String, HashMap<String, String>> mUserPermissionsCache = new HashMap();
    /**
     * One sample object per db table name that has received a non-zero access value;
     * resetAllAccess walks these to clear each table's caches.
     */
    private final HashMap<String, DataObject> mAccessObjects = new HashMap();
    /**
     * Access levels from Auth, keyed by table and then uid. A uid mapped to null records an access
     * value of 0.
     */
    private final HashMap<String, HashMap<String, Integer>> mAccessCache = new HashMap();
    private final HashMap<String, HashMap<String, Boolean>> mRegistrationRequiredCache = new HashMap();
    private final HashMap<String, HashMap<String, Integer>> mRegistrationSpotsCache = new HashMap();
    private final HashMap<String, String> mDistanceCache = new HashMap();
    private final HashMap<String, JSONObject> mTicketsAvailableCache = new HashMap();
    private final HashMap<String, HashMap<String, Integer>> mUserRadarCache = new HashMap();
    private final HashMap<String, Integer> mFavouriteModeCache = new HashMap();
    /**
     * Friend counts per schedule uid, loaded on demand by getFriendCount; null means not loaded.
     */
    private HashMap<String, Integer> mEventFriendCountCache = null;
    private Object mFileCache;

    /**
     * Passes the type's uid, name and alias to SqliteDB along with the file path and encryption
     * key. The pid is only stored.
     */
    protected Store(Store.Type type, File path, String encryptionKey, @Nullable String pid) {
        super(type.getUid(), type.getName(), type.getAlias(), path, encryptionKey);
        this.mType = type;
        this.mPid = pid;
    }

    public String getPid() {
        return this.mPid;
    }

    /**
     * Drops cached query results that depend on table contents or auth state. The object cache,
     * distance cache, tickets cache and friend counts are not touched here.
     */
    void resetMemoryCaches() {
        this.mDynamicTables.clear();
        this.mCanFavoriteCache = null;
        this.mFavoritesCache.clear();
        this.mUserPermissionsCache.clear();
        this.mAccessObjects.clear();
        this.mAccessCache.clear();
        this.mRegistrationRequiredCache.clear();
        this.mRegistrationSpotsCache.clear();
        this.mUserRadarCache.clear();
        this.mFavouriteModeCache.clear();
    }

    /**
     * Resets the database through the superclass and then drops memory caches, both under the
     * mDynamicTables lock so dynamicTable cannot create tables during the reset.
     */
    void reset() {
        synchronized (this.mDynamicTables) {
            this.resetDb();
            this.resetMemoryCaches();
        }
    }

    /**
     * Empties every table through the superclass while keeping the schema, then drops memory
     * caches, under the same lock as reset.
     */
    void clear() {
        synchronized (this.mDynamicTables) {
            this.clearAllTables();
            this.resetMemoryCaches();
        }
    }

    /**
     * Runs synchronously inside open, right after the database opens and before asyncOpen starts.
     */
    protected abstract void migrate();

    protected void asyncOpen() {
    }

    /**
     * Opens the database, migrates it, and only then starts asyncOpen on a new thread, so
     * background work sees the migrated schema. Any work in asyncOpen runs concurrently with
     * callers that continue after open returns.
     */
    public void open() {
        super.open();
        this.migrate();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Store.this.asyncOpen();
            }
        });
        thread.start();
    }

    /**
     * Only logs an error and does not close the connection here.
     */
    public void close() {
        Log.e(this, "Do not close me, reallocate instead and I will close when I go out of memory");
    }

    /**
     * Returns the name of the per-object-type table for tableType and creates it, with its
     * indexes, when it does not exist. The name is the object's db table name (or "main" for a
     * null obj) joined with the enum's toString. For example, an object whose getDbTableName is
     * "session" with FAVORITE gives "session_favorite", and null with FEEDBACK gives
     * "main_user_feedback". TICKETS has no case, so it reaches the default branch, which logs and
     * still returns the name without creating anything.
     */
    @NonNull
    public String dynamicTable(@Nullable DataObject obj, @NonNull Store.TableType tableType) throws Exception {
        String objName = obj == null ? "main" : obj.getDbTableName();
        String tableName = objName + "_" + tableType;
        synchronized (this.mDynamicTables) {
            if (!this.mDynamicTables.containsKey(tableName)) {
                switch (tableType) {
                    case FAVORITE:
                        if (!this.tableExists(tableName)) {
                            // Holds one row per uid; degree 0 means not favorited. The synced and
                            // evb_synced flags are the text '0' or '1' so that queries can test
                            // them with NOT.
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR PRIMARY KEY NOT NULL,timestamp TIME NOT NULL,status INTEGER DEFAULT 0,reason VARCHAR DEFAULT NULL,synced VARCHAR DEFAULT \'0\',calendar_event_identifier VARCHAR DEFAULT NULL,degree INTEGER DEFAULT NULL,registration_status INTEGER DEFAULT NULL,evb_synced VARCHAR DEFAULT \'0\')");
                        }
                        break;
                    case USER_PERMISSIONS:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR PRIMARY KEY NOT NULL,permissions VARCHAR NOT NULL)");
                        }
                        break;
                    case BEACON_TRIGGER:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (context VARCHAR PRIMARY KEY,until TIME DEFAULT NULL)");
                        }
                        break;
                    case BEACON_UA_TAG:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (tag VARCHAR PRIMARY KEY)");
                        }
                        break;
                    case BEACON_FOOTFALL:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (" +
                                    "uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "level VARCHAR," +
                                    "latitude VARCHAR," +
                                    "longitude VARCHAR," +
                                    "accuracy VARCHAR," +
                                    "beacon_major VARCHAR," +
                                    "timestamp TIME DEFAULT NULL)");
                        }
                        break;
                    case DEEPMAPS_BEACON_CONFIG:
                        if (!tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (" +
                                    "uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "level VARCHAR," +
                                    "latitude VARCHAR," +
                                    "longitude VARCHAR," +
                                    "beacon_major VARCHAR)");
                        }
                        break;
                    case REMOTE_ANNOTATIONS:
                        if (!tableExists(tableName)) {
                            execute("CREATE TABLE " + tableName + " (" +
                                    "uid VARCHAR PRIMARY KEY NOT NULL," +
                                    "latitude VARCHAR," +
                                    "longitude VARCHAR," +
                                    "object_uid VARCHAR," +
                                    "timestamp TIME DEFAULT NULL)");
                        }
                        break;
                    case FEEDBACK:
                        if (!this.tableExists(tableName)) {
                            // A uid has one row per kv_key, which the unique index on (uid,
                            // kv_key) enforces, so REPLACE INTO in setFeedback overwrites an
                            // earlier answer to the same key.
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR NOT NULL,kv_key VARCHAR NOT NULL,kv_value VARCHAR DEFAULT NULL,timestamp TIME DEFAULT NULL,synced VARCHAR DEFAULT \'0\',entity_uid VARCHAR DEFAULT 0,feedback_set_id VARCHAR DEFAULT 0)");
                            this.execute("CREATE UNIQUE INDEX " + tableName + "_unique ON " + tableName + "(uid,kv_key)");
                        }
                        break;
                    case FILTER:
                        if (!this.tableExists(tableName)) {
                            // The unique (context, uid) index lets setFilterOn use REPLACE INTO
                            // without creating duplicates.
                            this.execute("CREATE TABLE " + tableName + " (context VARCHAR NOT NULL,uid VARCHAR NOT NULL)");
                            this.execute("CREATE UNIQUE INDEX " + tableName + "_unique ON " + tableName + "(context,uid)");
                        }
                        break;
                    case USER_NOTE:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR PRIMARY KEY NOT NULL,note VARCHAR DEFAULT NULL,timestamp TIME DEFAULT NULL,synced VARCHAR DEFAULT \'0\')");
                        }
                        break;
                    case USER_RATING:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR PRIMARY KEY NOT NULL,rating INTEGER DEFAULT NULL)");
                        }
                        break;
                    case MESSAGE:
                        if (!this.tableExists(tableName)) {
                            // master_type and uid together identify a message, and parent_uid is
                            // indexed for thread lookups.
                            this.execute("CREATE TABLE " + tableName + " (master_type VARCHAR NOT NULL,uid VARCHAR NOT NULL,type INTEGER DEFAULT 0,sender VARCHAR DEFAULT NULL,recipient VARCHAR DEFAULT NULL,subject VARCHAR DEFAULT NULL,body VARCHAR DEFAULT NULL,status INTEGER DEFAULT 0,moderation INTEGER DEFAULT 0,timestamp TIME DEFAULT NULL,visible BOOL DEFAULT 1,synced VARCHAR DEFAULT \'0\',parent_uid BOOL DEFAULT NULL,anonymous BOOL DEFAULT 0)");
                            this.execute("CREATE UNIQUE INDEX " + tableName + "_unique ON " + tableName + "(master_type,uid)");
                            this.execute("CREATE INDEX " + tableName + "_parent_uid ON " + tableName + "(parent_uid)");
                        }
                        break;
                    case QUIZ:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (quiz_uid INTEGER NOT NULL,question_uid INTEGER NOT NULL,answer_uid INTEGER NOT NULL,timestamp TIME NOT NULL,attempt INTEGER)");
                        }
                        break;
                    case MATCHES:
                        if (!this.tableExists(tableName)) {
                            // Holds one row per (attendee, tag) pair, with both columns indexed;
                            // setMatches fills it, and matches and getTagsWithAttendee read it.
                            this.execute("CREATE TABLE " + tableName + " (attendee INTEGER NOT NULL,tag INTEGER NOT NULL,sort_order INTEGER)");
                            this.execute("CREATE INDEX " + tableName + "_att_idx ON " + tableName + "(attendee)");
                            this.execute("CREATE INDEX " + tableName + "_tag_idx ON " + tableName + "(tag)");
                        }
                        break;
                    case SESSION_LIVE:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR PRIMARY KEY NOT NULL,joined INTEGER DEFAULT 0)");
                        }
                        break;
                    case POLL:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR PRIMARY KEY NOT NULL UNIQUE,ref_uid VARCHAR DEFAULT NULL,question VARCHAR DEFAULT NULL,choices VARCHAR DEFAULT NULL,type VARCHAR DEFAULT NULL,results VARCHAR DEFAULT NULL,answers VARCHAR DEFAULT NULL,users_count VARCHAR DEFAULT NULL,timestamp TIME DEFAULT NULL,synced VARCHAR DEFAULT \'0\',version VARCHAR DEFAULT NULL,time_start TIME DEFAULT NULL,time_stop TIME DEFAULT NULL,active VARCHAR DEFAULT \'1\',group_uid VARCHAR DEFAULT NULL,layout VARCHAR DEFAULT NULL,pvalue TEXT DEFAULT NULL)");
                            this.execute("CREATE INDEX " + tableName + "_ref_uid ON " + tableName + "(ref_uid)");
                            this.execute("CREATE INDEX " + tableName + "_group_uid ON " + tableName + "(group_uid)");
                        }
                        break;
                    case LEAD:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR PRIMARY KEY NOT NULL,active INTEGER DEFAULT 1,met_date DATETIME DEFAULT NULL,pulled_private VARCHAR DEFAULT \'0\',badge_id VARCHAR DEFAULT NULL,synced VARCHAR DEFAULT \'0\')");
                        }
                        break;
                    case LEAD_DATA_EXTENSIONS:
                        if (!this.tableExists(tableName)) {
                            this.execute("CREATE TABLE " + tableName + " (uid VARCHAR NOT NULL,key TEXT NOT NULL,value TEXT)");
                            this.execute("CREATE UNIQUE INDEX " + tableName + "_unique ON " + tableName + "(uid,key)");
                        }
                        break;
                    default:
                        Log.e(this, Log.currentMethodName() + ": Unrecognized table type: " + tableType);
                }
            }

            return tableName;
        }
    }

    /**
     * Same table as dynamicTable, qualified with this database's alias, which the constructor
     * passed to the superclass as type.getAlias(). This lets queries run against an attached
     * database reach it.
     */
    @Nullable
    public String attachedDynamicTable(@Nullable DataObject obj, @NonNull Store.TableType tableType) throws Exception {
        String table = this.dynamicTable(obj, tableType);
        return this.getAlias() + "." + table;
    }

    /**
     * Returns null when either key is null or nothing is cached. Only in-memory data is read; the
     * database is never queried.
     */
    @Nullable
    DataObject getCachedObject(@Nullable String uid, @Nullable String type) {
        Object obj = null;
        if (uid != null && type != null) {
            synchronized (this.mObjectCaches) {
                HashMap cache = (HashMap) this.mObjectCaches.get(type);
                if (cache != null) {
                    obj = (DataObject) cache.get(uid);
                }
            }
        }

        return (DataObject) obj;
    }

    /**
     * Files the object under its db type name and uid, replacing any object already held for that
     * uid.
     */
    void setCachedObject(@Nullable DataObject obj) {
        if (obj != null) {
            synchronized (this.mObjectCaches) {
                HashMap cache = (HashMap) this.mObjectCaches.get(obj.getDbTypeName());
                if (cache == null) {
                    cache = new HashMap();
                    this.mObjectCaches.put(obj.getDbTypeName(), cache);
                }

                cache.put(obj.getUid(), obj);
            }
        }
    }

    void removeCachedObject(@Nullable DataObject obj) {
        if (obj != null) {
            synchronized (this.mObjectCaches) {
                HashMap cache = (HashMap) this.mObjectCaches.get(obj.getDbTypeName());
                if (cache != null) {
                    cache.remove(obj.getUid());
                }
            }
        }
    }

    void clearObjectCache() {
        synchronized (this.mObjectCaches) {
            this.mObjectCaches.clear();
        }
    }

    /**
     * Empties only the cache bucket for the helper's db type name; other types keep their objects.
     */
    void clearObjectCache(@Nullable DataObject helper) {
        if (helper != null) {
            synchronized (this.mObjectCaches) {
                HashMap cache = (HashMap) this.mObjectCaches.get(helper.getDbTypeName());
                if (cache != null) {
                    cache.clear();
                }
            }
        }
    }

    /**
     * Returns the per-table favorites map and creates it on first use. When the object has no db
     * table name, a fresh unshared map is returned, so entries written to it are lost.
     */
    @NonNull
    private HashMap<String, Store.FaveCacheEntry> favoritesCache(@NonNull final DataObject obj) {
        synchronized (this.mFavoritesCache) {
            HashMap ret = null;
            String table = obj.getDbTableName();
            if (table == null) {
                Log.e(this, Log.currentMethodName() + ": getDbTableName is null");
                ret = new HashMap();
            } else {
                ret = this.mFavoritesCache.get(table);
                if (ret == null) {
                    ret = new HashMap();
                    this.mFavoritesCache.put(table, ret);
                }
            }

            return ret;
        }
    }

    /**
     * Returns the cached favorite row for obj and loads it from the FAVORITE table on a cache
     * miss. Both found rows and missing rows (stored as null) are cached, so each uid hits the
     * database at most once until the cache is cleared. Callers must tolerate null, which means
     * either no row or no uid. The cache lock is reentrant, so the nested lock in favoritesCache
     * is fine.
     */
    @Nullable
    private Store.FaveCacheEntry favoriteCacheEntry(@NonNull final DataObject obj) {
        String uid = obj.getUid();
        Store.FaveCacheEntry ret = null;
        if (uid == null) {
            Log.e(this, Log.currentMethodName() + ": Object doesn't have an uid");
        } else {
            HashMap cache = null;
            synchronized (this.mFavoritesCache) {
                cache = this.favoritesCache(obj);
                if (cache.containsKey(uid)) {
                    ret = (Store.FaveCacheEntry) cache.get(uid);
                } else {
                    Cursor cursor = null;

                    try {
                        String cmd = this.dynamicTable(obj, TableType.FAVORITE);
                        cmd = "SELECT " + "timestamp, degree, registration_status, reason, calendar_event_identifier" + " FROM " + cmd + " WHERE uid = ?";
                        cursor = this.query(cmd, uid);
                        if (cursor.moveToNext()) {
                            // Column indexes follow the SELECT list: 0 timestamp, 1 degree, 2
                            // registration_status, 3 reason, 4 calendar_event_identifier.
                            ret = new Store.FaveCacheEntry(date(cursor, 0), integer(cursor, 1), integer(cursor, 2), string(cursor, 3, null), string(cursor, 4, null));
                        }

                        // a missing row is cached as null so it isn't looked up again
                        cache.put(uid, ret);
                    } catch (Exception e) {
                        Log.e(this, Log.currentMethodName(), e);
                    } finally {
                        if (cursor != null) {
                            try {
                                cursor.close();
                            } catch (SQLiteException e) {
                                Log.e(this, Log.currentMethodName() + " close", e);
                            }
                        }

                    }
                }
            }
        }

        return ret;
    }

    /**
     * Tells whether obj's display type appears in any favorite tab other than a note tab. The map
     * is built once from Model's favorite tabs and reused until resetMemoryCaches sets it to null.
     * If two tabs list the same type, the later tab wins.
     */
    public boolean canFavorite(@NonNull DataObject obj) {
        if (this.mCanFavoriteCache == null) {
            this.mCanFavoriteCache = new HashMap();
            TabDefinition[] activeTabs = Model.sharedInstance().getFavoriteTabs();

            for (int j = 0; j < activeTabs.length; ++j) {
                TabDefinition tab = activeTabs[j];
                if (tab.getType() != TabDefinition.Type.TAB_TYPE_NOTE) {
                    String[] types = tab.getTypes();

                    for (int k = 0; k < types.length; ++k) {
                        String type = types[k];
                        this.mCanFavoriteCache.put(type, tab);
                    }
                }
            }
        }

        return this.mCanFavoriteCache.containsKey(obj.getDetailsDisplayType());
    }

    @Nullable
    public Date getFavoriteTimestamp(@NonNull final DataObject obj) {
        Store.FaveCacheEntry entry = this.favoriteCacheEntry(obj);
        return entry == null ? null : entry.mTimestamp;
    }

    /**
     * Falls back to 0 when no favorite row exists, which is the same value used for an unfavorited
     * row.
     */
    public int getFavoriteDegree(@NonNull final DataObject obj) {
        Store.FaveCacheEntry entry = this.favoriteCacheEntry(obj);
        return entry == null ? 0 : entry.mDegree;
    }

    /**
     * With no favorite row this is DataObject.REGISTRATION_NO, rather than whatever default the
     * column would hold.
     */
    public int getRegistrationStatus(@NonNull DataObject obj) {
        Store.FaveCacheEntry entry = this.favoriteCacheEntry(obj);
        return entry == null ? DataObject.REGISTRATION_NO : entry.mRegistrationStatus;
    }

    @Nullable
    public String getRegistrationReason(@NonNull DataObject obj) {
        Store.FaveCacheEntry entry = this.favoriteCacheEntry(obj);
        return entry == null ? null : entry.mReason;
    }

    @Nullable
    public String getCalendarEventIdentifier(@NonNull DataObject obj) {
        Store.FaveCacheEntry entry = this.favoriteCacheEntry(obj);
        return entry == null ? null : entry.mCalendarEventIdentifier;
    }

    /**
     * UPDATE changes an existing favorite row only; when obj has no row, nothing is written and
     * favoriteCacheEntry returns null, so the cache stays as it was. Otherwise the cached entry is
     * changed in place, which is why mCalendarEventIdentifier is not final.
     */
    public void setCalendarEventIdentifier(@NonNull DataObject obj, String calendarEventIdentifier) {
        try {
            String table = this.dynamicTable(obj, TableType.FAVORITE);
            String cmd = "UPDATE " + table + " SET calendar_event_identifier = ?" + " WHERE uid = ?";
            this.execute(cmd, new Object[]{calendarEventIdentifier, obj.getUid()});
            Store.FaveCacheEntry entry = this.favoriteCacheEntry(obj);
            if (entry != null) {
                entry.mCalendarEventIdentifier = calendarEventIdentifier;
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * Convenience form that stamps the current system time, stores no reason and marks the row
     * unsynced.
     */
    public void setFavorite(@NonNull DataObject obj, int degree, int registrationStatus, Fragment fragment, boolean cancelClickthrough) {
        this.setFavorite(obj, degree, registrationStatus, null, null, false);
    }

    /**
     * Writes a favorite row, refreshes the cache and, when degree or registration status actually
     * changed, updates calendar and reminder state and notifies observers. needsNotify is computed
     * from obj's values before the write, because afterwards they would already match. The
     * existing calendar identifier is read from obj and written back, since REPLACE INTO would
     * otherwise reset it to NULL. REPLACE also resets the columns it does not list (status,
     * evb_synced) to their defaults.
     */
    public void setFavorite(@NonNull DataObject obj, int degree, int registrationStatus, Date timestamp, String reason, boolean synced) {
        synchronized (this.mFavoritesCache) {
            boolean needsNotify = obj.getFavoriteDegree() != degree || obj.getRegistrationStatus() != registrationStatus;
            HashMap cache = this.favoritesCache(obj);
            if (timestamp == null) {
                timestamp = Model.systemDateTime();
            }

            String calendarEventIdentifier = obj.getCalendarEventIdentifier();

            try {
                String table = this.dynamicTable(obj, TableType.FAVORITE);
                String cmd = "REPLACE INTO " + table + "( uid, timestamp, degree, registration_status, reason, synced, calendar_event_identifier ) VALUES ( ?, ?, ?, ?, ?, ?, ? )";
                this.execute(cmd, new Object[]{obj.getUid(), timestamp, degree, registrationStatus, reason, synced ? "1" : "0", calendarEventIdentifier});
                cache.put(obj.getUid(), new Store.FaveCacheEntry(timestamp, degree, registrationStatus, reason, calendarEventIdentifier));
                // Unfavoriting (degree 0) removes the calendar entry and clears the reminder.
                // Favoriting adds both only when the object supports them and the user's
                // preferences ask for it, for example a remind-all preference of 600 gives
                // setReminderSeconds(600).
                if (needsNotify) {
                    if (degree == 0) {
                        obj.addToCalendar(false);
                        obj.setReminderSeconds(0);
                    } else {
                        if (obj.canAddToCalendar() && Prefs.sharedInstance().getAddAllFavoritesToCalendar()) {
                            obj.addToCalendar(true);
                        }

                        if (obj.canBeReminded() && Prefs.sharedInstance().getRemindAllFavoritesSeconds() > 0) {
                            obj.setReminderSeconds(Prefs.sharedInstance().getRemindAllFavoritesSeconds());
                        }
                    }

                    obj.setUserPermissions(null);
                    obj.notifyChanged();
                    // Local, unsynced changes are mirrored to a linked object: an Attendee's
                    // master type, or any other object's attendee. The degree check stops the
                    // mirror from looping. When A sets B, B's own call finds A already at that
                    // degree and does not recurse back. The linked row shares this timestamp,
                    // keeps its own registration status, and gets a null reason.
                    if (!synced) {
                        Object favTarget = obj instanceof Attendee ? obj.getMasterType() : obj.getAttendee();
                        if (favTarget != null && ((DataObject) favTarget).canBeFavorited() && ((DataObject) favTarget).getFavoriteDegree() != degree) {
                            Store store = ((DataObject) favTarget).getStore();
                            if (store != null) {
                                store.setFavorite((DataObject) favTarget, degree, ((DataObject) favTarget).getRegistrationStatus(), timestamp, null, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }

        }
    }

    /**
     * Sets evb_synced on every row of the helper's favorite table, whatever its degree.
     */
    public void setAllEventbaseFavoritesSynced(@NonNull DataObject helper) {
        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = "UPDATE " + table + " SET evb_synced = \'1\'";
            this.execute(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * Scans favorited uids (degree not 0) and returns true as soon as one that resolves to an
     * Index has a category with uid categoryFav. The labeled break leaves both loops on the first
     * match. Objects of other classes are skipped.
     */
    public boolean hasCategoryBeenFavorited(@NonNull DataObject helper, @NonNull String categoryFav) {
        boolean ret = false;
        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = "SELECT uid FROM " + table + " WHERE degree != 0";
            String[] reminders = this.getStrings(cmd);

            search:
            for (String uid : reminders) {
                DataObject obj = helper.findByUid(uid);
                if (obj instanceof Index) {
                    DataObject[] categories = obj.getCategories();

                    for (int j = 0; j < categories.length; ++j) {
                        DataObject co = categories[j];
                        if (categoryFav.equals(co.getUid())) {
                            ret = true;
                            break search;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * Returns objects with a non-zero degree; uids that findObjectsForUids cannot resolve are
     * handled by that helper. On any error an empty array is returned.
     */
    @NonNull
    public DataObject[] getFavorites(@NonNull DataObject helper) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = "SELECT uid FROM " + table + " WHERE degree != 0";
            String[] uids = this.getStrings(cmd);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * Without unsyncedOnly this also returns rows with degree 0, which record an unfavorite that
     * still has to sync. In SQLite, NOT on the text '0' is true, so "NOT synced" selects rows
     * written with synced "0".
     */
    @NonNull
    public DataObject[] getAllFavorites(@NonNull DataObject helper, boolean unsyncedOnly) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = unsyncedOnly ? "SELECT uid FROM " + table + " WHERE NOT synced" : "SELECT uid FROM " + table;
            String[] uids = this.getStrings(cmd);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    @NonNull
    public DataObject[] getAllSyncedFavorites(@NonNull DataObject helper) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = "SELECT uid FROM " + table + " WHERE synced";
            String[] uids = this.getStrings(cmd);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    @NonNull
    public DataObject[] getUnsyncedEventbaseFavorites(@NonNull DataObject helper) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = "SELECT uid FROM " + table + " WHERE NOT evb_synced";
            String[] uids = this.getStrings(cmd);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * The degree is a bound parameter. With unsyncedOnly, a row must match the degree and also be
     * unsynced.
     */
    @NonNull
    public DataObject[] getFavoritesWithDegree(@NonNull DataObject helper, int degree, boolean unsyncedOnly) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = unsyncedOnly ? "SELECT uid FROM " + table + " WHERE NOT synced AND degree = ?" : "SELECT uid FROM " + table + " WHERE degree = ?";
            String[] uids = this.getStrings(cmd, new Object[]{degree});
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * Latest timestamp among synced favorites. SQL MAX over no rows yields NULL, and any error
     * also leaves null.
     */
    @Nullable
    public Date getMaxSyncedFavoriteTimestamp(DataObject helper) {
        Date ret = null;

        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = "SELECT MAX(timestamp) FROM " + table + " WHERE synced";
            ret = this.getDate(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * True when at least one row is unsynced, including rows whose degree is 0.
     */
    public boolean hasUnsyncedFavorites(DataObject helper) {
        boolean ret = false;

        try {
            String table = this.dynamicTable(helper, TableType.FAVORITE);
            String cmd = "SELECT COUNT(*) FROM " + table + " WHERE NOT synced";
            if (this.getInt(cmd) > 0) {
                ret = true;
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * Deletes every favorite row for the helper's table and empties the cache under the lock,
     * keeping a copy of the cache first. After the lock is released, each uid that the copy held
     * with degree above 0 gets its reminder cleared and a change notification. Uids that were
     * never cached, or were cached as missing, are deleted without notification.
     */
    public void resetFavorites(DataObject helper) {
        HashMap copy;
        synchronized (this.mFavoritesCache) {
            HashMap notifications = this.favoritesCache(helper);
            copy = (HashMap) notifications.clone();
            notifications.clear();

            try {
                String table = this.dynamicTable(helper, TableType.FAVORITE);
                String cmd = "DELETE FROM " + table + " WHERE 1";
                this.execute(cmd);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }

        Iterator iterator = copy.keySet().iterator();

        while (true) {
            String uid;
            Store.FaveCacheEntry entry;
            // Skips entries that are null (cached misses) or have degree 0 or less; the method
            // returns once the iterator is exhausted.
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                uid = (String) iterator.next();
                entry = (Store.FaveCacheEntry) copy.get(uid);
            } while (entry == null || entry.mDegree <= 0);

            DataObject created = helper.createWithUid(uid);
            created.setReminderSeconds(0);
            created.notifyChanged();
        }
    }

    /**
     * Drops the cache entry before deleting the row. A later read then goes back to the database,
     * finds nothing, and caches null.
     */
    public void deleteFromFavorites(DataObject obj) {
        synchronized (this.mFavoritesCache) {
            HashMap cache = this.favoritesCache(obj);
            cache.remove(obj.getUid());

            try {
                String table = this.dynamicTable(obj, TableType.FAVORITE);
                String cmd = "DELETE FROM " + table + " WHERE uid = ?";
                this.execute(cmd, new Object[]{obj.getUid()});
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }

        }
    }

    /**
     * Caches Auth's favorite mode per class and display type; for example class "Foo" with display
     * type "bar" uses the key "Foo_bar". The cache is filled without a lock and is cleared only by
     * resetMemoryCaches.
     */
    public int getFavoriteMode(@NonNull DataObject obj) {
        String cacheKey = obj.getClass().getSimpleName() + "_" + obj.getDetailsDisplayType();
        Integer mode = this.mFavouriteModeCache.get(cacheKey);
        if (mode == null) {
            mode = Auth.sharedInstance().getFavoriteMode(obj);
            this.mFavouriteModeCache.put(cacheKey, mode);
        }

        return mode.intValue();
    }

    /**
     * Replaces the whole MATCHES table with the given JSON array. The delete runs before any
     * transaction; then each element whose "type" is "attendee" inserts one row per matched tag
     * inside its own transaction. sort_order is the element's index in the input, so skipped
     * elements still use up an index. For example, [a non-attendee, {serial "7", matched_tags
     * [3,5]}] stores (3,7,1) and (5,7,1). A null array just empties the table.
     */
    public void setMatches(@NonNull DataObject obj, @Nullable JSONArray matches) {
        try {
            String table = this.dynamicTable(obj, TableType.MATCHES);
            this.execute("DELETE FROM " + table);
            int len = matches == null ? 0 : matches.length();

            for (int i = 0; i < len; ++i) {
                JSONObject match = JsonUtil.nullJso(matches, i);
                String type = match == null ? null : JsonUtil.nullString(match, "type");
                if ("attendee".equals(type)) {
                    String attendeeUid = JsonUtil.nullString(match, "serial");
                    JSONArray matchedTags = JsonUtil.nullJsa(match, "matched_tags");

                    try {
                        this.beginTransaction();
                        int tagCount = matchedTags == null ? 0 : matchedTags.length();

                        for (int tagSortIndex = 0; tagSortIndex < tagCount; ++tagSortIndex) {
                            this.execute("INSERT INTO " + table + " (tag, attendee, sort_order) VALUES (?, ?, ?)", new Object[]{matchedTags.get(tagSortIndex), attendeeUid, Integer.valueOf(i)});
                        }
                    } catch (Exception e) {
                        Log.e(this, Log.currentMethodName(), e);
                    } finally {
                        this.endTransaction();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * Returns each matched attendee once, in input order, leaving out the uids in the
     * hidden-matches preference through a NOT IN list built from those uids.
     */
    @NonNull
    public DataObject[] matches(@NonNull DataObject helper) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.MATCHES);
            String cmd = "SELECT DISTINCT attendee FROM " + table;
            String[] hiddenMatches = Prefs.sharedInstance().getHiddenMatches();
            if (hiddenMatches != null && hiddenMatches.length > 0) {
                cmd = cmd + " WHERE attendee NOT IN (" + SqliteDB.inStatementFromCollection(hiddenMatches) + ")";
            }

            cmd = cmd + " ORDER BY sort_order";
            String[] uids = this.getStrings(cmd);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * Returns the tags recorded for this attendee, resolved through the Tag helper. All of one
     * attendee's tags share the same sort_order.
     */
    @NonNull
    public DataObject[] getTagsWithAttendee(@NonNull Attendee attendee) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(attendee, TableType.MATCHES);
            String cmd = "SELECT tag FROM " + table + " WHERE attendee = ? ORDER BY sort_order";
            String[] tags = this.getStrings(cmd, new Object[]{attendee.getUid()});
            ret = Tag.helper().findObjectsForUids(tags);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * True when obj has at least one synced feedback row whose kv_key is not -1. The
     * external-submission marker written by setFeebackSubmittedExternally counts, because it is
     * stored as synced.
     */
    public boolean isFeedbackSubmitted(@NonNull DataObject obj) {
        boolean ret = false;

        try {
            String table = this.dynamicTable(obj, TableType.FEEDBACK);
            String cmd = "SELECT COUNT(*) FROM " + table + " WHERE " + "uid" + " = ? AND " + "synced" + " AND " + "kv_key" + " != ?";
            ret = this.getInt(cmd, new Object[]{obj.getUid(), -1}) > 0;
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * Reads the stored kv_value, not the timestamp column, for the given key and parses it as a
     * date. A null key skips the query and returns null.
     */
    @Nullable
    public Date getFeedbackTimestamp(@NonNull DataObject obj, @Nullable String key) {
        Date date = null;
        if (key != null) {
            try {
                String table = this.dynamicTable(obj, TableType.FEEDBACK);
                String cmd = "SELECT " + "kv_value" + " FROM " + table + " WHERE " + "uid" + " = ? AND " + "kv_key" + " = ?";
                date = this.getDate(cmd, new Object[]{obj.getUid(), key});
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }

        return date;
    }

    @NonNull
    String[] getFeedback(@NonNull DataObject obj, @Nullable String key) {
        return this.getFeedback(obj, key, (DataObject) null);
    }

    /**
     * Answers are stored as JSON array text; for example, a stored '["4","5"]' becomes {"4","5"}.
     * With an entity, the row must also carry that entity's uid in entity_uid. A null key, a
     * missing row or a parse error gives the shared empty array.
     */
    @NonNull
    public String[] getFeedback(@NonNull DataObject obj, @Nullable String key, @Nullable DataObject entity) {
        String[] ret = StringUtil.EMPTY_ARRAY;
        if (key != null) {
            try {
                String table = this.dynamicTable(obj, TableType.FEEDBACK);
                String cmd = "SELECT " + "kv_value" + " FROM " + table;
                if (entity == null) {
                    cmd = cmd + " WHERE " + "uid" + " = ? AND " + "kv_key" + " = ?";
                } else {
                    cmd = cmd + " WHERE " + "uid" + " = ? AND " + "kv_key" + " = ? AND " + "entity_uid" + " = ?";
                }

                String value = entity == null ? this.getString(cmd, new Object[]{obj.getUid(), key}) : this.getString(cmd, new Object[]{obj.getUid(), key, entity.getUid()});
                if (value != null) {
                    JSONArray jsa = new JSONArray(value);
                    ret = JsonUtil.stringArray(jsa);
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }

        return ret;
    }

    /**
     * Convenience form with the current time as timestamp and the row marked unsynced.
     */
    public void setFeedback(@NonNull DataObject obj, @Nullable String key, @Nullable String[] value, boolean isSynced, @Nullable String entityUid, @Nullable String setUid) {
        this.setFeedback(obj, key, value, null, false, entityUid, setUid);
    }

    /**
     * Upserts one answer row keyed by (uid, kv_key). A null or empty value is stored as NULL, a
     * null entityUid as "0", and a null timestamp becomes the current system time. The old value
     * is read through getFeedback without an entity filter.
     */
    public void setFeedback(@NonNull DataObject obj, @Nullable String key, @Nullable String[] value, @Nullable Date timestamp, boolean isSynced, @Nullable String entityUid, @Nullable String setUid) {
        String[] oldValue = this.getFeedback(obj, key);
        boolean noChange = StringUtil.nullOrEmptyEquals(oldValue, value);

        try {
            boolean needsNotify = !noChange;
            String table = this.dynamicTable(obj, TableType.FEEDBACK);
            if (timestamp == null) {
                timestamp = Model.systemDateTime();
            }

            String cmd = "REPLACE INTO " + table + "( uid, kv_key, kv_value, timestamp, synced, entity_uid, feedback_set_id ) VALUES ( ?, ?, ?, ?, ?, ?, ? )";
            this.execute(cmd, new Object[]{obj.getUid(), key, value != null && value.length != 0 ? JsonUtil.jsa(value) : null, timestamp, isSynced ? "1" : "0", entityUid == null ? "0" : entityUid, setUid});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * One feedback answer as read back by getAllFeedbackEntries.
     */
    private static class FeedbackEntry {
        @NonNull
        private final String mKey;
        @Nullable
        private final String[] mValue;
        @Nullable
        private final Date mTimestamp;
        @Nullable
        private final String mEntityUid;
        @Nullable
        private final String mSetUid;

        public FeedbackEntry(@NonNull String key, @Nullable String[] value, @Nullable Date timestamp, @Nullable String entityUid, @Nullable String setUid) {
            this.mKey = key;
            this.mValue = value;
            this.mTimestamp = timestamp;
            this.mEntityUid = entityUid;
            this.mSetUid = setUid;
        }

        /**
         * With a null value this prints only the class name and key, for example
         * "FeedbackEntry:q1:"; otherwise it adds the joined values and the set uid, for example
         * "FeedbackEntry:q1:4,5:s9".
         */
        public String toString() {
            return this.getClass().getSimpleName() + ":" + this.mKey + ":" + (this.mValue == null ? "" : TextUtils.join(",", this.mValue) + ":" + this.mSetUid);
        }

        /**
         * Entries are equal when key, value and set uid match, with null and empty treated alike
         * by StringUtil.nullOrEmptyEquals. Timestamp and entity uid are not compared.
         */
        public boolean equals(Object other) {
            boolean ret = false;
            if (other instanceof Store.FeedbackEntry) {
                Store.FeedbackEntry o = (Store.FeedbackEntry) other;
                if (this.mKey.equals(o.mKey) && StringUtil.nullOrEmptyEquals(this.mValue, o.mValue) && StringUtil.nullOrEmptyEquals(this.mSetUid, o.mSetUid)) {
                    ret = true;
                }
            }

            return ret;
        }
    }

    /**
     * Writes a marker row with key "__submitted_externally__", no value and synced "1", which is
     * enough for isFeedbackSubmitted to report true.
     */
    public void setFeebackSubmittedExternally(@NonNull DataObject obj) {
        try {
            String table = this.dynamicTable(obj, TableType.FEEDBACK);
            String cmd = "REPLACE INTO " + table + "( uid, kv_key, kv_value, timestamp, synced, entity_uid, feedback_set_id ) VALUES ( ?, ?, ?, ?, ?, ?, ? )";
            this.execute(cmd, new Object[]{obj.getUid(), "__submitted_externally__", null, Model.systemDateTime(), "1", "0", "0"});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    /**
     * Maps each kv_key of obj to its decoded answer array, skipping rows whose value is NULL. A
     * parse error stops the scan, and the keys read so far are returned.
     */
    @NonNull
    public HashMap<String, String[]> getFeedbackMap(@NonNull DataObject obj) {
        HashMap ret = new HashMap();
        Cursor cursor = null;

        try {
            String table = this.dynamicTable(obj, TableType.FEEDBACK);
            String cmd = "SELECT " + "kv_key" + ", " + "kv_value" + " FROM " + table + " WHERE " + "uid" + " = ? AND " + "kv_value" + " NOT NULL";
            cursor = this.query(cmd, obj.getUid());

            while (cursor.moveToNext()) {
                String key = string(cursor, 0, null);
                String value = string(cursor, 1, null);
                ret.put(key, JsonUtil.stringArray(value == null ? null : new JSONArray(value)));
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (SQLiteException e) {
                    Log.e(this, Log.currentMethodName() + " close", e);
                }
            }

        }

        return ret;
    }

    /**
     * Groups feedback rows by uid, keeping only uids that helper.existsInDb accepts. A uid gets a
     * list as soon as it is seen, so a uid whose rows all have null keys appears with an empty
     * list. With updatedOnly, only unsynced rows are read.
     */
    @NonNull
    public HashMap<String, ArrayList<Store.FeedbackEntry>> getAllFeedbackEntries(@NonNull DataObject helper, boolean updatedOnly) {
        HashMap ret = new HashMap();
        Cursor cursor = null;

        try {
            String table = this.dynamicTable(helper, TableType.FEEDBACK);
            String cmd = "SELECT " + "uid" + ", " + "kv_key" + ", " + "kv_value" + ", " + "timestamp" + ", " + "entity_uid" + ", " + "feedback_set_id" + " FROM " + table;
            if (updatedOnly) {
                cmd = cmd + " WHERE NOT " + "synced";
            }

            cursor = this.query(cmd);

            while (cursor.moveToNext()) {
                String uid = string(cursor, 0, null);
                if (helper.existsInDb(uid)) {
                    ArrayList entries = (ArrayList) ret.get(uid);
                    if (entries == null) {
                        entries = new ArrayList();
                        ret.put(uid, entries);
                    }

                    String key = string(cursor, 1, null);
                    String value = string(cursor, 2, null);
                    JSONArray jsa = value == null ? null : new JSONArray(value);
                    Date timestamp = date(cursor, 3);
                    String entityUid = string(cursor, 4, null);
                    String setUid = string(cursor, 5, null);
                    if (key != null) {
                        Store.FeedbackEntry entry = new Store.FeedbackEntry(key, JsonUtil.stringArray(jsa), timestamp, entityUid, setUid);
                        entries.add(entry);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (SQLiteException e) {
                    Log.e(this, Log.currentMethodName() + " close", e);
                }
            }

        }

        return ret;
    }

    /**
     * Each uid is returned once, for every object holding any row under the question key, whatever
     * the value.
     */
    @NonNull
    public DataObject[] getFeedbackObjectsForQuestionUid(@NonNull DataObject helper, String questionUid) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.FEEDBACK);
            String cmd = "SELECT DISTINCT " + "uid" + " FROM " + table + " WHERE " + "kv_key" + " = ?";
            String[] uids = this.getStrings(cmd, new Object[]{questionUid});
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * Adds up the first element of each answer to the question as a float; for example, rows
     * '["3"]', '["4.5"]' and NULL give 7.5. A value that does not parse ends the loop through the
     * catch, and the sum so far is returned.
     */
    public float getFeedbackTotalForQuestionUid(@NonNull DataObject helper, String questionUid) {
        float result = 0.0F;

        try {
            String table = this.dynamicTable(helper, TableType.FEEDBACK);
            String cmd = "SELECT " + "kv_value" + " FROM " + table + " WHERE " + "kv_key" + " = ?";
            String[] values = this.getStrings(cmd, new Object[]{questionUid});

            for (int j = 0; j < values.length; ++j) {
                String value = values[j];
                if (value != null) {
                    JSONArray jsa = new JSONArray(value);
                    if (jsa.length() > 0) {
                        result += Float.parseFloat(jsa.getString(0));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return result;
    }

    @Nullable
    public Date getMaxSyncedFeedbackTimestamp(@NonNull DataObject helper) {
        Date ret = null;

        try {
            String table = this.dynamicTable(helper, TableType.FEEDBACK);
            String cmd = "SELECT MAX(timestamp) FROM " + table + " WHERE synced";
            ret = this.getDate(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    public boolean hasUnsyncedFeedback(@NonNull DataObject helper) {
        boolean ret = false;

        try {
            String table = this.dynamicTable(helper, TableType.FEEDBACK);
            String cmd = "SELECT COUNT(*) FROM " + table + " WHERE NOT synced";
            if (this.getInt(cmd) > 0) {
                ret = true;
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    public void resetFeedback(DataObject helper) {
        try {
            String table = this.dynamicTable(helper, TableType.FEEDBACK);
            String cmd = "DELETE FROM " + table + " WHERE 1";
            this.execute(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    public void deleteFromFeedback(DataObject obj) {
        try {
            String table = this.dynamicTable(obj, TableType.FEEDBACK);
            String cmd = "DELETE FROM " + table + " WHERE uid = ?";
            this.execute(cmd, new Object[]{obj.getUid()});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * Returns the per-table permissions map, creating it on first use; callers already hold the
     * same lock, which Java lets a thread take again.
     */
    @NonNull
    private HashMap<String, String> userPermissionsCache(@NonNull DataObject obj) {
        HashMap ret;
        synchronized (this.mUserPermissionsCache) {
            ret = this.mUserPermissionsCache.get(obj.getDbTableName());
            if (ret == null) {
                ret = new HashMap();
                this.mUserPermissionsCache.put(obj.getDbTableName(), ret);
            }
        }

        return ret;
    }

    /**
     * Reads permissions from the cache or else from the table, then caches the result with ""
     * meaning none. For example, a first call with no row queries, caches "" and returns null; the
     * next call returns null without querying. A query error leaves the cache untouched, so the
     * query is tried again later.
     */
    @Nullable
    public String getUserPermissions(@NonNull DataObject obj) {
        String ret = null;
        synchronized (this.mUserPermissionsCache) {
            HashMap cache = this.userPermissionsCache(obj);
            ret = (String) cache.get(obj.getUid());
            if (ret == null) {
                try {
                    String table = this.dynamicTable(obj, TableType.USER_PERMISSIONS);
                    String cmd = "SELECT permissions FROM " + table + " WHERE uid = ?";
                    ret = this.getString(cmd, new Object[]{obj.getUid()});
                    // an empty string marks "no permissions" as already looked up
                    cache.put(obj.getUid(), ret == null ? "" : ret);
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }
            } else if (ret.length() == 0) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Writes only when the value differs, with null and empty treated as equal. An empty or null
     * value deletes the row, anything else upserts it, and the cache is updated to match. Auth and
     * observers are told after the lock is released.
     */
    void setUserPermissions(@NonNull DataObject obj, @Nullable String permissions) {
        String oldPermissions = this.getUserPermissions(obj);
        boolean noChange = StringUtil.nullOrEmptyEquals(oldPermissions, permissions);
        if (!noChange) {
            synchronized (this.mUserPermissionsCache) {
                try {
                    HashMap cache = this.userPermissionsCache(obj);
                    String table = this.dynamicTable(obj, TableType.USER_PERMISSIONS);
                    if (permissions != null && permissions.length() != 0) {
                        this.execute("REPLACE INTO " + table + "( uid, permissions ) VALUES ( ?, ? )", new Object[]{obj.getUid(), permissions});
                    } else {
                        this.execute("DELETE FROM " + table + " WHERE uid = ?", new Object[]{obj.getUid()});
                    }

                    cache.put(obj.getUid(), permissions == null || permissions.length() == 0 ? "" : permissions);
                } catch (Exception e) {
                    Log.e(this, Log.currentMethodName(), e);
                }
            }
        }

        if (!noChange) {
            Auth.sharedInstance().permissionsChanged(obj);
            obj.notifyChanged();
        }

    }

    @NonNull
    private HashMap<String, Integer> accessCache(@NonNull DataObject obj) {
        HashMap ret;
        synchronized (this.mAccessCache) {
            ret = this.mAccessCache.get(obj.getDbTableName());
            if (ret == null) {
                ret = new HashMap();
                this.mAccessCache.put(obj.getDbTableName(), ret);
            }
        }

        return ret;
    }

    /**
     * Asks Auth for obj's access only once per uid and then answers from the cache. containsKey
     * tells a cached 0 (stored as null) apart from a uid never checked. A non-zero result also
     * records obj as the sample for its table, so resetAllAccess can reach that table later. A
     * null uid gives 0 without caching.
     */
    int getAccess(@NonNull DataObject obj) {
        synchronized (this.mAccessCache) {
            int ret = 0;
            String uid = obj.getUid();
            if (uid != null) {
                HashMap cache = this.accessCache(obj);
                if (cache.containsKey(uid)) {
                    Integer cached = (Integer) cache.get(uid);
                    ret = cached == null ? 0 : cached;
                } else {
                    ret = Auth.sharedInstance().getAccess(obj, obj.getAccessRestriction());
                    if (ret == 0) {
                        cache.put(uid, null);
                    } else {
                        this.mAccessObjects.put(obj.getDbTableName(), obj);
                        cache.put(uid, Integer.valueOf(ret));
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Clears permissions and access for each table that has recorded a non-zero access value,
     * using the stored sample object as the helper.
     */
    public void resetAllAccess() {
        Iterator iterator = this.mAccessObjects.values().iterator();

        while (iterator.hasNext()) {
            DataObject obj = (DataObject) iterator.next();
            this.resetPermissionsAndAccess(obj);
        }

    }

    /**
     * Empties the permissions cache and table for the helper's db table, then its access cache.
     * Each is done under its own lock, one after the other. The helper's entry in mAccessObjects
     * is kept.
     */
    public void resetPermissionsAndAccess(DataObject helper) {
        synchronized (this.mUserPermissionsCache) {
            HashMap permissionsCache = this.userPermissionsCache(helper);
            permissionsCache.clear();

            try {
                String table = this.dynamicTable(helper, TableType.USER_PERMISSIONS);
                String cmd = "DELETE FROM " + table + " WHERE 1";
                this.execute(cmd);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }

        synchronized (this.mAccessCache) {
            HashMap accessCache = this.accessCache(helper);
            accessCache.clear();
        }
    }

    @NonNull
    private HashMap<String, Boolean> registrationRequiredCache(@NonNull DataObject obj) {
        HashMap ret;
        synchronized (this.mRegistrationRequiredCache) {
            ret = this.mRegistrationRequiredCache.get(obj.getDbTableName());
            if (ret == null) {
                ret = new HashMap();
                this.mRegistrationRequiredCache.put(obj.getDbTableName(), ret);
            }
        }

        return ret;
    }

    /**
     * Returns false when registration is not a supported action for obj, or when obj has no uid.
     * Otherwise Auth's answer is cached per uid until resetMemoryCaches.
     */
    public boolean getRegistrationRequired(@NonNull DataObject obj) {
        boolean ret = false;
        if ((new AuthAction(AuthAction.Type.ACTION_REGISTER, obj)).supported()) {
            synchronized (this.mRegistrationRequiredCache) {
                HashMap cache = this.registrationRequiredCache(obj);
                String uid = obj.getUid();
                if (uid != null) {
                    if (cache.containsKey(uid)) {
                        ret = (Boolean) cache.get(uid);
                    } else {
                        ret = Auth.sharedInstance().getRegistrationRequired(obj);
                        cache.put(uid, ret);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Locks mRegistrationRequiredCache rather than the spots map, the same monitor used by
     * getRegistrationSpots and setRegistrationSpots.
     */
    @NonNull
    private HashMap<String, Integer> registrationSpotsCache(@NonNull DataObject obj) {
        HashMap ret;
        synchronized (this.mRegistrationRequiredCache) {
            ret = this.mRegistrationSpotsCache.get(obj.getDbTableName());
            if (ret == null) {
                ret = new HashMap();
                this.mRegistrationSpotsCache.put(obj.getDbTableName(), ret);
            }
        }

        return ret;
    }

    /**
     * Spot counts are kept only in memory. The result is null when obj does not require
     * registration or when no count has been set for its uid.
     */
    @Nullable
    public Integer getRegistrationSpots(@NonNull DataObject obj) {
        Integer ret = null;
        if (obj.getRegistrationRequired()) {
            synchronized (this.mRegistrationRequiredCache) {
                HashMap cache = this.registrationSpotsCache(obj);
                String uid = obj.getUid();
                ret = (Integer) cache.get(uid);
            }
        }

        return ret;
    }

    /**
     * Stores the count only for objects with a uid that require registration, and notifies
     * observers when it differs from the previous value. Util.nullEquals compares the two, so null
     * to null counts as unchanged.
     */
    public void setRegistrationSpots(@NonNull DataObject obj, @Nullable Integer spots) {
        if (obj.getUid() != null && obj.getRegistrationRequired()) {
            synchronized (this.mRegistrationRequiredCache) {
                boolean noChange = Util.nullEquals(this.getRegistrationSpots(obj), spots);
                HashMap cache = this.registrationSpotsCache(obj);
                cache.put(obj.getUid(), spots);
                if (!noChange) {
                    obj.notifyChanged();
                }
            }
        }
    }

    @Nullable
    public Date getUserNoteTimestamp(@NonNull DataObject obj) {
        Object ret = null;

        try {
            String table = this.dynamicTable(obj, TableType.USER_NOTE);
            String cmd = "SELECT timestamp FROM " + table + " WHERE uid = ?";
            ret = this.getDate(cmd, new Object[]{obj.getUid()});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return (Date) ret;
    }

    @Nullable
    public String getUserNote(@NonNull DataObject obj) {
        Object ret = null;

        try {
            String table = this.dynamicTable(obj, TableType.USER_NOTE);
            String cmd = "SELECT note FROM " + table + " WHERE uid = ? AND note NOT NULL";
            ret = this.getString(cmd, new Object[]{obj.getUid()});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return (String) ret;
    }

    /**
     * Skips the write entirely when the note is unchanged, with null and empty treated as equal.
     * Otherwise it saves with the current time and marks the note unsynced.
     */
    public void setUserNote(@NonNull DataObject obj, @Nullable String note, Fragment fragment, boolean cancelClickthrough) {
        String oldNote = obj.getUserNote();
        boolean noChange = StringUtil.nullOrEmptyEquals(oldNote, note);
        if (!noChange) {
            this.setUserNote(obj, note, (Date) null, false);
        }

    }

    /**
     * Always writes the row, so that timestamp and synced state are refreshed, even when the note
     * is unchanged; observers are notified only on a real change. An empty note is stored as NULL,
     * which getUserNote then treats as absent.
     */
    public void setUserNote(@NonNull DataObject obj, @Nullable String note, Date timestamp, boolean synced) {
        String oldNote = obj.getUserNote();
        boolean noChange = StringUtil.nullOrEmptyEquals(oldNote, note);

        try {
            String table = this.dynamicTable(obj, TableType.USER_NOTE);
            this.execute("REPLACE INTO " + table + "( uid, note, timestamp, synced ) VALUES ( ?, ?, ?, ? )", new Object[]{obj.getUid(), note != null && note.length() != 0 ? note : null, timestamp == null ? Model.systemDateTime() : timestamp, Boolean.valueOf(synced)});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        if (!noChange) {
            obj.notifyChanged();
        }

    }

    /**
     * With updatedOnly this returns unsynced rows, including cleared notes whose value is NULL;
     * otherwise it returns every row that still holds a note.
     */
    @NonNull
    public DataObject[] getUserNotes(@NonNull DataObject helper, boolean updatedOnly) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.USER_NOTE);
            String[] uids = this.getStrings("SELECT uid FROM " + table + (updatedOnly ? " WHERE NOT synced" : " WHERE note NOT NULL"));
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    @Nullable
    public Date getMaxSyncedUserNoteTimestamp(DataObject helper) {
        Date ret = null;

        try {
            String table = this.dynamicTable(helper, TableType.USER_NOTE);
            String cmd = "SELECT MAX(timestamp) FROM " + table + " WHERE synced";
            ret = this.getDate(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    public void resetUserNotes(DataObject helper) {
        try {
            String table = this.dynamicTable(helper, TableType.USER_NOTE);
            String cmd = "DELETE FROM " + table + " WHERE 1";
            this.execute(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    @Nullable
    public Double getUserRating(@NonNull DataObject obj) {
        Double ret = null;

        try {
            String table = this.dynamicTable(obj, TableType.USER_RATING);
            String cmd = "SELECT rating FROM " + table + " WHERE uid = ?";
            ret = this.getDouble(cmd, new Object[]{obj.getUid()});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * A null rating deletes the row. Observers are notified only when a rating appears or
     * disappears; for example, going from 3.0 to 4.0 writes the row but does not notify, while
     * going from null to 3.0 does.
     */
    public void setUserRating(@NonNull DataObject obj, @Nullable Double rating) {
        try {
            String table = this.dynamicTable(obj, TableType.USER_RATING);
            Double oldRating = this.getUserRating(obj);
            if (rating == null) {
                this.execute("DELETE FROM " + table + " WHERE uid = ?", new Object[]{obj.getUid()});
            } else {
                this.execute("REPLACE INTO " + table + "( uid, rating ) VALUES ( ?, ? )", new Object[]{obj.getUid(), rating});
            }

            if (oldRating == null != (rating == null)) {
                obj.notifyChanged();
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    @NonNull
    public DataObject[] getUserRatings(@NonNull DataObject helper) {
        DataObject[] ret = DataObject.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(helper, TableType.USER_RATING);
            String[] uids = this.getStrings("SELECT uid FROM " + table);
            ret = helper.findObjectsForUids(uids);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    public void resetUserRatings(DataObject helper) {
        try {
            String table = this.dynamicTable(helper, TableType.USER_RATING);
            String cmd = "DELETE FROM " + table + " WHERE 1";
            this.execute(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * A real object is identified by its guid. A null or non-real object maps to the shared global
     * context.
     */
    @Nullable
    private String contextForObj(@Nullable DataObject obj) {
        return obj != null && obj.isReal() ? obj.getGuid() : "__global__";
    }

    public String[] getFiltersForObj(@NonNull DataObject obj, @Nullable DataObject context) {
        String[] ret = StringUtil.EMPTY_ARRAY;

        try {
            String table = this.dynamicTable(obj, TableType.FILTER);
            String cmd = "SELECT uid FROM " + table + " WHERE context = ?";
            ret = this.getStrings(cmd, new Object[]{this.contextForObj(context)});
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return ret;
    }

    /**
     * With a null context every filter row for this object type is deleted, in all contexts, not
     * only the global one.
     */
    public void resetFiltersForObj(@NonNull DataObject obj, @Nullable DataObject context) {
        try {
            String table = this.dynamicTable(obj, TableType.FILTER);
            if (context == null) {
                this.execute("DELETE FROM " + table + " WHERE 1");
            } else {
                this.execute("DELETE FROM " + table + " WHERE context = ?", new Object[]{this.contextForObj(context)});
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * True only when a row for obj's uid exists in the context and holds a non-empty uid. A query
     * error is logged and reported as false.
     */
    public boolean isFilterOn(@NonNull DataObject obj, @Nullable DataObject context) {
        boolean ret = true;
        try {
            String table = this.dynamicTable(obj, TableType.FILTER);
            String filter = this.getString("SELECT uid FROM " + table + " WHERE context = ? AND uid = ?", new Object[]{this.contextForObj(context), obj.getUid()});
            if (filter == null || filter.length() <= 0) {
                ret = false;
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
            ret = false;
        }

        return ret;
    }

    /**
     * Only real objects are stored as filtered; turning a filter off, or trying to set it on a
     * non-real object, deletes the row.
     */
    public void setFilterOn(@NonNull DataObject obj, @Nullable DataObject context, boolean on) {
        try {
            String table = this.dynamicTable(obj, TableType.FILTER);
            if (on && obj.isReal()) {
                this.execute("REPLACE INTO " + table + "( context, uid ) VALUES ( ?, ? )", new Object[]{this.contextForObj(context), obj.getUid()});
            } else {
                this.execute("DELETE FROM " + table + " WHERE context = ? AND uid = ?", new Object[]{this.contextForObj(context), obj.getUid()});
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * Counts how many of objs are filtered in the context. The table comes from the first element,
     * so all elements should share a db table; an empty array returns 0 without a query.
     */
    public int getFilterMatchCount(@NonNull DataObject[] objs, @Nullable DataObject context) {
        int ret = 0;
        if (objs.length > 0) {
            try {
                DataObject obj = objs[0];
                String table = this.dynamicTable(obj, TableType.FILTER);
                String cmd = "SELECT COUNT(uid) FROM " + table + " WHERE context = ? AND uid IN (" + FilterSet.inStatementFromCollection(objs) + ")";
                ret = this.getInt(cmd, new Object[]{this.contextForObj(context)});
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }

        return ret;
    }

    /**
     * Ticket availability lives only in memory, keyed by the external event id. A stored null and
     * a missing key both read back as null.
     */
    @Nullable
    public JSONObject getTicketsAvailable(@NonNull String eventbriteId) {
        synchronized (this.mTicketsAvailableCache) {
            return this.mTicketsAvailableCache.get(eventbriteId);
        }
    }

    public void setTicketsAvailable(@NonNull String eventbriteId, @Nullable JSONObject attributes) {
        synchronized (this.mTicketsAvailableCache) {
            this.mTicketsAvailableCache.put(eventbriteId, attributes);
        }
    }
    void resetPolls(@NonNull DataObject helper) {
        try {
            String table = this.dynamicTable(helper, TableType.POLL);
            String cmd = "DELETE FROM " + table + " WHERE 1";
            this.execute(cmd);
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

    }

    /**
     * Only Schedule objects have friend counts. The map is loaded from the Friend helper on first
     * use; if that returns null, the next call tries again. A uid missing from the map gives 0.
     */
    public int getFriendCount(@NonNull DataObject obj) {
        if (obj instanceof Schedule) {
            if (this.mEventFriendCountCache == null) {
                this.mEventFriendCountCache = ((Friend) Friend.helper()).getEventFriendCounts();
            }

            if (this.mEventFriendCountCache != null) {
                Integer count = this.mEventFriendCountCache.get(obj.getUid());
                if (count != null) {
                    return count.intValue();
                }
            }
        }

        return 0;
    }

    /**
     * Forces the next getFriendCount call to reload the counts.
     */
    public void resetFriendCounts() {
        this.mEventFriendCountCache = null;
    }

    /**
     * Each constant's toString is the suffix dynamicTable appends to a table name, for example
     * FEEDBACK gives "user_feedback".
     */
    public static enum TableType {
        BEACON_FOOTFALL("beacon_footfall"),
        BEACON_TRIGGER("beacon_trigger"),
        BEACON_UA_TAG("beacon_ua_tag"),
        DEEPMAPS_BEACON_CONFIG("beacon_deepmaps_config"),
        FAVORITE("favorite"),
        FEEDBACK("user_feedback"),
        FILTER("user_filter"),
        LEAD("lead"),
        LEAD_DATA_EXTENSIONS("lead_data_extensions"),
        MATCHES("matches"),
        MESSAGE("message"),
        POLL("user_poll"),
        QUIZ("quiz"),
        REMOTE_ANNOTATIONS("remote_annotations"),
        SESSION_LIVE("session_live"),
        TICKETS("event_tickets"),
        USER_NOTE("user_note"),
        USER_PERMISSIONS("user_permissions"),
        USER_RATING("user_rating");

        private String mName;

        TableType(String name) {
            this.mName = name;
        }

        public String toString() {
            return this.mName;
        }
    }

    /**
     * Uid is used in the file name and passed to SqliteDB; name and alias are passed to SqliteDB
     * too, and the alias qualifies names in attachedDynamicTable.
     */
    public static enum Type {
        MASTER("master", "Master", "master_db"),
        LOCAL("local", "Local", "local_db");

        private String mUid;
        private String mName;
        private String mAlias;

        private Type(String uid, String name, String tableAlias) {
            this.mUid = uid;
            this.mName = name;
            this.mAlias = tableAlias;
        }

        public String getUid() {
            return this.mUid;
        }

        public String getName() {
            return this.mName;
        }

        public String getAlias() {
            return this.mAlias;
        }
    }

    /**
     * Snapshot of one favorite row. Only the calendar identifier can change after construction,
     * when setCalendarEventIdentifier updates it in place.
     */
    private static class FaveCacheEntry {
        private final Date mTimestamp;
        private final int mDegree;
        private final int mRegistrationStatus;
        private final String mReason;
        private String mCalendarEventIdentifier;

        public FaveCacheEntry(Date timestamp, int degree, int registrationStatus, String reason, String calendarEventIdentifier) {
            this.mTimestamp = timestamp;
            this.mDegree = degree;
            this.mRegistrationStatus = registrationStatus;
            this.mReason = reason;
            this.mCalendarEventIdentifier = calendarEventIdentifier;
        }
    }
}
