package com.selbero.instagram.connect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.instagram.model.GalleryPhoto;
import com.selbero.instagram.model.PhotosCache;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton Instagram connector. Handles the Instagram authorization and
 * loads the photos of the gallery.
 */
public class InstagramGalleryConnect extends InstagramConnect {

    private static final String TAG = "com.selbero.instagram.connect.InstagramGalleryConnect";
    private static final String PREF_LAST_GALLERY_URL = "InstagramGalleryConnect.PREF_LAST_GALLERY_URL";
    private static final String PREF_NEXT_GALLERY_URL = "InstagramGalleryConnect.PREF_NEXT_GALLERY_URL";

    private static InstagramGalleryConnect sInstance;

    /**
     * Get the default instance, creating it with the given context on the
     * first call.
     * 
     * @param context The context must not be null on the first call to create
     *        the sInstance.
     * @return The default Instance
     */
    public synchronized static InstagramGalleryConnect getInstance(Context context) {
        // Created lazily under the class lock. Later calls ignore their context, so the first
        // caller's context stays with the instance for the life of the process.
        if (sInstance == null) {
            sInstance = new InstagramGalleryConnect(context);
            return sInstance;
        } else {
            return sInstance;
        }
    }

    /**
     * Create an instance with the given context:
     */
    private InstagramGalleryConnect(Context context) {
        super(context);
    }

    /**
     * Check if the instagram mobile app is installed on the device or not.
     * 
     * @param context the context.
     */
    public static boolean isAppInstalled(Context context) {
        // A non-null launch intent for the package is taken to mean the app is installed.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        return (intent != null);
    }

    /**
     * Open the Instagram app in the market.
     * 
     * @param context the context
     */
    public static void downloadApp(Context context) {
        Util.openInMarket(context, "com.instagram.android");
    }

    /**
     * Launch the installed Instagram app.
     * 
     * @param context the context
     */
    public static void launchApp(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        context.startActivity(launchIntent);
    }

    /**
     * @return The url to open to request for Instagram connect, or null if the
     *         settings are not valid.
     */
    public String getAuthorizeUrl() {
        if (!isValid()) {
            return null;
        }

        // response_type=code makes the redirect carry a code, which getToken then exchanges for an
        // access token.
        return "https://api.instagram.com/oauth/authorize/?client_id=" + mConsumerKey + "&redirect_uri="
                + mRedirectUrl + "&response_type=code";
    }

    /**
     * @return Instagram redirect url
     */
    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    /**
     * Check if the access is denied or not.
     * 
     * @param uri the URI received
     * @return true if access is denied
     */
    public boolean isAccessDenied(Uri uri) {
        String error = uri.getQueryParameter("error");

        // Only an "access_denied" error, in any letter case, counts as denied. Other error values
        // and a missing parameter return false.
        if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("access_denied")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callback class that handle the authentications for instagram auth Codes
     */
    public interface TokenRequestListener {
        public void onSuccess(String message);

        public void onFailure(String errMsg);
    }

    /**
     * Requests the access token for the given code and stores it in the
     * preferences.
     * 
     * @param code the callback received from instagram
     * @param listener the listener Handler
     */
    public void getToken(String code, TokenRequestListener listener) {
        // The request runs on a new thread, so the listener is called from that thread, not the
        // caller's.
        new Thread(new getTokenRequest(mContext, code, listener)).start();
    }

    /**
     * The getTokenRequest Class, takes the code parameter and do the http
     * request to the IG Site
     */
    public class getTokenRequest extends HttpRequest {
        private static final String TAG = "instagram.getTokenRequest";

        private TokenRequestListener mListener;
        private String mGenericErrMsg;
        private String mUrl;
        private String mCode;
        private String mConnectionErrMsg;

        public getTokenRequest(Context context, String code, TokenRequestListener listener) {
            mListener = listener;
            mGenericErrMsg = context.getString(R.string.instagram_generic_error_msg);
            mConnectionErrMsg = context.getString(R.string.internet_connection_error);
            mUrl = "https://api.instagram.com/oauth/access_token";
            mCode = code;
        }

        @Override
        public String uri() {
            return mUrl;
        }

        @Override
        protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
            super.onSendHeaders(conn);
            // The body built in onWrite is form-encoded. Setting the type after super replaces any
            // value the base class put there.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            return false;
        }

        @Override
        protected Object onWrite() throws IOException {
            Log.i(TAG, "onWrite");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

            // These are the fields of the OAuth authorization-code exchange. redirect_uri must
            // match the one sent in getAuthorizeUrl.
            nameValuePairs.add(new BasicNameValuePair("client_id", mConsumerKey));
            nameValuePairs.add(new BasicNameValuePair("client_secret", mConsumerSecret));
            nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
            nameValuePairs.add(new BasicNameValuePair("redirect_uri", mRedirectUrl));
            nameValuePairs.add(new BasicNameValuePair("code", mCode));

            HttpEntity httpEntity = null;
            try {
                httpEntity = new UrlEncodedFormEntity(nameValuePairs);
            } catch (UnsupportedEncodingException e) {
                com.selbero.azimov.util.Log.e(TAG, "onWrite", e);
            }

            return httpEntity;
        }

        @Override
        protected void onRead(HttpURLConnection urlConnection) throws IOException {
            Log.i(TAG, "onRead");

            String jsonReceived = readString(urlConnection);

            // An empty body fails with the generic message. A body that is not JSON, or that lacks
            // access_token, fails through the JSONException branch.
            if (jsonReceived.length() > 0) {
                Log.d(TAG + ".onRead", "Received " + jsonReceived.length() + " chars");

                JSONObject identifier;

                try {
                    identifier = new JSONObject(jsonReceived);

                    String token = identifier.getString("access_token");

                    if (TextUtils.isEmpty(token)) {
                        mListener.onFailure(mGenericErrMsg);
                        return;
                    }

                    // The token is stored before onSuccess is called, so the listener can read it
                    // from the preferences.
                    mPrefs.put("InstagramGalleryConnect.PREF_USER_TOKE", token);
                } catch (JSONException e) {
                    com.selbero.azimov.util.Log.e(TAG, "onRead", e);
                    mListener.onFailure(mGenericErrMsg);
                    return;
                }

                mListener.onSuccess("");
            } else {
                Log.d(TAG, "Empty response");
                mListener.onFailure(mGenericErrMsg);
            }
        }

        @Override
        protected void onFinish(boolean success) {
            // Only failure is reported here. Success and parse errors are reported from onRead.
            if (!success) {
                mListener.onFailure(mConnectionErrMsg);
            }
        }
    }

