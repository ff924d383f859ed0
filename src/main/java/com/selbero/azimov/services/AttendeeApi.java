package com.selbero.azimov.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnFinishResultListener;
import com.selbero.azimov.interfaces.OnSocialNetworkProfileListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeCategory;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Profile;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The signed-in attendee: login and logout, profile, badge activation, the attendee database
 * (downloaded per event and attached to the event database as "attendees") and the sync of all user data.
 * The concrete class (how the user authenticates) is named by the setting CONFIG_class_attendee_api.
 */
public abstract class AttendeeApi {

    private static final String TAG = AttendeeApi.class.getSimpleName();

    private static final String ATTENDEES_DB_ALIAS = "attendees";
    private static final String ATTENDEES_DB_SUFFIX = "_attendees.sqlite";
    private static final String PREF_ATTENDEE_DB_VERSION = "PREF_ATTENDEE_DB_VERSION";
    private static final String PREF_QR_CODE = "pref_qr_code";

    private static AttendeeApi sInstance;

    /**
     * Event the api was created for
     */
    protected String mPid = Model.getPid();

    /**
     * Posted on the bus once the user has logged in
     */
    public static class OnAttendeeLogin {
    }

    /**
     * Posted on the bus once the user has logged out
     */
    public static class OnAttendeeLogout {
    }

    /**
     * Posted on the bus once the user's profile has been updated on the server
     */
    public static class OnAttendeeProfileUpdated {
    }

    /**
     * Posted on the bus once the attendee database is downloaded and attached
     */
    public static class OnAttendeeDbReady {
    }

    /**
     * Posted on the bus once the user's badge has been activated
     */
    public static class OnAttendeeBadgeActivated {
    }

    /**
     * Told how a login ended
     */
    public interface OnAttendeeActivatedListener {
        void onAttendeeActivated(boolean profileJustCreated);

        void onFail();

        void onCancel();
    }

    public static synchronized AttendeeApi getInstance() {
        if (sInstance == null) {
            try {
                Class<?> clz = Util.getClassFromSettings("CONFIG_class_attendee_api", AttendeeApiWithUsernamePassword.class);
                sInstance = (AttendeeApi) clz.newInstance();
            } catch (Exception e) {
                Log.e(TAG, "getInstance", e);
                sInstance = new AttendeeApiWithUsernamePassword();
            }
        }
        return sInstance;
    }

    public static synchronized void clearInstance() {
        sInstance = null;
    }

    /**
     * @return true when the guide may only be used logged in
     */
    public static boolean needsLoginOnAppStart(Activity activity) {
        return activity.getResources().getBoolean(R.bool.needs_login_on_app_start);
    }

    // ---------------------------------------------------------------------------------------------
    // what the concrete apis define

    /**
     * Let the user authenticate; the listener gets true/false, or null when the user cancelled.
     */
    public abstract void authenticate(FragmentActivity activity, OnFinishListener onFinishListener);

    /**
     * @param isRecover true when stored credentials may be used
     */
    public void authenticate(FragmentActivity activity, boolean isRecover, OnFinishListener onFinishListener) {
        authenticate(activity, onFinishListener);
    }

    /**
     * Fill the profile of a new user (nothing to import by default).
     */
    protected void importProfile(Activity activity, OnFinishListener onFinishListener) {
        getOnSocialNetworkProfileListener(activity, onFinishListener)
                .onSocialNetworkProfileSuccess(new HashMap<String, String>());
    }

    /**
     * @return the text of the "profile created" popup, null for no popup
     */
    protected abstract String getProfileCreatedPopupSubtitle(Activity activity);

    /**
     * @return true when the attendee database must be downloaded as part of the login
     */
    protected boolean requiresDbPresentForLogin() {
        return true;
    }

    /**
     * @return a listener sending an imported profile to the server
     */
    protected OnSocialNetworkProfileListener getOnSocialNetworkProfileListener(final Activity activity,
                                                                               final OnFinishListener onFinishListener) {
        return new OnSocialNetworkProfileListener() {
            @Override
            public void onSocialNetworkProfileSuccess(Map<String, String> profile) {
                updateAttendeeProfile(activity, profile, null, hasAttendeeListPermission(activity), onFinishListener);
            }

            @Override
            public void onSocialNetworkProfileFail(String message) {
                Log.w(TAG, "profile import failed: " + message);
                onFinishListener.onFinish(false);
            }

            @Override
            public void onSocialNetworkProfileCancel() {
                onFinishListener.onFinish(null);
            }
        };
    }

