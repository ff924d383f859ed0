/*
 * Queues an authenticated request for the current user's registered sessions and reports the
 * outcome to an OnSyncFinishListener on the UI thread. run goes through reflect, which loads a
 * request class named in Settings (this class by default) and calls its static createRequest,
 * which adds a new instance to HttpQueue. A reply with no error response is logged, passed to the
 * parseSessions hook, and reported as true; an error response is reported as false. A failed
 * finish with status 401 refreshes the token once and then restarts the flow through reflect.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class SyncGetMyRegisteredEventSessions extends HttpRequest {

    protected static final String TAG = "com.selbero.azimov.services.SyncGetMyRegisteredEventSessions";
    public static final String PREF_USER_REGISTERED_SESSIONS = "PREF_USER_REGISTERED_SESSIONS";
    protected Context mContext;
    protected OnSyncFinishListener mOnFinishListener;
    protected final Activity mActivity;
    /**
     * Per-instance retry counter; onFinish acts only while it is 0, so one instance triggers at
     * most one token refresh.
     */
    private int attempts = 0;

    public static void run(Activity activity, OnSyncFinishListener onFinishListener) {

        reflect(activity, onFinishListener);

    }

    private static void reflect(Activity activity, OnSyncFinishListener onFinishListener) {
        try {
            // Reading the class name from Settings lets a configured subclass replace this
            // request; the default is this class.
            String configClass = Settings.getString("CONFIG_favorite_sync_getmyregisteredeventsessions_class", "com.selbero.azimov.services.SyncGetMyRegisteredEventSessions");
            Class<?> requestClass = Util.getClassFromString(configClass);
            // getDeclaredMethod ignores inherited methods, so the configured class must declare
            // its own static createRequest(Activity, OnSyncFinishListener); any failure is only
            // logged, nothing is queued and the listener is not called.
            Method createRequestMethod = requestClass.getDeclaredMethod("createRequest", Activity.class, OnSyncFinishListener.class);
            createRequestMethod.invoke(null, activity, onFinishListener);
        } catch (Exception e) {
            Log.e(TAG, "reflect", e);
        }
    }

    private static void createRequest(Activity activity, OnSyncFinishListener onFinishListener) {
        HttpQueue.addTask(new SyncGetMyRegisteredEventSessions(activity, onFinishListener));
    }

    public SyncGetMyRegisteredEventSessions(Activity activity, OnSyncFinishListener onFinishListener) {
        super();
        this.mContext = activity;
        this.mActivity = activity;
        this.mOnFinishListener = onFinishListener;
    }

    @Override
    protected String writeMethod() {
        return "GET";
    }

    @Override
    public String uri() {

        return Settings.getString("API_user_registered_sessions_url");

    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        super.onSendHeaders(conn);

        conn.setRequestProperty("Content-Type", "application/json");
        // The stored token from Sync is sent as the Authorization value; a 401 reply is handled in
        // onFinish by refreshing it.
        conn.setRequestProperty("Authorization", Sync.getToken(mContext));

        return false;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        // Only an empty errorResponse leads to reading the body and reporting true; otherwise the
        // body is skipped and the listener gets false.
        String errorResponse = errorResponse();

        if (TextUtils.isEmpty(errorResponse)) {
            String jsonString = readString(conn);
            android.util.Log.i(TAG + ".onRead()", jsonString);
            parseSessions(jsonString);
            onFullyFinished(true);
        } else {
            onFullyFinished(false);
        }

    }

    /**
     * Hook for subclasses; this class keeps nothing from the body beyond the log line.
     */
    protected void parseSessions(String jsonString) {

        // overridable
    }

    @Override
    protected void onFinish(boolean success) {
        // Success, or a failure after the first attempt, does nothing here; a non-401 first
        // failure only uses up the attempt.
        if (!success && attempts < 1) {
            attempts++;
            if (getResponseCode() == 401) { // Unauthorized - lets try to refresh
                // access token
                SyncRefreshTokenRequest.run(mActivity, new OnSyncFinishListener() {
                    @Override
                    public void onFinish(boolean success, int errorCode) {
                        // Results are dropped when the activity is null or finishing, so no retry
                        // or sign-in screen starts on it.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (success) {
                                        // Re-entering reflect builds a new request, which reads
                                        // the refreshed token when its headers are sent.
                                        reflect(mActivity, mOnFinishListener);
                                    } else if (errorCode == 401) {
                                        // Only a 401 from the refresh itself opens sign-in; other
                                        // refresh failures end without notifying the listener.
                                        mActivity.startActivity(new Intent(mActivity, AttendeeAuthentication_Activity.class));
                                    }
                                }

                            });
                        }
                    }
                });

            }
        }

    }

    /**
     * The listener always gets errorCode 0 from here, and nothing at all if the activity is gone
     * or finishing.
     */
    protected void onFullyFinished(final boolean success) {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mOnFinishListener.onFinish(success, 0);
                }
            });
        }
    }

    protected void onNetworkError() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

}
