/*
 * Builds a favorites sync request from locally unsynchronised favorite rows and applies the
 * server's reply to the local favorite tables. getInstance lazily creates one shared instance,
 * which may be a subclass named in settings. syncFavorites picks a strategy: the vote list alone
 * when voting is enabled, otherwise the four favorite lists. The strategy's getSyncPayload builds
 * the body through buildJSONForCursor, which also fills a map from list type to the local row ids
 * it sent. On a successful reply the same strategy stores the returned favorites, posts change
 * events and marks those ids synchronised, so the map must come from the same call.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.AttendeeFavorites;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.model.userData.IndexFavorites;
import com.selbero.azimov.model.userData.VenueFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.voting.VotingConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteSyncApi {

    private static final String TAG = "FavoriteSyncApi";
    /**
     * Created lazily by getInstance on first use and reused afterwards; subclasses can see it
     * because it is protected.
     */
    protected static FavoriteSyncApi INSTANCE;

    public boolean mIsSyncing;

    protected FavoriteSyncApi() {}

    /**
     * Asks Util for the class configured under CONFIG_class_favorite_sync_api, passing this class
     * as well, and instantiates it reflectively. Any exception during lookup, instantiation or the
     * cast falls back to a plain FavoriteSyncApi.
     */
    public static FavoriteSyncApi getInstance() {
        if (INSTANCE == null) {
            try {
                Class<?> clz = Util.getClassFromSettings("CONFIG_class_favorite_sync_api", FavoriteSyncApi.class);
                INSTANCE = (FavoriteSyncApi) clz.newInstance();
            } catch (Exception e) {
                String clzName = Settings.getString("CONFIG_class_favorite_sync_api", "");
                // The error is logged only when a class name was actually configured, so an empty
                // setting falls back silently.
                if (!TextUtils.isEmpty(clzName)) {
                    Log.e(TAG, "Custom favorite class not found" + clzName, e);
                }
                INSTANCE = new FavoriteSyncApi();
            }
        }
        return INSTANCE;
    }

    /**
     * Checks if the favorite sync is enabled and can be triggered by a user.
     */
    public boolean isEnabled() {
        return EbApiEndpoint.favorite_sync.isEnabled();
    }

    /**
     * Syncs the favorites with the server
     */

    public void syncFavorites(final Activity context, final OnFinishListener listener) {

        // When the endpoint is disabled the listener still hears success (true), but no request is
        // made and no OnFavoriteSyncFinished event is posted.
        if (!isEnabled()) {
            if (listener != null) {
                listener.onFinish(true);
            }
            return;
        }
        VotingConfiguration votingConfiguration = new VotingConfiguration();

        final SyncStrategy strategy;

        // Voting mode syncs only index favorites matching the voting display type; otherwise the
        // event, index, venue and attendee lists are all synced.
        if (votingConfiguration.isVotingEnabled()) {
            strategy = new VoteSyncStrategy(context, votingConfiguration.getVotingDetailsDisplayType());
        } else {
            strategy = new DefaultSyncStrategy(context);
        }

        // Filled by getSyncPayload and read again in the response callback, which captures it;
        // only ids recorded here get marked synchronised.
        final Map<String, List<Integer>> unSynchronisedFavoritesIds = new HashMap<>();

        JSONObject postJson = new JSONObject();
        JSONObject favoritesJson = strategy.getSyncPayload(unSynchronisedFavoritesIds);

        ApiRequest request = EbApiRequest.with(context, EbApiEndpoint.favorite_sync);

        // An empty payload means no cursor had rows, because buildJSONForCursor adds a key only
        // when its cursor count is above zero. Example: in voting mode, two unsynchronised index
        // rows that both fail the display-type filter still add an empty "vote_list" array, so the
        // length is 1 and a POST is sent.
        if (favoritesJson.length() == 0) {
            request.asGet();
        } else {
            // With no stored version this is null, and org.json's put with a null value leaves the
            // "version" key out of the body.
            String lastVersion = Prefs.getInstance().get(PREF_FAVORITES_SYNC_VERSION, null);
            try {
                postJson.put("version", lastVersion);
                postJson.put("favorites", favoritesJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request.withJSONObject(postJson);
        }

        ApiRequest.OnJsonObjectListener jsonObjectListener = new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean ok, JSONObject jsonObject) {
                // On failure nothing is marked synchronised, so the same rows are collected and
                // sent again on the next sync.
                if (ok) {
                    strategy.processSyncResponse(jsonObject, unSynchronisedFavoritesIds);
                }

                // Posted after the response has been applied, whether or not the request
                // succeeded, and before the listener runs.
                BusProvider.post(new OnFavoriteSyncFinished(ok));

                if (listener != null) {
                    listener.onFinish(ok);
                }

            }
        };

        request.withJsonObjectListener(jsonObjectListener);
        // The version key is the same one read above for the POST body; getLastSyncDate reads the
        // timestamp key.
        request.withVersionPrefKey(PREF_FAVORITES_SYNC_VERSION).withLastSuccessfulTimestampPrefKey(PREF_FAVORITES_SYNC_LAST_TIMESTAMP).startRequest();
    }


    /**
     * Bus event that tells subscribers a sync request has completed and whether it succeeded.
     */
    public static class OnFavoriteSyncFinished {

        private final boolean mSuccess;

        public OnFavoriteSyncFinished(final boolean success) {
            mSuccess = success;
        }

        public boolean isSuccess() {
            return mSuccess;
        }
    }

    protected static final String PREF_FAVORITES_SYNC_VERSION = "PREF_FAVORITES_SYNC_VERSION";
    protected static final String PREF_FAVORITES_SYNC_LAST_TIMESTAMP = "PREF_FAVORITES_SYNC_LAST_TIMESTAMP";

    protected void sendFavoriteChangeEvent(final DataObject object, int favoriteStatus) {
        // The integer favorite value is turned into a FavoriteStatus by ordinal, so server values
        // must match the enum's ordinals.
        BusProvider.getInstance().post(new FavoriteStatusChange(FavoriteStatus.fromOrdinal(favoriteStatus),
                object));
    }

    /**
     * Hook for subclasses: returning false skips storing the server's favorites, but the sent ids
     * are still marked synchronised.
     */
    protected boolean useResponse() {
        return true;
    }

    /**
     * Same as the full overload, but with a filter that accepts every row.
     */
    protected void buildJSONForCursor(Activity context, String type, JSONObject favoriteJSONObject, Cursor c, Map<String, List<Integer>> idsMap) {
        buildJSONForCursor(context, type, favoriteJSONObject, c, idsMap, new MatchAllFilter());
    }

    /**
     * Expects cursor columns in the order row id, object serial, UTC timestamp string and value.
     * It adds one JSON array under the given type only when the cursor has rows, and records each
     * accepted row id in idMap under that type. The cursor is always closed here, so callers must
     * not reuse it.
     */
    protected void buildJSONForCursor(Activity context, String type, JSONObject favoriteJSONObject, Cursor c, Map<String, List<Integer>> idMap, FavoriteFilter filter) {

        try {
            if (c.getCount() > 0) {

                JSONArray favorites = new JSONArray();

                while (c.moveToNext()) {
                    final int id = c.getInt(0);
                    final long objectSerial = c.getLong(1);
                    final String timestamp = c.getString(2);
                    final int value = c.getInt(3);

                    // Rows the filter rejects are neither sent nor recorded, so they stay
                    // unsynchronised locally.
                    if (filter.matches(objectSerial)) {
                        // Add the entry in the map of unsync. entries
                        if (idMap.get(type) == null) {
                            // The cursor's row count is an upper bound for the ids of this type,
                            // so it serves as the initial capacity.
                            idMap.put(type, new ArrayList<Integer>(c.getCount()));
                        }
                        idMap.get(type).add(id);

                        JSONObject favoriteJSON = new JSONObject();
                        favoriteJSON.put("object_id", objectSerial);
                        // The stored UTC string is parsed and re-emitted as ISO 8601 for the
                        // server.
                        favoriteJSON.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_utc(timestamp)));
                        favoriteJSON.put("value", value);

                        favorites.put(favoriteJSON);
                    }
                }

                // Add the favorites to the post body
                favoriteJSONObject.put(type, favorites);
            }
        } catch (Exception e) {
            // Any failure, such as a bad timestamp on the third row, stops the loop before the
            // array is added. The type's partly filled id list is then dropped, so none of that
            // type's rows are marked synchronised.
            Log.e(TAG, "Error when building the favorites JSON payload", e);
            // Entries of this type were not sent, so keep them unsynchronised
            idMap.remove(type);
        } finally {
            // Close the cursor
            try {
                // Closing has its own try so a close failure is logged and never escapes the
                // method.
                c.close();
            } catch (Exception e) {
                Log.e(TAG, "buildJSONForCursor close", e);
            }
        }
    }

    /**
     * To automatically fire off the sync when the user clicks on a favorited object or not.
     */
    public boolean isAutoSyncOnFavoriteEnabled() {
        // Reads the setting, defaulting to true when it is absent.
        return Settings.getBoolean("CONFIG_favorite_sync_on_click", true);
    }

    /**
     * getSyncPayload must fill idsMap with the ids it put in the payload, and processSyncResponse
     * expects that same map back.
     */
    protected interface SyncStrategy {
        JSONObject getSyncPayload(Map<String, List<Integer>> idsMap);

        void processSyncResponse(JSONObject jsonObject, Map<String, List<Integer>> idsMap);
    }

    /**
     * Decides per object serial whether an unsynchronised favorite row is included in the payload.
     */
    protected interface FavoriteFilter {

        public boolean matches(long serial);

    }

    public class MatchAllFilter implements FavoriteFilter {
        /**
         * Accepts every serial, so every row of the cursor is sent.
         */
        public boolean matches(long serial) {
            return true;
        }
    }

    /**
     * Accepts a row only when the object loaded by type and serial has a details display type
     * equal to the configured one. This needs one object lookup per row.
     */
    private class DisplayTypeFilter implements FavoriteFilter {

        private String objectType;
        private String detailsDisplayType;

        private DisplayTypeFilter(final String objectType, final String detailDisplayType) {
            this.objectType = objectType;
            this.detailsDisplayType = detailDisplayType;
        }

        @Override
        public boolean matches(long serial) {
            final DataObject dObj = DataObject.getObject(objectType, serial);
            return detailsDisplayType.equals(dObj.getDetailsDisplayType());
        }

    }

    /**
     * Syncs index favorites under the "vote_list" key and applies them back as index favorites.
     */
    private class VoteSyncStrategy implements SyncStrategy {

        private Activity mActivity;
        private final String[] favoriteTypes = new String[]{"vote_list"};
        private String mDetailsDisplayType;

        private VoteSyncStrategy(Activity activity, String detailsDisplayType) {
            this.mActivity = activity;
            this.mDetailsDisplayType = detailsDisplayType;
        }

        @Override
        public JSONObject getSyncPayload(Map<String, List<Integer>> idsMap) {
            final JSONObject postBody = new JSONObject();

            for (final String favoriteType : favoriteTypes) {
                Cursor c = null;
                // Despite its name, this filter keeps only index objects whose details display
                // type equals the voting configuration's type.
                FavoriteFilter matchAllFilter = new DisplayTypeFilter("index", mDetailsDisplayType);

                if (favoriteType.equals("vote_list")) {
                    //Only do this for Index
                    c = IndexFavorites.getUnSynchronised();
                }

                buildJSONForCursor(mActivity, favoriteType, postBody, c, idsMap, matchAllFilter);
            }
            return postBody;
        }

        @Override
        public void processSyncResponse(final JSONObject jsonObject, final Map<String, List<Integer>> idsMap) {
            try {
                for (final String favoriteType : favoriteTypes) {

                    // The same "favorites" object is read on each pass; only the array taken from
                    // it differs by type.
                    final JSONObject favorites = jsonObject.optJSONObject("favorites");

                    if (useResponse() && (favorites != null)) {

                        final JSONArray favoritesArray = favorites.optJSONArray(favoriteType);

                        // A missing or empty array for this type skips storing, but the sent ids
                        // below are still marked.
                        if (favoritesArray != null && favoritesArray.length() > 0) {
                            // Go through the elements and store them on the device
                            for (int i = 0; i < favoritesArray.length(); i++) {
                                final JSONObject favoriteObject = favoritesArray.getJSONObject(i);
                                final long objectSerial = favoriteObject.getLong("object_id");
                                final int value = favoriteObject.getInt("value");
                                final String timestamp = favoriteObject.getString("timestamp");

                                DataObject object = null;

                                if (favoriteType.equals("vote_list")) {
                                    object = new Index(objectSerial);
                                    IndexFavorites.addIndex(mActivity, (Index) object, 1, value, timestamp);
                                }

                                // One change event per returned entry, carrying the server's
                                // value.
                                sendFavoriteChangeEvent(object, value);
                            }
                        }
                    }

                    // Mark as submitted
                    final List<Integer> ids = idsMap.get(favoriteType);
                    // Ids are marked only after the response for this type has been applied. A
                    // JSONException anywhere leaves them unmarked for the next sync.
                    if ((ids != null) && !ids.isEmpty()) {
                        if (favoriteType.equals("vote_list")) {
                            IndexFavorites.setSynchronised(ids);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error when reading the favorites sync response", e);
            }
        }
    }

    /**
     * Syncs the event, index, venue and attendee favorite lists under their "_list" keys, with no
     * filtering.
     */
    protected class DefaultSyncStrategy implements SyncStrategy {

        private Activity mActivity;
        /**
         * The response is handled in this order. A JSONException in a later list leaves earlier
         * lists already stored and marked, while that list and the remaining ones stay unmarked.
         */
        private final String[] favoriteTypes = new String[]{"schedule_list", "index_list",
                "venue_list", "attendee_list"};

        private DefaultSyncStrategy(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public JSONObject getSyncPayload(Map<String, List<Integer>> idsMap) {
            final JSONObject postBody = new JSONObject();

            for (final String favoriteType : favoriteTypes) {

                Cursor c = null;
                // Every unsynchronised row is sent.
                FavoriteFilter filter = new MatchAllFilter();

                if (favoriteType.equals("schedule_list")) {
                    c = EventFavorites.getUnSynchronised();
                } else if (favoriteType.equals("index_list")) {
                    c = IndexFavorites.getUnSynchronised();
                } else if (favoriteType.equals("venue_list")) {
                    c = VenueFavorites.getUnSynchronised();
                } else if (favoriteType.equals("attendee_list")) {
                    c = AttendeeFavorites.getUnSynchronised();
                }

                buildJSONForCursor(mActivity, favoriteType, postBody, c, idsMap, filter);
            }

            return postBody;
        }

        @Override
        public void processSyncResponse(final JSONObject jsonObject, final Map<String, List<Integer>> idsMap) {
            try {
                for (final String favoriteType : favoriteTypes) {

                    final JSONObject favorites = jsonObject.optJSONObject("favorites");

                    if (useResponse() && (favorites != null)) {

                        final JSONArray favoritesArray = favorites.optJSONArray(favoriteType);

                        if (favoritesArray != null && favoritesArray.length() > 0) {
                            // Go through the elements and store them on the device
                            for (int i = 0; i < favoritesArray.length(); i++) {
                                final JSONObject favoriteObject = favoritesArray.getJSONObject(i);
                                final long objectSerial = favoriteObject.getLong("object_id");
                                final int value = favoriteObject.getInt("value");
                                final String timestamp = favoriteObject.getString("timestamp");

                                DataObject object = null;

                                if (favoriteType.equals("schedule_list")) {
                                    object = new Event(objectSerial);
                                    EventFavorites.addEvent(mActivity, objectSerial, 1, value, timestamp);
                                } else if (favoriteType.equals("index_list")) {
                                    object = new Index(objectSerial);
                                    IndexFavorites.addIndex(mActivity, (Index) object, 1, value, timestamp);
                                } else if (favoriteType.equals("venue_list")) {
                                    object = new Venue(objectSerial);
                                    VenueFavorites.addVenue(mActivity, (Venue) object, 1, null, value, timestamp);
                                } else if (favoriteType.equals("attendee_list")) {
                                    object = new Attendee(objectSerial);
                                    AttendeeFavorites.addAttendee(mActivity, (Attendee) object, 1, value, timestamp);
                                }

                                sendFavoriteChangeEvent(object, value);
                            }
                        }
                    }

                    // Mark as submitted
                    final List<Integer> ids = idsMap.get(favoriteType);
                    // Each list type marks its own table, using only the ids collected for that
                    // type in getSyncPayload.
                    if ((ids != null) && !ids.isEmpty()) {
                        if (favoriteType.equals("schedule_list")) {
                            EventFavorites.setSynchronised(ids);
                        } else if (favoriteType.equals("index_list")) {
                            IndexFavorites.setSynchronised(ids);
                        } else if (favoriteType.equals("venue_list")) {
                            VenueFavorites.setSynchronised(ids);
                        } else if (favoriteType.equals("attendee_list")) {
                            AttendeeFavorites.setSynchronised(ids);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error when reading the favorites sync response", e);
            }

        }
    }

    /**
     * Hook that reports every object type as syncable; the argument is not used here.
     */
    public boolean isSyncable(final String objectType) {
        return true;
    }

    public Date getLastSyncDate(final String objectType) {
        // The object type is ignored: one shared timestamp covers all favorites, and the result is
        // null if no successful sync time has been stored.
        String lastSync =  Prefs.getInstance().get(PREF_FAVORITES_SYNC_LAST_TIMESTAMP, null);
        Date lastSyncDate = null;
        if(lastSync != null){
            lastSyncDate = DateUtil.DateBuilder.withDateUTC(lastSync).getDate();
        }

        return lastSyncDate;
    }
}
