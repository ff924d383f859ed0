package com.selbero.azimov.util;

import android.os.AsyncTask;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSReader;
import org.mcsoxford.rss.RSSReaderException;

import java.util.ArrayList;

/**
 * Loads RSS feeds in the background.
 */
public class RssUtil {

    private static final String TAG = RssUtil.class.getSimpleName();

    /**
     * Told (on the UI thread) when a feed load starts, succeeds or fails
     */
    public interface LoadRssFeedListener {
        void onRssFeedLoadStarted();

        void onRssFeedLoadFinished(RSSFeed feed);

        void onRssFeedLoadFailed();
    }

    /**
     * @param listener   told of the load
     * @param customTags names of the item elements to keep besides the standard ones (read with RSSItem.getCustomTag)
     * @return the task loading the feed of the url given to execute()
     */
    public static AsyncTask<String, Void, RSSFeed> makeLoadRssFeedAsyncTask(final LoadRssFeedListener listener,
                                                                           final ArrayList<String> customTags) {
        return new AsyncTask<String, Void, RSSFeed>() {

            @Override
            protected void onPreExecute() {
                listener.onRssFeedLoadStarted();
            }

            @Override
            protected RSSFeed doInBackground(String... urls) {
                if (urls.length == 0 || urls[0] == null) {
                    return null;
                }
                try {
                    return new RSSReader(customTags).load(urls[0]);
                } catch (RSSReaderException e) {
                    Log.e(TAG, "loading " + urls[0], e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(RSSFeed feed) {
                if (feed != null) {
                    listener.onRssFeedLoadFinished(feed);
                } else {
                    listener.onRssFeedLoadFailed();
                }
            }
        };
    }
}
