/*
 * Fetches the user's event context once a stored access token exists, refreshing an expired token
 * first. The static run decides whether to refresh, send at once, or open the attendee
 * authentication screen. reflect loads a class named in settings and calls its static
 * createRequest, which by default queues an instance of this class on HttpQueue. That instance
 * sends the token as Authorization and then reports failures back onto the activity's UI thread.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.selbero.azimov.AttendeeAuthentication_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

public class SyncGetUserEventContextRequest extends HttpRequest {

    protected static final String TAG = "com.selbero.azimov.services.SyncGetUserEventContextRequest";

    /**
     * Holds the same activity as mActivity and is the context used to look up the token when
     * headers are sent.
     */
    protected Context mContext;

    protected OnSyncFinishListener mOnFinishListener;

    private final Activity mActivity;

    /**
     * Nothing happens unless live_authenticate is enabled. A token with no connection also does
     * nothing. Without a token, the authentication screen opens only when authorization is
     * mandatory and a connection exists.
     */
    public static void run(final Activity activity, final OnSyncFinishListener onFinishListener) {
        if (EbApiEndpoint.live_authenticate.isEnabled()) {
            if (Sync.containsToken(activity)) {
                if (NetworkUtil.isInternetConnected(activity)) {
                    long tokenExpired = Sync.getTokenExpire(activity);
                    // Expiry is compared in wall-clock milliseconds, so an expiry of 1000 seen at
                    // time 1001 counts as expired and forces a refresh before the request.
                    if (System.currentTimeMillis() > tokenExpired) {
                        // access token is expired - try to refresh token
                        SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                            @Override
                            public void onFinish(final boolean success, final int errorCode) {
                                // The refresh reply can arrive after the activity has closed, so a
                                // missing or finishing activity skips the follow-up.
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (success) {
                                                reflect(activity, onFinishListener);
                                            } else if (errorCode == 401 && Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                                                activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                                            }
                                        }

                                    });
                                }
                            }
                        });
                    } else {
                        reflect(activity, onFinishListener);
                    }
                }
            } else {
                if (Settings.getBoolean("CONFIG_authorize_mandatory", false)) {
                    if (NetworkUtil.internetConnectedOrCrouton(activity)) {
                        activity.startActivity(new Intent(activity, AttendeeAuthentication_Activity.class));
                    }

                }
            }
        }

    }

    /**
     * getDeclaredMethod is called with a null receiver, so the configured class must declare a
     * static createRequest taking exactly Activity and OnSyncFinishListener. Any lookup or
     * invocation failure is only logged.
     */
    private static void reflect(Activity activity, OnSyncFinishListener onFinishListener) {
        try {
            String configFavoriteSyncClassGetUserEventContext = Settings.getString("CONFIG_favorite_sync_getusereventcontext_class", "com.selbero.azimov.services.SyncGetUserEventContextRequest");
            Class<?> SyncLoginRequestClass = Util.getClassFromString(configFavoriteSyncClassGetUserEventContext);
            Method syncLoginRequest_createRequest = SyncLoginRequestClass.getDeclaredMethod("createRequest", Activity.class, OnSyncFinishListener.class);
            syncLoginRequest_createRequest.invoke(null, activity, onFinishListener);
        } catch (Exception e) {
            Log.e(TAG, "reflect", e);
        }
    }

    private static void createRequest(Activity activity, OnSyncFinishListener onFinishListener) {
        HttpQueue.addTask(new SyncGetUserEventContextRequest(activity, onFinishListener));
    }

    public SyncGetUserEventContextRequest(Activity activity, OnSyncFinishListener onFinishListener) {
        super();
        this.mContext = activity;
        mActivity = activity;
        mOnFinishListener = onFinishListener;
    }

    @Override
    public String uri() {
        // No default is passed, so the URL comes entirely from settings.
        return Settings.getString("API_user_event_context_url");
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        super.onSendHeaders(conn);
        conn.setRequestProperty("Content-Type", "application/json");
        // mPid, inherited from HttpRequest, is passed with the context to pick the stored token
        // sent.
        conn.setRequestProperty("Authorization", Sync.getToken(mContext, mPid));
        return false;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        String errorResponse = errorResponse();

        // An empty error response is taken as success and the body is read and logged; otherwise
        // the request ends as unsuccessful.
        if (TextUtils.isEmpty(errorResponse)) {
            String jsonString = readString(conn);
            android.util.Log.i(TAG + ".onRead()", jsonString);
        } else {
            onFullyFinished(false);
        }

    }

    @Override
    protected void onFinish(boolean success) {
        if (!success) {
            // Only 401 is routed as an authorization failure; every other unsuccessful result goes
            // to onNetworkError.
            if (getResponseCode() == 401){
                onFullyFinished(false);
            }else{
                onNetworkError();
            }
        }

    }

    protected void onFullyFinished(final boolean success) {
        // Posting only while the activity is alive and not finishing avoids touching a screen that
        // is being torn down.
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
