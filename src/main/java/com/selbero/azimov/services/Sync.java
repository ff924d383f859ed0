package com.selbero.azimov.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.AbsPrefs;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.interfaces.Preference;
import com.selbero.azimov.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The signed-in user of an event: web API token, its expiry, the refresh token and the user's
 * profile data, kept in the preferences of the event (one file per pid, the file of model.Prefs).
 */
public final class Sync {

    private static final String TAG = Sync.class.getSimpleName();

    public static final String PREF_TOKEN = "Sync_token";
    public static final String PREF_TOKEN_EXPIRES = "Sync_token_expires";
    public static final String PREF_REFRESH_TOKEN = "Sync_refresh_token";
    public static final String PREF_USER_ID = "Sync_user_id";
    public static final String PREF_USER_PERMISSIONS = "Sync_user_permissions";
    public static final String PREF_USER_ROLES = "Sync_user_roles";
    public static final String PREF_USER_GAME_ROLE = "Sync_user_game_role";
    public static final String PREF_USER_PROFILE_EXISTS = "Sync_user_profile_exists";
    public static final String PREF_SHARE_MY_SCHEDULE_ENABLED = "Sync_user_share_my_schedule_enabled";
    public static final String PREF_ATTENDEE_LIST_OPT_OUT = "Sync_user_attendee_list_opt_out";
    public static final String PREF_USER_DATA = "Sync_user_data";
    public static final String PREF_TOP_FILTER = "top_filter";
    public static final String PREF_EXTERNAL_USER_ID = "external_user_id";

    /**
     * The keys written for a signed-in user (cleared on logout)
     */
    private static final String[] USER_KEYS = {
            PREF_TOKEN, PREF_TOKEN_EXPIRES, PREF_REFRESH_TOKEN, PREF_USER_ID, PREF_USER_PERMISSIONS,
            PREF_USER_ROLES, PREF_USER_GAME_ROLE, PREF_USER_PROFILE_EXISTS, PREF_SHARE_MY_SCHEDULE_ENABLED,
            PREF_ATTENDEE_LIST_OPT_OUT, PREF_USER_DATA, PREF_TOP_FILTER, "external_user_picture_url",
            "external_user_picture_big_url", "pref_qr_code", "external_username", "external_password",
            PREF_EXTERNAL_USER_ID, "external_token", "external_user_profile_name", "external_user_profile_email"
    };

    private Sync() {
    }

    /**
     * Preferences of one event
     */
    private static class PidPrefs extends AbsPrefs {
        PidPrefs(Context context, String pid) {
            super(context, "azimov_pid_" + pid);
        }
    }

    private static String pidOrCurrent(String pid) {
        return TextUtils.isEmpty(pid) ? Model.getPid() : pid;
    }

    public static Preference getPreference(Context context, String pid) {
        return new PidPrefs(context, pidOrCurrent(pid));
    }

    public static SharedPreferences getSharedPrefs(Context context, String pid) {
        return new PidPrefs(context, pidOrCurrent(pid)).getSharedPrefs();
    }

    /**
     * @return the preferences holding the external (SSO) credentials of the current event
     */
    public static AbsPrefs getExtPreferences() {
        return new PidPrefs(Controller.getContext(), Model.getPid());
    }

    public static String getToken(Context context) {
        return getToken(context, null);
    }

    public static String getToken(Context context, String pid) {
        return getSharedPrefs(context, pid).getString(PREF_TOKEN, null);
    }

    public static boolean containsToken(Context context) {
        return !TextUtils.isEmpty(getToken(context));
    }

    public static long getTokenExpire(Context context) {
        return getSharedPrefs(context, null).getLong(PREF_TOKEN_EXPIRES, 0L);
    }

    public static String getRefreshToken(Context context) {
        return getSharedPrefs(context, null).getString(PREF_REFRESH_TOKEN, null);
    }

    public static boolean containsExtUserId(Context context) {
        return !TextUtils.isEmpty(getSharedPrefs(context, null).getString(PREF_EXTERNAL_USER_ID, null));
    }

    public static long getUserId(Context context, String pid) {
        return getSharedPrefs(context, pid).getLong(PREF_USER_ID, 0L);
    }

    public static boolean setUserId(Context context, String pid, long userId) {
        return getSharedPrefs(context, pid).edit().putLong(PREF_USER_ID, userId).commit();
    }

    /**
     * @return the permissions granted to the user (empty when none)
     */
    public static List<String> getPermissions(Context context) {
        return jsonToList(getSharedPrefs(context, null).getString(PREF_USER_PERMISSIONS, null));
    }

    public static List<String> getRoles(Context context) {
        return jsonToList(getSharedPrefs(context, null).getString(PREF_USER_ROLES, null));
    }

    public static String getGameRole(Context context) {
        return getSharedPrefs(context, null).getString(PREF_USER_GAME_ROLE, null);
    }

    public static boolean hasProfile(Context context) {
        return getSharedPrefs(context, null).getBoolean(PREF_USER_PROFILE_EXISTS, false);
    }

    public static void setHasProfile(Context context, boolean exists) {
        getSharedPrefs(context, null).edit().putBoolean(PREF_USER_PROFILE_EXISTS, exists).apply();
    }

    public static boolean isShareMyScheduleEnabled(Context context) {
        return getSharedPrefs(context, null).getBoolean(PREF_SHARE_MY_SCHEDULE_ENABLED, false);
    }

    public static void setShareMyScheduleEnabled(Context context, boolean enabled) {
        getSharedPrefs(context, null).edit().putBoolean(PREF_SHARE_MY_SCHEDULE_ENABLED, enabled).apply();
    }

    public static boolean hasAttendeeListOptOut(Context context) {
        return getSharedPrefs(context, null).getBoolean(PREF_ATTENDEE_LIST_OPT_OUT, false);
    }

    public static void setHasAttendeeListOptOut(Context context, boolean optOut) {
        getSharedPrefs(context, null).edit().putBoolean(PREF_ATTENDEE_LIST_OPT_OUT, optOut).apply();
    }

    public static int getTopFilter() {
        return getSharedPrefs(Controller.getContext(), null).getInt(PREF_TOP_FILTER, -1);
    }

    /**
     * @return the user's profile data as a JSON object (empty when none)
     */
    public static JSONObject getUserData(Context context) {
        String data = getSharedPrefs(context, null).getString(PREF_USER_DATA, null);
        if (!TextUtils.isEmpty(data)) {
            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                Log.e(TAG, "getUserData", e);
            }
        }
        return new JSONObject();
    }

    public static String getUserData(Context context, String key) {
        JSONObject data = getUserData(context);
        return data.isNull(key) ? null : data.optString(key, null);
    }

    public static void setUserData(String key, String value) {
        Context context = Controller.getContext();
        JSONObject data = getUserData(context);
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "setUserData", e);
        }
        getSharedPrefs(context, null).edit().putString(PREF_USER_DATA, data.toString()).apply();
    }

    /**
     * Forget the signed-in user of the current event.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getSharedPrefs(context, null).edit();
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    private static List<String> jsonToList(String json) {
        List<String> list = new ArrayList<String>();
        if (TextUtils.isEmpty(json)) {
            return list;
        }
        try {
            if (json.trim().startsWith("{")) {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    // a permission object maps each permission to its grant
                    String key = keys.next();
                    Object granted = object.get(key);
                    if (!Boolean.FALSE.equals(granted) && !"0".equals(String.valueOf(granted))
                            && !"false".equals(String.valueOf(granted))) {
                        list.add(key);
                    }
                }
            } else {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "jsonToList " + json, e);
        }
        return list;
    }
}
