/*
 * Hands out header thumbnails one at a time from pages of Instagram photos, walking through the
 * current page and moving to the page at mNextUrl when the walk reaches its last photo or a page
 * switch is still pending. The current page and its next URL sit in shared fields. The page URL,
 * the position within it and the pending-switch flag are kept in Prefs, so the walk resumes after
 * a restart. The constructor restores the saved page from the cache, and each getNextPhotoUrl call
 * advances one photo, starting a request for the next page once the position comes within BUFFER
 * of the end. Requests run on new threads and answer through the given listener.
 */
package com.selbero.instagram.connect;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.GalleryHeaderThumbsListener;
import com.selbero.azimov.interfaces.GalleryHeaderThumbsProvider;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.instagram.model.GalleryPhoto;
import com.selbero.instagram.model.PhotosCache;

import java.util.ArrayList;

public class InstagramThumbnailsConnect extends InstagramConnect implements GalleryHeaderThumbsProvider {

    private static InstagramThumbnailsConnect sInstance;

    private static final String TAG = "HeaderThumbs.connect";
    /**
     * The URL of the page held in mPhotos; the constructor reloads that page from the cache.
     */
    private static final String PREF_THUMB_LAST_URL = "InstagramThumbnailsConnect.PREF_THUMB_LAST_URL";
    /**
     * The index of the thumbnail last handed out within the current page, reset to 0 on every page
     * switch.
     */
    private static final String PREF_THUMB_LAST_INDEX = "InstagramThumbnailsConnect.PREF_THUMB_LAST_INDEX";
    /**
     * Set when the next page could not be loaded, whether offline or because the request failed,
     * so later calls keep trying to switch pages before reaching the end; cleared once a next page
     * is in place.
     */
    private static final String PREF_THUMB_FORCE_LOAD_NEXT_URL = "InstagramThumbnailsConnect.PREF_THUMB_FORCE_LOAD_NEXT_URL";
    // Number of photos before the end of the current page at which the next page is cached
    private static final int BUFFER = 2;

    /**
     * Held while mPhotos and mNextUrl are replaced in the constructor, in the first-page callback
     * and in the switch to a cached page.
     */
    private Object mPhotosLock = new Object();
    /**
     * The page URL, as it is received from Instagram, passed as next url for
     * GetPhotoRequest
     */
    private String mNextUrl;

    /**
     * Private Constructor based on the context
     * 
     * @param context
     */
    private InstagramThumbnailsConnect(Context context) {
        super(context);

        // Resumes from the page saved by the last switch, falling back to the first request URL
        // when nothing is saved.
        String reqUrl = Prefs.getInstance().get(PREF_THUMB_LAST_URL, "");

        if (TextUtils.isEmpty(reqUrl)) {
            reqUrl = getFirstRequestUrl();
        }

        PhotosCache cache = getFromCache(context, reqUrl);

        // An empty or missing cached page leaves mPhotos unset, so the first getNextPhotoUrl call
        // fetches the first page instead.
        if (cache != null && cache.getPhotos().size() > 0) {
            synchronized (mPhotosLock) {
                mPhotos = cache.getPhotos();
                mNextUrl = cache.getNextUrl();

                if (!isCached(context, cache.getNextUrl()) && NetworkUtil.isInternetConnected(mContext)) {
                    int lastIndex = Prefs.getInstance().get(PREF_THUMB_LAST_INDEX, 0);

                    // Example: with 20 cached photos and BUFFER 2, a saved index of 18 or 19
                    // starts the next-page request. Its null listener means no callback is
                    // expected.
                    if (lastIndex >= cache.getPhotos().size() - BUFFER) {
                        new Thread(new GetPhotoRequest(mContext, cache.getNextUrl(), null)).start();
                    }
                }
            }
        }
    }

