package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnStringListener;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads the text found at a URI and hands it to an {@link OnStringListener}
 * (called on the worker thread).
 */
public class StringDownloader extends XomoApiHttpRequest {

    protected String mUri;
    protected OnStringListener mOnStringListener;
    private String mResponse;

    public StringDownloader(String uri) {
        mUri = uri;
    }

    public StringDownloader(String uri, OnStringListener listener) {
        this(uri);
        mOnStringListener = listener;
    }

    @Override
    public String uri() {
        return mUri;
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

    /**
     * @return the text downloaded, null until the request succeeded
     */
    public String getResponse() {
        return mResponse;
    }

    @Override
    protected void onFinish(boolean success) {
        super.onFinish(success);
        if (mOnStringListener != null) {
            mOnStringListener.onStringReady(success, success ? mResponse : errorResponse(), true);
        }
    }
}
