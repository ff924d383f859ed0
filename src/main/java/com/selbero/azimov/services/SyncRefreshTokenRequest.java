package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Trades the refresh token for a new web API token: POST {"refresh", "pid"} to the authenticate
 * endpoint, which answers like a login. The listener gets (success, response code) on the worker thread.
 */
public class SyncRefreshTokenRequest extends XomoApiHttpRequest {

    private static final String TAG = SyncRefreshTokenRequest.class.getSimpleName();

    private final Context mContext;
    private final OnSyncFinishListener mOnSyncFinishListener;

    public static void run(Context context, OnSyncFinishListener onSyncFinishListener) {
        HttpQueue.addTask(new SyncRefreshTokenRequest(context, onSyncFinishListener));
    }

    public SyncRefreshTokenRequest(Context context, OnSyncFinishListener onSyncFinishListener) {
        mContext = context.getApplicationContext();
        mOnSyncFinishListener = onSyncFinishListener;
    }

    @Override
    public String uri() {
        return EbApiEndpoint.live_authenticate.getUrl();
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection connection) {
        super.onConfigureConnection(connection);
        com.pritelor.core.util.HttpRequest.setEventbaseUserAgent(connection);
        com.pritelor.core.util.HttpRequest.setupSslPinning(connection, mContext.getString(R.string.eb_endpoint_pin));
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        return false;
    }

    @Override
    protected Object onWrite() throws IOException {
        JSONObject request = new JSONObject();
        try {
            request.put("refresh", Sync.getSharedPrefs(mContext, mPid).getString(Sync.PREF_REFRESH_TOKEN, ""));
            request.put("pid", mPid);
        } catch (JSONException e) {
            Log.e(TAG, "onWrite", e);
        }
        return request.toString();
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        if (TextUtils.isEmpty(errorResponse())) {
            try {
                JSONObject json = new JSONObject(readString(connection));
                if (json.has("error_code")) {
                    setErrorMessage(json.toString());
                } else {
                    SyncLoginRequest.saveProfile(mContext, json, mPid, connection);
                }
            } catch (JSONException e) {
                Log.e(TAG, "onRead", e);
                setErrorMessage(e.toString());
            }
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if (mOnSyncFinishListener != null) {
            mOnSyncFinishListener.onFinish(success, getResponseCode());
        }
    }
}
