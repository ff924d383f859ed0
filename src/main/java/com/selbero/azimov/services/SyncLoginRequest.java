/*
 * Logs a user in, or adds an identity when a token is already saved for the current pid, and
 * stores the session the server returns. run checks connectivity and uses the Reflect builder to
 * call createRequest on the class named by CONFIG_favorite_sync_login_class (this class by
 * default), which queues a new instance on HttpQueue. The request body is a JSON object of user,
 * pass, pid and, for Urban Airship, the device push id. A successful reply is written by
 * saveProfile into the pid's Sync preferences, push tags, the account user id and the API HMAC
 * key. Every outcome dismisses the progress dialog, shows a message unless silent, and then calls
 * OnSyncLoginRequest on the UI thread.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.exceptions.AccountException;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.EventbaseUser;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLoginRequest extends XomoApiHttpRequest {
    /**
     * Callback for callers: onFullyFinished receives the server error_code on a rejected login and
     * 0 otherwise; onNetworkError covers failures that are not 401.
     */
    public interface OnSyncLoginRequest {
        void onFullyFinished(boolean success, int errorCode);

        void onNetworkError();
    }

    /**
     * Key in the profile data whose value is stored under pref_qr_code.
     */
    private static final String JSON_QR_CODE = "qr_code";

    protected static final String TAG = "SyncLoginRequest";
    protected static final String TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";
    protected final Context mContext;
    private final Activity mActivity;
    protected OnSyncLoginRequest mOnSyncLoginRequest;
    protected SharedPreferences mDefaultPrefs;
    protected String mUsername;
    protected String mPassword;
    private ProgressDialog mLoginDialog;
    /**
     * When true, the dialog stays hidden and no success or failure message is shown; the callback
     * still fires.
     */
    protected boolean mSilent;

    /**
     * Offline, nothing is queued and the callback is never called; the caller only sees the
     * connection message, and only when not silent.
     */
    public static void run(final Activity activity, final OnSyncLoginRequest onSyncLoginRequest, final String username, final String password, final Boolean silent) {
        if (NetworkUtil.isInternetConnected(activity)) {
            // Reflect resolves the class from settings, falls back to SyncLoginRequest, and
            // invokes its createRequest with these five typed arguments.
            Reflect.BuildClass.withClassNameSetting("CONFIG_favorite_sync_login_class")
                    .setDefaultClassName(SyncLoginRequest.class)
                    .setParameterTypes(
                            Activity.class,
                            OnSyncLoginRequest.class,
                            String.class,
                            String.class,
                            Boolean.class)
                    .setParameters(
                            activity,
                            onSyncLoginRequest,
                            username,
                            password,
                            silent)
                    .runMethod("createRequest");
        } else {
            if (!silent) {
                ViewUtil.displayMsgOnUI(activity, R.string.internet_connection_error, Style.ALERT);
            }
        }
    }

    public static void createRequest(Activity activity, OnSyncLoginRequest onSyncLoginRequest, String username, String password, Boolean silent) {
        HttpQueue.addTask(new SyncLoginRequest(activity, onSyncLoginRequest, username, password, silent));
    }

    /**
     * This constructor does not create mLoginDialog; the completion callbacks call isShowing on
     * it, so the queued path uses the five-argument constructor.
     */
    public SyncLoginRequest(Activity activity, OnSyncLoginRequest onSyncLoginRequest) {
        mContext = activity;
        mActivity = activity;
        mOnSyncLoginRequest = onSyncLoginRequest;
        mDefaultPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public SyncLoginRequest(Activity activity, OnSyncLoginRequest onSyncLoginRequest, String username, String password, boolean silent) {
        this(activity, onSyncLoginRequest);
        mUsername = username;
        mPassword = password;

        // created without showing, so silent logins stay hidden
        mLoginDialog = new ProgressDialog(activity);
        mLoginDialog.setTitle("");
        mLoginDialog.setMessage(activity.getString(R.string.login_check));
        mLoginDialog.setIndeterminate(true);
        mLoginDialog.setCancelable(false);
        mSilent = silent;
        if (!silent) {
            // The dialog is not cancelable, so it stays up until a completion callback dismisses
            // it.
            mLoginDialog.show();
        }
    }

    @Override
    public String uri() {
        // if we have saved token we call add identity API endpoint
        return TextUtils.isEmpty(Sync.getToken(mContext, mPid)) ? EbApiEndpoint.live_authenticate.getUrl() : EbApiEndpoint.add_identity.getUrl();
    }

    @Override
    protected Object onWrite() throws IOException {
    	// Values come from the overridable getPostValues, so subclasses can add or replace fields
    	// before the push id is added.
    	Map<String, Object> postValues = getPostValues();
        PushServiceAdapter instance = PushServiceAdapter.getInstance();
        // ua_id is added only for the Urban Airship adapter, and only when it has a non-empty
        // device id.
        if (instance instanceof UrbanAirship) {
            String apid = instance.getDevicePushId();
            if (!TextUtils.isEmpty(apid)) {
                postValues.put("ua_id", apid);
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : postValues.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            // A JSONException is logged and the fields added so far are still sent.
            Log.e(TAG, "onWrite", e);
        }
        return jsonObject.toString();
    }

    protected Map<String, Object> getPostValues() {

        // Capacity 3 matches the three base fields; ua_id may be added later by onWrite.
        Map<String, Object> postValues = new HashMap<String, Object>(3);
        postValues.put("user", mUsername);
        postValues.put("pass", mPassword);
        postValues.put("pid", Model.getPid());

        return postValues;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        String errorResponse = errorResponse();

        if (TextUtils.isEmpty(errorResponse)) {
            String jsonString = readString(conn);
            Log.d(TAG, "onRead response length=" + (jsonString == null ? 0 : jsonString.length()));
            try {
                JSONObject json = new JSONObject(jsonString);
                // The server can answer without an error response yet still reject the login; its
                // error_code is passed through to the callback unchanged.
                if (json.has("error_code")) { // Login rejected (request successful)
                    onFullyFinished(false, null, json.getInt("error_code"));
                } else { // Successful login
                    // Save username only if it was provided on login
                    if (!TextUtils.isEmpty(mUsername)) {
                        PrefsGlobal.getInstance().put("Sync_username", mUsername);
                    }
                    // A missing token, seconds, refresh or user field throws JSONException here,
                    // which falls to the catch below and reports a plain failure.
                    saveProfile(mContext, json, mPid, conn);
                    onFullyFinished(true, json);
                }

            } catch (JSONException e) {
                Log.e(TAG, "onRead", e);
                // Parse or save failures report errorCode 0, the same as a 401.
                onFullyFinished(false);
            }
        } else {
            // log the error message
            try {

                // The error body is tried as JSON with a message field; if that fails, the raw
                // text is logged instead.
                String message = new JSONObject(errorResponse).getString("message");
                android.util.Log.i(TAG, "failed=" + message);
            } catch (JSONException e) {
                android.util.Log.i(TAG, "failed=" + errorResponse);
            }
            onFullyFinished(false);
        }
    }

    /**
     * Hook that receives the parsed reply on success; by default it drops the JSON and reports
     * success only.
     */
    protected void onFullyFinished(final boolean success, final JSONObject json) {
        onFullyFinished(success);
    }

    /**
     * Public and static so other requests can store a session reply of the same shape; it needs
     * the connection only for the X-Session-Info header.
     */
    public static void saveProfile(Context context, JSONObject json, String pid, HttpURLConnection conn) throws JSONException {
        String token = json.getString("token");
        int secondsExpiresIn = json.getInt("seconds"); // Number of seconds that the token is valid

        // The 1000L literal keeps the multiplication in long; for example, seconds = 3600 gives
        // now + 3,600,000 ms.
        long tokenExpiresAt = System.currentTimeMillis() + secondsExpiresIn * 1000L;

        /**
         * Used to request a new token when this one expires
         */
        String refreshToken = json.getString("refresh");
        JSONObject user = json.getJSONObject("user");
        
        /**
         * Identifier of the user
         */
        long userId = user.getLong("id");
        
        JSONObject profile = user.optJSONObject("profile"); // Might be null

        boolean userProfileExists = false;
        boolean userScheduleEnabled = false;
        boolean attendeeListOptOut = false;
        String userName = null;
        String userPictureUrl = null;
        String userPictureBigUrl = null;
        String userData = null;
        // Stays 0 when there is no profile data, but becomes -1 when data exists without
        // top_filter.
        int topFilter = 0;
        String qrCode = "";
        if (profile != null) {
            userProfileExists = profile.optBoolean("populated", false);
            JSONObject data = profile.optJSONObject("data");
            if (data != null) {
                String firstName = data.optString("first_name");
                String lastName = data.optString("last_name");
                // optString returns an empty string for missing names, so a profile with neither
                // name gives " ", which the whitespace check below refuses to store.
                userName = firstName + " " + lastName;
                userScheduleEnabled = data.optString("share_my_schedule", "0").equals("1");
                // Missing profile_visible defaults to "1", so the user is opted out only by an
                // explicit "0".
                attendeeListOptOut = data.optString("profile_visible", "1").equals("0");
                userPictureUrl = data.optString("picture_url");
                userPictureBigUrl = data.optString("picture_big_url");
                userData = data.toString();
                qrCode = data.optString(JSON_QR_CODE);
                topFilter = data.optInt("top_filter",-1);
            }
        }

        String permissions = json.optString("permissions");
        String roles = json.optString("roles");

        // roles is stored as text but must parse as a JSON array; a non-array value throws before
        // any preferences are written.
        if (!TextUtils.isEmpty(roles)) {
            JSONArray rolesJsonArray = new JSONArray(roles);
            for (int i = 0; i < rolesJsonArray.length(); i++) {
                PushServiceAdapter.getInstance().addRoleTag(rolesJsonArray.getString(i));
            }
        }

        String gameRole = json.optString("game_role");
        
        JSONArray uaTags = user.optJSONArray("ua_tags");
        if (uaTags != null) {
        	for (int i = 0; i < uaTags.length(); i++) {
        		// Each user tag is namespaced with a ua_tag/ prefix before being sent to the push
        		// adapter.
        		PushServiceAdapter.getInstance().addTag("ua_tag/" + uaTags.getString(i));
        	}
        }

        EventbaseUser accountManager = EventbaseUser.getInstance();
        try {
            accountManager.getEventbaseAccount().setUserId(userId);
        } catch (AccountException ex) {
            Log.e(TAG, ex.getMessage());
        }
        // storing all necessary values in prefs
        List<String> oldPermissions = Sync.getPermissions(context);
        SharedPreferences.Editor prefEditor = Sync.getSharedPrefs(context, pid).edit();
        prefEditor.putString("Sync_token", token);
        prefEditor.putLong("Sync_token_expires", tokenExpiresAt);
        prefEditor.putString("Sync_refresh_token", refreshToken);
        prefEditor.putString("Sync_user_permissions", permissions);
        prefEditor.putString("Sync_user_roles", roles);
        prefEditor.putString("Sync_user_game_role", gameRole);
        prefEditor.putBoolean("Sync_user_profile_exists", userProfileExists);
        prefEditor.putBoolean("Sync_user_share_my_schedule_enabled", userScheduleEnabled);
        prefEditor.putBoolean("Sync_user_attendee_list_opt_out", attendeeListOptOut);
        prefEditor.putString("external_user_picture_url", userPictureUrl);
        prefEditor.putString("external_user_picture_big_url", userPictureBigUrl);
        prefEditor.putInt("top_filter", topFilter);
        prefEditor.putString("pref_qr_code", qrCode);
        prefEditor.putString("Sync_user_data", userData);
        // commit writes synchronously, so the second getPermissions call sees the new values.
        prefEditor.commit();

        List<String> newPermissions = Sync.getPermissions(context);
        // The access restriction table is reset when the lists differ, including when only one
        // side is null; two nulls count as unchanged.
        if (newPermissions == null ? oldPermissions != null : !newPermissions.equals(oldPermissions)) {
            // If permissions were changed - reset access restrictions
            new DatabaseAccessRestrictionUpdater().resetTable();
        }

        if (!Util.isEmptyOrWhiteSpaces(userName)) {
            Sync.getExtPreferences()
                    .getSharedPrefs()
                    .edit()
                    .putString("external_user_profile_name", userName)
                    .apply();
        }

        // The HMAC key is saved only when the header is present and non-empty; otherwise the
        // previously saved key is kept.
        String apiHmacKey = conn.getHeaderField("X-Session-Info");
        if (!TextUtils.isEmpty(apiHmacKey)) {
        	EbApiRequest.saveEbApiHmacKey(apiHmacKey);
        }

    }

    @Override
    protected void onFinish(boolean success) {
        // Only failures are handled here: status 401 is reported as a failed login, and anything
        // else as a network error.
        if (!success) {
            if (getResponseCode() == 401){
                onFullyFinished(false);
            }else{
                onNetworkError();
            }
        }
    }

    protected void onFullyFinished(final boolean success) {
        // Uses a null message, so the default success or failure text is shown, and error code 0.
        onFullyFinished(success, null, 0);

    }

    protected void onFullyFinished(final boolean success, final String toastMessage, final int errorCode) {
        Util.runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {
                // Checked because a silent request never showed its dialog.
                if (mLoginDialog.isShowing()) {
                    mLoginDialog.dismiss();
                }

                if (!mSilent) {
                    String text = toastMessage;
                    if (text == null) {
                        if (success) {
                            text = mContext.getString(R.string.Login_successful);
                        } else {
                            text = mContext.getString(R.string.login_password_error);
                        }
                    }

                    if (success) {
                        ViewUtil.displayMsgOnUI(mActivity, text, Style.INFO);
                    } else {
                        // Failures get a modal alert with a no-op OK button, while success only
                        // gets a crouton.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setTitle(text);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

                // Called last and regardless of mSilent, so the caller learns the result after any
                // message is shown.
                mOnSyncLoginRequest.onFullyFinished(success, errorCode);
            }
        });
    }

    protected void onNetworkError() {
        Util.runOnUiThread(mActivity, new Runnable() {
            @Override
            public void run() {

                if (mLoginDialog.isShowing()) {
                    mLoginDialog.dismiss();
                }
                // Unlike a login failure, no message is shown here, even when not silent; the
                // caller handles it.
                mOnSyncLoginRequest.onNetworkError();
            }
        });
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection conn) {
        super.onConfigureConnection(conn);
        com.pritelor.core.util.HttpRequest.setEventbaseUserAgent(conn);

        String sslPublicKey = mContext.getString(R.string.eb_endpoint_pin);
        // Pins the TLS connection to the public key held in the eb_endpoint_pin string resource.
        com.pritelor.core.util.HttpRequest.setupSslPinning(conn, sslPublicKey);
    }

}
