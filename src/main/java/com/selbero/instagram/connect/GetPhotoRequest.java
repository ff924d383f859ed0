package com.selbero.instagram.connect;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.Log;
import com.selbero.instagram.model.GalleryPhoto;
import com.selbero.instagram.model.PhotosCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Loads one page of Instagram media ({"data": [...], "pagination": {"next_url"}}), keeps it in the
 * photos cache under its URL and hands the photos to the listener (if any) on the request's thread.
 */
public class GetPhotoRequest extends HttpRequest {

    private static final String TAG = GetPhotoRequest.class.getSimpleName();

    private static final int HTTP_TOO_MANY_REQUESTS = 429;

    public interface GetPhotoRequestListener {
        void onSuccess(ArrayList<GalleryPhoto> photos, String msg, String currentUrl, String nextUrl);

        void onFailure(String errorMsg);

        void onOverloaded();
    }

    private final Context mContext;
    private final String mUrl;
    private final GetPhotoRequestListener mListener;

    public GetPhotoRequest(Context context, String url, GetPhotoRequestListener listener) {
        mContext = context.getApplicationContext();
        mUrl = url;
        mListener = listener;
    }

    @Override
    public String uri() {
        return mUrl;
    }

    @Override
    protected String writeMethod() {
        return "GET";
    }

    @Override
    protected void onRead(HttpURLConnection connection) throws IOException {
        if (!TextUtils.isEmpty(errorResponse())) {
            return;
        }
        try {
            JSONObject json = new JSONObject(readString(connection));
            ArrayList<GalleryPhoto> photos = new ArrayList<GalleryPhoto>();
            JSONArray data = json.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    photos.add(new GalleryPhoto(data.getJSONObject(i)));
                }
            }
            JSONObject pagination = json.optJSONObject("pagination");
            String nextUrl = pagination == null ? null : pagination.optString("next_url", null);
            InstagramConnect.saveToCache(mContext, mUrl, new PhotosCache(photos, nextUrl));
            if (mListener != null) {
                mListener.onSuccess(photos, null, mUrl, nextUrl);
            }
        } catch (JSONException e) {
            Log.e(TAG, "onRead", e);
            setErrorMessage(mContext.getString(R.string.instagram_generic_error_msg));
        }
    }

    @Override
    protected void onFinish(boolean success) {
        if (success || mListener == null) {
            return;
        }
        if (getResponseCode() == HTTP_TOO_MANY_REQUESTS) {
            mListener.onOverloaded();
        } else if (getResponseCode() < 0) {
            mListener.onFailure(mContext.getString(R.string.internet_connection_required));
        } else {
            mListener.onFailure(mContext.getString(R.string.instagram_generic_error_msg));
        }
    }
}
