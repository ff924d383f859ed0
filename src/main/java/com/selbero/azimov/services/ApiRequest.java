/*
 * Configures one HTTP request through a chain of with... setters and then submits itself to a task
 * queue with startRequest. The setters only record state in fields, and the overridden hooks read
 * that state later. uri() builds the GET query, onWrite and getPost build the POST body,
 * onSendHeaders and onConfigureConnection add headers and pinning, and onResponseCode and onFinish
 * handle the result. getValues merges the caller's values, the version and the pid into one map,
 * which both the GET path and the POST path use. The JSON listeners wrap the caller's callback in
 * an OnStringListener that parses the response string.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.HttpMethod;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.listeners.BooleanRunnableInt;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic methods to send data to a HTTP URL.
 */
public class ApiRequest extends StringDownloader {

    private static final String TAG = ApiRequest.class.getSimpleName();

    /**
     * Context
     */
    protected Context mContext;
    /**
     * Map of request values
     */
    private Map<String, Object> mValues;
    /**
     * Post object
     */
    protected Object mPost;
    /**
     * Post string
     */
    private String mPostString;
    /**
     * Content/accept type
     */
    private boolean mRequestAsJSON = false;
    /**
     * Either JSON listener sets this, so that onSendHeaders asks for an application/json response;
     * a later withStringListener does not clear it.
     */
    private boolean mResponseAsJSON = false;
    /**
     * Include XOMO PID in requests
     */
    private boolean mWithPid = false;

    /**
     * Extra headers, applied last in onSendHeaders. A repeated key keeps only its latest value,
     * and a key such as Content-Type replaces the value set from the JSON flags.
     */
    private HashMap<String, String> mHeaders = new HashMap<>();
    /**
     * Version sent with the request
     */
    private String mVersion;
    /**
     * When set, the stored version is sent with the request, and a version found in a JSON object
     * response is saved back under this key.
     */
    private String mVersionPrefKey;
    /**
     * Names the version both in the outgoing values and in the parsed response object.
     */
    private String mVersionJSONKey = "version";
    /**
     * When set, onFinish stores the current UTC time in ISO form under this key after each
     * successful request.
     */
    private String mLastSuccessfulTimestampPrefKey;
    /**
     * Stays POST unless asGet is called; it decides whether the values go into the query string in
     * uri() or into the body in onWrite.
     */
    protected HttpMethod mHttpMethod = HttpMethod.POST;
    private JSONObject mJSONObject;
    private JSONArray mJSONArray;
    private boolean mCastArrayToObject = false;
    /**
     * Optional hook checked first in onResponseCode; when it returns true, the superclass handling
     * is skipped.
     */
    private BooleanRunnableInt mResponseCode;
    /**
     * Key of a wrapping object that the JSON listeners unwrap before delivering the result.
     */
    private String mRootObjectKey;
    /**
     * SSL public key to pin against
     */
    private String mSslPublicKey;

    /**
     * The queue to submit the requests on (default: HttpQueue)
     */
    private ApiRequestTaskQueue mTaskQueue = new DefaultApiRequestQueue();

    /**
     * Default task/queue
     */
    public static class DefaultApiRequestQueue implements ApiRequestTaskQueue {
        @Override
        public void enqueue(Task task) {
            HttpQueue.addTask(task);
        }
    }

    /**
     * Implement this to submit tasks to another queue
     */
    public interface ApiRequestTaskQueue {
        void enqueue(Task task);
    }

    /**
     * Interface to be called back when we a JSON Object response
     */
    public interface OnJsonObjectListener {
        void onJsonObjectReady(boolean success, @Nullable JSONObject response);
    }

    /**
     * Interface to be called back when we a JSON Array response
     */
    public interface OnJsonArrayListener {
        void onJsonArrayReady(boolean success, @Nullable JSONArray response);
    }

    /**
     * Allow callback when we get a response code
     */
    public interface OnResponseCodeListener {
        boolean onResponseCode(int responseCode);
    }