    // ---------------------------------------------------------------------------------------------
    // login / logout

    public boolean isLoggedIn(Context context) {
        return Sync.containsToken(context);
    }

    public void login(FragmentActivity activity, OnAttendeeActivatedListener listener) {
        login(activity, listener, true);
    }

    /**
     * Authenticate the user, then create the profile of a new user and get the attendee database.
     */
    public void login(final FragmentActivity activity, final OnAttendeeActivatedListener listener, boolean isRecover) {
        authenticate(activity, isRecover, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success == null) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                } else if (!success) {
                    if (listener != null) {
                        listener.onFail();
                    }
                } else {
                    onLoggedIn(activity, listener);
                }
            }
        });
    }

    private void onLoggedIn(final FragmentActivity activity, final OnAttendeeActivatedListener listener) {
        BusProvider.getInstance().post(new OnAttendeeLogin());
        syncAllUserData(activity);

        final Runnable activate = new Runnable() {
            @Override
            public void run() {
                if (hasProfileCreated(activity)) {
                    if (listener != null) {
                        listener.onAttendeeActivated(false);
                    }
                    return;
                }
                importProfile(activity, new OnFinishListener() {
                    @Override
                    public void onFinish(Boolean success) {
                        boolean created = success != null && success;
                        if (created) {
                            showProfileCreatedPopup(activity);
                        }
                        if (listener != null) {
                            listener.onAttendeeActivated(created);
                        }
                    }
                });
            }
        };

        if (requiresDbPresentForLogin() && hasAttendeeListPermission(activity)) {
            sync(activity, new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    if (success != null && success) {
                        BusProvider.getInstance().post(new OnAttendeeDbReady());
                    }
                    activate.run();
                }
            });
        } else {
            activate.run();
        }
    }

    private void showProfileCreatedPopup(final Activity activity) {
        final String subtitle = getProfileCreatedPopupSubtitle(activity);
        if (!TextUtils.isEmpty(subtitle)) {
            Util.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(subtitle)
                            .setPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Log the user out of the event: the server session ends and the user's token, profile and
     * attendee database are dropped.
     */
    public void logout(Context context) {
        Context appContext = context.getApplicationContext();
        String token = Sync.getToken(appContext);
        if (!TextUtils.isEmpty(token)) {
            EbApiRequest.with(appContext, EbApiEndpoint.live_logout)
                    .withHeader("Authorization", token)
                    .withPid()
                    .startRequest();
        }
        detachDB(appContext);
        FileUtil.delete(getDbFile(appContext));
        Prefs.getInstance().remove(PREF_ATTENDEE_DB_VERSION);
        Sync.clear(appContext);
        EbApiRequest.saveEbApiHmacKey(null);
        BusProvider.getInstance().post(new OnAttendeeLogout());
    }

    // ---------------------------------------------------------------------------------------------
    // user

    public int getCurrentAttendeeId(Context context) {
        return (int) Sync.getUserId(context, null);
    }

    /**
     * @return the user's entry of the attendee database, null when not logged in or not listed
     */
    public Attendee getCurrentAttendee(Context context) {
        if (!isLoggedIn(context) || !attachDB(context, false)) {
            return null;
        }
        Attendee attendee = new Attendee(getCurrentAttendeeId(context));
        return attendee.exist() ? attendee : null;
    }

    public boolean isCurrentAttendee(DataObject dataObject) {
        Context context = Controller.getContext();
        return dataObject instanceof Attendee && isLoggedIn(context)
                && dataObject.serial() == getCurrentAttendeeId(context);
    }

    /**
     * @return the name and pictures of the signed-in user
     */
    public Profile getProfile() {
        Context context = Controller.getContext();
        String fullName = Sync.getExtPreferences().get("external_user_profile_name", null);
        if (TextUtils.isEmpty(fullName)) {
            String firstName = Sync.getUserData(context, "first_name");
            String lastName = Sync.getUserData(context, "last_name");
            fullName = TextUtils.join(" ", new String[]{firstName == null ? "" : firstName,
                    lastName == null ? "" : lastName}).trim();
        }
        return new Profile(fullName,
                Sync.getExtPreferences().get("external_user_picture_url", null),
                Sync.getExtPreferences().get("external_user_picture_big_url", null));
    }

    public boolean hasProfileCreated(Context context) {
        return Sync.hasProfile(context);
    }

    public boolean hasAttendeeListPermission(Context context) {
        return Restrictions.getInstance().isAllowed(context, Restrictions.Permission.attendee_list);
    }

    public boolean hasAttendeeListOptOut(Context context) {
        return Sync.hasAttendeeListOptOut(context);
    }

    public boolean isActivated(Context context) {
        return isLoggedIn(context) && !needsBadgeActivation(context);
    }

    // ---------------------------------------------------------------------------------------------
    // profile

    public void updateAttendeeProfile(Activity activity, Map<String, String> values, AttendeeCategory category,
                                      OnFinishListener onFinishListener) {
        updateAttendeeProfile(activity, values, category, hasAttendeeListPermission(activity), onFinishListener);
    }

    /**
     * Send profile values to the server.
     *
     * @param syncDb download the attendee database again once updated
     */
    public void updateAttendeeProfile(Activity activity, Map<String, String> values, AttendeeCategory category,
                                      boolean syncDb, OnFinishListener onFinishListener) {
        JSONObject data = new JSONObject();
        try {
            for (Map.Entry<String, String> value : values.entrySet()) {
                data.put(value.getKey(), value.getValue());
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateAttendeeProfile", e);
        }
        submitProfileUpdate(syncDb, onFinishListener, category, data);
    }

    /**
     * POST {"data": {...}, "category": serial} to the profile update endpoint; on success the values are
     * kept as the user's data.
     */
    public void submitProfileUpdate(final boolean syncDb, final OnFinishListener onFinishListener,
                                    AttendeeCategory category, final JSONObject data) {
        final Context context = Controller.getContext();
        JSONObject body = new JSONObject();
        try {
            body.put("data", data);
            if (category != null) {
                body.put("category", category.serial());
            }
        } catch (JSONException e) {
            Log.e(TAG, "submitProfileUpdate", e);
        }
        EbApiRequest.with(context, EbApiEndpoint.profile_update)
                .withJSONObject(body)
                .withPid()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject response) {
                        if (success) {
                            Iterator<String> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Sync.setUserData(key, data.opt(key) == null ? null : data.opt(key).toString());
                            }
                            Sync.setHasProfile(context, true);
                            BusProvider.getInstance().post(new OnAttendeeProfileUpdated());
                            if (syncDb && hasAttendeeListPermission(context)) {
                                sync(context, new OnFinishListener() {
                                    @Override
                                    public void onFinish(Boolean synced) {
                                        if (synced != null && synced) {
                                            BusProvider.getInstance().post(new OnAttendeeDbReady());
                                        }
                                    }
                                });
                            }
                        }
                        if (onFinishListener != null) {
                            onFinishListener.onFinish(success);
                        }
                    }
                })
                .startRequest();
    }

    public void optInAttendeeList(Activity activity, OnFinishListener onFinishListener) {
        setAttendeeListOptOut(activity, false, onFinishListener);
    }

    public void optOutAttendeeList(Activity activity, OnFinishListener onFinishListener) {
        setAttendeeListOptOut(activity, true, onFinishListener);
    }

    private void setAttendeeListOptOut(final Activity activity, final boolean optOut,
                                       final OnFinishListener onFinishListener) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("profile_visible", optOut ? "0" : "1");
        updateAttendeeProfile(activity, values, null, true, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null && success) {
                    Sync.setHasAttendeeListOptOut(activity, optOut);
                }
                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        });
    }

    /**
     * Import the user's profile from a social network and send it to the server.
     */
    public void importProfileFromSocialNetwork(Activity activity, SocialNetwork socialNetwork,
                                               OnFinishListener onFinishListener) {
        OnSocialNetworkProfileListener listener = getOnSocialNetworkProfileListener(activity, onFinishListener);
        if (socialNetwork == SocialNetwork.FACEBOOK) {
            FacebookApi.getInstance().getFacebookProfile(activity, listener);
        } else {
            LinkedIn.getLinkedInProfile(activity, listener);
        }
    }

    /**
     * Use the user's picture of a social network as profile picture.
     */
    public void importPhoto(final Activity activity, SocialNetwork socialNetwork, final OnFinishListener onFinishListener) {
        if (socialNetwork == SocialNetwork.FACEBOOK) {
            FacebookApi.getInstance().importPictureUrl(activity, new OnFinishResultListener<Pair<String, String>>() {
                @Override
                public void onFinish(Boolean success, Pair<String, String> pictureUrls) {
                    if (success != null && success && pictureUrls != null) {
                        setPhoto(activity, pictureUrls.first, pictureUrls.second, onFinishListener);
                    } else {
                        onFinishListener.onFinish(success);
                    }
                }
            });
        } else {
            LinkedIn.getLinkedInProfile(activity, new OnSocialNetworkProfileListener() {
                @Override
                public void onSocialNetworkProfileSuccess(Map<String, String> profile) {
                    setPhoto(activity, profile.get("picture_url"), profile.get("picture_big_url"), onFinishListener);
                }

                @Override
                public void onSocialNetworkProfileFail(String message) {
                    onFinishListener.onFinish(false);
                }

                @Override
                public void onSocialNetworkProfileCancel() {
                    onFinishListener.onFinish(null);
                }
            });
        }
    }

    public void removePhoto(Activity activity, OnFinishListener onFinishListener) {
        setPhoto(activity, "", "", onFinishListener);
    }

    private void setPhoto(final Activity activity, final String pictureUrl, final String pictureBigUrl,
                          final OnFinishListener onFinishListener) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("picture_url", pictureUrl);
        values.put("picture_big_url", pictureBigUrl);
        updateAttendeeProfile(activity, values, null, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null && success) {
                    Sync.getExtPreferences().put("external_user_picture_url", pictureUrl);
                    Sync.getExtPreferences().put("external_user_picture_big_url", pictureBigUrl);
                }
                onFinishListener.onFinish(success);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // badge

    /**
     * @return true when the event links badges to accounts and the user's badge is not linked yet
     */
    public boolean needsBadgeActivation(Context context) {
        return isLoggedIn(context) && EbApiEndpoint.badge_link.isEnabled()
                && TextUtils.isEmpty(Sync.getSharedPrefs(context, null).getString(PREF_QR_CODE, null));
    }

    /**
     * Ask the user for the badge code and link the badge to the account; the listener gets null when
     * the user cancels.
     */
    public void activateBadge(final FragmentActivity activity, final OnFinishListener onFinishListener) {
        Util.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                final EditText badgeCode = new EditText(activity);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.attendee_my_profile_activate_badge)
                        .setView(badgeCode)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onFinishListener.onFinish(null);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onFinishListener.onFinish(null);
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                linkBadge(activity, badgeCode.getText().toString().trim(), onFinishListener);
                            }
                        })
                        .create()
                        .show();
            }
        });
    }

    private void linkBadge(final Context context, String badgeCode, final OnFinishListener onFinishListener) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("badge_code", badgeCode);
        EbApiRequest.with(context, EbApiEndpoint.badge_link)
                .withValues(values)
                .withPid()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject response) {
                        String qrCode = response == null ? null : response.optString("qr_code", null);
                        boolean activated = success && !TextUtils.isEmpty(qrCode);
                        if (activated) {
                            Sync.getSharedPrefs(context, null).edit().putString(PREF_QR_CODE, qrCode).apply();
                            BusProvider.getInstance().post(new OnAttendeeBadgeActivated());
                        }
                        onFinishListener.onFinish(activated);
                    }
                })
                .startRequest();
    }

    // ---------------------------------------------------------------------------------------------
    // attendee database

    private File getDbFile(Context context) {
        return new File(Database.getDatabaseFolder(context), Model.getPid() + ATTENDEES_DB_SUFFIX);
    }

    public boolean isDBPresent(Context context) {
        File file = getDbFile(context);
        return file.exists() && file.length() > 0;
    }

    public long getDbSize(Context context) {
        return getDbFile(context).length();
    }

    /**
     * @return the version of the attendee database, empty when there is none
     */
    public String getCurrentDBVersion(Context context) {
        return isDBPresent(context) ? Prefs.getInstance().get(PREF_ATTENDEE_DB_VERSION, "") : "";
    }

    /**
     * Attach the attendee database to the event database as "attendees".
     *
     * @param force attach again even if attached
     * @return true when attached
     */
    public boolean attachDB(Context context, boolean force) {
        if (!isDBPresent(context)) {
            return false;
        }
        SqliteDB db = Database.getDB(context);
        if (db == null) {
            return false;
        }
        boolean attached = SqliteDB.isDatabaseAttached(db, ATTENDEES_DB_ALIAS, null);
        if (attached && !force) {
            return true;
        }
        try {
            if (attached) {
                db.execSQL("DETACH DATABASE " + ATTENDEES_DB_ALIAS);
            }
            db.execSQL("ATTACH DATABASE '" + getDbFile(context).getAbsolutePath().replace("'", "''")
                    + "' AS " + ATTENDEES_DB_ALIAS);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "attachDB", e);
            return false;
        }
    }

    private void detachDB(Context context) {
        if (Database.isDBOpened()) {
            SqliteDB db = Database.getDB(context);
            if (SqliteDB.isDatabaseAttached(db, ATTENDEES_DB_ALIAS, null)) {
                db.execSQL("DETACH DATABASE " + ATTENDEES_DB_ALIAS);
            }
        }
    }

    /**
     * @return true when the table exists in the attached database of that alias
     */
    public boolean tableExists(Context context, String dbAlias, String table) {
        return attachDB(context, false) && SqliteDB.tableExists(Database.getDB(context), dbAlias + "." + table);
    }

    /**
     * Bring the attendee database up to date: GET the get-updates endpoint with the local version; it
     * answers {"content": url of the new database file or empty when up to date, "version"}.
     */
    public void sync(Context context, final OnFinishListener onFinishListener) {
        final Context appContext = context.getApplicationContext();
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("version", getCurrentDBVersion(appContext));
        EbApiRequest.with(appContext, EbApiEndpoint.attendee_list_get_updates)
                .asGet()
                .withValues(values)
                .withPid()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject response) {
                        if (!success || response == null) {
                            finishSync(onFinishListener, false);
                            return;
                        }
                        String content = response.optString("content", null);
                        if (TextUtils.isEmpty(content)) {
                            finishSync(onFinishListener, isDBPresent(appContext));
                            return;
                        }
                        downloadDb(appContext, content, response.optString("version", ""), onFinishListener);
                    }
                })
                .startRequest();
    }

    private void downloadDb(final Context context, String url, final String version, final OnFinishListener onFinishListener) {
        final File temp = new File(getDbFile(context).getAbsolutePath() + ".temp");
        FileDownloader.deleteFileAndHeader(temp.getAbsolutePath());
        FileDownloader downloader = new FileDownloader(temp, url, null, true, false, null);
        downloader.setSendValidationHeader(false);
        downloader.setOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                boolean installed = success != null && success && installDb(context, temp, version);
                FileDownloader.deleteFileAndHeader(temp.getAbsolutePath());
                finishSync(onFinishListener, installed);
            }
        });
        HttpQueue.addTask(downloader);
    }

    private boolean installDb(Context context, File downloaded, String version) {
        if (!Database.isDbValid(downloaded)) {
            Log.e(TAG, "downloaded attendee database is not valid");
            return false;
        }
        detachDB(context);
        File file = getDbFile(context);
        file.delete();
        if (!downloaded.renameTo(file)) {
            return false;
        }
        Prefs.getInstance().put(PREF_ATTENDEE_DB_VERSION, version);
        return attachDB(context, true);
    }

    private static void finishSync(OnFinishListener onFinishListener, boolean success) {
        if (onFinishListener != null) {
            onFinishListener.onFinish(success);
        }
    }

    /**
     * Sync all the user's data with the server (favorites, notes, feedback, messages, leads).
     */
    public void syncAllUserData(Activity activity) {
        if (!isLoggedIn(activity)) {
            return;
        }
        FavoriteSyncApi.getInstance().syncFavorites(activity, null);
        NoteSyncApi.getInstance().syncNotes(activity, null);
        FeedbackSyncApi.getInstance().sync(activity, null);
        AttendeeMessagingApi.getInstance().syncDirectMessages(activity);
        if (LeadGenerationApi.hasCurrentAttendeeLeadGenPermission(activity)) {
            LeadSyncApi.getInstance().syncLeads();
        }
    }
}
