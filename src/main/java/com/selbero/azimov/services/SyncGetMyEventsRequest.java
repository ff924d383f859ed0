package com.selbero.azimov.services;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * GET of the user's events (R.string.API_myevents_url) with the user's web API token.
 */
public class SyncGetMyEventsRequest extends StringRequest {

    private final Context mContext;

    public SyncGetMyEventsRequest(Context context, String url, OnStringRequestListener listener) {
        super(url, listener);
        mContext = context.getApplicationContext();
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        connection.setRequestProperty("Authorization", Sync.getToken(mContext, mPid));
        connection.setRequestProperty("Accept", "application/json");
        return false;
    }
}
