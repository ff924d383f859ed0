/*
 * Keeps a local encrypted store of the user's social-network friends and the favorites they share,
 * and runs the enable, sync and disable flows that fill it. Enabling is a chain of callbacks: step
 * 1 fetches the network id and email if none is stored, step 2 authorizes with the backend, step 3
 * flags the attendee profile as sharing, step 4 fetches the friend list and step 5 fetches their
 * shared favorites. A failure at any step ends the chain by calling the listener with false.
 * Friends and favorites go into two tables of one database, reached through a single lazily
 * created instance. Readers query those tables directly or through SqlCursorLoader to list friends
 * who share, friends who don't, or friends who favorited a given serial.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishListenerWithErrorMsg;
import com.selbero.azimov.interfaces.OnFriendsResultListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareMySchedule {

    public static final String TAG = ShareMySchedule.class.getSimpleName();

    /**
     * Single shared instance; it is created and opened under the class lock in getInstance, so
     * concurrent first calls build only one helper.
     */
    private static ShareMySchedule instance;

    /**
     * Builds the instance and opens its database helper with the given context on the first call
     * only; later calls ignore the context and return the same object.
     */
    public static ShareMySchedule getInstance(Context context) {
        synchronized (ShareMySchedule.class) {
            if (instance == null) {
                instance = new ShareMySchedule();
                instance.open(context);
            }
        }
        return instance;
    }

    /**
     * Creates both tables; called by the helper's onCreate for a new database file and by
     * clearDatabase after dropping them.
     */
    private static void createDbTables(SQLiteDatabase db) {
        db.execSQL(FRIENDS_CREATE_TABLE);
        db.execSQL(FAVORITES_CREATE_TABLE);
    }

    /**
     * Drops and recreates both tables, discarding every stored friend and favorite; the share
     * flags start again at their column default of 0.
     */
    public void clearDatabase() {
        clearDatabase(getDb());
    }

    private static void clearDatabase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + FRIENDS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_TABLE_NAME);
        createDbTables(db);
    }

    private static final String DATABASE_NAME = "sharemysched.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Holds the database connection; every query and write in this class reaches it through getDb.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Closes any previous helper before replacing it, so a second open does not leave the old
     * connection open.
     */
    private void open(Context context) {
        close();
        mDbHelper = new DatabaseHelper(context);
    }

    private void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Goes through the helper, which creates the file and both tables on first use; all readers
     * and writers in this class call this.
     */
    public SQLiteDatabase getDb() {
        return mDbHelper.getReadableDatabase("");
    }

    /**
     * Replaces the whole favorites table with the parsed server response and recomputes every
     * friend's share flag in one transaction. The map is keyed by friend id, then by table name,
     * and holds serials. A friend is marked as sharing exactly when its id is a key of the map,
     * even if all of its lists are empty.
     */
    private void saveFriendsSchedToDb(Map<String, Map<String, String[]>> friendsSched) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        // Clears favorites of every friend first, so friends missing from the response keep no
        // favorites at all.
        db.delete(FAVORITES_TABLE_NAME, null, null);
        Set<String> friendsIds = friendsSched.keySet();
        for (String friendId : friendsIds) {
            Map<String, String[]> friendFavs = friendsSched.get(friendId);
            for (Map.Entry<String, String[]> entry : friendFavs.entrySet()) {
                String tableName = entry.getKey();
                String[] objectSerials = entry.getValue();
                for (String objectSerial : objectSerials) {
                    ContentValues insertValues = new ContentValues();
                    insertValues.put(FAVORITES_COL_FRIEND_SN_ID, friendId);
                    insertValues.put(FAVORITES_COL_SERIAL, objectSerial);
                    insertValues.put(FAVORITES_COL_TABLE_NAME, tableName);
                    try {
                        // insertOrThrow raises on a row that repeats all three key columns, and
                        // the catch below skips that row, so a serial listed twice for one friend
                        // and table is stored once.
                        db.insertOrThrow(FAVORITES_TABLE_NAME, null, insertValues);
                    } catch (SQLException e) {
                        // ignore conflict because of already existing serial
                    }
                }
            }
        }
        // The same ContentValues is reused: first share is set to 1 for the listed ids, then to 0
        // for all other ids.
        ContentValues updateValues = new ContentValues();
        updateValues.put(FRIENDS_COL_SHARE, 1);
        // quotes are doubled so the ids stay SQL string literals
        List<String> escapedIds = new ArrayList<String>(friendsIds.size());
        for (String friendId : friendsIds) {
            escapedIds.add(friendId.replace("'", "''"));
        }
        // Builds the inside of the IN list; for ids a and o'b the clause becomes _id IN
        // ('a','o''b'). An empty map gives IN (''), which matches no non-empty id, so every such
        // friend is set to 0 by the second update.
        String friendsIdsIn = TextUtils.join("','", escapedIds);
        db.update(FRIENDS_TABLE_NAME, updateValues, FRIENDS_COL_SN_ID + " IN ('" + friendsIdsIn + "')", null);
        // Runs after the IN update, so every friend row ends with an explicit 0 or 1.
        updateValues.put(FRIENDS_COL_SHARE, 0);
        db.update(FRIENDS_TABLE_NAME, updateValues, FRIENDS_COL_SN_ID + " NOT IN ('" + friendsIdsIn + "')", null);
        // Marks the delete, the inserts and both updates to be committed together when
        // endTransaction runs.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Replaces the friends table with the given list in one transaction; new rows take the column
     * default share = 0 until saveFriendsSchedToDb marks the friends who share.
     */
    private void saveAllFriendsToDb(List<Friend> friends) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        db.delete(FRIENDS_TABLE_NAME, null, null);
        for (Friend friend : friends) {
            ContentValues insertValues = new ContentValues();
            insertValues.put(FRIENDS_COL_SN_ID, friend.id);
            insertValues.put(FRIENDS_COL_NAME, friend.name);
            insertValues.put(FRIENDS_COL_THUMB_URL, friend.thumbnailUrl);
            insertValues.put(FRIENDS_COL_PIC_URL, friend.pictureUrl);
            // Plain insert reports a conflict through its return value instead of throwing, so a
            // repeated id in the list keeps the first row and the transaction goes on.
            db.insert(FRIENDS_TABLE_NAME, null, insertValues);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Loader for friends flagged as sharing, sorted by name. The id column is exposed as _id, the
     * column name Android cursor adapters require.
     */
    public SqlCursorLoader getFriendsWhoShareCursorLoader(Context context) {
        return new SqlCursorLoader(
                context,
                getDb(),
                FRIENDS_TABLE_NAME,
                new String[] { FRIENDS_COL_SN_ID + " AS _id", FRIENDS_COL_NAME, FRIENDS_COL_THUMB_URL,
                        FRIENDS_COL_PIC_URL },
                FRIENDS_COL_SHARE + " = 1", null, FRIENDS_COL_NAME);
    }

    /**
     * Same projection and order as the sharing loader, but for friends flagged 0; after step 4 and
     * before step 5 saves, this is every friend.
     */
    public SqlCursorLoader getFriendsWhoDontShareCursorLoader(Context context) {
        return new SqlCursorLoader(
                context,
                getDb(),
                FRIENDS_TABLE_NAME,
                new String[] { FRIENDS_COL_SN_ID + " AS _id", FRIENDS_COL_NAME, FRIENDS_COL_THUMB_URL,
                        FRIENDS_COL_PIC_URL },
                FRIENDS_COL_SHARE + " = 0", null, FRIENDS_COL_NAME);
    }

    /**
     * Returns the serials of one friend's favorites stored under table name event, in query order;
     * the TEXT serials are read back as longs by the cursor. An unknown friend id gives an empty
     * array.
     */
    public Long[] getFriendFavoriteSerials(String friendId) {
        Cursor c = getDb().query(FAVORITES_TABLE_NAME, new String[] { FAVORITES_COL_SERIAL },
                FAVORITES_COL_FRIEND_SN_ID + " = ? AND " + FAVORITES_COL_TABLE_NAME + " = ?",
                new String[] { friendId, "event" }, null, null, null);
        // The array is sized from the row count, so each row fills exactly one slot.
        Long[] favEventSerials = new Long[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            favEventSerials[i] = c.getLong(0);
            i++;
        }
        c.close();
        return favEventSerials;
    }

    /**
     * Returns each distinct stored serial across all friends and all table names, read as longs.
     */
    public Long[] getAllEventSerials() {
        Cursor c = getDb().query(FAVORITES_TABLE_NAME, new String[] { "DISTINCT " + FAVORITES_COL_SERIAL },
                null, null, null, null, null);
        Long[] favEventSerials = new Long[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            favEventSerials[i] = c.getLong(0);
            i++;
        }
        c.close();
        return favEventSerials;
    }

    /**
     * Counts friends who have a favorites row with the given serial; the join does not filter on
     * table name. COUNT returns one row even when nothing matches, so moveToFirst always lands on
     * a value, 0 in that case.
     */
    public int getFriendsCountByEvent(long eventSerial) {
        String query = "SELECT COUNT(" + FRIENDS_COL_SN_ID + ")" + getFriendsByEventQuery();
        Cursor c = getDb().rawQuery(query, new String[] { String.valueOf(eventSerial) });
        c.moveToFirst();
        int nbFriends = c.getInt(0);
        c.close();
        return nbFriends;
    }

    /**
     * Looks up one friend row by id and returns null when there is none; the projection's column
     * order fixes the indices 0 to 3 read below.
     */
    public Friend getFriendById(String friendId) {
        Cursor cursor = getDb().query(FRIENDS_TABLE_NAME,
                new String[] { FRIENDS_COL_SN_ID, FRIENDS_COL_NAME, FRIENDS_COL_THUMB_URL, FRIENDS_COL_PIC_URL },
                FRIENDS_COL_SN_ID + " = ?", new String[] { friendId }, null, null, null);
        Friend friend;
        if (cursor.getCount() <= 0) {
            cursor.close();
            friend = null;
        } else {
            cursor.moveToFirst();
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String thumbnailUrl = cursor.getString(2);
            String pictureUrl = cursor.getString(3);
            cursor.close();
            friend = new Friend(id, name, thumbnailUrl, pictureUrl);
        }
        return friend;
    }

    /**
     * Loader over the friends holding the given serial in favorites, using the same FROM, JOIN and
     * WHERE tail as the count query with the serial bound to its single placeholder.
     */
    public SqlCursorLoader getFriendsByEventCursorLoader(Context context, long eventSerial) {
        String query = "SELECT " + FRIENDS_COL_SN_ID + "," + FRIENDS_COL_NAME + "," + FRIENDS_COL_THUMB_URL + ","
                + FRIENDS_COL_PIC_URL + getFriendsByEventQuery();
        return new SqlCursorLoader(
                context,
                getDb(),
                query,
                new String[] { String.valueOf(eventSerial) });
    }

    /**
     * Shared tail for the count and list queries; it starts with a space so it can follow a select
     * list directly. The names _id and friend_sn_id differ between the two tables, so unqualified
     * column names resolve without ambiguity.
     */
    private String getFriendsByEventQuery() {
        return " FROM " + FRIENDS_TABLE_NAME +
                " JOIN " + FAVORITES_TABLE_NAME + " ON " + FAVORITES_COL_FRIEND_SN_ID + " = " + FRIENDS_COL_SN_ID +
                " WHERE " + FAVORITES_COL_SERIAL + " = ?";
    }

    /**
     * True only when the Settings feature switch (default on), the synced enabled flag and a
     * stored social network id are all present.
     */
    public static boolean isEnabled(Context context) {
        return Settings.getBoolean("CONFIG_enable_share_my_schedule", true) &&
                Sync.isShareMyScheduleEnabled(context) &&
                !TextUtils.isEmpty(getSocialNetworkUserId(context));
    }

    /**
     * Reads the configured network name, defaulting to FACEBOOK, and upper-cases it in the US
     * locale so linkedin maps to LINKEDIN; a name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static SocialNetwork getChosenSocialNetwork() {
        return SocialNetwork.valueOf(Settings.getString("CONFIG_share_my_schedule_social_network",
                SocialNetwork.FACEBOOK.name()).toUpperCase(Locale.US));
    }

    /**
     * Looks up a resource whose name carries the chosen network as a lower-case suffix: type
     * drawable with name logo resolves logo_facebook when FACEBOOK is chosen.
     */
    public static int getResourceIdForChosenSocialNetwork(Context context, String resourceType, String resourceName) {
        return Reflect.getResourceId(resourceType,
                resourceName + "_" + getChosenSocialNetwork().name().toLowerCase(Locale.US));
    }

    /**
     * Pref keys for the schedule filter switch and for the time, in milliseconds, of the last
     * successful friends-schedule response.
     */
    private static final String PREF_SCHEDULE_FILTER_ON = "pref_schedule_filter_on";
    private static final String PREF_SHARE_MY_SCHED_LAST_SYNC = "pref_share_my_sched_last_sync";
    /**
     * Attendee profile field that enable sets to 1 and disable sets to 0.
     */
    public static final String PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED = "share_my_schedule";

    /**
     * Returns 0 when no sync has been recorded, which sync treats as due.
     */
    private long getLastSyncTimeFromPrefs(Context context) {
        return Prefs.getInstance().get(PREF_SHARE_MY_SCHED_LAST_SYNC, 0L);
    }

    private void saveSyncTimeInPrefs(Context context) {
        Prefs.getInstance().put(PREF_SHARE_MY_SCHED_LAST_SYNC, System.currentTimeMillis());
    }

    /**
     * Entry point of the enable chain: with no stored network id it starts at step 1, otherwise it
     * skips straight to authorization. The listener receives the final outcome from whichever step
     * ends the chain.
     */
    public void activate(final FragmentActivity activity, final OnFinishListenerWithErrorMsg listener) {
        String id = getSocialNetworkUserId(activity);
        if (TextUtils.isEmpty(id)) {
            Log.d(TAG, "Step1: get social network id and email => empty...");
            getSocialNetworkIdAndEmail(activity, listener);
        } else {
            Log.d(TAG, "Step1: get social network id and email => ok");
            authorize(activity, listener);
        }
    }

    /**
     * Read from the global prefs, shared with sync and with isEnabled; authorize removes it when
     * login is rejected.
     */
    private static String getSocialNetworkUserId(Context context) {
        return PrefsGlobal.getInstance().get("Sync_social_network_id", null);
    }

    /**
     * Sends the profile field as 0 and clears the local flag only after the server confirms; the
     * listener gets success as reported, which may be null, with no message.
     */
    public void disable(final Activity activity, final OnFinishListenerWithErrorMsg listener) {
        HashMap<String, String> values = new HashMap<String, String>(3);
        values.put(ShareMySchedule.PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED, "0");
        AttendeeApi.getInstance().updateAttendeeProfile(activity, values, null,
                AttendeeApi.getInstance().hasAttendeeListPermission(activity), new OnFinishListener() {

                    @Override
                    public void onFinish(Boolean success) {
                        if (success != null && success) {
                            Sync.setShareMyScheduleEnabled(activity, false);
                        }
                        if (listener != null) {
                            listener.onFinish(success, null);
                        }
                    }
                });
    }

    /**
     * Refresh path for an already enabled user. Offline it reports (null, null), meaning nothing
     * ran. Without both the stored id and email it restarts at step 1, and without a token it
     * resumes at authorization; otherwise it fetches friends only once the throttle window has
     * passed.
     */
    public void sync(final Activity activity, final OnFinishListenerWithErrorMsg listener) {
        Log.d(TAG, "sync");
        PrefsGlobal prefsGlobal = PrefsGlobal.getInstance();
        if (NetworkUtil.isInternetConnected(activity)) {
            if (prefsGlobal.contains("Sync_social_network_id")
                    && prefsGlobal.contains("Sync_social_network_email")) {
                if (!Sync.containsToken(activity)) {
                    authorize(activity, listener);
                } else {
                    long lastSync = getLastSyncTimeFromPrefs(activity);
                    // With the default of 60 seconds the window is 60000 ms: a last sync 30000 ms
                    // ago reports (null, null) with no request, one 90000 ms ago refetches. A
                    // stored 0 always refetches.
                    if (lastSync <= 0 || (System.currentTimeMillis() - lastSync) >
                            (Settings.getInt("API_share_my_sched_frequency_sec", 60) * 1000)) {
                        getFriendsFromSocialNetwork(activity, listener);
                    } else {
                        if (listener != null) {
                            listener.onFinish(null, null);
                        }
                    }
                }
            } else {
                getSocialNetworkIdAndEmail(activity, listener);
            }
        } else {
            if (listener != null) {
                listener.onFinish(null, null);
            }
        }
    }

    /**
     * Step 1: asks the chosen network for the user's id and email, then continues to authorize on
     * success, or passes the result, possibly null, to the listener.
     */
    private void getSocialNetworkIdAndEmail(final Activity activity, final OnFinishListenerWithErrorMsg listener) {
        OnFinishListener snIdAndEmailListener = new OnFinishListener() {

            @Override
            public void onFinish(Boolean success) {
                if (success != null && success) {
                    Log.d(TAG, "Step1: get social network id and email => ok");
                    authorize(activity, listener);
                } else {
                    Log.d(TAG, "Step1: get social network id and email => nok");
                    if (listener != null) {
                        listener.onFinish(success, null);
                    }
                }
            }
        };
        switch (getChosenSocialNetwork()) {
        case FACEBOOK:
            FacebookApi.getInstance().getFacebookIdAndEmail(activity, snIdAndEmailListener);
            break;
        case LINKEDIN:
            LinkedIn.getLinkedInEmailAndId(activity, snIdAndEmailListener);
            break;
        default:
            break;
        }
    }

    /**
     * Step 2: runs the backend request that links the network account; success continues to
     * enable.
     */
    private void authorize(final Activity activity, final OnFinishListenerWithErrorMsg listener) {
        SocialNetworkAuthRequest.run(activity,
                new SyncLoginRequest.OnSyncLoginRequest() {

                    @Override
                    public void onFullyFinished(boolean success, int errorCode) {
                        if (success) {
                            Log.d(TAG, "Step2: authorize => ok");
                            enable(activity, listener);
                        } else {
                            Log.d(TAG, "Step2: authorize => nok");
                            // Dropping the stored id makes the next activate or sync start again
                            // from step 1.
                            PrefsGlobal.getInstance().remove("Sync_social_network_id");
                            if (listener != null) {
                                // Error code 3001 is turned into the account-already-linked
                                // message; any other rejected login reports no message.
                                if (errorCode == 3001) {
                                    listener.onFinish(false,
                                            activity.getString(R.string.share_my_sched_account_already_linked));
                                } else {
                                    listener.onFinish(false, null);
                                }
                            }
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        // Unlike a rejected login, a network error keeps the stored id, so a retry
                        // through activate or sync resumes at authorization.
                        Log.d(TAG, "Step2: authorize => nok");
                        if (listener != null) {
                            listener.onFinish(false, null);
                        }
                    }
                });
    }

    /**
     * Step 3: marks the attendee profile as sharing, sets the local enabled flag only after the
     * server accepts, then moves on to fetching friends.
     */
    public void enable(final Activity activity, final OnFinishListenerWithErrorMsg listener) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put(ShareMySchedule.PROFILE_KEY_IS_SHARE_MY_SCHED_ENABLED, "1");
        AttendeeApi.getInstance().updateAttendeeProfile(activity, values, null, false, new OnFinishListener() {

            @Override
            public void onFinish(Boolean success) {
                if (success) {
                    Log.d(TAG, "Step3: enable service => ok");
                    Sync.setShareMyScheduleEnabled(activity, true);
                    getFriendsFromSocialNetwork(activity, listener);
                } else {
                    Log.d(TAG, "Step3: enable service => nok");
                    if (listener != null) {
                        listener.onFinish(false, null);
                    }
                }
            }
        });
    }

    /**
     * Step 4: fetches the friend list from the chosen network, stores it, then requests their
     * schedules.
     */
    private void getFriendsFromSocialNetwork(final Activity activity, final OnFinishListenerWithErrorMsg listener) {
        OnFriendsResultListener onFriendsResultListener = new OnFriendsResultListener() {

            @Override
            public void onFriendsResultLoad(List<Friend> friends) {
                Log.d(TAG, "Step4: get friends => ok");
                // Rewrites the friends table before the schedule request, so the loaders list the
                // new friends, none of them sharing, until step 5 saves.
                saveAllFriendsToDb(friends);
                String[] friendsFbIds = new String[friends.size()];
                int i = 0;
                for (Friend friend : friends) {
                    friendsFbIds[i] = friend.id;
                    i++;
                }
                // With no friends the server is not called and success is reported; the favorites
                // table keeps its previous rows.
                if (friendsFbIds.length > 0) {
                    syncFriendsSchedules(friendsFbIds, activity, listener);
                } else {
                    Log.d(TAG, "Step5: sync friends schedule => ok");
                    if (listener != null) {
                        listener.onFinish(true, null);
                    }
                }
            }

            @Override
            public void onFriendsResultFail(String message) {
                Log.d(TAG, "Step4: get friends => nok");
                if (listener != null) {
                    listener.onFinish(false, null);
                }
            }
        };
        switch (getChosenSocialNetwork()) {
        case FACEBOOK:
            FacebookApi.getInstance().getFbFriends(activity, onFriendsResultListener);
            break;
        case LINKEDIN:
            LinkedIn.getLinkedInFriends(activity, onFriendsResultListener);
            break;
        default:
            break;
        }
    }

    /**
     * Step 5: sends the friend ids and turns the response into the map of friend id to table name
     * to serials that saveFriendsSchedToDb stores.
     */
    private void syncFriendsSchedules(String[] friendsIds, final Activity activity,
            final OnFinishListenerWithErrorMsg listener) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        // The ids go as one value holding a JSON array string, for example ["a","b"].
        values.put("ids", new JSONArray(Arrays.asList(friendsIds)).toString());
        EbApiRequest.with(activity, EbApiEndpoint.friend_share)
                .withValues(values)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {

                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                        if (success) {
                            try {
                                // Stored before parsing, so a response that fails to parse still
                                // resets the throttle window used by sync.
                                saveSyncTimeInPrefs(activity);
                                Map<String, Map<String, String[]>> friendsSched =
                                        new HashMap<String, Map<String, String[]>>(jsonObject.length());
                                // The response is an object keyed by friend id; each value is an
                                // object whose keys name favorite lists holding arrays of entries.
                                Iterator<String> friendKeys = jsonObject.keys();
                                while (friendKeys.hasNext()) {
                                    String friendId = friendKeys.next();
                                    JSONObject friendFavTypes = jsonObject.getJSONObject(friendId);
                                    friendsSched.put(friendId,
                                            new HashMap<String, String[]>(friendFavTypes.length()));
                                    Iterator<String> friendFavTypeKeys = friendFavTypes.keys();
                                    while (friendFavTypeKeys.hasNext()) {
                                        String friendFavType = friendFavTypeKeys.next();
                                        // Maps each list key to the local table name stored in the
                                        // favorites rows.
                                        String table = null;
                                        if (friendFavType.equals("schedule_list")) {
                                            table = "event";
                                        } else if (friendFavType.equals("index_list")) {
                                            table = "event_type";
                                        } else if (friendFavType.equals("venue_list")) {
                                            table = "venue";
                                        } else if (friendFavType.equals("attendee_list")) {
                                            table = "attendee";
                                        }
                                        JSONArray friendFavs = friendFavTypes.getJSONArray(friendFavType);
                                        List<String> friendFavSerials = new ArrayList<String>(friendFavs.length());
                                        for (int i = 0; i < friendFavs.length(); i++) {
                                            JSONObject friendFav = friendFavs.getJSONObject(i);
                                            boolean active = false;
                                            // An entry counts when either its active or its value
                                            // field is the string 1; optString yields an empty
                                            // string for a missing key, so an entry lacking both
                                            // is skipped.
                                            if (TextUtils.equals(friendFav.optString("active"), "1")) {
                                                active = true;
                                            } else if (TextUtils.equals(friendFav.optString("value"), "1")) {
                                                active = true;
                                            }
                                            if (active) {
                                                String id = friendFav.optString("id");
                                                // optString returns "" for a missing key
                                                if (TextUtils.isEmpty(id)) {
                                                    // Falls back to object_id when id is missing or
                                                    // empty.
                                                    id = friendFav.optString("object_id");
                                                }
                                                if (id != null) {
                                                    friendFavSerials.add(id);
                                                }
                                            }
                                        }
                                        // Every list key gets an entry even when no item in it is
                                        // active, which keeps the friend in the map and so marked
                                        // as sharing.
                                        friendsSched.get(friendId).put(table,
                                                friendFavSerials.toArray(new String[friendFavSerials.size()]));
                                    }
                                }
                                // Stored favorites are replaced only after the whole response has
                                // parsed; a JSONException leaves the previous data in place.
                                saveFriendsSchedToDb(friendsSched);
                                Log.d(TAG, "Step5: sync friends schedule => ok");
                                if (listener != null) {
                                    listener.onFinish(true, null);
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "Step5: sync friends schedule => nok");
                                Log.e(TAG, "Error when parsing friends schedule", e);
                                if (listener != null) {
                                    listener.onFinish(false, null);
                                }
                            }
                        } else {
                            Log.d(TAG, "Step5: sync friends schedule => nok");
                            if (listener != null) {
                                listener.onFinish(false, null);
                            }
                        }
                    }
                }).startRequest();
    }

    /**
     * Sends an invitation through the chosen network. Only the LinkedIn path takes the listener;
     * its result is shown as a message on the UI thread, and a null result shows nothing.
     */
    public void inviteFriendToShareHisSchedule(final Activity activity, final Friend friend) {
        OnFinishListener onFinishListener = new OnFinishListener() {

            @Override
            public void onFinish(final Boolean success) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (success != null) {
                            if (success) {
                                ViewUtil.displayMsgOnUI(activity,
                                        activity.getString(R.string.share_my_sched_invite_success,
                                        friend.name), Style.INFO);
                            } else {
                                ViewUtil.displayMsgOnUI(activity,
                                        activity.getString(R.string.share_my_sched_invite_fail,
                                            friend.name), Style.ALERT);
                            }
                        }
                    }
                });
            }
        };
        switch (getChosenSocialNetwork()) {
        case FACEBOOK:
            FacebookApi.getInstance().inviteFriends(activity, friend);
            break;
        case LINKEDIN:
            LinkedIn.inviteFriendToShareHisSchedule(activity, friend, onFinishListener);
            break;
        default:
            break;
        }
    }

    /**
     * The filter counts as on only while the feature is enabled, so a stored true has no effect
     * after disabling.
     */
    public static boolean isFilterOn(Context context) {
        return isEnabled(context) && Prefs.getInstance().get(PREF_SCHEDULE_FILTER_ON, false);
    }

    /**
     * Stores the switch unconditionally; isFilterOn still requires the feature to be enabled.
     */
    public static void setFilter(Context context, boolean isOn) {
        Prefs.getInstance().put(PREF_SCHEDULE_FILTER_ON, isOn);
    }

    public static final String FRIENDS_TABLE_NAME = "Friends";

    public static final String FRIENDS_COL_SN_ID = "_id";
    public static final String FRIENDS_COL_NAME = "name";
    public static final String FRIENDS_COL_THUMB_URL = "thumb_url";
    public static final String FRIENDS_COL_PIC_URL = "pic_url";
    public static final String FRIENDS_COL_SHARE = "share";

    /**
     * Friends keyed by network id; share defaults to 0 and is rewritten on each schedule sync.
     */
    public static final String FRIENDS_CREATE_TABLE =
            "CREATE TABLE " + FRIENDS_TABLE_NAME + " ( " +
                    FRIENDS_COL_SN_ID + " TEXT PRIMARY KEY, " +
                    FRIENDS_COL_NAME + " TEXT, " +
                    FRIENDS_COL_THUMB_URL + " TEXT, " +
                    FRIENDS_COL_PIC_URL + " TEXT, " +
                    FRIENDS_COL_SHARE + " INT DEFAULT(0));";

    public static final String FAVORITES_TABLE_NAME = "Favorites";

    public static final String FAVORITES_COL_SERIAL = "serial";
    public static final String FAVORITES_COL_TABLE_NAME = "table_name";
    public static final String FAVORITES_COL_FRIEND_SN_ID = "friend_sn_id";

    /**
     * One row per serial, table name and friend; the composite key rejects exact duplicates, which
     * saveFriendsSchedToDb skips.
     */
    public static final String FAVORITES_CREATE_TABLE =
            "CREATE TABLE " + FAVORITES_TABLE_NAME + " ( " +
                    FAVORITES_COL_SERIAL + " TEXT, " +
                    FAVORITES_COL_TABLE_NAME + " TEXT, " +
                    FAVORITES_COL_FRIEND_SN_ID + " TEXT, " +
                    "PRIMARY KEY (" + FAVORITES_COL_SERIAL + "," + FAVORITES_COL_TABLE_NAME + "," +
                                      FAVORITES_COL_FRIEND_SN_ID + "));";

    /**
     * Opens the database file at version 1 and creates both tables when the file is new.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDbTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Carries the new enabled state of schedule sharing in a public field.
     */
    public static class OnShareMyScheduleStatusChanged {
        public boolean isEnabled;

        public OnShareMyScheduleStatusChanged(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }
    }

    /**
     * A friend fetched from a network or read back from the friends table; identity is the id
     * alone.
     */
    public static class Friend implements Parcelable {
        public String id, name, thumbnailUrl, pictureUrl;

        public Friend(String id) {
            this.id = id;
        }

        public Friend(String id, String name, String thumbnailUrl, String pictureUrl) {
            this.id = id;
            this.name = name;
            this.thumbnailUrl = thumbnailUrl;
            this.pictureUrl = pictureUrl;
        }

        /**
         * Reads fields in the same order writeToParcel writes them; changing one order without the
         * other swaps the values.
         */
        public Friend(Parcel parcel) {
            id = parcel.readString();
            name = parcel.readString();
            thumbnailUrl = parcel.readString();
            pictureUrl = parcel.readString();
        }

        /**
         * Compares ids only, so two Friend objects with the same id but different names are equal,
         * consistent with hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Friend) {
                Friend other = (Friend) o;
                return other.id.equals(id);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flag) {
            parcel.writeString(id);
            parcel.writeString(name);
            parcel.writeString(thumbnailUrl);
            parcel.writeString(pictureUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
            public Friend createFromParcel(Parcel in) {
                return new Friend(in);
            }

            public Friend[] newArray(int size) {
                return new Friend[size];
            }
        };

        @Override
        public String toString() {
            // For example id a and name Bo give a:Bo.
            return id + ":" + name;
        }

        /**
         * Returns the part after the first ::: separator: a:::b:::c gives b. An id without :::
         * throws ArrayIndexOutOfBoundsException.
         */
        public String getOriginalId() {
            return id.split(":::")[1];
        }
    }
}
