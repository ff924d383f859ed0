package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashSet;

/**
 * Sends the user's favorite events (by original serial) to the favorites endpoint and adds the
 * events the server holds for the user: POST {"events": [...]} -> {"events": [...]}.
 */
public class SyncUserEventsRequest extends HttpRequest {

    private static final String TAG = SyncUserEventsRequest.class.getSimpleName();

    protected final Context mContext;
    protected final OnSyncUserEventsRequest mListener;

    public SyncUserEventsRequest(Context context, OnSyncUserEventsRequest listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public String uri() {
        return EbApiEndpoint.favorite_sync.getUrl();
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", Sync.getToken(mContext, mPid));
        return false;
    }

    @Override
    protected Object onWrite() throws IOException {
        JSONArray events = new JSONArray();
        String csv = EventFavorites.getActiveEventsSerialCSV();
        if (!TextUtils.isEmpty(csv)) {
            for (String serial : csv.split(",")) {
                events.put(getOriginalSerialFromSerial(Integer.parseInt(serial)));
            }
        }
        JSONObject body = new JSONObject();
        try {
            body.put("events", events);
        } catch (JSONException e) {
            Log.e(TAG, "onWrite", e);
        }
        return body.toString();
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        if (!TextUtils.isEmpty(errorResponse())) {
            return;
        }
        try {
            JSONArray events = new JSONObject(readString(connection)).optJSONArray("events");
            HashSet<Integer> newSerials = new HashSet<Integer>();
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    int serial = (int) getSerialFromOriginalSerial(events.getString(i));
                    if (serial > 0 && !EventFavorites.isFavorite(serial)) {
                        newSerials.add(serial);
                    }
                }
            }
            EventFavorites.addNewEvents(mContext, newSerials);
            onFullyFinished(true);
        } catch (JSONException e) {
            Log.e(TAG, "onRead", e);
            onFullyFinished(false);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if (!success) {
            onFullyFinished(false);
        }
    }

    protected void onFullyFinished(final boolean success) {
        if (mListener != null) {
            Util.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onFullyFinished(success);
                }
            });
        }
    }

    /**
     * @return the event's serial known to the server
     */
    protected String getOriginalSerialFromSerial(int serial) {
        return Event.getOriginalSerial_from_serial(serial);
    }

    /**
     * @return the event's serial in the event database, 0 when unknown
     */
    protected long getSerialFromOriginalSerial(String originalSerial) {
        Integer serial = Database.getDB().getInt(Event.TABLE_NAME, "serial", "original_serial = ?",
                new String[]{originalSerial}, null, null, null, 0);
        return serial;
    }
}
