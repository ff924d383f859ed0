/*
 * Loads a YouTube-style JSON feed from a URL passed in the fragment arguments and shows each video
 * as a clickable row with a title and a thumbnail. Loading starts in onActivityCreated through
 * JsonUtil, whose callbacks report start, finish or failure to the hosting activity as an
 * RssFeedStatusListener. On success, the items under data.items become a new adapter. Tapping a
 * row hands that row's player URL to the activity as an OnYoutubeVideoSelectedListener. Thumbnails
 * that are not ready when a row is drawn are filled in later: the adapter, acting as a FileCache
 * listener, posts the URI to its Handler, which finds the row waiting for that URI.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnYoutubeVideoSelectedListener;
import com.selbero.azimov.interfaces.RssFeedStatusListener;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.JsonUtil;
import com.selbero.azimov.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         View list of YouTube videos when given a URL with video info
 *         in YouTube format
 * 
 */
public class YoutubeVideoList_F extends AzimovList_F implements JsonUtil.OnJsonFeedListener {

    private static final String TAG = "com.selbero.azimov.fragments.YoutubeVideoList_F";

    // callback to notify the activity that the user has selected an item
    private OnYoutubeVideoSelectedListener mOnVideoSelectedListener;

    private RssFeedStatusListener mRssStatusListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both casts throw ClassCastException unless the hosting activity implements both
        // interfaces, so any activity that hosts this fragment must do so.
        mOnVideoSelectedListener = (OnYoutubeVideoSelectedListener) getActivity();
        mRssStatusListener = (RssFeedStatusListener) getActivity();

        initAdapter();

        // The argument key is this literal string, so callers must store the URL under exactly the
        // same text. Nothing loads if the key is missing or its value is null or empty.
        Bundle args = getArguments();
        if (null != args && args.containsKey("com.selbero.azimov.constants.Constants.KEY_URL")) {

            String youtubeChannelUrl = args.getString("com.selbero.azimov.constants.Constants.KEY_URL");
            if (null != youtubeChannelUrl && youtubeChannelUrl.length() > 0) {

                loadChannel(youtubeChannelUrl);
            }
        }
    }

    protected void loadChannel(String url) {
        JsonUtil.makeLoadJsonFeedAsyncTask(this).execute(url);
    }

    @Override
    public void initDataset() {
        // nothing to do here, we don't query the mDataset
    }

    protected void initAdapter() {
        // no mAdapter as of yet.  Wait for the feed to load
    }

    @Override
    public void onJsonFeedLoadStarted() {
        if (null != mRssStatusListener) {
            mRssStatusListener.onRssFeedStartedLoading();
        }
    };

    @Override
    public void onJsonFeedLoadFinished(JSONObject json) {

        // If the parse fails partway, the list keeps the items read so far, and the adapter is
        // still set, possibly empty. The status listener is told loading finished even when the
        // activity is gone or the JSON is null, so a progress indicator started in
        // onJsonFeedLoadStarted is always closed.
        if (null != getActivity() && null != json) {

            ArrayList<JSONObject> list = new ArrayList<JSONObject>();
            try {
                JSONObject jsonData = json.getJSONObject("data");
                JSONArray items = jsonData.getJSONArray("items");
                if (null != items) {
                    for (int i = 0; i < items.length(); i++) {
                        list.add(items.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "onJsonFeedLoadFinished", e);
            }

            YoutubeVideoListAdapter adapter = new YoutubeVideoListAdapter(getActivity(), 0, list, mLinkOnClickListener);
            getListView().setAdapter(adapter);
            getListView().invalidate();
        }

        if (null != mRssStatusListener) {
            mRssStatusListener.onRssFeedFinishedLoading();
        }
    }

    @Override
    public void onJsonFeedLoadFailed() {

        if (null != mRssStatusListener) {
            mRssStatusListener.onRssFeedFinishedLoading();
        }
    }

    /**
     * Created with the fragment instance, before any adapter exists. The tag is a String only when
     * getView parsed the item's player URL, so rows whose item failed to parse ignore clicks.
     */
    private View.OnClickListener mLinkOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (null != mOnVideoSelectedListener && view.getTag() instanceof String) {
                String url = (String) view.getTag();
                mOnVideoSelectedListener.onYoutubeVideoSelected(url);
            }
        }
    };

    /**
     * mUriLookup maps a thumbnail URL to the row currently waiting for it. getView removes a
     * recycled row's old entry before adding the new one, so each row sits under at most one URL.
     * A new item with the same URL replaces the older row's entry.
     */
    private static class YoutubeVideoListAdapter extends ArrayAdapter<JSONObject> implements FileCache.Listener {

        private static final int MSG_UPDATE_THUMB = 1;

        protected Hashtable<String, View> mUriLookup = new Hashtable<String, View>();

        private LayoutInflater         mInflater;
        private View.OnClickListener   mOnClickListener;

        /**
         * Created without a Looper argument, so it binds to the Looper of the thread that builds
         * the adapter. handleMessage therefore runs there, not on whatever thread calls
         * resourceLoaded.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_THUMB:
                        String uri = (String) msg.obj;
                        if (null != uri) {
                            View view = mUriLookup.get(uri);
                            if (null != view) {
                                ImageView thumb = (ImageView) view.findViewById(R.id.thumbnail);
                                // Unlike getView, this passes null as the listener. If no bitmap
                                // comes back, the row is left as it was.
                                Bitmap b = ImageUtil.getBitmapFromUrl(uri, null);
                                if (null != b) {
                                    thumb.setImageBitmap(b);
                                    thumb.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                }
            }
        };

        public YoutubeVideoListAdapter(Context context, int textViewResourceId, List<JSONObject> objects,
                View.OnClickListener onClickListener) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mOnClickListener = onClickListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (null == convertView) {
                row = mInflater.inflate(R.layout.row_1line, null);
            } else {
                row = convertView;
            }

            JSONObject item = getItem(position);
            // The tag is cleared first so that, if the JSON below throws, a recycled row does not
            // keep the previous item's video URL and send it on click.
            row.setTag(null);
            // Hashtable's values view removes the first entry whose value is this row. That
            // unhooks the URL the row waited for before it was recycled, so a late download cannot
            // paint the old thumbnail into it.
            mUriLookup.values().remove(row);
            row.setOnClickListener(mOnClickListener);

            ImageView thumb = (ImageView) row.findViewById(R.id.thumbnail);
            TextView tv = (TextView) row.findViewById(R.id.title);

            try {

                JSONObject player = item.getJSONObject("player");
                String videoUrl = player.getString("default");
                row.setTag(videoUrl);
                tv.setText(item.getString("title"));

                String thumbUrl = item.getJSONObject("thumbnail").getString("sqDefault");
                mUriLookup.put(thumbUrl, row);

                // runs on the UI thread; resourceLoaded is called once the thumbnail is downloaded
                Bitmap b = ImageUtil.getBitmapFromUrl(thumbUrl, this);
                if (null != b) {
                    thumb.setImageBitmap(b);
                    thumb.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {
                Log.e(TAG, "getView", e);
            }
            return row;
        }

        @Override
        public void resourceLoaded(String uri, File fileDownloaded, String errorMsg, boolean newThread) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_UPDATE_THUMB;
            msg.obj = uri;
            mHandler.sendMessage(msg);
        }

    }
}
