package com.selbero.azimov.services;

import com.selbero.azimov.model.XomoAPI;

import java.net.HttpURLConnection;

/**
 * Base of the requests made to the event content server (the Xomo api).
 */
public abstract class XomoApiHttpRequest extends HttpRequest {

    @Override
    protected void onConfigureConnection(HttpURLConnection connection) {
        super.onConfigureConnection(connection);
        connection.setRequestProperty("User-Agent", XomoAPI.USER_AGENT);
    }
}