    /**
     * Get the default instance, creating it with the given context on the
     * first call.
     * 
     * @param context The context must not be null on the first call to create
     *        the sInstance.
     * @return The default Instance
     */
    public synchronized static InstagramThumbnailsConnect getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstagramThumbnailsConnect(context);
            return sInstance;
        } else {
            return sInstance;
        }
    }

    @Override
    public void getNextPhotoUrl(final GalleryHeaderThumbsListener listenerGalleryHeader) {
        // With no page loaded yet, an offline device gets (null, -1). Otherwise the first page is
        // fetched, and the method returns before the index logic below.
        if (mPhotos == null || mPhotos.size() <= 0) {
            if (!NetworkUtil.isInternetConnected(mContext)) {
                // No data to show, no last photos. like starting the activity
                // with HeaderThumbnails feature, and no internet connection
                listenerGalleryHeader.onPhotoUrl(null, -1);
                return;
            }

            GetPhotoRequest.GetPhotoRequestListener rListener = new GetPhotoRequest.GetPhotoRequestListener() {

                @Override
                public void onSuccess(ArrayList<GalleryPhoto> photos, String msg, String currentUrl, String nextUrl) {
                    if (photos.size() <= 0) {
                        listenerGalleryHeader.onPhotoUrl(null, -1);
                    } else {
                        Prefs.getInstance().put(PREF_THUMB_LAST_URL, currentUrl);
                        // The index goes back to 0 because photo 0 of the new page is handed out
                        // at once.
                        Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, 0);
                        synchronized (mPhotosLock) {
                            mPhotos = photos;
                            mNextUrl = nextUrl;
                        }
                        listenerGalleryHeader.onPhotoUrl(mPhotos.get(0).getThumbNailUrl(), 0);
                    }
                }

                @Override
                public void onFailure(String errorMsg) {
                    listenerGalleryHeader.onPhotoUrl(null, -1);
                }

                @Override
                public void onOverloaded() {
                    listenerGalleryHeader.onPhotoUrl(null, -1);
                }
            };

            new Thread(new GetPhotoRequest(mContext, getFirstRequestUrl(), rListener)).start();
            return;
        }

        final int lastIndex = Prefs.getInstance().get(PREF_THUMB_LAST_INDEX, 0);

        // Example: with 20 photos, a lastIndex of 19 meets 19 and moves to the next page; a
        // lastIndex of 5 also tries to move if the force flag was left set.
        if (lastIndex >= mPhotos.size() - 1 || Prefs.getInstance().get(PREF_THUMB_FORCE_LOAD_NEXT_URL, false)) {
            PhotosCache cache = getFromCache(mContext, mNextUrl);

            if (cache != null && cache.getPhotos().size() > 0) {
                synchronized (mPhotosLock) {
                    Prefs.getInstance().put(PREF_THUMB_LAST_URL, mNextUrl);
                    Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, 0);
                    Prefs.getInstance().put(PREF_THUMB_FORCE_LOAD_NEXT_URL, false);
                    mPhotos = cache.getPhotos();
                    mNextUrl = cache.getNextUrl();
                    listenerGalleryHeader.onPhotoUrl(mPhotos.get(0).getThumbNailUrl(), 0);
                }
            } else if (!NetworkUtil.isInternetConnected(mContext)) {
                // Offline with no cached next page: the flag is raised for a later retry, and the
                // walk meanwhile cycles through the current page, wrapping from the last photo
                // back to 0.
                Prefs.getInstance().put(PREF_THUMB_FORCE_LOAD_NEXT_URL, true);

                if (lastIndex >= mPhotos.size() - 1) {
                    Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, 0);
                    listenerGalleryHeader.onPhotoUrl(mPhotos.get(0).getThumbNailUrl(), 0);
                } else {
                    Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, lastIndex + 1);
                    listenerGalleryHeader.onPhotoUrl(mPhotos.get(lastIndex + 1).getThumbNailUrl(), lastIndex + 1);
                }
            } else {
                // Online: the next page is fetched. On failure the same wrap-around as the offline
                // branch keeps the current page cycling.
                GetPhotoRequest.GetPhotoRequestListener rListener = new GetPhotoRequest.GetPhotoRequestListener() {

                    @Override
                    public void onSuccess(ArrayList<GalleryPhoto> photos, String msg, String currentUrl, String nextUrl) {
                        if (photos == null || photos.size() <= 0) {
                            // An empty page counts as a failure, so the current page stays in use.
                            onFailure(null);
                            return;
                        }
                        Prefs.getInstance().put(PREF_THUMB_LAST_URL, currentUrl);
                        Prefs.getInstance().put(PREF_THUMB_FORCE_LOAD_NEXT_URL, false);
                        mPhotos = photos;
                        mNextUrl = nextUrl;
                        Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, 0);
                        listenerGalleryHeader.onPhotoUrl(mPhotos.get(0).getThumbNailUrl(), 0);
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        Prefs.getInstance().put(PREF_THUMB_FORCE_LOAD_NEXT_URL, true);

                        if (lastIndex >= mPhotos.size() - 1) {
                            Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, 0);
                            listenerGalleryHeader.onPhotoUrl(mPhotos.get(0).getThumbNailUrl(), 0);
                        } else {
                            Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, lastIndex + 1);
                            listenerGalleryHeader.onPhotoUrl(mPhotos.get(lastIndex + 1).getThumbNailUrl(), lastIndex + 1);
                        }
                    }

                    @Override
                    public void onOverloaded() {
                        // Overload is handled exactly like a failure.
                        onFailure(null);
                    }
                };

                new Thread(new GetPhotoRequest(mContext, mNextUrl, rListener)).start();
            }
        } else {
            // Here lastIndex is below size - 1, so lastIndex + 1 is a valid position. With 20
            // photos and lastIndex 7, photo 8 is shown and 8 is saved.
            listenerGalleryHeader.onPhotoUrl(mPhotos.get(lastIndex + 1).getThumbNailUrl(), lastIndex + 1);
            Prefs.getInstance().put(PREF_THUMB_LAST_INDEX, lastIndex + 1);

            if (!isCached(mContext, mNextUrl) && NetworkUtil.isInternetConnected(mContext)) {
                // Start caching the next page because we are hitting the buffer size
                if (lastIndex >= mPhotos.size() - BUFFER) {
                    // Current index + BUFFER exceeds the current size of the photos list
                    GetPhotoRequest.GetPhotoRequestListener rListener = null;
                    new Thread(new GetPhotoRequest(mContext, mNextUrl, rListener)).start();
                }
            }
        }
    }

    @Override
    public void launchDetailViewInContext(int position, Context context) {
        // Positions outside the loaded page are ignored. A valid one posts a navigation entry for
        // the Instagram screen with that tab selected.
        if (mPhotos == null || position >= mPhotos.size() || position < 0) {
            return;
        }

        Nav navEntry = new Nav("/instagram");
        navEntry.setSelectedTab(position);

        ReplaceInfoUtil.post(navEntry);
    }

    /**
     * Does nothing, so the saved page, index and flag are kept.
     */
    @Override
    public void reset() {

    }
}
