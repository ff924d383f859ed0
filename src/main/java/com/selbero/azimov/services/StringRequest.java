package com.selbero.azimov.services;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * GET request for a text resource; the listener is called on the thread running the request.
 */
public class StringRequest extends HttpRequest {

    public interface OnStringRequestListener {
        void onSuccess(String response, String url);

        void onError(String message);
    }

    protected final String mUrl;
    protected OnStringRequestListener mListener;
    private String mResponse;

    public StringRequest(String url, OnStringRequestListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    public String uri() {
        return mUrl;
    }

    @Override
    protected String writeMethod() {
        return "GET";
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        if (TextUtils.isEmpty(errorResponse())) {
            mResponse = readString(connection);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if (mListener != null) {
            if (success) {
                mListener.onSuccess(mResponse, mUrl);
            } else {
                mListener.onError(errorResponse());
            }
        }
    }
}
