package com.pritelor.core.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.SharedPrefs;
import com.pritelor.core.util.StringUtil;
import com.pritelor.core.util.Util;

import java.util.Date;

/**
 * The app's persistent preferences.
 * Global values live in one store, secrets (encryption keys) in an encrypted store,
 * and values that belong to the selected PID in a store per PID (see changePid).
 */
public final class Prefs {
    private static final String PREFS_NAME = "eb_prefs";
    private static final String SECURE_PREFS_NAME = "eb_secure_prefs";
    private static final String PID_PREFS_PREFIX = "eb_prefs_";

    // global
    private static final String UUID = "uuid";
    private static final String SELECTED_PID = "selected_pid";
    private static final String PID_REVISION = "pid_revision_";
    private static final String DOWNLOAD_RESUME_ETAG = "download_resume_etag_";
    private static final String PREVIOUS_APP_VERSION = "previous_app_version";
    private static final String PREVIOUS_CONFIGURATION = "previous_configuration";
    private static final String DEBUG_CONFIGURATION = "debug_configuration";
    private static final String DEBUG_MODE = "debug_mode";
    private static final String DEBUG_DATETIME = "debug_datetime";
    private static final String DEBUG_DISABLE_SSL_PINNING = "debug_disable_ssl_pinning";
    private static final String SHOW_COMING_SOON_PIDS = "show_coming_soon_pids";
    private static final String ASKED_FOR_RATING = "asked_for_rating";
    private static final String FIRST_RUN = "first_run";

    // secure
    private static final String PID_ENCRYPTION_KEY = "pid_encryption_key_";
    private static final String LOCAL_DB_ENCRYPTION_KEY = "local_db_encryption_key";
    private static final String MASTER_DB_ENCRYPTION_KEY = "master_db_encryption_key";

    // per pid
    private static final String MESSAGES_VERSION = "messages_version_";
    private static final String SYNC_TAGS = "sync_tags";
    private static final String HIDDEN_MATCHES = "hidden_matches";
    private static final String INTRO_SCREENS_PRESENTED = "intro_screens_presented";
    private static final String ADD_ALL_FAVORITES_TO_CALENDAR = "add_all_favorites_to_calendar";
    private static final String REMIND_ALL_FAVORITES_SECONDS = "remind_all_favorites_seconds";
    private static final String SCHEDULE_TIMESLIDER_HOUR_MIN = "schedule_timeslider_hour_min";
    private static final String SCHEDULE_TIMESLIDER_HOUR_MAX = "schedule_timeslider_hour_max";

    private static Prefs sInstance = null;

    public static Prefs sharedInstance() {
        return sInstance;
    }

    public static void initialize(@NonNull final Context context) {
        sInstance = new Prefs(context);
    }

    private final Context mContext;
    private final SharedPrefs mPrefs;
    private final SharedPrefs mSecurePrefs;
    private SharedPrefs mPidPrefs;

    private Prefs(final Context context) {
        mContext = context;
        mPrefs = new SharedPrefs(context, PREFS_NAME, false);
        mSecurePrefs = new SharedPrefs(context, SECURE_PREFS_NAME, true);
        changePid(getSelectedPid());
    }

    /**
     * point the PID specific preferences at the given PID
     * @param pid the selected PID, or null for none (the global store is used then)
     */
    public void changePid(@Nullable final String pid) {
        mPidPrefs = (pid == null) ? mPrefs : new SharedPrefs(mContext, PID_PREFS_PREFIX + pid, false);
    }

    /**
     * write pending changes to disk
     */
    public void stop() {
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().commit();
    }

// install

    @NonNull
    public String getUuid() {
        String uuid = mPrefs.get(UUID, (String) null);
        if (uuid == null) {
            uuid = StringUtil.uuid();
            mPrefs.put(UUID, uuid);
        }
        return uuid;
    }

    public void setFirstRun(@Nullable final Date date) {
        putDate(mPrefs, FIRST_RUN, date);
    }

    public void setAskedForRating(final boolean asked) {
        mPrefs.put(ASKED_FOR_RATING, asked);
    }

    @Nullable
    public String getPreviousAppVersion() {
        return mPrefs.get(PREVIOUS_APP_VERSION, (String) null);
    }

    public void setPreviousAppVersion(@Nullable final String version) {
        mPrefs.put(PREVIOUS_APP_VERSION, version);
    }

    @Nullable
    public String getPreviousConfiguration() {
        return mPrefs.get(PREVIOUS_CONFIGURATION, (String) null);
    }

    public void setPreviousConfiguration(@Nullable final String configuration) {
        mPrefs.put(PREVIOUS_CONFIGURATION, configuration);
    }

// pid and databases

    @Nullable
    public String getSelectedPid() {
        return mPrefs.get(SELECTED_PID, (String) null);
    }

    public void setSelectedPid(@Nullable final String pid) {
        mPrefs.put(SELECTED_PID, pid);
    }

    public int getPidRevision(@NonNull final EventbaseDB.Type type, @NonNull final String pid) {
        return mPrefs.get(PID_REVISION + type.getUid() + "_" + pid, 0);
    }