    /**
     * This is for getting the recent Photos from the Gallery.
     */
    public void getRecentPhotos(final Context context, final PhotosLoadListener listener) {
        // An empty mTag fails at once with the configuration message and requests nothing.
        if (TextUtils.isEmpty(mTag)) {
            listener.onFailure(mContext.getString(R.string.instagram_app_configuration_required));
            return;
        }

        // Each call returns the page after the one last shown, using the stored next URL. With no
        // stored URL it starts from the first page.
        String reqUrl = Prefs.getInstance().get(PREF_NEXT_GALLERY_URL, "");

        if (TextUtils.isEmpty(reqUrl)) {
            reqUrl = getFirstRequestUrl();
        }

        // A cached page is served without the network and moves the stored last and next URLs
        // forward, just as a download would.
        PhotosCache cache = getFromCache(context, reqUrl);

        if (cache != null) {
            Prefs.getInstance().put(PREF_LAST_GALLERY_URL, reqUrl);
            Prefs.getInstance().put(PREF_NEXT_GALLERY_URL, cache.getNextUrl());
            mPhotos = cache.getPhotos();
            listener.onSuccess(mPhotos, null);
        } else if (!NetworkUtil.isInternetConnected(mContext)) {
            String lastUrl = Prefs.getInstance().get(PREF_LAST_GALLERY_URL, "");

            if (!TextUtils.isEmpty(lastUrl)) {
                cache = getFromCache(context, lastUrl);

                if (cache != null) {
                    mPhotos = cache.getPhotos();
                    listener.onSuccess(mPhotos, mContext.getString(R.string.instagram_internet_connection_for_more));
                } else {
                    listener.onFailure(mContext.getString(R.string.internet_connection_required));
                }
            } else {
                listener.onFailure(mContext.getString(R.string.internet_connection_required));
            }
        } else {
            GetPhotoRequest.GetPhotoRequestListener rListener = new GetPhotoRequest.GetPhotoRequestListener() {

                @Override
                public void onSuccess(ArrayList<GalleryPhoto> photos, String msg, String currentUrl, String nextUrl) {
                    // The URLs are stored only on success, so a failed download leaves the paging
                    // position unchanged and the next call retries the same URL.
                    Prefs.getInstance().put(PREF_LAST_GALLERY_URL, currentUrl);
                    Prefs.getInstance().put(PREF_NEXT_GALLERY_URL, nextUrl);
                    mPhotos = photos;
                    listener.onSuccess(mPhotos, msg);
                }

                @Override
                public void onFailure(String errorMsg) {
                    listener.onFailure(errorMsg);
                }

                @Override
                public void onOverloaded() {
                    listener.onOverloaded();
                }
            };

            new Thread(new GetPhotoRequest(mContext, reqUrl, rListener)).start();
        }
    }
}
