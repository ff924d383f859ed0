package com.selbero.azimov.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading of JSON feeds.
 */
public final class JsonUtil {

    private static final String TAG = JsonUtil.class.getSimpleName();

    private JsonUtil() {
    }

    /**
     * Told of the progress of a JSON feed load (on the main thread).
     */
    public interface OnJsonFeedListener {
        void onJsonFeedLoadStarted();

        void onJsonFeedLoadFinished(JSONObject json);

        void onJsonFeedLoadFailed();
    }

    /**
     * @return a task loading the JSON object found at the URL given to execute()
     */
    public static AsyncTask<String, Void, JSONObject> makeLoadJsonFeedAsyncTask(final OnJsonFeedListener listener) {
        return new AsyncTask<String, Void, JSONObject>() {

            @Override
            protected void onPreExecute() {
                listener.onJsonFeedLoadStarted();
            }

            @Override
            protected JSONObject doInBackground(String... urls) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        DataUtil.streamFromStream(output, input);
                    } finally {
                        input.close();
                    }
                    return new JSONObject(output.toString("UTF-8"));
                } catch (IOException e) {
                    Log.e(TAG, "load " + urls[0], e);
                } catch (JSONException e) {
                    Log.e(TAG, "parse " + urls[0], e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject json) {
                if (json != null) {
                    listener.onJsonFeedLoadFinished(json);
                } else {
                    listener.onJsonFeedLoadFailed();
                }
            }
        };
    }
}
