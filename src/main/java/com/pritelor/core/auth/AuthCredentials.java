/*
 * Keeps one account's sign-in state (strategy, user names, password, tokens and expiry, single
 * sign-on id and token, profile fields, and user data, permissions, roles and modules as raw JSON
 * text) plus free-form custom values, mirrored to a SharedPrefs store named by the uid. load()
 * fills the fields from that store, the setters change them only in memory, and save() writes
 * every field back, so changes persist only once save() runs. reset() clears the account but first
 * copies the user name and auth version into their "previous" slots, then saves. The JSON fields
 * are kept as text and parsed lazily into cached objects that setUserData() and reset() discard.
 */
package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthCredentials {

    /**
     * Preference keys for each persisted field; USER_UA_TAGS is not a preference key but a key
     * read inside the parsed user-data JSON.
     */
    private static final String STRATEGY = "strategy";
    private static final String USER_NAME = "user_name";
    private static final String USER_UA_TAGS = "ua_tags";
    private static final String PREVIOUS_USER_NAME = "previous_user_name";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String EMAIL = "email";
    private static final String AUTH_VERSION = "auth_version";
    private static final String PREVIOUS_AUTH_VERSION = "previous_auth_version";
    private static final String SSO_ID = "sso_id";
    private static final String PASSWORD = "password";
    private static final String SSO_TOKEN = "sso_token";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String TOKEN_EXPIRY = "token_expiry";
    private static final String USER_PERMISSIONS = "user_permissions";
    private static final String USER_ROLES = "user_roles";
    private static final String USER_MODULES = "user_modules";
    private static final String USER_DATA = "user_data";
    private static final String SESSION_INFO = "session_info";
    private static final String CUSTOM_VALUES = "custom_values";

    private final SharedPrefs mPrefs;
    /**
     * Held weakly: the Authority keeps this object in its own map, and when the Authority is gone
     * load() and resetStrategy() return without changing anything.
     */
    private final WeakReference<Authority> mAuthority;

    /**
     * Raw values as stored; the JSON ones below are the source of truth and what save() writes.
     */
    private Auth.Strategy mStrategy;
    private String mUserName;
    private String mPreviousUserName;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPassword;
    private String mAuthVersion;
    private String mPreviousAuthVersion;
    private String mSsoId;
    private String mSsoToken;
    private String mAccessToken;
    private String mRefreshToken;
    private Date mTokenExpiry;
    private String mUserPermissions;
    private String mUserRoles;
    private String mUserModules;
    private String mUserData;
    private String mSessionInfo;
    private JSONObject mCustomValues;

    /**
     * Parsed caches of the raw JSON strings above, rebuilt on demand by the matching getters
     * whenever they are null.
     */
    private JSONObject mUserDataJso;
    private JSONObject mUserPermissionsJso;
    private JSONArray mUserRolesJso;
    private JSONObject mUserModulesJso;

    /**
     * uid is the group key built by Authority.credentialsForPid and names the preference store; no
     * values are read until load() runs.
     */
    public AuthCredentials(@NonNull String uid, @NonNull Authority authority) {

        mPrefs = new SharedPrefs(Auth.sharedInstance().getContext(), uid, true);
        mAuthority = new WeakReference<>(authority);
    }

    public void load() {

        Authority authority = mAuthority.get();
        if (authority == null) {
            return;
        }

        // The stored strategy is matched by enum name, so a missing or unrecognised value leaves
        // the authority's default in place.
        String strategyString = mPrefs.get(STRATEGY, null);
        mStrategy = authority.getDefaultLoginStrategy();
        for (Auth.Strategy s : Auth.Strategy.values()) {
            if (s.name().equals(strategyString)) {
                mStrategy = s;
                break;
            }
        }

        // An unsupported strategy wipes the account and saves that empty state instead of loading
        // the remaining fields.
        if (!authority.supportsStrategy(mStrategy)) {
            reset();
            return;
        }

        mUserName = mPrefs.get(USER_NAME, null);
        mPreviousUserName = mPrefs.get(PREVIOUS_USER_NAME, null);
        // With no stored previous name (for example on first load), the previous name starts equal
        // to the current one.
        if (mPreviousUserName == null) {
            mPreviousUserName = mUserName;
        }

        mPassword = mPrefs.get(PASSWORD, null);

        mAuthVersion = mPrefs.get(AUTH_VERSION, null);
        mPreviousAuthVersion = mPrefs.get(PREVIOUS_AUTH_VERSION, null);
        // Same fallback as the previous user name: a missing previous version takes the current
        // version.
        if (mPreviousAuthVersion == null) {
            mPreviousAuthVersion = mAuthVersion;
        }

        mAccessToken = mPrefs.get(ACCESS_TOKEN, null);
        mRefreshToken = mPrefs.get(REFRESH_TOKEN, null);
        mTokenExpiry = DateUtil.dateFromISO(mPrefs.get(TOKEN_EXPIRY, null));

        mSsoId = mPrefs.get(SSO_ID, null);
        mSsoToken = mPrefs.get(SSO_TOKEN, null);

        mUserData = mPrefs.get(USER_DATA, null);
        mUserDataJso = JsonUtil.jso(mUserData);

        mUserPermissions = mPrefs.get(USER_PERMISSIONS, null);
        mUserPermissionsJso = JsonUtil.jso(mUserPermissions);

        mUserRoles = mPrefs.get(USER_ROLES, null);
        mUserRolesJso = JsonUtil.jsa(mUserRoles);

        mUserModules = mPrefs.get(USER_MODULES, null);
        mUserModulesJso = JsonUtil.jso(mUserModules);

        mFirstName = mPrefs.get(FIRST_NAME, null);
        mLastName = mPrefs.get(LAST_NAME, null);
        mEmail = mPrefs.get(EMAIL, null);

        mSessionInfo = mPrefs.get(SESSION_INFO, null);
        // Custom values have no raw string field; the stored text is parsed straight into the
        // JSONObject.
        mCustomValues = JsonUtil.jso(mPrefs.get(CUSTOM_VALUES, null));
    }

    /**
     * Writes every field, nulls included, and needs mStrategy to be set, since it calls name() on
     * it.
     */
    public void save() {

        mPrefs.put(STRATEGY, mStrategy.name());
        mPrefs.put(USER_NAME, mUserName);
        mPrefs.put(PREVIOUS_USER_NAME, mPreviousUserName);
        mPrefs.put(PASSWORD, mPassword);
        mPrefs.put(AUTH_VERSION, mAuthVersion);
        mPrefs.put(PREVIOUS_AUTH_VERSION, mPreviousAuthVersion);

        mPrefs.put(ACCESS_TOKEN, mAccessToken);
        mPrefs.put(REFRESH_TOKEN, mRefreshToken);
        mPrefs.put(TOKEN_EXPIRY, DateUtil.dateToISO(mTokenExpiry));

        mPrefs.put(SSO_ID, mSsoId);
        mPrefs.put(SSO_TOKEN, mSsoToken);

        mPrefs.put(USER_DATA, mUserData);
        mPrefs.put(USER_PERMISSIONS, mUserPermissions);
        mPrefs.put(USER_ROLES, mUserRoles);
        mPrefs.put(USER_MODULES, mUserModules);

        mPrefs.put(FIRST_NAME, mFirstName);
        mPrefs.put(LAST_NAME, mLastName);
        mPrefs.put(EMAIL, mEmail);

        mPrefs.put(SESSION_INFO, mSessionInfo);

        mPrefs.put(CUSTOM_VALUES, JsonUtil.json(mCustomValues));
    }

    /**
     * The "previous" slots are only overwritten by non-null current values, so a second reset
     * keeps the last real user name and version. The email, session info and custom values are not
     * cleared here and are written back unchanged by save().
     */
    public void reset() {

        if (mUserName != null) {
            mPreviousUserName = mUserName;
        }
        if (mAuthVersion != null) {
            mPreviousAuthVersion = mAuthVersion;
        }

        resetStrategy();

        mUserName = null;
        mPassword = null;
        mAuthVersion = null;
        mAccessToken = null;
        mRefreshToken = null;
        mTokenExpiry = null;
        mSsoId = null;
        mSsoToken = null;
        mUserData = null;
        mUserDataJso = null;
        mUserPermissions = null;
        mUserPermissionsJso = null;
        mUserRoles = null;
        mUserRolesJso = null;
        mUserModules = null;
        mUserModulesJso = null;
        mFirstName = null;
        mLastName = null;

        save();
    }

    /**
     * Only picks the strategy; it neither clears other fields nor saves, so callers outside
     * reset() must call save() to persist it.
     */
    public void resetStrategy() {

        Authority authority = mAuthority.get();
        if (authority == null) {
            return;
        }
        mStrategy = authority.getDefaultLoginStrategy();
        // Fall back to the first strategy the authority supports.
        if (!authority.supportsStrategy(mStrategy)) {
            // Scans the enum in declaration order and takes the first supported value; if none is
            // supported the unsupported default stays.
            for (Auth.Strategy s : Auth.Strategy.values()) {
                if (authority.supportsStrategy(s)) {
                    mStrategy = s;
                    break;
                }
            }
        }
    }

    public void resetTokenExpiry() {

        // Moves the expiry to the current moment without touching either token, and only when both
        // an expiry and a refresh token exist.
        if (mTokenExpiry != null && mRefreshToken != null) {
            mTokenExpiry = new Date();
        }
    }

    public Auth.Strategy getStrategy() {

        return mStrategy;
    }

    @Nullable
    public String getUserName() {

        return mUserName;
    }

    @Nullable
    public String getFirstName() {

        return mFirstName;
    }

    @Nullable
    public String getLastName() {

        return mLastName;
    }

    @Nullable
    public JSONObject getUserDataJso() {

        // Parsed once and reused until setUserData() or reset() nulls the cache.
        if (mUserDataJso == null) {
            mUserDataJso = JsonUtil.jso(mUserData);
        }
        return mUserDataJso;
    }

    public void setUserData(@Nullable String string) {

        mUserData = string;
        // Drops the parsed cache so the next getUserDataJso() parses the new string.
        mUserDataJso = null;
    }

    @Nullable
    public JSONObject getUserPermissionsJso() {

        if (mUserPermissionsJso == null) {
            mUserPermissionsJso = JsonUtil.jso(mUserPermissions);
        }
        return mUserPermissionsJso;
    }

    @Nullable
    public JSONArray getUserRolesJso() {

        if (mUserRolesJso == null) {
            mUserRolesJso = JsonUtil.jsa(mUserRoles);
        }
        return mUserRolesJso;
    }

    @Nullable
    public JSONObject getUserModulesJso() {

        if (mUserModulesJso == null) {
            mUserModulesJso = JsonUtil.jso(mUserModules);
        }
        return mUserModulesJso;
    }

    @Nullable
    public String getCustomValue(@NonNull String key) {

        return JsonUtil.nullString(mCustomValues, key);
    }

    /**
     * A null value removes the key; a non-null value creates the JSONObject on first use. Either
     * way the change stays in memory until save().
     */
    public void setCustomValue(@NonNull String key, @Nullable String value) {

        if (value == null) {
            if (mCustomValues != null) {
                mCustomValues.remove(key);
            }
        } else {
            if (mCustomValues == null) {
                mCustomValues = new JSONObject();
            }
            try {
                mCustomValues.put(key, value);
            } catch (Exception ex) {
                Log.e(this, Log.currentMethodName(), ex);
            }
        }
    }

    @Nullable
    public JSONArray getUserUaTags() {

        // Tags are read as an array under the ua_tags key of the lazily parsed user-data object.
        return JsonUtil.nullJsa(getUserDataJso(), USER_UA_TAGS);
    }

    /**
     * The permission is read from the lazily parsed permissions object under the single key
     * "attendee.lists".
     */
    public boolean hasPermissionsForAttendeeList() {

        // Does the user, as represented by this set of auth data, have permission to view attendee lists?
        return JsonUtil.nullBoolean(getUserPermissionsJso(), "attendee.lists");
    }
}
