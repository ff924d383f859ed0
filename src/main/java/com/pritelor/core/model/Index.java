/*
 * Wraps one row of the event_type table in the schedule SQLite database as a DataObject, and
 * answers list and relationship queries over that table. Display fields such as name, subtitle and
 * image URLs are loaded once by hydrate, which the getters call on first access; other attributes
 * are read through getColumn each time. Relationship methods either run their own SQL over the
 * link tables or fill a FilterSet and hand it to a helper's listForFilters. cursorForFilters turns
 * a FilterSet into one SELECT, adding a clause and any bind values for each filter field that is
 * set. Instances come from createWithUid, which shares them through the store cache so that
 * hydrated state is reused per uid.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.ArrayUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.Rx;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Index extends ScheduleDBObject {

    private static final String TAG = "eb.Index";

    /**
     * Used by getDbTableName, and by the SQL in hydrate and cursorForFilters, where the table is
     * aliased as et.
     */
    private static final String TABLE_NAME = "event_type";

    /**
     * Looks up the store cache by uid and by the type name from getDbTypeName, so repeated calls
     * for one uid return the same instance and its hydrated fields. A new instance with a non-null
     * uid is added to the cache. A null uid gives an uncached instance. Every path returns a
     * non-null object.
     */
    @NonNull
    @Override
    public DataObject createWithUid(@Nullable String uid) {
        DataObject result = null;
        Store store = getStore();
        if (store != null) {
            result = store.getCachedObject(uid, getDbTypeName());
            if (result == null) {
                result = new Index(uid);

                if (uid != null) {
                    store.setCachedObject(result);
                }
                else {
                    //it's currently hydrated and won't attempt a DB query for the empty uid
                    result.mHydrated = true;
                }
            }
        }
        else {
            // Without a store nothing is cached. Unlike the store path, a null uid is not marked
            // hydrated here, so its first getter call still runs hydrate.
            result = new Index(uid);
        }

        return result;
    }

    //
    // internal
    //

    protected Index(String uid) {
        super(uid);
    }

    /**
     * Returns the object from helper(Index.class). The relationship methods below call
     * listForFilters and createWithUid on it, or on the helpers of other types.
     */
    @NonNull
    public static DataObject helper() {
        return helper(Index.class);
    }

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    /**
     * This value is also the type key that createWithUid passes to the store cache.
     */
    @Override
    @Nullable
    public String getDbTypeName() {
        return "et";
    }

    @Override
    @Nullable
    public String getDataExtensionsTableName() {
        return "et";
    }

    /**
     * These fields are written only by hydrate. mLeftImageUrl, mTopRightImageUrl, mBadgeText and
     * mPictureOverlayUrl are also set to null when their optional column is missing from the
     * table.
     */
    private String mNameLast;
    private String mLeftImageUrl;
    private String mTopRightImageUrl;
    private String mPictureOverlayUrl;
    private String mSubtitle;
    private String mBadgeText;

    /**
     * Loads the display fields for mUid from a single row, then sets mHydrated so that later
     * getter calls skip the query. mValid is cleared first and set back to true only when a row is
     * found. A missing database, an empty result and a failed query therefore all end hydrated but
     * not valid.
     */
    @Override
    protected void hydrate() {
        if (!mHydrated) {
            mValid = false;

            SqliteDB db = getDb();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                mHydrated = true;
            }
            else {
                String tableName = getDbTableName();
                // These five columns always sit at cursor positions 0 to 4. Optional columns are
                // appended after them in a fixed order, and the same order is used when they are
                // read back.
                String fields = "name, picture_url, subtitle, name_last, details_display_type";

                // optional columns that older databases may lack
                Log.xpire(TAG, "2015-11-01", "Does not have left_image_url on 2015-06-01 in ignite2015, check again in 6 months");
                // Each optional column is selected only when columnExists reports it, so one query
                // string works whether or not the column is present.
                boolean haveLeftImageUrl = db.columnExists(tableName, "left_image_url");
                if (haveLeftImageUrl) {
                    fields += ", left_image_url";
                }

                Log.xpire(TAG, "2015-11-01", "Does not have top_right_image_url on 2015-06-01 in ignite2015, check again in 6 months");
                boolean haveTopRightImageUrl = db.columnExists(tableName, "top_right_image_url");
                if (haveTopRightImageUrl) {
                    fields += ", top_right_image_url";
                }

                Log.xpire(TAG, "2015-11-01", "Does not have badge_text on 2015-06-01 in ignite2015, check again in 6 months");
                boolean haveBadgeText = db.columnExists(tableName, "badge_text");
                if (haveBadgeText) {
                    fields += ", badge_text";
                }

                Log.xpire(TAG, "2015-11-01", "Does not have picture_overlay_url on 2015-06-01 in ignite2015, check again in 6 months");
                boolean havePictureOverlayUrl = db.columnExists(tableName, "picture_overlay_url");
                if (havePictureOverlayUrl) {
                    fields += ", picture_overlay_url";
                }

                // The uid is passed as a bind argument rather than being concatenated into the
                // SQL.
                String query = "SELECT " + fields + " FROM " + tableName + " WHERE serial = ?";

                Cursor cursor = null;
                try {
                    cursor = db.query(query, mUid);
                    // Only the first matching row is read. If there is no row, mValid stays false
                    // and no field is assigned, so a fresh object keeps null in every field.
                    if (cursor.moveToNext()) {
                        mName = SqliteDB.string(cursor, 0, null);
                        // URL columns go through StringUtil.validHttpUrlOrKey instead of
                        // SqliteDB.string, so a stored value is replaced by whatever that helper
                        // returns for it.
                        mPictureUrl = StringUtil.validHttpUrlOrKey(cursor.getString(1));
                        mSubtitle = SqliteDB.string(cursor, 2, null);
                        mNameLast = SqliteDB.string(cursor, 3, null);
                        mDetailsDisplayType = SqliteDB.string(cursor, 4, null);

                        // Positions are handed out only to optional columns that were selected.
                        // For example, if left_image_url is missing but top_right_image_url and
                        // badge_text exist, the top-right URL is read at 5 and the badge text at
                        // 6.
                        int nextIndex = 5;

                        mLeftImageUrl = haveLeftImageUrl ? StringUtil.validHttpUrlOrKey(cursor.getString(nextIndex++)) : null;
                        mTopRightImageUrl = haveTopRightImageUrl ? StringUtil.validHttpUrlOrKey(cursor.getString(nextIndex++)) : null;
                        mBadgeText = haveBadgeText ? SqliteDB.string(cursor, nextIndex++, null) : null;
                        mPictureOverlayUrl = havePictureOverlayUrl ? StringUtil.validHttpUrlOrKey(cursor.getString(nextIndex++)) : null;

                        mValid = true;
                    }
                }
                catch (Exception e) {
                    // The error is logged and the method continues, so mHydrated is still set
                    // below and the failed query is not retried by later getters.
                    Log.e(TAG, Log.currentMethodName() + " " + query, e);
                }
                finally {
                    // The cursor is closed whether the query succeeded or not. A failure while
                    // closing is logged separately and does not change the fields already read.
                    if (cursor != null) {
                        try {
                            cursor.close();
                        }
                        catch (SQLiteException e) {
                            Log.e(TAG, Log.currentMethodName() + " close " + query, e);
                        }
                    }
                }

                // This runs after success, no row, or an exception alike.
                mHydrated = true;
            }
        }
    }

    //
    // DataObject
    //

    @Override
    @Nullable
    public String[] getAccessScope() {
        // Builds a new one-element array on each call.
        return new String[]{"index"};
    }

    /**
     * Each hydrated getter below checks mHydrated and runs hydrate on first use, then returns the
     * stored field. It returns null when the load found no row or the optional column was absent.
     */
    @Override
    @Nullable
    public String getNameLast() {
        if (!mHydrated) {
            hydrate();
        }
        return mNameLast;
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mPictureUrl;
    }

    @Override
    @Nullable
    public String getLeftImageUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mLeftImageUrl;
    }

    @Override
    @Nullable
    public String getTopRightImageUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mTopRightImageUrl;
    }

    /**
     * Returns the same hydrated value as getTopRightImageUrl, so there is no separate large-image
     * column.
     */
    @Override
    @Nullable
    public String getTopRightImageBigUrl() {
        return getTopRightImageUrl();
    }

    @Override
    @Nullable
    public String getPictureOverlayUrl() {
        if (!mHydrated) {
            hydrate();
        }
        return mPictureOverlayUrl;
    }

    @Override
    @Nullable
    public String getSubtitle() {
        if (!mHydrated) {
            hydrate();
        }
        return mSubtitle;
    }

    @Override
    @Nullable
    public String getBadgeText() {
        if (!mHydrated) {
            hydrate();
        }

        return mBadgeText;
    }

    @Override
    @Nullable
    public String getDetailsDisplayType() {
        if (!mHydrated) {
            hydrate();
        }
        return mDetailsDisplayType;
    }

    /**
     * getHashtag, getSecretWord and getRole read their column through getColumn on every call
     * rather than through hydrate, so they do not use the fields set there.
     */
    @Override
    @Nullable
    public String getHashtag() {
        return getColumn("hashtag");
    }

    /**
     * @return the secret word column of this index
     */
    @Nullable
    public String getSecretWord() {
        return getColumn("secret_word");
    }

    /**
     * @return the role column of this index
     */
    @Nullable
    public String getRole() {
        return getColumn("role");
    }

    //
    // Returns the subtitle, or the category names when there is no subtitle
    @Override
    @Nullable
    public String getCellSubtitle() {
        // Falls back when the subtitle is null or empty. For example, a subtitle of "" makes the
        // result the string from getCategoriesNames, while "Keynote" is returned unchanged.
        String result = getSubtitle();
        if ((result == null) || (result.length() <= 0)) {
            result = getCategoriesNames();
        }
        return result;
    }

    @Override
    public boolean canBeFavorited() {
        // If mStore is null or its get() returns null, the result is false and the store is not
        // consulted.
        Store store = mStore == null ? null : mStore.get();
        return store != null && store.canFavorite(this);
    }

    @Override
    public boolean canEditFavorite() {
        // The decision is left entirely to Auth.sharedInstance(). getCellShowFavorite below
        // follows canBeFavorited instead, not this method.
        return Auth.sharedInstance().canEditFavorite(this);
    }

    @Override
    public boolean canFeedback() {
        return Auth.sharedInstance().canFeedback(this);
    }

    //
    // DataWrapper
    //

    @Override
    public boolean getCellShowFavorite() {
        return canBeFavorited();
    }

    @Override
    public boolean getCellShowImage() {
        // The cell layout is fixed: the main image is shown, the left and top-right images are
        // hidden, and the title has one line. This holds even when hydrate loaded URLs for those
        // images.
        return true;
    }

    @Override
    public boolean getCellShowLeftImage() {
        return false;
    }

    @Override
    public boolean getCellShowTopRightImage() {
        return false;
    }

    @Override
    public int getCellTitleLines() {
        return 1;
    }

    //
    // AgendaItem
    //

    @Nullable
    public String getFeedbackSetRef() {
        // The column value "0" is treated the same as no reference. For example, "0" gives null,
        // while "12" is returned as is.
        String result = getColumn("feedback_set_ref");

        if ("0".equals(result)) {
            result = null;
        }

        return result;
    }

    //
    // ScheduleItem
    //

    @Override
    @NonNull
    public DataObject[] getSponsors() {
        DataObject[] result;

        // Sponsors come from the master schedule item when one exists. Otherwise they are Sponsor
        // rows listed with this index as the FilterSet index.
        DataObject event = getMasterScheduleItem();
        if (event != null) {
            result = event.getSponsors();
        }
        else {
            FilterSet filters = new FilterSet();
            filters.index = this;
            result = Sponsor.helper().listForFilters(filters, DataObject.Sort.SORT_DEFAULT);
        }

        return result;
    }

    @Override
    @Nullable
    public DataObject getVenue() {
        // A null venue_ref returns null without a lookup. Otherwise the result is whatever
        // Venue.helper().findByUid gives for that uid.
        String venueUid = getColumn("venue_ref");
        return venueUid == null ? null : Venue.helper().findByUid(venueUid);
    }

    @Override
    @NonNull
    public DataObject[] getCategories() {
        // Lists IndexCategory objects for this index by setting FilterSet.index.
        FilterSet filters = new FilterSet();
        filters.index = this;

        return IndexCategory.helper().listForFilters(filters, DataObject.Sort.SORT_DEFAULT);
    }

    @Override
    @NonNull
    public DataObject[] getIndexItems() {
        // Setting parentObj to this makes cursorForFilters join event_type_event_type_links on the
        // child column and bind this uid as event_type_parent, which yields the child event types.
        FilterSet filters = new FilterSet();
        filters.parentObj = this;

        return helper().listForFilters(filters, DataObject.Sort.SORT_DEFAULT);
    }

    /**
     *
     * @return an array of DataObjects that are parents of this object
     */
    @Override
    @NonNull
    public DataObject[] getParentObjs() {
        // This is the reverse of getIndexItems. childObj makes cursorForFilters match rows whose
        // link has this uid as event_type_child, which yields the parents.
        FilterSet filters = new FilterSet();
        filters.childObj = this;

        return helper().listForFilters(filters, DataObject.Sort.SORT_DEFAULT);
    }

    @Override
    @NonNull
    public DataObject[] getParentRelationships() {
        // Parents are returned in link sort_order, each wrapped in a DataWrapper whose subtitle is
        // the link's group_name. With no database the result is an empty array. If an error occurs
        // partway, the parents collected so far are still returned.
        ArrayList<DataObject> result = new ArrayList<DataObject>();
        Cursor cursor = null;

        SqliteDB db = Model.sharedInstance().getScheduleDb();
        if (db != null) {
            try {
                String query = "SELECT event_type_parent, group_name FROM event_type_event_type_links WHERE event_type_child = ? ORDER BY sort_order";
                cursor = db.query(query, getUid());
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(0);

                    // Rows with a null or empty parent uid are logged and skipped rather than
                    // wrapped.
                    if ((uid == null) || (uid.length() == 0)) {
                        Log.e(this, "Should never receive NULL uid");
                    } else {
                        // createWithUid goes through the store cache, so a parent that is already
                        // cached is reused inside the wrapper.
                        DataWrapper obj  = new DataWrapper(createWithUid(uid));
                        obj.setSubtitle(cursor.getString(1));

                        result.add(obj);
                    }
                }
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Log.e(this, "listForCursor close", e);
                    }
                }
            }
        }

        return result.toArray(new DataObject[result.size()]);
    }

    @Override
    @NonNull
    public HashMap<String, DataObject[]> getGroupedSchedule() {
        // Groups the events linked to this uid by entity name. Within a key, events are appended
        // in the query's order of entity sort_order and then event name. A HashMap does not keep
        // that key order, so callers must order the keys themselves. DISTINCT applies to the event
        // and name pair, so one event can appear under several entity names.
        HashMap<String, DataObject[]> result = new HashMap<String, DataObject[]>();
        Cursor cursor = null;

        SqliteDB db = Model.sharedInstance().getScheduleDb();
        if (db != null) {
            try {
                String query =
                        "SELECT DISTINCT eetl.event, ent.name " +
                        "FROM event_event_type_links eetl " +
                        "LEFT JOIN entity ent ON ent.serial = eetl.entity_ref " +
                        "LEFT JOIN event e ON e.serial = eetl.event " +
                        "WHERE eetl.event_type = ? " +
                        "ORDER BY ent.sort_order, e.name";
                cursor = db.query(query, getUid());
                while (cursor.moveToNext()) {
                    String key = cursor.getString(1);
                    // A null or empty entity name, for example from a link with no entity_ref
                    // under the LEFT JOIN, is grouped under the key returned by
                    // KV.SEMANTICS_detail_event_header_categories().
                    if ( (key == null) || (key.length() == 0) ) {
                        key = KV.SEMANTICS_detail_event_header_categories();

                    }

                    DataObject obj = Schedule.helper().createWithUid(cursor.getString(0));
                    DataObject[] current = result.get(key);
                    // The first object for a key starts a one-element array. Later objects for
                    // that key go through ArrayUtil.add, and its result replaces the stored array.
                    DataObject[] newArray = current == null ? new DataObject[] { obj } : ArrayUtil.add(current, obj);
                    result.put(key, newArray);
                }
            }
            catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
            finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Log.e(this, Log.currentMethodName() + " close", e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    @NonNull
    public HashMap<String, DataObject[]> getActualGroupedIndexes() {
        // Groups child event types by the group_name stored on the parent-child link itself, in
        // link sort_order. A null or empty name falls back to the key from
        // KV.SEMANTICS_detail_event_type_header_group(). Failures leave the entries built so far,
        // and no database gives an empty map.
        HashMap<String, DataObject[]> result = new HashMap<String, DataObject[]>();
        Cursor cursor = null;

        SqliteDB db = Model.sharedInstance().getScheduleDb();
        if (db != null) {
            try {
                String query = "SELECT event_type_child, group_name FROM event_type_event_type_links WHERE event_type_parent = ? ORDER BY sort_order";
                cursor = db.query(query, getUid());
                while (cursor.moveToNext()) {
                    String key = cursor.getString(1);
                    if ( (key == null) || (key.length() == 0) ) {
                        key = KV.SEMANTICS_detail_event_type_header_group();
                    }

                    DataObject obj = createWithUid(cursor.getString(0));
                    DataObject[] current = result.get(key);
                    DataObject[] newArray = current == null ? new DataObject[] { obj } : ArrayUtil.add(current, obj);
                    result.put(key, newArray);
                }
            }
            catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
            finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    }
                    catch (Exception e) {
                        Log.e(this, Log.currentMethodName() + " close", e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    @NonNull
    public HashMap<String, DataObject[]> getGroupedIndexes() {
        // Unlike getActualGroupedIndexes, this groups children by the group_name of their category
        // links. A child with several categories appears under each group name. A child with no
        // category gets a null name under the LEFT JOIN and goes to the key from
        // KV.SEMANTICS_detail_event_type_header_categories().
        HashMap<String, DataObject[]> result = new HashMap<String, DataObject[]>();
        Cursor cursor = null;

        SqliteDB db = Model.sharedInstance().getScheduleDb();
        if (db != null) {
            try {
                String query =
                        "SELECT distinct etetl.event_type_child, etcl.group_name " +
                        "FROM event_type_event_type_links etetl " +
                        "LEFT JOIN event_type_event_type_category_links etcl ON etcl.event_type = etetl.event_type_child " +
                        "LEFT JOIN event_type_category etc ON etcl.event_type_category = etc.serial " +
                        "WHERE etetl.event_type_parent = ? ORDER BY etc.sort_order, etcl.group_name, etetl.event_type_child ASC";
                cursor = db.query(query, getUid());
                while (cursor.moveToNext()) {
                    String key = cursor.getString(1);
                    if ( (key == null) || (key.length() == 0) ) {
                        key = KV.SEMANTICS_detail_event_type_header_categories();
                    }

                    DataObject obj = createWithUid(cursor.getString(0));
                    DataObject[] current = result.get(key);
                    DataObject[] newArray = current == null ? new DataObject[] { obj } : ArrayUtil.add(current, obj);
                    result.put(key, newArray);
                }
            }
            catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            }
            finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Log.e(this, Log.currentMethodName() + " close", e);
                    }
                }
            }
        }

        return result;
    }

    @Override
    @NonNull
    public String getGroupedCategoryNames() {
        // Joins distinct category group names with ", ". For example, Talks and Labs give "Talks,
        // Labs". With no database or a null result from getStrings, the result is "".
        String[] categories = null;

        SqliteDB db = Model.sharedInstance().getScheduleDb();
        if (db != null) {
            categories = db.getStrings("SELECT DISTINCT group_name FROM event_type_event_type_category_links WHERE event_type = ?", getUid());
        }

        return (categories == null ? "" : TextUtils.join(", ", categories));
    }

    /**
     * True only when this object's name is non-null and equals both the master schedule item's
     * name and the name of that item's master type. A missing master item or master type gives
     * false.
     */
    public boolean eventIsEqualToEventType() {

        String name = getName();

        DataObject master = getMasterScheduleItem();
        DataObject eventType = master == null ? null : master.getMasterType();

        return
            name != null
            && eventType != null
            && name.equals(eventType.getName())
            && name.equals(master.getName())
        ;
    }

    /**
     * Prefers the first future schedule item in SORT_DATE order. Only when there is none does it
     * run a second query over all items and take the first, and it returns null when both lists
     * are empty.
     */
    @Nullable
    public DataObject getMasterScheduleItem() {
        DataObject[] scheduleItems = getScheduleItemsFuture();

        DataObject result = null;

        if (scheduleItems.length > 0) {
            result = scheduleItems[0];
        }
        else {
            scheduleItems = getScheduleItemsAll();
            result = (scheduleItems.length == 0) ? null : scheduleItems[0];
        }

        return result;
    }

    @Override
    @Nullable
    public DataObject getEvent() {
        return getMasterScheduleItem();
    }

    /**
     * Tries items on now within secondsWindow first. Only when there are none does it reuse the
     * same FilterSet with the next-dates window, and it returns the first result by date or null.
     */
    @Nullable
    public DataObject getCurrentEvent(double secondsWindow) {
        DataObject result = null;

        FilterSet filters = new FilterSet();
        filters.index = this;
        filters.setOnNowDates(secondsWindow);
        DataObject[] objects = Schedule.helper().listForFilters(filters, DataObject.Sort.SORT_DATE);
        if (objects.length == 0) {
            filters.setOnNextDates(secondsWindow);
            objects = Schedule.helper().listForFilters(filters, DataObject.Sort.SORT_DATE);
        }

        if (objects.length > 0) {
            result = objects[0];
        }

        return result;
    }

    /**
     * getScheduleItemsAll, getScheduleItemsFuture and getScheduleItemsPast differ only in the date
     * range set on the FilterSet. All three list Schedule objects for this index in SORT_DATE
     * order.
     */
    @NonNull
    public DataObject[] getScheduleItemsAll() {
        FilterSet filters = new FilterSet();
        filters.index = this;

        return Schedule.helper().listForFilters(filters, DataObject.Sort.SORT_DATE);
    }

    @NonNull
    public DataObject[] getScheduleItemsFuture() {
        FilterSet filters = new FilterSet();
        filters.index = this;
        filters.setFutureDates();

        return Schedule.helper().listForFilters(filters, DataObject.Sort.SORT_DATE);
    }

    @NonNull
    public DataObject[] getScheduleItemsPast() {
        FilterSet filters = new FilterSet();
        filters.index = this;
        filters.setPastDates();

        return Schedule.helper().listForFilters(filters, DataObject.Sort.SORT_DATE);
    }

    @NonNull
    public HashMap<String, DataObject[]> getParticipantsForSchedule(DataObject schedule) {
        FilterSet filters = new FilterSet();
        filters.schedule = schedule;

        String title = schedule.getDetailsDisplayTitleForStyle("participants");
        if ((title == null) || (title.length() == 0)) {
            title = Rx.s(R.string.participants);
        }

        return sectionedListForFilters(filters, DataObject.Sort.SORT_DEFAULT, DataObject.Section.SECTION_ENTITY_NAME, title).mapHack();
    }

    @Override
    @NonNull
    public DataObject[] getChildren() {
        // With no master schedule item the result is the shared EMPTY_ARRAY.
        DataObject obj = getMasterScheduleItem();
        return obj == null ? EMPTY_ARRAY : obj.getChildren();
    }

    //
    // Commerce
    //

    @Override
    @Nullable
    public String getPrice() {
        // getPrice, hasTickets and getEventsWithTickets all delegate to the master schedule item.
        // When there is none they return null, false and EMPTY_ARRAY.
        DataObject event = getMasterScheduleItem();
        return event == null ? null : event.getPrice();
    }

    @Override
    public boolean hasTickets() {
        DataObject event = getMasterScheduleItem();
        return event != null && event.hasTickets();
    }

    @Override
    @NonNull
    public DataObject[] getEventsWithTickets() {
        DataObject event = getMasterScheduleItem();
        return event == null ? EMPTY_ARRAY : event.getEventsWithTickets();
    }

    @Override
    @Nullable
    public String getDistanceString() {
        String result;

        // The venue's distance takes priority. The master schedule item is asked only when
        // getVenue returns null, and the result is null if both are missing.
        DataObject obj = getVenue();
        if (obj != null) {
            result = obj.getDistanceString();
        } else {
            obj = getMasterScheduleItem();
            result = obj == null ? null : obj.getDistanceString();
        }

        return result;
    }

    @Override
    public boolean shouldShowDeepMap() {
        return true;
    }

    public boolean hasIndexCategoryBeenFavorited(String categoryUid) {
        // Returns false without a store.
        Store store = getStore();
        return store != null && store.hasCategoryBeenFavorited(this, categoryUid);
    }

    //
    // StructuredDisplayObject
    //

    @Override
    @Nullable
    public String getDisplayStyle() {
        return getColumn("display_style");
    }

    @NonNull
    public DataObject[] offers() {
        // Does not filter by this object's uid. It lists every event_type serial that has a
        // data_extensions row with key 'offers'. A missing database or a failed query returns
        // EMPTY_ARRAY instead of null.
        DataObject[] results = null;

        SqliteDB db = Model.sharedInstance().getScheduleDb();
        if (db != null) {
            Cursor cursor = null;
            try {
                String query =
                        "SELECT et.serial " +
                        "FROM data_extensions AS de " +
                        "LEFT JOIN event_type AS et ON et.serial = de.serial_ref " +
                        "WHERE de.key = 'offers'";
                cursor = db.query(query);
                results = listForCursor(cursor, false);
            } catch (Exception e) {
                Log.e(this, Log.currentMethodName(), e);
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        Log.e(this, Log.currentMethodName() + " close", e);
                    }
                }
            }
        }

        return results == null ? EMPTY_ARRAY : results;
    }

    //
    // DBObject
    //

    @Override
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, DataObject.Sort sort, DataObject.Section section) {
        // Returns null when there is no database or any step throws, including a null section or
        // sort reaching a switch. Otherwise it returns an open cursor of et.serial values.
        Cursor result = null;
        SqliteDB db = getDb();

        try {
            if (db != null) {
                String tableName = getDbTableName();
                // The query is assembled from separate parts that are concatenated at the end.
                // Every filter that adds a placeholder to where also adds its value to bindArgs in
                // the same order, because the join parts carry no placeholders.
                String select = "SELECT DISTINCT et.serial";
                String where = "";
                String join = "";
                String from = " FROM " + tableName + " AS et";
                String order = "";
                String groupBy = "";

                ArrayList<Object> bindArgs = new ArrayList<Object>();

                // This switch can set the first ORDER BY key and replace the FROM clause before
                // any filter is applied. The sort switch later appends its keys after this one.
                switch (section) {
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_DEFAULT:
                        select += ", et.name_index";
                        order += " ORDER BY et.name_index";
                        break;

                    // Rows come from the event to event-type link table, so an event type appears
                    // once per distinct entity name. Later filters rely on the eetl alias that
                    // this branch creates.
                    case SECTION_ENTITY_NAME: {
                        select += ", ent.name";
                        from = " FROM event_event_type_links AS eetl " +
                                "LEFT JOIN event_type AS et ON et.serial = eetl.event_type " +
                                "LEFT JOIN entity AS ent ON ent.serial = eetl.entity_ref";
                    }
                    break;

                    case SECTION_WHATSON: {
                        // The section is logged and no section-specific select or ordering is
                        // added.
                        Log.e(this, "Unsupported section " + section);
                    }
                    break;

                    default:
                        break;
                }

                if (filters != null) {
                    // schedule
                    final DataObject schedule = filters.schedule;
                    if (schedule != null) {
                        // Only a real schedule narrows the results. A non-real one adds no clause
                        // and no bind value.
                        if (schedule.isReal()) {
                            // if we're grouping by entity, we already joined to the eetl table above
                            if (section != DataObject.Section.SECTION_ENTITY_NAME) {
                                // Reuses the eetl alias for the event-to-event-type link table,
                                // since the WHERE below matches on eetl.event.
                                from = " FROM event_event_type_links AS eetl LEFT JOIN event_type AS et ON et.serial = eetl.event_type";
                            }

                            where += (where.length() == 0) ? " WHERE" : " AND";
                            where += " eetl.event = ?";
                            bindArgs.add(schedule.getUid());
                        }
                    }

                    // venue
                    DataObject venue = filters.venue;
                    if (venue != null) {
                        if (venue.isReal()) {
                            where += (where.length() == 0) ? " WHERE" : " AND";
                            where += " et.venue_ref = ?";
                            bindArgs.add(venue.getUid());
                        }
                    }

                    // top filter
                    DataObject topFilter = filters.topFilter;
                    if (topFilter != null) {
                        if (topFilter.isReal()) {
                            // When the link table exists, membership is tested through it.
                            // Otherwise it falls back to the top_filter_ref column on event_type.
                            // Either way the top filter uid is bound once.
                            if (db.tableExists("event_type_top_filter_links")) {
                                join += " LEFT JOIN event_type_top_filter_links AS tflt ON tflt.event = et.serial";
                                where += (where.length() == 0) ? " WHERE" : " AND";
                                where += " tflt.top_filter = ?";
                                bindArgs.add(topFilter.getUid());
                            }
                            else {
                                where += (where.length() == 0) ? " WHERE" : " AND";
                                where += " et.top_filter_ref = ?";
                                bindArgs.add(topFilter.getUid());
                            }
                        }
                    }

                    // parent obj
                    DataObject parentObj = filters.parentObj;
                    if (parentObj != null) {
                        // A non-real parent selects rows whose link has no parent, and no value is
                        // bound for it.
                        join += " LEFT JOIN event_type_event_type_links AS etetl ON etetl.event_type_child = et.serial";
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        if (parentObj.isReal()) {
                            where += " etetl.event_type_parent = ?";
                            bindArgs.add(parentObj.getUid());
                        }
                        else {
                            where += " etetl.event_type_parent IS NULL";
                        }
                    }

                    // child obj
                    DataObject childObj = filters.childObj;
                    if (childObj != null) {
                        // This is the reverse of the parent filter. A non-real child selects rows
                        // whose link has no child.
                        join += " LEFT JOIN event_type_event_type_links AS etetl ON etetl.event_type_parent = et.serial";
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        if (childObj.isReal()) {
                            where += " etetl.event_type_child = ?";
                            bindArgs.add(childObj.getUid());
                        }
                        else {
                            where += " etetl.event_type_child IS NULL";
                        }
                    }

                    // category
                    DataObject category = filters.category;
                    if (category != null) {
                        if (category.isReal()) {
                            Log.xpire(this, "2015-09-01", "This table should exist by now");
                            // With the closure table, a category matches every event type linked
                            // to that category or to any descendant listed in the closure. When
                            // the table is missing, or isCRF() returns true, direct links are used
                            // instead.
                            if (db.tableExists("event_type_category_closure") && !Product.getInstance().isCRF()) {
                                join += " JOIN event_type_event_type_category_links AS etetcl ON et.serial = etetcl.event_type";
                                join += " JOIN event_type_category_closure AS closure ON etetcl.event_type_category = closure.child_ref";
                                where += (where.length() == 0) ? " WHERE" : " AND";
                                where += " closure.parent_ref = ?";
                                bindArgs.add(category.getUid());
                            } else {
                                // Without the closure table, descendants are reached through at
                                // most two parent_ref hops, and only when supportsGrandchildren()
                                // is true.
                                boolean supportsChildren = category.supportsGrandchildren();

                                join += " LEFT JOIN event_type_event_type_category_links AS etetcl ON et.serial = etetcl.event_type";
                                if (supportsChildren) {
                                    join += " LEFT JOIN event_type_category etc ON etetcl.event_type_category = etc.serial LEFT JOIN event_type_category etc_parent ON etc_parent.serial = etc.parent_ref LEFT JOIN event_type_category etc_grandparent ON etc_grandparent.serial = etc_parent.parent_ref";
                                }

                                where += (where.length() == 0) ? " WHERE" : " AND";
                                where += (supportsChildren) ? " (etc.serial = ? OR etc_parent.serial = ? OR etc_grandparent.serial = ?)" : " (etetcl.event_type_category = ?)";
                                bindArgs.add(category.getUid());

                                // The three-way OR has three placeholders, so the same uid is
                                // bound three times in total.
                                if (supportsChildren) {
                                    bindArgs.add(category.getUid());
                                    bindArgs.add(category.getUid());
                                }
                            }
                        }
                    }

                    // N categories, filter according to filter and setting
                    Object[] categories = filters.categories;
                    // The selected categories are inlined as an IN list built by
                    // FilterSet.inStatementFromCollection rather than being bound.
                    if (categories != null && categories.length > 0) {
                        boolean hasFilterAndColumn = db.columnExists("event_type_category", "filter_and");
                        boolean andFiltersIgnoringHierarchy = KV.CONFIG_index_category_filter_and(); // totally ignores criteria in favor of filter_and

                        // AND mode is used when the config flag is set, or when the filter_and
                        // column exists and at least one category has filter_and = 1.
                        boolean shouldFilterAnd = andFiltersIgnoringHierarchy
                                || (hasFilterAndColumn && db.getInt("SELECT COUNT(*) FROM event_type_category WHERE filter_and = 1") > 0);
                        String categoriesInStatement = FilterSet.inStatementFromCollection(categories);

                        // Each group category (top-level ones when the config flag is set,
                        // otherwise those with filter_and = 1) scores 0 if no selected category
                        // lies under it, 1 if this row links to one that does, and -5000000 if it
                        // has selections but no match. For example, with Talks and Labs selected
                        // from different groups, a row linked only to Talks sums to 1 - 5000000
                        // and is dropped, while a row linked to both sums to 2 and is kept.
                        // Otherwise the else branch keeps any row linked to any selected category.
                        if (shouldFilterAnd
                                && db.tableExists("event_type_category_closure")
                                && !Product.getInstance().isCRF()) {
                            // AND across the top-level (or filter_and) categories, OR within each of them
                            where += (where.length() == 0) ? " WHERE" : " AND";
                            where += " (SELECT SUM(CASE WHEN " +
                                        "(SELECT COUNT(*) FROM event_type_category_closure AS closure WHERE etc.serial = closure.parent_ref AND closure.child_ref IN (" + categoriesInStatement + ")) == 0" +
                                        " THEN 0" +
                                        " WHEN (SELECT COUNT(*) FROM event_type_category_closure AS closure JOIN event_type_event_type_category_links AS etetcl_filter ON closure.child_ref = etetcl_filter.event_type_category AND etetcl_filter.event_type = et.serial WHERE etc.serial = closure.parent_ref AND closure.child_ref IN (" + categoriesInStatement + ")) > 0" +
                                        " THEN 1" +
                                        " ELSE -5000000 END)" +
                                    " FROM event_type_category AS etc" +
                                    " WHERE " + (
                                        (andFiltersIgnoringHierarchy) ?
                                                "(etc.parent_ref = 0 OR etc.parent_ref IS NULL)" :
                                                "etc.filter_and = 1"
                                    )
                                    + ") > 0";
                        }
                        else {
                            // OR across all selected categories
                            join += " LEFT JOIN event_type_event_type_category_links AS etetcl_filter ON et.serial = etetcl_filter.event_type";
                            where += (where.length() == 0) ? " WHERE" : " AND";
                            where += " (etetcl_filter.event_type_category IN (" + categoriesInStatement + "))";
                        }
                    }

                    // data extensions
                    if ((filters.dataExtensionsKey != null) && (filters.dataExtensionsKey.length() > 0)) {
                        // The key is placed in the ON clause with single quotes doubled, so it's
                        // becomes 'it''s'. Combined with the IS NOT NULL test, only rows that have
                        // this key with a non-null value survive the LEFT JOIN.
                        join += " LEFT JOIN data_extensions AS de ON de.serial_ref = et.serial AND de.key = '" + filters.dataExtensionsKey.replace("'", "''") + "'";
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        where += " de.value IS NOT NULL";
                    }

                    // display style
                    if ((filters.displayStyle != null) && (filters.displayStyle.length() > 0)) {
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        where += " et.display_style = ?";
                        bindArgs.add(filters.displayStyle);
                    }

                    // show in list
                    if (filters.showInList) {
                        Log.xpire(this, "2015-08-01", "Should have show_in_list by now");
                        // When the show_in_list column is missing, the flag adds no clause, so
                        // every row passes.
                        if (db.columnExists(tableName, "show_in_list")) {
                            where += (where.length() == 0) ? " WHERE" : " AND";
                            where += " et.show_in_list = 1";
                        }
                    }

                    // favorites
                    if (filters.favorite ||
                            filters.favoriteDegreeMin != null ||
                            filters.favoriteDegreeMax != null ||
                            filters.favoritesShowDeleted) {
                        // All favorite filters need the store. Without one, none of these
                        // conditions are added and favorites are not filtered.
                        Store store = getStore();
                        if (store != null) {
                            // attach must run before attachedDynamicTable is used, because the
                            // joined table name refers to the attached store. The inner JOIN keeps
                            // only rows present in the favorites table.
                            db.attach(store);

                            final String favesTable = store.attachedDynamicTable(this, Store.TableType.FAVORITE);
                            join += " JOIN " + favesTable + " AS faves ON faves.uid = et.serial";

                            where += (where.length() == 0) ? " WHERE" : " AND";
                            // favorite takes precedence and ignores the degree bounds.
                            if (filters.favorite) {
                                where += " faves.degree > 0";
                            } else {
                                if (filters.favoritesShowDeleted) {
                                    // This writes 0 into the caller's FilterSet, so the change
                                    // persists after the call. The max bound is then skipped
                                    // because favoritesShowDeleted is true.
                                    filters.favoriteDegreeMin = 0;
                                }
                                if (filters.favoriteDegreeMin != null) {
                                    where += " faves.degree >= ?";
                                    bindArgs.add(filters.favoriteDegreeMin);
                                } else {
                                    where += " faves.uid IS NOT NULL";
                                }
                                // The max is added only when it is above the min. For example, min
                                // 1 and max 3 bind 1 then 3, while min 2 and max 2 apply only
                                // degree >= 2.
                                if (filters.favoriteDegreeMax != null && (filters.favoriteDegreeMin == null || filters.favoriteDegreeMax > filters.favoriteDegreeMin) && !filters.favoritesShowDeleted) {
                                    where += " AND faves.degree <= ?";
                                    bindArgs.add(filters.favoriteDegreeMax);
                                }
                            }
                        }
                    }

                    // is voting
                    if (filters.isVoting != null) {
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        where += filters.isVoting ? " et.details_display_type = ?" : " et.details_display_type != ?";
                        // The value of KV.CONFIG_voting_details_display_type() is bound for both
                        // branches. Under SQL comparison rules, a row with a null
                        // details_display_type matches neither = nor !=.
                        bindArgs.add(KV.CONFIG_voting_details_display_type());
                    }

                    if (filters.detailDisplayTypes != null && filters.detailDisplayTypes.length > 0) {
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        // The display types and uids are inlined as IN lists from
                        // FilterSet.inStatementFromCollection, not bound.
                        final String displayTypes = FilterSet.inStatementFromCollection(filters.detailDisplayTypes);
                        where += " et.details_display_type IN (" + displayTypes + ")";
                    }

                    if (filters.uids != null && filters.uids.length > 0) {
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        final String uids = FilterSet.inStatementFromCollection(filters.uids);
                        where += " et.serial IN (" + uids + ")";
                    }
                }

                // Date, time-from-now and distance sorts are logged and add no ordering, so only
                // the section's ordering, if any, applies.
                switch (sort) {
                    case SORT_DATE:
                    case SORT_TIME_FROM_NOW:
                    case SORT_DISTANCE: {
                        Log.e(this, "Unsupported sort: " + sort);
                    }
                    break;

                    case SORT_DEFAULT:
                    case SORT_NAME: {
                        // The name ordering is appended after any section key. For example,
                        // SECTION_DEFAULT with SORT_NAME gives ORDER BY et.name_index,
                        // et.sort_order, et.name_last, et.name COLLATE NOCASE, et.serial, while
                        // SECTION_ENTITY_NAME gives the same list without et.name_index.
                        if (order.length() > 0) {
                            order += ",";
                        } else {
                            order += " ORDER BY";
                        }
                        order += " et.sort_order, et.name_last, et.name COLLATE NOCASE, et.serial";
                    }
                    break;

                    default: {
                        // no extra ordering
                    }
                }

                // groupBy is always empty here, so the query ends with the ORDER BY part.
                String query = select + from + join + where + order + groupBy;
                result = db.query(query, bindArgs);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return result;
    }
}