    public void setPidRevision(@NonNull final EventbaseDB.Type type, @NonNull final String pid, final int revision) {
        mPrefs.put(PID_REVISION + type.getUid() + "_" + pid, revision);
    }

    @Nullable
    public String getPidEncryptionKey(@NonNull final EventbaseDB.Type type, @NonNull final String pid) {
        return mSecurePrefs.get(PID_ENCRYPTION_KEY + type.getUid() + "_" + pid, (String) null);
    }

    public void setPidEncryptionKey(@NonNull final EventbaseDB.Type type, @NonNull final String pid, @Nullable final String key) {
        mSecurePrefs.put(PID_ENCRYPTION_KEY + type.getUid() + "_" + pid, key);
    }

    @Nullable
    public String getDownloadResumeEtagForDb(@NonNull final EventbaseDB.Type type) {
        return mPrefs.get(DOWNLOAD_RESUME_ETAG + type.getUid(), (String) null);
    }

    public void setDownloadResumeEtagForDb(@NonNull final EventbaseDB.Type type, @Nullable final String etag) {
        mPrefs.put(DOWNLOAD_RESUME_ETAG + type.getUid(), etag);
    }

    @Nullable
    public String getLocalDbEncryptionKey() {
        return mSecurePrefs.get(LOCAL_DB_ENCRYPTION_KEY, (String) null);
    }

    public void setLocalDbEncryptionKey(@Nullable final String key) {
        mSecurePrefs.put(LOCAL_DB_ENCRYPTION_KEY, key);
    }

    @Nullable
    public String getMasterDbEncryptionKey() {
        return mSecurePrefs.get(MASTER_DB_ENCRYPTION_KEY, (String) null);
    }

    public void setMasterDbEncryptionKey(@Nullable final String key) {
        mSecurePrefs.put(MASTER_DB_ENCRYPTION_KEY, key);
    }

// debug

    @Nullable
    public String getDebugConfiguration() {
        return mPrefs.get(DEBUG_CONFIGURATION, (String) null);
    }

    public boolean getDebugMode() {
        return mPrefs.get(DEBUG_MODE, false);
    }

    public void setDebugMode(final boolean debugMode) {
        mPrefs.put(DEBUG_MODE, debugMode);
    }

    public boolean getDebugModeOrBuild() {
        return getDebugMode() || Util.isDebugBuild();
    }

    @Nullable
    public Date getDebugDateTime() {
        return getDate(mPrefs, DEBUG_DATETIME);
    }

    public void setDebugDatetime(@Nullable final Date date) {
        putDate(mPrefs, DEBUG_DATETIME, date);
    }

    public boolean getDebugDisableSslPinning() {
        return mPrefs.get(DEBUG_DISABLE_SSL_PINNING, false);
    }

    public void setDebugDisableSslPinning(final boolean disable) {
        mPrefs.put(DEBUG_DISABLE_SSL_PINNING, disable);
    }

    public boolean getShowComingSoonPids() {
        return mPrefs.get(SHOW_COMING_SOON_PIDS, false);
    }

    public void setShowComingSoonPids(final boolean show) {
        mPrefs.put(SHOW_COMING_SOON_PIDS, show);
    }

// per pid

    @Nullable
    public String getMessagesVersion(@NonNull final String key) {
        return mPidPrefs.get(MESSAGES_VERSION + key, (String) null);
    }

    public void setMessagesVersion(@NonNull final String key, @Nullable final String version) {
        mPidPrefs.put(MESSAGES_VERSION + key, version);
    }

    @NonNull
    public String[] getSyncTags() {
        final String[] tags = mPidPrefs.getStringArray(SYNC_TAGS, null);
        return (tags == null) ? StringUtil.EMPTY_ARRAY : tags;
    }

    @Nullable
    public String[] getHiddenMatches() {
        return mPidPrefs.getStringArray(HIDDEN_MATCHES, null);
    }

    @Nullable
    public String[] getIntroScreensPresented() {
        return mPidPrefs.getStringArray(INTRO_SCREENS_PRESENTED, null);
    }

    public boolean getAddAllFavoritesToCalendar() {
        return mPidPrefs.get(ADD_ALL_FAVORITES_TO_CALENDAR, false);
    }

    public int getRemindAllFavoritesSeconds() {
        return mPidPrefs.get(REMIND_ALL_FAVORITES_SECONDS, 0);
    }

    public int getScheduleTimesliderHourMin() {
        return mPidPrefs.get(SCHEDULE_TIMESLIDER_HOUR_MIN, 0);
    }

    public int getScheduleTimesliderHourMax() {
        return mPidPrefs.get(SCHEDULE_TIMESLIDER_HOUR_MAX, 24);
    }

// helpers

    @Nullable
    private static Date getDate(@NonNull final SharedPrefs prefs, @NonNull final String id) {
        final long time = prefs.get(id, 0L);
        return (time == 0L) ? null : new Date(time);
    }

    private static void putDate(@NonNull final SharedPrefs prefs, @NonNull final String id, @Nullable final Date date) {
        if (date == null) {
            prefs.remove(id);
        } else {
            prefs.put(id, date.getTime());
        }
    }
}
