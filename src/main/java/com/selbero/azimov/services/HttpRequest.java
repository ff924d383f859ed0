package com.selbero.azimov.services;

import android.text.TextUtils;

import com.selbero.azimov.enums.NetworkPriority;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Base of the app's HTTP requests. A request is a {@link Task}: run it on the {@link HttpQueue}
 * (or on a thread of its own); subclasses give the URI and take part in each step of the exchange.
 */
public abstract class HttpRequest extends Task {

    private static final String TAG = HttpRequest.class.getSimpleName();

    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    private static final int READ_TIMEOUT_MS = 60 * 1000;

    /**
     * Event (product) id current when the request was created
     */
    protected String mPid;

    private final NetworkPriority mPriority;
    private int mResponseCode = -1;
    private String mErrorResponse;

    public HttpRequest() {
        this(NetworkPriority.NONE);
    }

    public HttpRequest(NetworkPriority priority) {
        mPriority = priority;
        mPid = Model.getPid();
    }

    /**
     * @return the URI to request
     */
    public abstract String uri();

    /**
     * Read the response (called for error responses as well; see {@link #errorResponse()}).
     */
    protected abstract void onRead(HttpURLConnection connection) throws IOException;

    public NetworkPriority getPriority() {
        return mPriority;
    }

    @Override
    public String getTaskKey() {
        return uri();
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            success = runRequest();
        } catch (Exception e) {
            Log.e(TAG, "run " + uri(), e);
            setErrorMessage(e.toString());
        }
        onFinish(success);
    }

    /**
     * Percent-encode the characters a URI may not hold (spaces, quotes, braces, non-ASCII), as the device's
     * HTTP stack does for the unencoded query strings of GET requests; escapes already present are kept.
     */
    static String quoteIllegalCharacters(String uri) throws IOException {
        StringBuilder quoted = new StringBuilder(uri.length());
        for (int i = 0; i < uri.length(); i = uri.offsetByCodePoints(i, 1)) {
            int ch = uri.codePointAt(i);
            if (ch == ' ') {
                quoted.append("%20");
            } else if (ch < ' ' || ch >= 127 || "\"<>{}|\\^`".indexOf(ch) >= 0) {
                quoted.append(URLEncoder.encode(new String(Character.toChars(ch)), "UTF-8"));
            } else {
                quoted.appendCodePoint(ch);
            }
        }
        return quoted.toString();
    }

    /**
     * Do the whole exchange with the server.
     *
     * @return true when the server answered with success and the response was read
     */
    protected boolean runRequest() {
        String uri = uri();
        if (TextUtils.isEmpty(uri)) {
            setErrorMessage("no uri");
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(quoteIllegalCharacters(uri)).openConnection();
            onConfigureConnection(connection);
            String method = writeMethod();
            Object body = null;
            if (method == null) {
                body = onWrite();
                method = body != null ? "POST" : "GET";
            } else if (!"GET".equals(method) && !"HEAD".equals(method)) {
                body = onWrite();
            }
            connection.setRequestMethod(method);
            onSendHeaders(connection);
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                write(connection, body);
            }

            mResponseCode = connection.getResponseCode();
            boolean codeOk = mResponseCode >= 200 && mResponseCode < 300;
            if (!codeOk) {
                String error = readStream(connection.getErrorStream());
                setErrorMessage(TextUtils.isEmpty(error) ? "HTTP " + mResponseCode : error);
            }
            if (onResponseCode(mResponseCode, connection)) {
                return codeOk;
            }
            if (!onReceiveHeaders(connection)) {
                return false;
            }
            if ("HEAD".equals(method)) {
                return codeOk;
            }
            onRead(connection);
            return codeOk && TextUtils.isEmpty(mErrorResponse);
        } catch (IOException e) {
            Log.e(TAG, "runRequest " + uri, e);
            setErrorMessage(e.toString());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Configure the connection before anything is sent.
     */
    protected void onConfigureConnection(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
    }

    /**
     * Set the request headers.
     *
     * @return unused by the base class
     */
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        return false;
    }

    /**
     * Check the response headers.
     *
     * @return false to stop the request as failed
     */
    protected boolean onReceiveHeaders(HttpURLConnection connection) throws IOException {
        return true;
    }

    /**
     * Called with the response code.
     *
     * @return true when the response has been fully handled (it is then not read)
     */
    protected boolean onResponseCode(int responseCode, HttpURLConnection connection) throws IOException {
        return false;
    }

    /**
     * @return the body to send: a String, byte[], a Map of form values, an HttpEntity, or null
     */
    protected Object onWrite() throws IOException {
        return null;
    }

    /**
     * @return the HTTP method; null (default) for POST when {@link #onWrite()} gives a body, GET otherwise
     */
    protected String writeMethod() {
        return null;
    }

    /**
     * Called on the worker thread once the request is over.
     */
    protected void onFinish(boolean success) {
    }

    /**
     * @return the error response (error body, or a description of the failure), empty/null on success
     */
    public String errorResponse() {
        return mErrorResponse;
    }

    protected void setErrorMessage(String errorMessage) {
        mErrorResponse = errorMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Read the whole response body as a string.
     */
    protected String readString(HttpURLConnection connection) throws IOException {
        return readStream(connection.getInputStream());
    }

    private static String readStream(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    private static void write(HttpURLConnection connection, Object body) throws IOException {
        byte[] bytes;
        if (body == null) {
            bytes = new byte[0];
        } else if (body instanceof byte[]) {
            bytes = (byte[]) body;
        } else if (body instanceof Map) {
            setContentTypeIfNone(connection, "application/x-www-form-urlencoded; charset=UTF-8");
            bytes = formEncode((Map<?, ?>) body).getBytes("UTF-8");
        } else if (body instanceof HttpEntity) {
            HttpEntity entity = (HttpEntity) body;
            Header contentType = entity.getContentType();
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType.getValue());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            entity.writeTo(output);
            bytes = output.toByteArray();
        } else {
            setContentTypeIfNone(connection, "application/x-www-form-urlencoded; charset=UTF-8");
            bytes = body.toString().getBytes("UTF-8");
        }
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream output = connection.getOutputStream();
        try {
            output.write(bytes);
        } finally {
            output.close();
        }
    }

    private static void setContentTypeIfNone(HttpURLConnection connection, String contentType) {
        if (connection.getRequestProperty("Content-Type") == null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
    }

    private static String formEncode(Map<?, ?> values) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString();
    }
}
