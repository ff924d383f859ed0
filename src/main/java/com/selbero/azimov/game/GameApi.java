package com.selbero.azimov.game;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.GameUserAction;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API to query the server related to what currently needs to be displayed in the
 * application's game page.
 * Actions that can be triggered in the whole application can also be logged, even
 * when no user is logged in (depending on the settings).
 */
public class GameApi {

    private static final String TAG = GameApi.class.getName();

    private static final String PREF_GAME_TABS_JSON_ARRAY = "PREF_GAME_TABS_JSON_ARRAY";
    private static final String PREF_GAME_USER_GLOBAL_STATS = "PREF_GAME_USER_GLOBAL_STATS";
    private static final String PREF_LEADERBOARD_JSON_ARRAY = "PREF_LEADERBOARD_JSON_ARRAY";
    private static final String PREF_MENU_ITEM_CLICKED = "PREF_MENU_ITEM_CLICKED";

    /**
     * Tabs displayed in the game page
     */
    private ArrayList<GameTab> mGameTabs;

    /**
     * Global user stats relating to the current user of the application
     */
    private GameUserGlobalStats mGameUserGlobalStats;

    /**
     * Leaderboard data. This is a list of users
     */
    private ArrayList<GameLeader> mLeaderboard;

    /**
     * Map between the action keys and the available game actions.
     * This is a "cache" of the actions that have been parsed from the tabs JSON.
     */
    private Map<String, GameAction> mAvailableActions; // NOTE: not saved in prefs because generated at parsing time

    /**
     * Ids of the user actions currently being sent to the server
     */
    private final Set<Integer> mSendingActionIds = new HashSet<Integer>();

    // SINGLETON SUPPORT
    protected static Map<String, GameApi> INSTANCES_PER_PID = new HashMap<String, GameApi>();

    /**
     * Protected constructor to handle sub-classes
     */
    protected GameApi() {

    }

    /**
     * Returns the current game api instance for the current role
     *
     * @return an instance of the {@link GameApi}
     */
    public static GameApi getInstance() {
        // One instance per pid, created lazily on first use for that pid.
        String currentPid = Model.getPid();
        if (!INSTANCES_PER_PID.containsKey(currentPid)) {
            GameApi instance = null;
            try {
                // init a game api sub-class if the role has one defined
                Class<?> gameApiClass = Util.getClassFromSettings("CONFIG_class_game_api", GameApi.class);
                // Needs an accessible no-argument constructor. Any failure, including a missing
                // setting, falls back to the base GameApi.
                instance = (GameApi) gameApiClass.newInstance();
            } catch (Exception e) {
                // init a generic game api instance
                instance = new GameApi();
            }
            INSTANCES_PER_PID.put(currentPid, instance);
        }
        return INSTANCES_PER_PID.get(currentPid);
    }

    public void initGame() {
        if (Settings.getBoolean("CONFIG_actions_enabled", true)) {
            // Loading the tabs fills mAvailableActions, so the key and max-use checks have data
            // when actions are saved before login.
            if (Settings.getBoolean("CONFIG_game_save_actions_before_login", true)) {
                // force the initialization of the available actions
                getTabs();
            }
        }
    }

