package com.selbero.instagram.connect;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.instagram.model.GalleryPhoto;
import com.selbero.instagram.model.PhotosCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Base of the Instagram connectors: the app's Instagram settings (client id and secret,
 * redirect url, hashtag, feed url), the user's access token, the photos loaded last and the
 * disk cache of the loaded pages, by url.
 */
public abstract class InstagramConnect {

    private static final String TAG = InstagramConnect.class.getSimpleName();

    protected static final String PREF_USER_TOKEN = "InstagramGalleryConnect.PREF_USER_TOKE";

    private static final String CACHE_FOLDER = "instagram";

    /**
     * Receives the photos of a gallery page
     */
    public interface PhotosLoadListener {

        /**
         * @param msg an information to show with the photos, or null
         */
        void onSuccess(ArrayList<GalleryPhoto> photos, String msg);

        void onFailure(String errorMsg);

        /**
         * The app made too many requests; the user should sign in to Instagram
         */
        void onOverloaded();
    }

    protected final Context mContext;

    protected final Prefs mPrefs;

    protected final String mConsumerKey;

    protected final String mConsumerSecret;

    protected final String mRedirectUrl;

    protected final String mTag;

    protected final String mFeedUrl;

    protected ArrayList<GalleryPhoto> mPhotos;

    protected InstagramConnect(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = Prefs.getInstance();
        mConsumerKey = Settings.getString("AUTH_instagram_key", "");
        mConsumerSecret = Settings.getString("AUTH_instagram_secret", "");
        mRedirectUrl = Settings.getString("AUTH_instagram_redirect_url", "");
        mTag = Settings.getString("API_instagram_hashtag", "");
        mFeedUrl = Settings.getString("API_instagram_feed_url", "");
    }

    /**
     * @return true when the app has its Instagram client settings
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(mConsumerKey) && !TextUtils.isEmpty(mRedirectUrl);
    }

    /**
     * @return true when the user signed in to Instagram
     */
    public boolean hasToken() {
        return !TextUtils.isEmpty(mPrefs.get(PREF_USER_TOKEN, ""));
    }

    /**
     * @return the photos loaded last, or null
     */
    public ArrayList<GalleryPhoto> getPhotos() {
        return mPhotos;
    }

    /**
     * @return the url of the first page of the hashtag's recent media (API_instagram_feed_url, the hashtag
     *         in place of {:tag:}), authorized with the user's
     *         token when signed in, else with the app's client id
     */
    protected String getFirstRequestUrl() {
        String token = mPrefs.get(PREF_USER_TOKEN, "");
        String url = mFeedUrl.replace("{:tag:}", mTag);
        String separator = url.contains("?") ? "&" : "?";
        return TextUtils.isEmpty(token) ? url + separator + "client_id=" + mConsumerKey
                : url + separator + "access_token=" + token;
    }

    private static File getCacheFile(Context context, String url) {
        File folder = new File(context.getCacheDir(), CACHE_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, MathUtil.md5(url));
    }

    protected static boolean isCached(Context context, String url) {
        return !TextUtils.isEmpty(url) && getCacheFile(context, url).exists();
    }

    /**
     * @return the page loaded from the url, or null when it is not cached
     */
    protected static PhotosCache getFromCache(Context context, String url) {
        if (!isCached(context, url)) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(getCacheFile(context, url)));
            return (PhotosCache) in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "getFromCache", e);
            return null;
        } finally {
            close(in);
        }
    }

    static void saveToCache(Context context, String url, PhotosCache cache) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(getCacheFile(context, url)));
            out.writeObject(cache);
        } catch (IOException e) {
            Log.e(TAG, "saveToCache", e);
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
        }
    }
}
