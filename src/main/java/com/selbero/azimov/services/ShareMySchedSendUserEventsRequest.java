package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnSyncFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send all local user events to share my schedule server
 */
@Deprecated
public class ShareMySchedSendUserEventsRequest extends SyncUserEventsRequest {

    /**
     * Static method to launch the request in an app specific way
     *
     * @param activity Context
     * @param listener Listener
     */
    public static void run(final Activity activity, final OnSyncUserEventsRequest listener) {
        // Without the live_authenticate endpoint or a stored token, this returns without calling
        // the listener.
        if (EbApiEndpoint.live_authenticate.isEnabled() && Sync.containsToken(activity)) {
            // If the app provides a token flow among the endpoints
            if (NetworkUtil.isInternetConnected(activity)) {

                // Check if the token is invalid and get a new one, if it is
                // Get the timestamp for when the token expires
                long expires = Sync.getTokenExpire(activity);
                // The expiry is compared with currentTimeMillis, so it is stored in milliseconds.
                // An expired token is refreshed before the request is queued.
                if (System.currentTimeMillis() > expires) {
                    // Refresh the token
                    SyncRefreshTokenRequest.run(activity, new OnSyncFinishListener() {
                        @Override
                        public void onFinish(boolean success, int errorCode) {
                            // If the refresh fails, no request is made and the listener is not
                            // notified.
                            if (success) {
                                createRequest(activity, listener);
                            }
                        }
                    });
                } else {
                    createRequest(activity, listener);
                }
            } else if (listener != null) {
                listener.onNetworkError();
            }
        }
    }

    /**
     * Create and run the request
     *
     * @param activity Context
     * @param listener Listener
     */
    public static void createRequest(Activity activity, final OnSyncUserEventsRequest listener) {
        // Queued on HttpQueue rather than run on the caller's thread.
        HttpQueue.addTask(new ShareMySchedSendUserEventsRequest(activity, listener));
    }

    /**
     * Create a new ShareMySchedSendUserEventsRequest object
     *
     * @param context  Context
     * @param listener Listener
     */
    public ShareMySchedSendUserEventsRequest(Context context, OnSyncUserEventsRequest listener) {
        super(context, listener);
    }

    /**
     * Handle the success or failure of the request
     *
     * @param connection HttpURLConnection
     * @throws IOException
     */
    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        // Only with favourite syncing enabled does the parent process the response body. Otherwise
        // only the status is checked.
        if(Settings.getBoolean("CONFIG_share_my_schedule_sync_favs", false))
            super.onRead(connection);
        else {
            String jsonResult = readString(connection);
            try {
                JSONObject jsonObject = new JSONObject(jsonResult);
                // Only the exact status "success" counts. A missing status throws and is reported
                // as failure.
                boolean success = jsonObject.getString("status").equals("success");

                onFullyFinished(success);
            } catch (JSONException e) {
                Log.e("SyncUserEventsRequest", "onRead", e);
                onFullyFinished(false);
            }
        }

    }

    /**
     * Override how we handle the serial's that map to scheduled events
     */
    @Override
    protected String getOriginalSerialFromSerial(int serial) {
        // Serials are sent unchanged as decimal text, e.g. 42 gives "42".
        return String.valueOf(serial);
    }

    @Override
    protected long getSerialFromOriginalSerial(String orig_serial) {
        // The inverse of getOriginalSerialFromSerial. Text that is not a number throws
        // NumberFormatException.
        return Long.parseLong(orig_serial);
    }

}