    /**
     * Retrieve the tabs to display in the game page.
     * The parsing will trigger Otto events so the listening views also update themselves.
     * The returned array will be always not-null.
     *
     * @return array of {@link GameTab} that can be displayed in the game page
     */
    public ArrayList<GameTab> getTabs() {
        // try to send a request
        Context context = Controller.getContext();
        // The request is asynchronous. This call returns what is in memory or prefs now, and the
        // network result replaces mGameTabs later.
        EbApiRequest.with(context, EbApiEndpoint.action_get_sections)
                .asGet()
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, JSONArray response) {
                        // An empty or failed response keeps the tabs already held, so a blank
                        // server reply never wipes the cached sections.
                        if (success && response != null && response.length() != 0) {
                            // store the tabs in preferences
                            saveTabsJSONArrayInPrefs(response);
                            // reset the available tabs
                            mGameTabs = parseTabsFromJSONArray(response, true);
                        }
                    }
                })
                .startRequest();

        // get tabs from disk
        if (mGameTabs == null) {
            // Prefs are read only when nothing is in memory, so a session keeps its last parsed
            // tabs until the network replies.
            JSONArray tabsJSONArray = loadTabsJSONArrayFromPrefs();
            if (tabsJSONArray != null) {
                // no Otto events for the tabs loaded from disk
                mGameTabs = parseTabsFromJSONArray(tabsJSONArray, false);
            }
        }
        if (mGameTabs == null) {
            // Callers always get a list, possibly empty, never null.
            mGameTabs = new ArrayList<GameTab>();
        }
        return mGameTabs;
    }

    private void saveTabsJSONArrayInPrefs(JSONArray response) {
        Prefs prefs = Prefs.getInstance();
        prefs.put(PREF_GAME_TABS_JSON_ARRAY, response.toString());
    }

    private JSONArray loadTabsJSONArrayFromPrefs() {
        JSONArray json = null;
        Prefs prefs = Prefs.getInstance();
        if (prefs.contains(PREF_GAME_TABS_JSON_ARRAY)) {
            try {
                json = new JSONArray(prefs.get(PREF_GAME_TABS_JSON_ARRAY, null));
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing tabs JSON array from prefs", e);
            }
        }
        return json;
    }

    /**
     * Will parse a JSON array of tabs returned from the game API
     *
     * @param response       JSON response from the "get_sections" game API endpoint
     * @param postOttoEvents if true, Otto events will be fired when each tab is created and when all the tabs have been parsed
     * @return an array of available tabs
     * @see #getTabs()
     */
    private ArrayList<GameTab> parseTabsFromJSONArray(JSONArray response, boolean postOttoEvents) {
        ArrayList<GameTab> tabs = new ArrayList<GameTab>(response.length());
        // parse available tabs
        mAvailableActions = new HashMap<String, GameAction>(); // reset the available actions
        // One bad tab stops the loop. Tabs parsed so far are still returned, but OnGameTabsUpdated
        // is not posted.
        try {
            for (int i = 0; i < response.length(); ++i) {
                JSONObject tabJson = response.getJSONObject(i);

                GameTab tab = GameTabFactory.makeGameTab(tabJson);
                if (tab != null) {
                    if (tab instanceof GameTabActions) {
                        // add all the actions that have been parsed
                        mAvailableActions.putAll(((GameTabActions) tab).getAvailableActions());
                    }
                    tabs.add(tab);
                    if (postOttoEvents) {
                        BusProvider.getInstance().post(new OnGameTabUpdated(tab));
                    }
                }
            }

            if (postOttoEvents) {
                BusProvider.getInstance().post(new OnGameTabsUpdated(tabs));
            }

        } catch (JSONException e) {
            Log.e(TAG, "error parsing action_get_sections JSON", e);
        }
        return tabs;
    }

    /**
     * Retrieve the rank of the current user
     *
     * @return information about the the ranking of the current user in the current game
     */
    public GameUserGlobalStats getUserGlobalStats() {
        // try to send a request
        Context context = Controller.getContext();
        EbApiRequest.with(context, EbApiEndpoint.action_get_rank)
                .withUniqueRoleAsUrlParam()
                .asGet()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject response) {
                        if (success && response != null) {
                            onReceiveGameUserGlobalStats(response);
                        }
                    }
                })
                .startRequest();

        // get game data from disk
        if (mGameUserGlobalStats == null) {
            mGameUserGlobalStats = loadGameUserGlobalStatsFromPrefs();
        }
        if (mGameUserGlobalStats == null) {
            // Callers always get a stats object, an empty one if nothing was received or stored.
            mGameUserGlobalStats = new GameUserGlobalStats();
        }
        return mGameUserGlobalStats;
    }

    private void onReceiveGameUserGlobalStats(JSONObject response) {
        // Memory and prefs are updated before the event is posted, so listeners reading
        // getUserGlobalStats see the new values.
        mGameUserGlobalStats = new GameUserGlobalStats(response);
        saveGameUserGlobalStatsToPrefs(response);
        BusProvider.getInstance().post(new OnGameUserGlobalStatsChanged(mGameUserGlobalStats));
    }

    private GameUserGlobalStats loadGameUserGlobalStatsFromPrefs() {
        GameUserGlobalStats stats = null;

        Prefs prefs = Prefs.getInstance();
        if (prefs.contains(PREF_GAME_USER_GLOBAL_STATS)) {
            try {
                stats = new GameUserGlobalStats(new JSONObject(prefs.get(PREF_GAME_USER_GLOBAL_STATS, "{}")));
            } catch (JSONException e) {
                // could not parse the string as JSON
            }
        }

        return stats;
    }

    private void saveGameUserGlobalStatsToPrefs(JSONObject jsonObject) {
        Prefs prefs = Prefs.getInstance();
        prefs.put(PREF_GAME_USER_GLOBAL_STATS, jsonObject.toString());
    }

    // LEADERBOARD

    /**
     * Retrieve the leaderboard of the current game
     *
     * @return the leaders of the current game
     */
    public ArrayList<GameLeader> getLeaderboard() {
        // try to send a request
        Context context = Controller.getContext();
        HashMap<String, Object> values = new HashMap<>();
        // Asks the server to include names in the leaderboard entries.
        values.put("show_names", "1");
        EbApiRequest.with(context, EbApiEndpoint.action_leaderboard)
                .withUniqueRoleAsUrlParam()
                .asGet()
                .withValues(values)
                .withJsonArrayListener(new ApiRequest.OnJsonArrayListener() {
                    @Override
                    public void onJsonArrayReady(boolean success, JSONArray response) {
                        // Unlike the tabs, an empty leaderboard array is accepted and replaces the
                        // cached one.
                        if (success && response != null) {
                            // store the leaderboard in preferences
                            saveLeaderboardToPrefs(response);
                            // store the last leaderboard
                            mLeaderboard = parseLeaderboardJSONArray(response);
                            // notify the change
                            BusProvider.getInstance().post(new OnLeaderboardUpdated(mLeaderboard));
                        }
                    }
                })
                .startRequest();

        // get leaderboard from disk
        if (mLeaderboard == null) {
            JSONArray leaderboardJSONArray = loadLeaderboardJSONArrayFromPrefs();
            if (leaderboardJSONArray != null) {
                mLeaderboard = parseLeaderboardJSONArray(leaderboardJSONArray);
            }
        }
        if (mLeaderboard == null) {
            mLeaderboard = new ArrayList<>();
        }
        return mLeaderboard;
    }

    private JSONArray loadLeaderboardJSONArrayFromPrefs() {
        JSONArray json = null;
        Prefs prefs = Prefs.getInstance();
        if (prefs.contains(PREF_LEADERBOARD_JSON_ARRAY)) {
            try {
                json = new JSONArray(prefs.get(PREF_LEADERBOARD_JSON_ARRAY, null));
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing leaderboard JSON array from prefs", e);
            }
        }
        return json;
    }

    private void saveLeaderboardToPrefs(JSONArray response) {
        Prefs prefs = Prefs.getInstance();
        prefs.put(PREF_LEADERBOARD_JSON_ARRAY, response.toString());
    }

    private ArrayList<GameLeader> parseLeaderboardJSONArray(JSONArray jsonArray) {
        ArrayList<GameLeader> leads = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject json = jsonArray.optJSONObject(i);
            GameLeader lead = new GameLeader(json);
            leads.add(lead);
        }
        return leads;
    }

    // ACTIONS

    /**
     * Will trigger an action with the specified key
     *
     * @param actionType the key of the action
     */
    public void triggerAction(GameActionType actionType) {
        triggerAction(actionType.toString(), null, null);
    }

    /**
     * Will trigger an action with the specified key
     *
     * @param actionType the key of the action
     */
    public void triggerAction(String actionType) {
        triggerAction(actionType, null, null);
    }

    /**
     * Will trigger an action with the specified key and for the specified content
     *
     * @param actionType  the key of the action
     * @param data        the app data to be attached to the action
     */
    public void triggerActionWithDataObject(GameActionType actionType, DataObject data) {
        triggerActionWithDataObject(actionType.toString(), data, null);
    }

    /**
     * Will trigger an action with the specified key and for the specified content
     *
     * @param actionType  the key of the action
     * @param data        the app data to be attached to the action
     */
    public void triggerActionWithDataObject(String actionType, DataObject data) {
        triggerActionWithDataObject(actionType, data, null);
    }

    /**
     * Will trigger an action with the specified key and for the specified content.
     * External data can be passed and will be sent in the action's data object as the first 7 characters of its MD5 hash
     *
     * @param actionType  the key of the action
     * @param data        the app data to be attached to the action
     * @param externalData a String representing extra data to attach to the action.
     */
    public void triggerActionWithDataExt(GameActionType actionType, DataObject data, String externalData) {
        triggerActionWithDataExt(actionType.toString(), data, externalData);
    }

    /**
     * Will trigger an action with the specified key and for the specified content.
     * External data can be passed and will be sent in the action's data object as the first 7 characters of its MD5 hash
     *
     * @param actionType  the key of the action
     * @param data        the app data to be attached to the action
     * @param externalData a String representing extra data to attach to the action.
     */
    public void triggerActionWithDataExt(String actionType, DataObject data, String externalData) {
        Map<String, Object> eData = new HashMap<String, Object>();
        eData.put("hash", MathUtil.md5(externalData).substring(0, 7));
        triggerActionWithDataObject(actionType, data, eData);
    }

    /**
     * Will trigger an action with the specified key and for the specified content
     *
     * @param actionType  the key of the action
     * @param data        the app data to be attached to the action
     * @param extraData extra data to be passed along with the app data
     */
    public void triggerActionWithDataObject(GameActionType actionType, DataObject data, Map<String, Object> extraData) {
        triggerActionWithDataObject(actionType.toString(), data, extraData);
    }

    /**
     * Will trigger an action with the specified key and for the specified content
     *
     * @param actionType  the key of the action
     * @param data        the app data to be attached to the action
     * @param extraData extra data to be passed along with the app data
     */
    public void triggerActionWithDataObject(String actionType, DataObject data, Map<String, Object> extraData) {
        Map<String, Object> actionData = new HashMap<String, Object>();
        // data must be non-null.
        actionData.put("serial", data.serial());
        actionData.put("type", data.getDetailsDisplayType());
        if (extraData != null) {
            // Extra data is added last, so it replaces "serial" or "type" when it uses those keys.
            actionData.putAll(extraData);
        }
        triggerAction(actionType, actionData);
    }

    /**
     * Will trigger an action with the defined parameters
     *
     * @param actionType the key of the action
     * @param actionData optional data to be attached to the action
     */
    public void triggerAction(GameActionType actionType, final Map<String, Object> actionData) {
        triggerAction(actionType.toString(), actionData, null);
    }

    /**
     * Will trigger an action with the defined parameters
     *
     * @param actionType the key of the action
     * @param actionData optional data to be attached to the action
     */
    public void triggerAction(String actionType, final Map<String, Object> actionData) {
        triggerAction(actionType, actionData, null);
    }

    /**
     * Will trigger an action with the defined parameters
     *
     * @param actionType the key of the action
     * @param actionData optional data to be attached to the action
     * @param syncCallback a callback to call with the result of the synchronization (if available, otherwise nothing will be called)
     */
    public void triggerAction(GameActionType actionType, final Map<String, Object> actionData, final OnFinishResultListener<String> syncCallback) {
        triggerAction(actionType.toString(), actionData, syncCallback);
    }

    /**
     * Will trigger an action with the defined parameters
     *
     * @param actionType the key of the action
     * @param actionData optional data to be attached to the action
     * @param syncCallback a callback to call with the result of the synchronization (if available, otherwise nothing will be called)
     */
    public void triggerAction(final String actionType, final Map<String, Object> actionData, final OnFinishResultListener<String> syncCallback) {
        // process the action on a background thread
        new Thread() {
            // Each call runs on its own thread, so actions have no guaranteed order. For beacon
            // actions the caller's map is changed in place, so it must be mutable.
            @Override
            public void run() {
                triggerActionAsync(actionType, actionData, syncCallback);
            }
        }.start();
    }

    private void triggerActionAsync(String actionType, final Map<String, Object> actionData, final OnFinishResultListener<String> syncCallback) {
        // When CONFIG_game_save_actions_before_login is true, which is its default, none of the
        // three checks below can return, so every action reaches the local store even when no user
        // is logged in or the key is unknown.
        Context context = Controller.getContext();

        // check if triggering is possible or not
        if (!isEnabled() && !Settings.getBoolean("CONFIG_game_save_actions_before_login", true)) {
            return;
        }

        // update the BEACON_TRIGGERED to be BEACON_TRIGGERED_{action_id} if the parameters include the action_id...
        // IMPORTANT: THIS STEP *MUST* BE BEFORE THE "isGameActionTypeEnabled" CALL.
        if (GameActionType.BEACON_TRIGGERED.toString().equals(actionType)) {
            // For BEACON_TRIGGERED, actionData must be non-null and any "action_id" must be a
            // String. The key then gets "_" plus that id appended, so action_id "12" adds "_12",
            // and the later lookups use that longer key.
            String actionId = (String) actionData.get("action_id");
            if (actionId != null) {
                actionType = actionType + "_" + actionId;
                actionData.put("type", actionType);
                actionData.remove("action_id");
            }
        }
        // action check after we possibly updated the actionType to the BEACON_TRIGGERED_{action_id}
        if (!isGameActionTypeEnabled(actionType) && !Settings.getBoolean("CONFIG_game_save_actions_before_login", true)) {
            // the specified action type could not be found in the available actions
            return;
        }

        // check that we did not already trigger this action too often
        if (isGameActionMaxUsageReached(actionType) && !Settings.getBoolean("CONFIG_game_save_actions_before_login", true)) {
            // the specified action cannot be triggered anymore (max use)
            return;
        }

        // in case this is a navigation item, verify that the navigation item has not already been clicked
        if (GameActionType.NAV_ITEM.toString().equals(actionType)) {
            Prefs prefs = Prefs.getInstance();
            // One pref per navigation index, for example index 3 gives "PREF_MENU_ITEM_CLICKED3".
            // The pref is written before the action is recorded, so each index is recorded at most
            // once while the pref exists.
            String clickedPrefKey = PREF_MENU_ITEM_CLICKED + actionData.get("index");
            if (prefs.contains(clickedPrefKey)) {
                // the navigation item was already clicked, no need to add an action for this one...
                return;
            } else {
                prefs.put(clickedPrefKey, true);
            }
        }

        // record this action
        GameUserAction.addGameUserAction(actionType, actionData);

        // attempt to synchronize immediately...
        if (!GameActionType.APP_OPEN.toString().equals(actionType) && NetworkUtil.isInternetConnected(context)) {
            // APP_OPEN is stored but not sent right away; it goes out with the next sync started
            // by another action or by sync(). The callback is never called in that case or when
            // offline.
            syncGameUserActions(syncCallback);
        }
    }

    /**
     * Will verify if the action type has already been performed too many times
     *
     * @param actionType the type to verify
     * @return true if the action cannot be performed anymore
     */
    private boolean isGameActionMaxUsageReached(@Nullable String actionType) {
        boolean ret = false;
        if (actionType != null && mAvailableActions != null) {
            // Keys are looked up in lowercase, so the map built from the tabs must hold lowercase
            // keys to match.
            GameAction action = mAvailableActions.get(actionType.toLowerCase());
            // check if this is a limited action that cannot be done anymore
            if (action != null) {
                if (action.getMaxUses() != null) {
                    if (action.getUserData() != null) {
                        if (action.getUserData().getCount() >= action.getMaxUses()) {
                            // A max use of zero or less never blocks the action. With max 3 and
                            // count 3 it is blocked; with max 0 it never is.
                            if (action.getMaxUses() > 0) {
                                ret = true;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Whether the logging of actions is enabled
     *
     * @return true if actions can be logged and submitted
     */
    private boolean isEnabled() {
        Context context = Controller.getContext();
        // a user needs to be logged in and the action feature activated in the settings for actions to be submitted
        return Settings.getBoolean("CONFIG_actions_enabled", true)
                && AttendeeApi.getInstance().isLoggedIn(context)
                && Restrictions.getInstance().isAllowed(context, Restrictions.Permission.action_connections);
    }

    /**
     * Verifies that the action type is part of the actions parsed from the sections payload
     * (the CODE action type is always enabled).
     *
     * @param actionType the key type to verify on the current device
     * @return true if the actionType is part of the actions parsed from the latest tabs/sections received from the server
     */
    private boolean isGameActionTypeEnabled(@Nullable String actionType) {
        // CODE passes even before any tabs have been parsed.
        return (GameActionType.CODE.toString().equals(actionType)) ||
                (mAvailableActions != null && actionType != null && mAvailableActions.keySet().contains(actionType.toLowerCase()));
    }

    /**
     * Will synchronize the action and save all the data needed to display the game page to the user
     */
    public void sync() {
        // Nothing is fetched or sent unless a user is logged in, actions are enabled and the
        // action_connections permission is allowed.
        if (isEnabled()) {
            getTabs();
            syncGameUserActions(null);
        }
    }

    /**
     * Synchronize actions payload for the current role
     * Will send all the actions that have not been synchronised yet
     *
     * @param syncCallback if available, a "success" and "message" call will be fired as a result of the sync
     */
    private synchronized void syncGameUserActions(final OnFinishResultListener<String> syncCallback) {
        // Sync calls can come from several trigger threads at once. Holding the lock while rows
        // are read and marked in mSendingActionIds keeps two calls from building payloads with the
        // same row.
        Context context = Controller.getContext();
        // attendee actions
        final Cursor unsyncedGameUserActions = GameUserAction.getAllUnSynchronised();
        if (unsyncedGameUserActions.getCount() == 0) {
            // An empty queue closes the cursor and returns without calling the callback.
            closeUnsyncedCursor(unsyncedGameUserActions);
            return;
        }
        try {
            // parse attendee actions to send
            final List<Integer> unsyncedGameUserActionsIds = new ArrayList<>(unsyncedGameUserActions.getCount());
            JSONArray actionsJsonArray = new JSONArray();
            while (unsyncedGameUserActions.moveToNext()) {
                // Column order expected from the cursor: 0 id, 1 key, 2 data JSON, 3 UTC timestamp
                // string.
                int id = unsyncedGameUserActions.getInt(0);
                if (mSendingActionIds.contains(id)) {
                    continue; // already being sent by another sync
                }
                String type = unsyncedGameUserActions.getString(1);
                String data = unsyncedGameUserActions.getString(2);
                String timestamp = unsyncedGameUserActions.getString(3); // local UTC

                JSONObject actionJson = new JSONObject();
                // Locale.US keeps the lowercase key the same on devices whose default locale has
                // special casing rules.
                actionJson.put("key", type.toLowerCase(Locale.US)); // convert to lowercase before sending to server
                if (!TextUtils.isEmpty(data)) {
                    // Stored data must be a JSON object string. One malformed row throws, which
                    // abandons the whole batch for this call.
                    actionJson.put("data", new JSONObject(data));
                }
                // The stored UTC text is reformatted as ISO 8601 before sending.
                actionJson.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_utc(timestamp))); // iso8601 UTC

                actionsJsonArray.put(actionJson);
                unsyncedGameUserActionsIds.add(id); // to mark all the actions sent as synchronised
            }
            // Every unsynchronised row is already being sent by another call. The finally block
            // still closes the cursor.
            if (unsyncedGameUserActionsIds.isEmpty()) {
                return;
            }
            // Ids are marked in flight only after the whole payload is built. A JSONException from
            // any row therefore sends nothing and leaves no id stuck in the set.
            mSendingActionIds.addAll(unsyncedGameUserActionsIds);

            // send to server
            HashMap<String, Object> values = new HashMap<String, Object>();
            // The batch is sent as one string form value, not as a JSON body.
            values.put("actions", actionsJsonArray.toString());
            EbApiRequest.with(context, EbApiEndpoint.action_add_actions)
                    .withUniqueRoleAsUrlParam()
                    .withValues(values)
                    .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                        @Override
                        public void onJsonObjectReady(boolean success, JSONObject response) {
                            if (success && response != null) {
                                // it worked, set the actions as synchronized
                                GameUserAction.setSynchronised(unsyncedGameUserActionsIds);

                                // Update stats (rank)
                                if (response.has("rank")) {
                                    onReceiveGameUserGlobalStats(response.optJSONObject("rank"));
                                }

                                if (syncCallback != null) {
                                    // parse the results
                                    JSONArray results = response.optJSONArray("request");
                                    // A sync can send many queued actions, but the callback only
                                    // gets a real result when the server returns exactly one
                                    // entry. Otherwise it receives null for both values.
                                    if (results != null && results.length() == 1) {
                                        JSONObject result = results.optJSONObject(0);
                                        syncCallback.onFinish(!result.has("error"), result.optString("info"));

                                    } else {
                                        // no possible parsing
                                        syncCallback.onFinish(null, null);
                                    }
                                }
                            }
                            // The response listener runs after this method has returned and
                            // released the lock, so it takes the lock itself. In-flight ids are
                            // released on failure too; those rows stay unsynchronised and are
                            // picked up by a later sync.
                            synchronized (GameApi.this) {
                                mSendingActionIds.removeAll(unsyncedGameUserActionsIds);
                            }
                        }
                    })
                    .startRequest();

        } catch (JSONException e) {
            Log.e(TAG, "Error when building the game actions JSON payload", e);
        } finally {
            closeUnsyncedCursor(unsyncedGameUserActions);
        }
    }

    private void closeUnsyncedCursor(Cursor unsyncedGameUserActions) {
        try {
            unsyncedGameUserActions.close();
        } catch (Exception e) {
            Log.e(TAG, "syncGameUserActions close", e);
        }
    }

    /**
     * Retrieve a game action based on its key
     *
     * @param key the key associated with the action
     * @return the action with the specified key. If not found, will return null.
     */
    public GameAction getGameActionByKey(String key) {
        if (mAvailableActions == null) {
            // getTabs may fill the map right away from prefs; the network result arrives later.
            getTabs();
        }
        if (mAvailableActions == null) {
            mAvailableActions = new HashMap<>();
        }
        // Unlike the trigger checks, this lookup uses the key exactly as passed, without
        // lowercasing.
        return mAvailableActions.get(key);
    }
}
