/*
 * Supplies gallery header thumbnails from a LiveXP RSS feed, one URL per request, cycling through
 * the feed's items. A single shared instance starts a feed fetch when it is created, and the load
 * callback stores the items, resets the position and builds a photo list for the detail pager.
 * getNextPhotoUrl walks the items in order, wraps to the start and requests a fresh feed after the
 * last one, and triggers a fetch when no items are loaded yet. launchDetailViewInContext opens the
 * pager on the built photo list at a given position.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.os.Bundle;

import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.GalleryPreview_Activity_Fragment;
import com.selbero.azimov.fragments.GalleryPreview_F;
import com.selbero.azimov.fragments.LxpGalleryPager_Activity_Fragment;
import com.selbero.azimov.fragments.LxpGalleryPager_F;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsListener;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsProvider;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.RssUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;

/**
 * GalleryHeaderThumbsProvider implemented to provide LiveXp feed thumbnail images
 */
public class LxpThumbsProvider implements GalleryHeaderThumbsProvider {



    /**
     * Position of the next item that getNextPhotoUrl hands out; increIndex keeps it below the item
     * count.
     */
    private int mIndex;
    private Context mContext;

    // rss feed with LiveXP gallery in it
    private List<RSSItem> mRssItems;
    /**
     * Set while a feed load is in flight so that updateFeed does not start a second one.
     */
    private boolean mRequesting;

    private ArrayList<GalleryPreview_F.LxpGalleryPhoto> mPhotos;

    /**
     * Lazily created shared instance; getInstance keeps the context passed on the first call.
     */
    private static LxpThumbsProvider sInstance;

    public synchronized static LxpThumbsProvider getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new LxpThumbsProvider(context);
            return sInstance;
        }
        else {
            return sInstance;
        }
    }

    private LxpThumbsProvider(Context context) {
        mContext = context;
        updateFeed();
    }

    private synchronized void updateFeed() {
        if (mRequesting || !NetworkUtil.isInternetConnected(mContext)) {
            return;
        }
        mRequesting = true;
        loadRssFeed(new RssUtil.LoadRssFeedListener() {

            @Override
            public void onRssFeedLoadStarted() { }

            @Override
            public void onRssFeedLoadFinished(RSSFeed feed) {
                // The callback replaces the items and the index that the getters read, and the
                // photo list mirrors the items one for one, in the same order, so a pager position
                // matches an item index.
                synchronized (this) {
                    if (null != feed && null != feed.getItems()) {
                        mRssItems = feed.getItems();
                        mIndex = 0;
                        mRequesting = false;
                        mPhotos = new ArrayList<>(mRssItems.size());
                        for (RSSItem item : mRssItems) {
                            mPhotos.add(new GalleryPreview_F.LxpGalleryPhoto(
                                            item.getCustomTag("id"),
                                            item.getCustomTag("description"),
                                            item.getCustomTag("author"),
                                            item.getCustomTag("thumbnail_url"),
                                            item.getCustomTag("image_url"),
                                            item.getCustomTag("rating")
                                    )
                            );
                        }

                    }
                }
            }

            @Override
            public void onRssFeedLoadFailed() {
                mRequesting = false;
            }
        });
    }

    private void loadRssFeed(RssUtil.LoadRssFeedListener feedListener) {
        // A configured URL setting takes precedence; only when it is absent is the URL built by
        // the API helper.
        String url = Settings.getString("INFO_livexp_gallery_clubzone_city");
        if (null == url) {
            url = XomoAPI.buildLiveXpGalleryRssUrl(mContext, true);
        }

        RssUtil.makeLoadRssFeedAsyncTask(
            feedListener,
            new ArrayList<String>(Arrays.asList("id", "description", "author", "count_comments", "rating", "image_url", "thumbnail_url"))
        ).execute(url);
    }

    @Override
    public synchronized void getNextPhotoUrl(GalleryHeaderThumbsListener listener) {
        if (null != mRssItems && mRssItems.size() > 0) {
            // Items without a thumbnail_url tag get a URL built from their id instead.
            String thumbUrl = mRssItems.get(mIndex).getCustomTag("thumbnail_url");
            if (thumbUrl == null) {
                thumbUrl = GalleryPreview_Activity_Fragment.buildGalleryImageUrl(mContext, mRssItems.get(mIndex).getCustomTag("id"), false);
            }
            // The index goes out with the URL, matching the position that
            // launchDetailViewInContext expects in the photo list.
            listener.onPhotoUrl(thumbUrl, mIndex);
            increIndex();
        }
        else if (NetworkUtil.isInternetConnected(mContext)) {
            updateFeed();
        }
    }

    @Override
    public void reset() {

    }

    private synchronized void increIndex() {
        if (null != mRssItems) {
            mIndex++;
            // With three items, index 2 advances to 3, which equals the size, so it wraps to 0 and
            // a new feed is requested.
            if (mIndex >= mRssItems.size()) {
                mIndex = 0;
                updateFeed();
            }
        }
    }

    @Override
    public void launchDetailViewInContext(int indexPosition, Context context) {
        if (null != mPhotos && mPhotos.size() > 0) {
            Bundle args = new Bundle();
            args.putSerializable(LxpGalleryPager_F.EXTRA_PHOTO_OBJECTS, mPhotos);
            args.putInt(LxpGalleryPager_F.EXTRA_PHOTO_POSITION, indexPosition);
            LxpGalleryPager_Activity_Fragment frag = new LxpGalleryPager_Activity_Fragment();
            frag.setArguments(args);
            Navigation_Activity.addFragment(frag);
        }
    }

}