    /**
     * Constructor.
     *
     * @param context Context.
     * @param command Request URL.
     */
    protected ApiRequest(Context context, String command) {
        super(command);
        mContext = context;
    }

    public static ApiRequest with(Context context, String command) {
        return new ApiRequest(context, command);
    }

    public ApiRequest withStringListener(OnStringListener listener) {
        mOnStringListener = listener;
        return this;
    }

    /**
     * Installs a string listener that parses the body into a JSONObject and delivers it on the UI
     * thread. mCastArrayToObject, mRootObjectKey and the version keys are read when the response
     * arrives, so they may be set before or after this call. A later listener setter replaces this
     * one.
     */
    public ApiRequest withJsonObjectListener(final OnJsonObjectListener listener) {
        mResponseAsJSON = true;
        mOnStringListener = new OnStringListener() {

            @Override
            public void onStringReady(boolean success, String response, boolean onNewThread) {
                JSONObject jsonObject = null;
                // An empty or null body skips parsing, and the listener gets null with the success
                // flag unchanged.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // With casting on, a body of [{"a":1}] yields {"a":1}. An empty array []
                        // makes getJSONObject(0) throw, so success becomes false and the object
                        // stays null.
                        if (mCastArrayToObject && response.startsWith("[")) {
                            jsonObject = new JSONArray(response).getJSONObject(0);
                        } else {
                            jsonObject = new JSONObject(response);
                        }
                        // With key data, {"data":{"id":1}} becomes {"id":1}; if the key is absent,
                        // the whole object is kept.
                        if (mRootObjectKey != null && !TextUtils.isEmpty(mRootObjectKey) && jsonObject.has(mRootObjectKey)) {
                            jsonObject = jsonObject.getJSONObject(mRootObjectKey);
                        }

                        // Reads the version from the already unwrapped object, so that a later
                        // request built with withVersionPrefKey sends it back.
                        if (!TextUtils.isEmpty(mVersionPrefKey) && jsonObject.has(mVersionJSONKey)) {
                            try {
                                Prefs.getInstance().put(
                                        mVersionPrefKey,
                                        jsonObject.getString(mVersionJSONKey)
                                );
                            } catch (JSONException e) {
                                Log.e(TAG, "Error when parsing the " +
                                        "new version", e);
                                // A bad version value marks the call as failed, but the parsed
                                // object is still delivered.
                                success = false;
                            }
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Error when parsing JSON Object: " + response, e);
                        success = false;
                    }
                }

                if (listener != null) {
                    // The locals are copied to finals because the anonymous Runnable can only
                    // capture effectively final values.
                    final JSONObject finalJsonObject = jsonObject;
                    final boolean finalSuccess = success;
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onJsonObjectReady(finalSuccess, finalJsonObject);
                        }
                    });
                }
            }
        };
        return this;
    }

    /**
     * Works like the object variant but expects an array, taken from mRootObjectKey inside an
     * object when that key is set. It calls back on whatever thread delivers the string rather
     * than through Util.runOnUiThread, and it saves no version.
     */
    public ApiRequest withJsonArrayListener(final OnJsonArrayListener listener) {
        mResponseAsJSON = true;
        mOnStringListener = new OnStringListener() {

            @Override
            public void onStringReady(boolean success, String response, boolean onNewThread) {
                JSONArray jsonArray = null;
                if (!TextUtils.isEmpty(response)) {
                    try {
                        if (!TextUtils.isEmpty(mRootObjectKey)) {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing key or a non-array value throws, so success becomes false
                            // and null is passed on.
                            jsonArray = jsonObject.getJSONArray(mRootObjectKey);
                        } else {
                            jsonArray = new JSONArray(response);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error when parsing JSON Array: " + response, e);
                        success = false;
                    }
                }
                if (listener != null) {
                    listener.onJsonArrayReady(success, jsonArray);
                }
            }
        };
        return this;
    }

    public ApiRequest withVersion(String version) {
        mVersion = version;
        return this;
    }

    public ApiRequest withVersionPrefKey(String prefKey) {
        mVersionPrefKey = prefKey;
        // Loads the saved version at once. A withVersion call made afterwards replaces it, and a
        // missing stored value means no version is sent.
        mVersion = Prefs.getInstance().get(prefKey, null);
        return this;
    }

    public ApiRequest withLastSuccessfulTimestampPrefKey(String prefKey) {
        mLastSuccessfulTimestampPrefKey = prefKey;
        return this;
    }

    public ApiRequest withVersionJSONKey(String versionKey) {
        mVersionJSONKey = versionKey;
        return this;
    }

    public ApiRequest withValues(Map<String, Object> vs) {
        // Keeps the caller's map itself rather than a copy, so getValues later adds the version
        // and pid entries into that same map.
        mValues = vs;
        return this;
    }

    public ApiRequest withPostString(String postString) {
        // Used as the raw body only when the request is not JSON.
        mPostString = postString;
        return this;
    }

    public ApiRequest asGet() {
        mHttpMethod = HttpMethod.GET;
        return this;
    }

    @Deprecated
    public ApiRequest withoutXomoBasicAuth() {
        // Deprecated
        return this;
    }

    @Deprecated
    public ApiRequest withoutXomoTokenAuth() {
        // Deprecated
        return this;
    }

    public ApiRequest withPid() {
        mWithPid = true;
        return this;
    }

    public ApiRequest withRequestAsJSON() {
        mRequestAsJSON = true;
        return this;
    }

    public ApiRequest withJSONObject(JSONObject object) {
        // Also switches the body to JSON; getPost puts the values map into this same object.
        mRequestAsJSON = true;
        mJSONObject = object;
        return this;
    }

    public ApiRequest withJSONArray(JSONArray array) {
        // An array body takes precedence in getPost, and the values map is not sent with it.
        mRequestAsJSON = true;
        mJSONArray = array;
        return this;
    }

    public ApiRequest withHeader(String key, String value) {
        mHeaders.put(key, value);
        return this;
    }

    public ApiRequest withBasicAuth(String user, String password) {
        String authString = user + ":" + password;
        // The header value is "Basic " plus the base64 of user:password in the default charset;
        // NO_WRAP keeps it on one line, as a header requires.
        String basic = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
        String auth = "Basic " + basic;
        return withHeader("Authorization", auth);
    }

    public ApiRequest withSslPublicKeyPinning(String mSslPublicKey) {
        // Passed to setupSslPinning when the connection is configured; it stays null if this is
        // never called.
        this.mSslPublicKey = mSslPublicKey;
        return this;
    }

    public ApiRequest withRootObjectKey(String key) {
        mRootObjectKey = key;
        return this;
    }

    /**
     * Cast an array response to its first object
     */
    public ApiRequest withCastArrayToObject(boolean castArrayToObject) {
        mCastArrayToObject = castArrayToObject;
        return this;
    }

    /**
     * Set the queue to submit tasks to
     */
    public ApiRequest withTaskQueue(ApiRequestTaskQueue taskQueue) {
        mTaskQueue = taskQueue;
        return this;
    }

    /**
     * Listen to network response codes
     */
    public ApiRequest withOnResponseCode(BooleanRunnableInt onResponseCode) {
        mResponseCode = onResponseCode;
        return this;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection connection) throws IOException {
        super.onSendHeaders(connection);
        if (mRequestAsJSON) {
            connection.setRequestProperty("Content-Type", "application/json");
        }
        if (mResponseAsJSON) {
            connection.setRequestProperty("Accept", "application/json");
        }
        // These run after Content-Type and Accept, so a header given through withHeader with
        // either name replaces it.
        for (String key : mHeaders.keySet()) {
            connection.setRequestProperty(key, mHeaders.get(key));
        }
        return false;
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection connection) {
        super.onConfigureConnection(connection);
        com.pritelor.core.util.HttpRequest.setEventbaseUserAgent(connection);
        com.pritelor.core.util.HttpRequest.setupSslPinning(connection, mSslPublicKey);
    }

    public void startRequest() {
        // Submits this request as a task, which with the default queue means HttpQueue.addTask, so
        // every builder call must come before this one.
        mTaskQueue.enqueue(this);
    }

    @Override
    protected String writeMethod() {
        return mHttpMethod.name();
    }

    /**
     * Get the full and final list of values to be used in the request.
     *
     * @return Request values.
     */
    protected Map<String, Object> getValues() {
        // Mutates and returns the same map on each call; repeated calls only put the same version
        // and pid entries again.
        initValuesIfNull();

        // Add the version key
        if (!TextUtils.isEmpty(mVersion)) {
            mValues.put(mVersionJSONKey, mVersion);
        }

        if (mWithPid) {
            mValues.put("pid", mPid);
        }

        return mValues;
    }

    /**
     * Init the map of values if it's null.
     */
    private void initValuesIfNull() {
        if (mValues == null) {
            mValues = new HashMap<>();
        }
    }

    @Override
    public String uri() {
        // Our construction of URI is a bit nonstandard so let's override here
        String uri = null;
        // Returns null when mUri is empty.
        if (!TextUtils.isEmpty(mUri)) {
            uri = mUri;
            // Only GET carries the values in the URL; POST sends them in the body built by
            // getPost.
            if (mHttpMethod == HttpMethod.GET) {
                Map<String, Object> values = getValues();
                StringBuilder valueString = new StringBuilder();
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    // The first pair starts with ? unless mUri already contains one. For example,
                    // mUri /events with values {a=1, b=x y} gives /events?a=1&b=x%20y, in HashMap
                    // iteration order. Keys are not encoded, and a null value becomes the text
                    // null.
                    valueString
                            .append((valueString.length() == 0 && !mUri.contains("?") ? "?" : "&"))
                            .append(value.getKey())
                            .append("=")
                            .append(android.net.Uri.encode(String.valueOf(value.getValue())));
                }
                uri = uri + valueString;
            }
            Log.dev(TAG, "uri()=" + uri);
        }
        return uri;
    }

    @Override
    protected Object onWrite() throws IOException {
        // Any method other than POST falls back to the superclass body.
        if (mHttpMethod == HttpMethod.POST) {
            return getPost();
        } else {
            return super.onWrite();
        }
    }

    /**
     * Picks the body in this order: a JSON array as text; a JSON object, either the given one or a
     * new one, with every value put into it so that values win on equal keys; the post string; or
     * else the values map itself. The result is also kept in mPost.
     */
    protected Object getPost() {
        Map<String, Object> values = getValues();
        if (mRequestAsJSON) {
            if (mJSONArray != null) {
                mPost = mJSONArray.toString();
            } else {
                JSONObject request;
                if (mJSONObject != null) {
                    request = mJSONObject;
                } else {
                    request = new JSONObject();
                }
                try {
                    for (Map.Entry<String, Object> value : values.entrySet()) {
                        request.put(value.getKey(), value.getValue());
                    }

                } catch (JSONException e) {
                    // A failing put, such as one for a NaN number, stops the loop, but the entries
                    // already added are still sent.
                    Log.e(TAG, "onWrite", e);
                }
                mPost = request.toString();
            }
        } else if (mPostString != null) {
            mPost = mPostString;
        } else {
            mPost = values;
        }
        Log.dev(TAG, "getPost()=" + mPost);
        return mPost;
    }

    @Override
    protected boolean onResponseCode(int code, HttpURLConnection connection) throws IOException {
        boolean handled = false;
        if (mResponseCode != null) {
            // A true from the hook means the code was handled here, and the superclass never sees
            // it.
            handled = mResponseCode.run(code);
        }
        if (handled) {
            return true;
        } else {
            return super.onResponseCode(code, connection);
        }
    }

    @Override
    protected void onFinish(boolean success) {
        // Only a successful request records the time; a failure leaves the earlier value in place.
        if (success) {
            // Save the last successful timestamp
            if (!TextUtils.isEmpty(mLastSuccessfulTimestampPrefKey)) {
                Prefs.getInstance().put(mLastSuccessfulTimestampPrefKey,
                        DateUtil.DateBuilder.withDateNow().getUtcIsoString());
            }
        }
        super.onFinish(success);
    }
}
