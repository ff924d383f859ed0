package com.selbero.azimov.services;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HEAD request giving the validation headers of a remote resource.
 */
public class HttpHeadRequest extends HttpRequest {

    public static class HeadParams {
        public String eTag;
        public String lastModified;
        public long contentLength;
    }

    private final String mUri;
    private HeadParams mHeadParams;

    public HttpHeadRequest(String uri) {
        mUri = uri;
    }

    /**
     * Run a HEAD request on the current thread.
     *
     * @return the headers, or null when the request failed
     */
    public static HeadParams getHttpHead(String uri) {
        HttpHeadRequest request = new HttpHeadRequest(uri);
        return request.runRequest() ? request.mHeadParams : null;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
    protected String writeMethod() {
        return "HEAD";
    }

    @Override
    protected boolean onReceiveHeaders(HttpURLConnection connection) throws IOException {
        HeadParams params = new HeadParams();
        params.eTag = connection.getHeaderField("ETag");
        params.lastModified = connection.getHeaderField("Last-Modified");
        params.contentLength = connection.getContentLength();
        mHeadParams = params;
        return true;
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        // a HEAD response has no body
    }
}
