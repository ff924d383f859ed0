package com.selbero.azimov.multievent;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.model.Cache;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.MultiEventBanner;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the banner carousel of the multi-event catalogue:
 * {"banners":[{"img_url","action_link"}], "settings":{"duration_sec","animation_sec"}}.
 */
public class MultiEventBannerLoader {

    private static final String TAG = MultiEventBannerLoader.class.getSimpleName();

    // minutes the banner response stays fresh in the cache record table
    private static final int CACHE_MINUTES = 60;

    private final Context mContext;

    public interface Callback {
        void onSuccess(LoadBannerResult bannerResult);

        void onFailure();
    }

    /**
     * The banners, and the seconds each shows and its animation takes.
     */
    public static class LoadBannerResult {

        private final List<IBanner> mBannerList;
        private final int mDuration;
        private final int mAnimationDuration;

        LoadBannerResult(List<IBanner> bannerList, int duration, int animationDuration) {
            mBannerList = bannerList;
            mDuration = duration;
            mAnimationDuration = animationDuration;
        }

        public List<IBanner> getBannerList() {
            return mBannerList;
        }

        public int getDuration() {
            return mDuration;
        }

        public int getAnimationDuration() {
            return mAnimationDuration;
        }
    }

    public MultiEventBannerLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Downloads the banners of the client on a background thread; the callback runs on that thread.
     */
    public void loadBanners(String cid, final Callback callback) {
        new Thread(new StringRequest(XomoAPI.buildMultiEventBannerUrl(mContext, cid),
                new StringRequest.OnStringRequestListener() {

                    @Override
                    public void onSuccess(String response, String url) {
                        Cache.saveString(mContext, response, MathUtil.md5(url), false);
                        CacheRecordTable.getInstance(mContext).updateTimeStamp(url, CACHE_MINUTES);
                        LoadBannerResult result = parse(response);
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        callback.onFailure();
                    }
                })).start();
    }

    private static LoadBannerResult parse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            JSONArray array = json.getJSONArray("banners");
            List<IBanner> banners = new ArrayList<IBanner>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject banner = array.getJSONObject(i);
                banners.add(new MultiEventBanner(banner.getString("img_url"), banner.getString("action_link")));
            }
            JSONObject settings = json.optJSONObject("settings");
            return new LoadBannerResult(banners,
                    settings != null ? settings.optInt("duration_sec") : 0,
                    settings != null ? settings.optInt("animation_sec") : 0);
        } catch (JSONException e) {
            Log.e(TAG, "parse", e);
            return null;
        }
    }
}
