/*
 * Attendee records are loaded from and saved to the SQLite "attendee" table, with extra
 * per-attendee values read from the attendee_data_extensions table, an optional JSON extension
 * source and, for the current user, the auth profile. Name, subtitle, picture, display-type and
 * original-serial fields load lazily: each getter calls hydrate once, which fills them from a
 * single row, and save writes them back. When a Store is present, instances are shared through its
 * cache keyed by uid and type name, so fields loaded once are seen by every holder of that uid.
 * Access restrictions come from the permission link tables when they exist, and cursorForFilters
 * turns a FilterSet into one SQL query for listing attendees.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.AttendeeAuthProfile;
import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.util.HttpCache;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Attendee data object. Cached name fields stay null until hydrate runs, and most other attributes
 * are read from the database on every call rather than kept in fields.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class Attendee extends AttendeeDBObject
{
    private static final String TAG = "eb.Attendee";

    private static final String TABLE_NAME = "attendee";

    // Single-entry scope returned by getAccessScope. The same array instance is returned on every
    // call.
    private static final String[] ACCESS_SCOPE = new String[] { TABLE_NAME };

    private String mNameFirst;
    private String mNameLast;
    private String mSubtitle;
    private String mDetailsDisplayType;
    private String mOriginalSerial;

    // Protected so callers go through createWithUid, which handles cache sharing and null uids.
    protected Attendee(String uid)
    {
        super(uid);
    }

    // Shared helper instance used as the entry point for factory and list calls, in the same way
    // AttendeeTopFilter.helper().createWithUid is used below.
    @NonNull
    public static DataObject helper()
    {
        return helper(Attendee.class);
    }

    @NonNull
    @Override
    public DataObject createWithUid(@Nullable String uid)
    {
        // Returns the cached instance for this uid and type name when one exists, so repeated
        // calls with the same uid yield the same object. Without a Store, every call builds a new
        // uncached instance.
        DataObject result;
        Store db = getStore();
        if (db != null) {
            result = db.getCachedObject(uid, getDbTypeName());
            if (result == null) {
                result = new Attendee(uid);
                // Only non-null uids are cached. A null-uid object is marked hydrated so its
                // getters never run hydrate's serial = ? query with a null serial, and they return
                // null fields instead.
                if (uid != null) {
                    db.setCachedObject(result);
                } else {
                    result.mHydrated = true;
                }
            }
        } else {
            result = new Attendee(uid);
        }
        return result;
    }

    @Nullable
    @Override
    public String getDbTableName()
    {
        return TABLE_NAME;
    }

    @Nullable
    @Override
    public String getDbTypeName()
    {
        return "a";
    }

    @Nullable
    @Override
    public String getDataExtensionsTableName()
    {
        return "a";
    }

    // Looks up an attendee by the sxsocial_id column. It returns null for a null or empty id, with
    // no database, or when the column doesn't exist. Checking columnExists first avoids an SQL
    // error on schemas without that column.
    @Nullable
    protected DataObject findBySxsocial(@Nullable String id)
    {
        DataObject result = null;
        SqliteDB db = getDb();
        if (db != null && id != null && id.length() > 0 && db.columnExists(getDbTableName(), "sxsocial_id")) {
            String sql = "SELECT serial FROM " + getDbTableName() + " WHERE sxsocial_id = ?";
            String uid = db.getString(sql, id);
            if (uid != null) {
                result = createWithUid(uid);
            }
        }
        return result;
    }

    @Nullable
    public static String myAttendeeUid()
    {
        return null;
    }

    @Nullable
    public static DataObject myAttendee()
    {
        return null;
    }

    @Override
    protected void hydrate()
    {
        // Runs at most once per instance. mValid is reset here and set to true only when a row is
        // found, so a missing row leaves the object hydrated but invalid with null fields.
        if (!mHydrated) {
            mValid = false;
            SqliteDB db = getDb();
            // With no database the object is still marked hydrated, so later getters return null
            // without retrying or logging again.
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            } else {
                String table = getDbTableName();
                String sql = "SELECT first_name, last_name, picture_url, subtitle, details_display_type";
                // older databases may not have the original_serial column
                boolean haveOriginalSerial = db.columnExists(table, "original_serial");
                // Index 5 below is read only when this extra column was added to the SELECT, which
                // keeps the cursor column positions in step with the query.
                if (haveOriginalSerial) {
                    sql += ", original_serial";
                }
                sql += " FROM " + table + " WHERE serial = ?";
                Cursor cursor = null;
                try {
                    cursor = db.query(sql, mUid);
                    // Only the first matching row is read.
                    if (cursor.moveToNext()) {
                        mNameFirst = SqliteDB.string(cursor, 0, null);
                        mNameLast = SqliteDB.string(cursor, 1, null);
                        // The stored picture URL passes through StringUtil.validHttpUrlOrKey
                        // before it is kept.
                        mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(cursor, 2, null));
                        mSubtitle = SqliteDB.string(cursor, 3, null);
                        mDetailsDisplayType = SqliteDB.string(cursor, 4, null);
                        if (haveOriginalSerial) {
                            mOriginalSerial = SqliteDB.string(cursor, 5, null);
                        }
                        mValid = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName() + " " + sql, e);
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (SQLiteException e) {
                            Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
                        }
                    }
                }
                // Set even after a failed query, so a broken row isn't queried again on every
                // getter call.
                mHydrated = true;
            }
        }
    }

    // Reports whether any attendee carries a restriction. The permission link table takes
    // priority, and one row in it is enough. Otherwise a non-empty access_restriction value in any
    // attendee row counts. With neither structure the result is false.
    @Override
    protected boolean doTypeHasAccessRestriction()
    {
        boolean result = false;
        SqliteDB db = getDb();
        if (db != null) {
            if (db.tableExists("attendee_permission_links")) {
                result = db.getInt("SELECT COUNT(*) FROM attendee_permission_links") > 0;
            } else if (db.columnExists(getDbTableName(), "access_restriction")) {
                result = db.getInt("SELECT COUNT(*) FROM " + getDbTableName() +
                        " WHERE access_restriction IS NOT NULL AND access_restriction != ''") > 0;
            }
        }
        return result;
    }

    @Nullable
    @Override
    public String[] getAccessScope()
    {
        return ACCESS_SCOPE;
    }

    @Nullable
    @Override
    public String getAccessRestriction()
    {
        // Prefers the permission-derived JSON, serialized to a string. Only when that is null does
        // it fall back to the "access_restrictions" data extension.
        String result = null;
        JSONObject jso = getAccessRestrictionsJso();
        if (jso != null) {
            result = jso.toString();
        } else {
            result = getDataExtensionForKey("access_restrictions");
        }
        return result;
    }

    @Nullable
    @Override
    public JSONObject getAccessRestrictionsJso()
    {
        // Builds a JSON object with one key per permission linked to this attendee. For example,
        // linked permissions "staff" and "vip" give {"staff":2,"vip":2}. It returns null when the
        // link table is missing or no permissions are linked.
        JSONObject result = null;
        SqliteDB db = getDb();
        if (db != null && db.tableExists("attendee_permission_links")) {
            String sql = "SELECT p.permission" +
                    " FROM attendee_permission_links AS pl" +
                    " INNER JOIN permission AS p ON p.serial = pl.permission" +
                    " WHERE pl.attendee = ?";
            String[] permissions = db.getStrings(sql, getUid());
            if (permissions.length > 0) {
                result = new JSONObject();
                for (String permission : permissions) {
                    try {
                        // Every permission gets the value 2, and a permission name that appears
                        // twice collapses into one key.
                        result.put(permission, 2);
                    } catch (Exception e) {
                        Log.e(this, Log.currentMethodName(), e);
                    }
                }
                // If every put failed, the object is empty and null is returned, so callers can
                // treat null as "no restrictions".
                if (result.length() == 0) {
                    result = null;
                }
            }
        }
        return result;
    }

    @Nullable
    @Override
    public String getAccessEffect()
    {
        JSONObject jso = getAccessRestrictionsJso();
        // The effect is the value of the first key. Since getAccessRestrictionsJso stores 2 for
        // every key, any linked permission yields 2. With no permissions, Auth.ACCESS_NO_EFFECT is
        // used.
        int effect = jso == null ? Auth.ACCESS_NO_EFFECT : jso.optInt(jso.keys().next());
        return Auth.getAccessEffectName(effect);
    }

    @Nullable
    @Override
    public String getNameFirst()
    {
        // Triggers the one-time lazy load. The same guard appears in every getter of a hydrated
        // field.
        if (!mHydrated) {
            hydrate();
        }
        return mNameFirst;
    }

    @Nullable
    @Override
    public String getNameLast()
    {
        if (!mHydrated) {
            hydrate();
        }
        return mNameLast;
    }

    @Nullable
    @Override
    public String getName()
    {
        if (!mHydrated) {
            hydrate();
        }
        // The inherited mName wins when it is set. Otherwise first and last names are combined by
        // StringUtil.properName.
        String result = mName == null ? StringUtil.properName(mNameFirst, mNameLast) : mName;
        // If no name can be built, the shared auth profile's name is returned. This fallback
        // doesn't check isMyself, so it applies to any attendee without a name.
        if (result == null) {
            result = AttendeeAuthProfile.sharedInstance().getName();
        }
        return result;
    }

    @Nullable
    @Override
    public DataObject getTopFilter()
    {
        DataObject result = null;
        // The top filter uid is read from the attendee_top_filter_ref column on each call. A null
        // column gives a null result.
        String ref = getColumn("attendee_top_filter_ref");
        if (ref != null) {
            result = AttendeeTopFilter.helper().createWithUid(ref);
        }
        return result;
    }

    @Override
    @Nullable
    public String getDesc()
    {
        // The bio extension takes precedence over the "description" extension.
        String result = getBio();
        if (result == null) {
            result = getDataExtensionForKey("description");
        }
        return result;
    }

    @Nullable
    public String getBio()
    {
        return getDataExtensionForKey("bio");
    }

    @Nullable
    @Override
    public String getSubtitle()
    {
        if (!mHydrated) {
            hydrate();
        }
        return mSubtitle;
    }

    @Nullable
    @Override
    public String getDetailsDisplayType()
    {
        if (!mHydrated) {
            hydrate();
        }
        return mDetailsDisplayType;
    }

    @Nullable
    @Override
    public String getOriginalSerial()
    {
        if (!mHydrated) {
            hydrate();
        }
        return mOriginalSerial;
    }

    @Nullable
    public String getSxsocialId()
    {
        return getDataExtensionForKey("sxsocial_id");
    }

    @Override
    public boolean getCellShowImage()
    {
        return true;
    }

    @Override
    public boolean getCellShowLeftImage()
    {
        return true;
    }

    @Override
    public boolean getCellShowTopRightImage()
    {
        return true;
    }

    @Override
    public int getCellTitleLines()
    {
        return 1;
    }

    @Override
    public boolean getCellShowFavorite()
    {
        // Favoriting is shown only when a Store exists and that Store allows it for this attendee.
        return canBeFavorited();
    }

    @Override
    public boolean getCellShowCommonFavsImage()
    {
        return false;
    }

    @Nullable
    @Override
    public String getGroupedCategoryNames()
    {
        DataObject category = getPrimaryCategory();
        return category == null ? null : category.getName();
    }

    @NonNull
    @Override
    public DataObject[] getCategories()
    {
        // Categories are found by filtering AttendeeCategory on this attendee, in default sort
        // order.
        FilterSet filters = new FilterSet();
        filters.attendee = this;
        return AttendeeCategory.helper().listForFilters(filters, DataObject.Sort.SORT_DEFAULT);
    }

    @Nullable
    @Override
    public DataObject getMasterType()
    {
        return Auth.sharedInstance().getAttendeeMasterType(this);
    }

    @Override
    public boolean canBeFavorited()
    {
        Store db = getStore();
        return db != null && db.canFavorite(this);
    }

    @Nullable
    @Override
    public String getFavoriteTitleForDegree(int degree, int mode)
    {
        String result = null;
        // In flag and sequence modes, degree 0 gives the "add" title and any other degree gives
        // the "added" title. Matchmaker mode defers to the superclass, and every other mode gives
        // null.
        switch (mode) {
            case FAVORITE_MODE_FLAG:
            case FAVORITE_MODE_SEQUENCE:
                result = degree == 0 ? KV.SEMANTICS_detail_attendee_favorite_add() : KV.SEMANTICS_detail_attendee_favorite_added();
                break;
            case FAVORITE_MODE_MATCHMAKER:
                result = super.getFavoriteTitleForDegree(degree, mode);
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    @Override
    @Nullable
    public String getDataExtensionForKey(String key)
    {
        // Three sources are tried in order: the database row, then the JSON extensions, then the
        // current user's profile data. An empty string is treated as missing at every step, so
        // lookup moves on to the next source.
        String result = null;
        SqliteDB db = getDb();
        if (db != null) {
            // IFNULL falls back to link only when value is SQL NULL. A stored value of '' is not
            // NULL, so link is skipped. The empty result then fails the length check and lookup
            // continues with the JSON source.
            String sql = "SELECT IFNULL(value, link) AS value FROM attendee_data_extensions" +
                    " WHERE serial_ref = ? AND key = ?";
            String value = db.getString(sql, getUid(), key);
            if (value != null && value.length() > 0) {
                result = value;
            }
        }
        if (result == null && hasJsonDataExtensions()) {
            JSONObject jso = getJsonDataExtensions();
            // JSON extensions hold an object per key, and the string is taken from that object's
            // "value" field.
            result = JsonUtil.nullString(JsonUtil.nullJso(jso, key), "value");
            if (result == null || result.length() == 0) {
                result = null;
            }
        }

        // The profile fallback applies only when this attendee is the current user. It reads the
        // key directly from the profile data, not from a nested "value".
        if (result == null && isMyself()) {
            AttendeeAuthProfile profile = AttendeeAuthProfile.sharedInstance();
            JSONObject jso = profile.getUserProfileData();
            result = JsonUtil.nullString(jso, key);
            if (result == null || result.length() == 0) {
                result = null;
            }
        }

        return result;
    }

    @Override
    public void setDataExtensionValue(String key, String value)
    {
        SqliteDB db = getDb();
        if (db != null) {
            // Checks for an existing row first, to choose between INSERT and UPDATE. The write
            // targets only the database table, never the JSON extensions.
            String sql = "SELECT `key` FROM attendee_data_extensions WHERE serial_ref = ? AND key = ?";
            String existingKey = db.getString(sql, getUid(), key);
            try {
                if (existingKey == null) {
                    sql = "INSERT INTO attendee_data_extensions (" +
                            " serial_ref, `key`, value" +
                            " ) VALUES (" +
                            " ?, ?, ?" +
                            " )";
                    db.execute(sql, getUid(), key, value);
                } else {
                    sql = "UPDATE attendee_data_extensions" +
                            " SET value = ?" +
                            " WHERE serial_ref = ? AND `key` = ?";
                    db.execute(sql, value, getUid(), key);
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
    }

    @NonNull
    @Override
    public HashMap<String, String> getDataExtensions()
    {
        // JSON entries are added with putAll, so on a shared key the JSON value replaces the one
        // from super.
        HashMap<String, String> result = super.getDataExtensions();
        if (hasJsonDataExtensions()) {
            JSONObject jso = getJsonDataExtensions();
            HashMap<String, String> map = JsonUtil.stringMap(jso);
            result.putAll(map);
        }
        return result;
    }

    @Override
    public boolean hasJsonDataExtensions()
    {
        return KV.CONFIG_attendee_json_data_extensions();
    }

    @Nullable
    @Override
    public String getJsonDataExtensionsUrl()
    {
        // The uid is appended directly to the authority's base URL with no separator added. If the
        // authority returns null, the result stays null.
        String result = Auth.sharedInstance().getDefaultAuthority().getAttendeeDataExtensionsUrl();
        if (result != null) {
            result = result + getUid();
        }
        return result;
    }

    // Clears the small picture column and the picture_big_url extension for this attendee. The
    // UPDATE only affects an existing extension row and never inserts one.
    public void removePictureUrls()
    {
        SqliteDB db = getDb();
        if (db != null) {
            try {
                String sql = "UPDATE attendee SET picture_url = NULL WHERE serial = ?";
                db.execute(sql, getUid());

                sql = "UPDATE attendee_data_extensions SET value = NULL WHERE serial_ref = ? AND `key` = ?";
                db.execute(sql, getUid(), "picture_big_url");
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
        }
        // Cleared in memory even when there is no database or the SQL failed, so this instance
        // stops showing a picture either way.
        mPictureUrl = null;
    }

    @Nullable
    @Override
    public String getEmail()
    {
        return getDataExtensionForKey("email");
    }

    public boolean hasEmail() {
        // A missing or empty "has_email" extension counts as false.
        return StringUtil.booleanValue(getDataExtensionForKey("has_email"), false);
    }

    @Nullable
    public String getCompany()
    {
        return getDataExtensionForKey("company");
    }

    @Nullable
    public String getJob()
    {
        return getDataExtensionForKey("job");
    }

    @Nullable
    @Override
    public String getPictureBigUrl()
    {
        return getDataExtensionForKey("picture_big_url");
    }

    @Nullable
    @Override
    public String getAddress()
    {
        return getDataExtensionForKey("address");
    }

    @Nullable
    @Override
    public DataObject getAttendee()
    {
        return this;
    }

    public boolean isActive()
    {
        // Reads the "active" column with default 0, so a missing value means inactive.
        return getColumn("active", 0) != 0;
    }

    public boolean allowEmail()
    {
        String data = getDataExtensionForKey("allow_email");
        return StringUtil.booleanValue(data, false);
    }

    public boolean allowInstant()
    {
        String data = getDataExtensionForKey("allow_instant");
        return StringUtil.booleanValue(data, false);
    }

    @Nullable
    @Override
    public String getTopRightImageUrl()
    {
        // The resource key takes precedence over the plain URL key.
        String result = getDataExtensionForKey("top_right_image_resource");
        if (result == null) {
            result = getDataExtensionForKey("top_right_image_url");
        }
        return result;
    }

    @NonNull
    @Override
    public DataObject[] getTags()
    {
        // For the current user, tag uids synced into Prefs win when there is at least one. An
        // empty list falls through to the link-table query used for everyone else.
        if (isMyself()) {
            String[] tagUids = Prefs.sharedInstance().getSyncTags();
            if (tagUids.length > 0) {
                return Tag.helper().findByUids(tagUids);
            }
        }

        FilterSet filters = new FilterSet();
        filters.attendee = this;
        return Tag.helper().listForFilters(filters, DataObject.Sort.SORT_DEFAULT);
    }

    // Replaces all of this attendee's tag links inside one transaction. A null array just deletes
    // them. On any failure the rollback keeps the previous links.
    public void saveTags(@Nullable DataObject[] tags)
    {
        SqliteDB db = getDb();
        if (db != null) {
            String sqlClear = "DELETE FROM attendee_tag_links WHERE attendee = ?";
            String sqlField = "INSERT INTO attendee_tag_links (tag, attendee) VALUES (?, ?)";
            try {
                db.beginTransaction();
                db.execute(sqlClear, getUid());
                if (tags != null) {
                    for (DataObject tag : tags) {
                        db.execute(sqlField, tag.getUid(), getUid());
                    }
                }
                db.commitTransaction();
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
                db.rollbackTransaction();
            }
        }
    }

    @Nullable
    public DataObject getFriend()
    {
        FilterSet filters = new FilterSet();
        filters.attendee = this;
        // The friend source is the ordinal of the share-my-schedule strategy of the authority that
        // handles that action, so only friends from that source match.
        filters.friendSource = new AuthAction(AuthAction.Type.ACTION_SHARE_MY_SCHEDULE, null).getAuthority().getStrategyShareMySchedule().ordinal();
        DataObject[] result = Friend.helper().listForFilters(filters, DataObject.Sort.SORT_NONE);
        // Only the first match is returned, and the list is unsorted (SORT_NONE).
        return result.length == 0 ? null : result[0];
    }

    // Returns true and stores the new value only when StringUtil.nullOrEmptyEquals reports a
    // difference. The two update methods below follow the same pattern.
    private boolean updateNameFirst(String nameFirst)
    {
        boolean changed = false;
        if (!StringUtil.nullOrEmptyEquals(mNameFirst, nameFirst)) {
            changed = true;
            mNameFirst = nameFirst;
        }
        return changed;
    }

    private boolean updateNameLast(String nameLast)
    {
        boolean changed = false;
        if (!StringUtil.nullOrEmptyEquals(mNameLast, nameLast)) {
            changed = true;
            mNameLast = nameLast;
        }
        return changed;
    }

    private boolean updateSubtitle(String subtitle)
    {
        boolean changed = false;
        if (!StringUtil.nullOrEmptyEquals(mSubtitle, subtitle)) {
            changed = true;
            mSubtitle = subtitle;
        }
        return changed;
    }

    @Override
    public void save()
    {
        SqliteDB db = getDb();
        try {
            if (db != null) {
                String sql;
                // Chooses UPDATE or INSERT by whether the uid already has a row. Only the fields
                // held in memory are written, and data extensions are left untouched.
                if (existsInDb(getUid())) {
                    sql = "UPDATE attendee SET" +
                            " first_name = ?, last_name = ?, picture_url = ?, subtitle = ?, details_display_type = ?, original_serial = ?" +
                            " WHERE serial = ?";
                    db.execute(sql, mNameFirst, mNameLast, mPictureUrl, mSubtitle, mDetailsDisplayType, mOriginalSerial, getUid());
                } else {
                    sql = "INSERT INTO attendee (" +
                            " serial, first_name, last_name, picture_url, subtitle, details_display_type, original_serial" +
                            " ) VALUES (" +
                            " ?, ?, ?, ?, ?, ?, ?" +
                            " )";
                    db.execute(sql, getUid(), mNameFirst, mNameLast, mPictureUrl, mSubtitle, mDetailsDisplayType, mOriginalSerial);
                }
                // After a save, the cached JSON extensions file for this attendee's URL is
                // removed, so the next read fetches it again instead of using the stale copy.
                if (hasJsonDataExtensions() && getJsonDataExtensionsPath() != null) {
                    HttpCache cache = jsonDataExtensionCache();
                    if (cache != null) {
                        URL url = new URL(getJsonDataExtensionsUrl());
                        cache.removeFileForUrl(url);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    @Nullable
    @Override
    protected Cursor cursorForFilters(@Nullable FilterSet filters, DataObject.Sort sort, DataObject.Section section)
    {
        // Builds one SELECT DISTINCT over attendee serials from separate columns, joins, where and
        // order-by parts, collecting bound arguments in args in the same order as their
        // placeholders. It returns null with no database or on any error.
        Cursor result = null;
        SqliteDB db = getDb();
        try {
            if (db != null) {
                String sql = "";

                String table = getDbTableName();
                String columns = "SELECT DISTINCT a.serial";

                String where = "";
                String joins = "";
                String from = " FROM " + table + " AS a";
                String orderBy = "";

                ArrayList<Object> args = new ArrayList<>();

                switch (section) {
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_DEFAULT:
                        // The second column gives the name-index sections their key: the last
                        // name, or the first name when the last is NULL.
                        columns = columns + ", COALESCE(a.last_name, a.first_name)";
                        break;
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;
                    default:
                        break;
                }

                // A null FilterSet produces no WHERE at all, so inactive attendees are then
                // included. Any non-null FilterSet always restricts results to active = 1.
                if (filters != null) {
                    where += where.length() == 0 ? " WHERE" : " AND";
                    where += " active = 1";
                    // An attendee matches when it has no permission link (p.permission IS NULL
                    // after the LEFT JOIN) or a link to one of the current user's permissions.
                    // Several links can produce duplicate rows, which DISTINCT collapses.
                    if (db.tableExists("attendee_permission_links")) {
                        joins += " LEFT JOIN attendee_permission_links AS apl ON a.serial = apl.attendee";
                        joins += " LEFT JOIN permission AS p ON p.serial = apl.permission";
                        String permissionIn = FilterSet.inStatementFromCollection(AttendeeAuthProfile.sharedInstance().getCredentials().getUserPermissionsJso());
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " (p.permission IS NULL OR p.permission IN (" + permissionIn + "))";
                    }
                    DataObject filterObject = filters.topFilter;
                    // Objects for which isReal is false are ignored here and for the except and
                    // category filters.
                    if (filterObject != null && filterObject.isReal()) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " a.attendee_top_filter_ref = ?";
                        args.add(filterObject.getUid());
                    }
                    filterObject = filters.except;
                    if (filterObject != null && filterObject.isReal()) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " a.serial != ?";
                        args.add(filterObject.getUid());
                    }
                    filterObject = filters.category;
                    if (filterObject != null && filterObject.isReal()) {
                        joins += " LEFT JOIN attendee_category_links AS aacl ON a.serial = aacl.attendee";
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " aacl.category = ?";
                        args.add(filterObject.getUid());
                    }
                    Object[] filterValues = filters.categories;
                    if (filterValues != null && filterValues.length > 0) {
                        // Uses a separate alias from the single-category join above, so both
                        // filters can apply in the same query.
                        joins += " LEFT JOIN attendee_category_links AS aacl_filter ON a.serial = aacl_filter.attendee";
                        where += where.length() == 0 ? " WHERE" : " AND";
                        String filter = FilterSet.inStatementFromCollection(filterValues);
                        where += " aacl_filter.category IN (" + filter + ")";
                    }

                    // Any favorites option attaches the store and inner-joins its favorites table,
                    // which drops attendees without a favorites row.
                    if (filters.favorite || filters.favoriteDegreeMin != null || filters.favoriteDegreeMax != null || filters.favoritesShowDeleted) {
                        Store store = getStore();
                        if (store != null) {
                            db.attach(store);
                            table = store.attachedDynamicTable(this, Store.TableType.FAVORITE);
                            joins += " JOIN " + table + " AS faves ON faves.uid = a.serial";
                            where += where.length() == 0 ? " WHERE" : " AND";
                            // The favorite flag alone means degree > 0, and the min/max bounds are
                            // then ignored.
                            if (filters.favorite) {
                                where += " faves.degree > 0";
                            } else {
                                if (filters.favoritesShowDeleted)
                                {
                                    // Writes 0 into the caller's FilterSet, so the change stays on
                                    // that object after this call.
                                    filters.favoriteDegreeMin = 0;
                                }

                                // With no minimum, any attendee present in the favorites table
                                // passes this clause.
                                if (filters.favoriteDegreeMin != null) {
                                    where += " faves.degree >= ?";
                                    args.add(filters.favoriteDegreeMin);
                                } else {
                                    where += " faves.uid IS NOT NULL";
                                }

                                // The upper bound is added only when it is above a set minimum and
                                // deleted entries aren't requested. For example, min 1 and max 3
                                // give degree >= 1 AND degree <= 3, while min 1 and max 1 leave
                                // only degree >= 1.
                                if (filters.favoriteDegreeMax != null && (filters.favoriteDegreeMin == null || filters.favoriteDegreeMax > filters.favoriteDegreeMin) && !filters.favoritesShowDeleted) {
                                    where += " AND faves.degree <= ?";
                                    args.add(filters.favoriteDegreeMax);
                                }
                            }
                        }
                    }

                    filterValues = filters.detailDisplayTypes;
                    if (filterValues != null && filterValues.length > 0) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        String filter = FilterSet.inStatementFromCollection(filterValues);
                        where += " a.details_display_type IN (" + filter + ")";
                    }

                    filterObject = filters.tag;
                    // Unlike the filters above, there is no isReal check here, so any non-null tag
                    // object is applied.
                    if (filterObject != null) {
                        joins += " LEFT JOIN attendee_tag_links AS atl ON a.serial = atl.attendee";
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " atl.tag = ?";
                        args.add(filterObject.getUid());
                    }

                    filterValues = filters.matchExclude;
                    // Exclusion and inclusion lists are inlined as IN lists built by
                    // FilterSet.inStatementFromCollection rather than bound through args.
                    if (filterValues != null && filterValues.length > 0) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        String filter = FilterSet.inStatementFromCollection(filterValues);
                        where += " a.serial NOT IN (" + filter + ")";
                    }

                    filterValues = filters.matchInclude;
                    if (filterValues != null && filterValues.length > 0) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        String filter = FilterSet.inStatementFromCollection(filterValues);
                        where += " a.serial IN (" + filter + ")";
                    }
                }

                switch (sort) {
                    case SORT_NAME:
                    case SORT_DEFAULT:
                        // orderBy is always empty at this point, so this branch always starts with
                        // " ORDER BY".
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        // sort_order comes first, then case-insensitive last and first names. The
                        // serial breaks ties so rows with equal names keep a stable order.
                        orderBy += " a.sort_order, a.last_name COLLATE NOCASE, a.first_name COLLATE NOCASE, a.serial";
                        break;
                    case SORT_DISTANCE:
                    case SORT_DATE:
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + sort);
                        break;
                    default:
                        break;
                }

                // Parts are joined in SQL order: columns, from, joins, where, then order by. The
                // args list already matches the placeholder order because each clause appended its
                // argument as it was added.
                sql += columns + from;
                sql += joins;
                sql += where;
                sql += orderBy;
                result = db.query(sql, args);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
        return result;
    }
}
