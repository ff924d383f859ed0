package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.MultiEventPickerCategory_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Cache;
import com.selbero.azimov.model.IBanner;
import com.selbero.azimov.model.MultiEventBanner;
import com.selbero.azimov.model.MultiEventCatalogUtil;
import com.selbero.azimov.model.MultiEventCategory;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.XomoAPI;
import com.selbero.azimov.model.baseDb.CachePidCategoryTable;
import com.selbero.azimov.model.baseDb.CachePidTable;
import com.selbero.azimov.model.baseDb.CacheRecordTable;
import com.selbero.azimov.multievent.MultiEventCategorySelectedListener;
import com.selbero.azimov.multievent.OnCategorySelectedListener;
import com.selbero.azimov.multievent.PidCursorAdapter;
import com.selbero.azimov.services.StringRequest;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AdGallery;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main Fragment for MultiEvent app main screen, providing the
 * Categories and Featured PID Lists, as well
 * as a button that launches the "view all" page
 */
public class MultiEventPickerMain_F extends AbsMultiEventPicker_F {

    private static final int REFRESH_INTERVAL_H = 1;

    // view all events button
    private View mAllButton;

    // these CursorAdapters populate our complete list of categories, the "all" view,
    // and featured events categories
    protected CursorAdapter mFeaturedCursorAdapter, mAllCursorAdapter, mCategoryCursorAdapter;

    // listens for a user to click a category
    protected OnCategorySelectedListener mOnCategorySelectedListener;

    // listens for a user to click a category
    protected View.OnClickListener onCategoryClickListener;

    /**
     * Customize the Adapters for our ListView-like layout. We create new adapters
     * for the Featured Events and Categories sections, as well create an "all" button view,
     * that (optionally) shows the legacy cursor adapter of all PIDs
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void customizeAdapters(final Context context, MergeAdapter adapter) {

        // add view holding the banner
        customizeBanner(context, adapter);

        // a category list item click listener that calls the onCategorySelectedListener when appropriate
        onCategoryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until onAttach has set the listener, and also when the row
                // carries no category tag.
                if (mOnCategorySelectedListener != null) {
                    MultiEventCategory c = (MultiEventCategory) v.getTag();
                    if (c != null) {
                        mOnCategorySelectedListener.onCategorySelected(c.getId());
                    }
                }
            }
        };

        // Featured Events
        mFeaturedCursorAdapter = createPidCursorAdapter(context, R.string.multievent_catalog_header_featured, onPidClickListener);
        // The order of addView/addAdapter calls sets the on-screen order: banner, featured events,
        // categories, then the "all" entry.
        adapter.addAdapter(mFeaturedCursorAdapter);

        // Categories
        mCategoryCursorAdapter = new AbsMultiEventPicker_F.CategoryCursorAdapter(context, R.layout.row_1line, getString(R.string.multievent_catalog_header_categories), null, onCategoryClickListener);
        adapter.addAdapter(mCategoryCursorAdapter);

        // if configured, show one big entry to view all PIDs, otherwise, fall back to a legacy cursor adapter
        if (getResources().getBoolean(R.bool.CONFIG_multievent_main_show_all)) {
            if (getResources().getBoolean(R.bool.CONFIG_multievent_main_use_all_button)) {

                // Inflated with no parent, so the XML root's layout params are dropped and the
                // MergeAdapter row uses default ones.
                mAllButton = LayoutInflater.from(context).inflate(R.layout.row_1line, null);
                ((TextView) mAllButton.findViewById(R.id.title)).setText(R.string.multievent_picker_main_view_all_events_button_text);

                LinearLayout headerLayout = (LinearLayout) mAllButton.findViewById(R.id.header_layout);
                headerLayout.addView(
                        ViewUtil.MakeSectionHeaderItem.with(
                                context,
                                getString(R.string.multievent_picker_main_view_all_events_header)
                        ).prefix("multievent_")
                                .getView(),
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView allThumb = ((ImageView) mAllButton.findViewById(R.id.thumbnail));
                allThumb.setVisibility(View.VISIBLE);
                Drawable placeHolder = Reflect.getResourceDrawable(context, R.drawable.placeholder_generic);
                ImageUtil.PopulateImageView.with(getActivity(), allThumb, getString(R.string.server_root) + "/images/icon_all_small.png").placeholder(placeHolder).run();

                // all button
                adapter.addView(mAllButton);
                // Starts hidden; loadCatalogFromCache shows it only once the cache holds at least
                // one PID.
                mAllButton.setVisibility(View.GONE);
                mAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("EXTRA_CATEGORY", -1);
                        // The three sort names go to the category activity in this order: date,
                        // distance, name.
                        bundle.putStringArray("KEY_ARRAY_NAMES",
                                new String[]{CachePidTable.SORT.DATE.getDisplayName(),
                                        CachePidTable.SORT.DISTANCE.getDisplayName(),
                                        CachePidTable.SORT.NAME.getDisplayName()});

                        Intent intent = new Intent(getActivity(), MultiEventPickerCategory_Activity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            } else {
                // mAllCursorAdapter exists only in this branch; loadCatalogFromCache repeats the
                // same two config checks before touching it, so it is never used while null.
                mAllCursorAdapter = createPidCursorAdapter(context, R.string.multievent_picker_main_view_all_events_header, onPidClickListener);
                adapter.addAdapter(mAllCursorAdapter);
            }

        }
    }

    /**
     * Create a new cursor adapter that has the desired header and click listener methods
     *
     * @param context            the {@link android.content.Context} of the caller
     * @param headerTitle        resource ID of the name of the header
     * @param onPidClickListener listener called when a user clicks a PID list item
     * @return a new {@link com.selbero.azimov.multievent.PidCursorAdapter} with the these properties
     */
    protected CursorAdapter createPidCursorAdapter(Context context,
                                                   @StringRes int headerTitle,
                                                   View.OnClickListener onPidClickListener) {
        return new PidCursorAdapter(context, R.layout.row_2lines, getString(headerTitle), null, onPidClickListener);
    }


    /**
     * Adds a holder for the banner gallery, fills it from the cached banner response and
     * requests fresh banners when the cache has expired.
     *
     * @param context the {@link android.content.Context} of the caller
     * @param adapter the adapter the banner holder is added to
     */
    protected void customizeBanner(final Context context, MergeAdapter adapter) {
        // The holder goes into the list once and stays there; both the cached fill and a later
        // network fill only swap its children.
        final RelativeLayout bannerHolder = new RelativeLayout(getActivity());
        adapter.addView(bannerHolder);

        // load any cached banner prior to requesting new one
        String requestUrl = XomoAPI.buildMultiEventBannerUrl(context, getResources().getString(R.string.cid));
        // The cache key must be built the same way (md5 of the URL) as in loadBanners' onSuccess,
        // or fresh banners would never be found here.
        String response = Cache.getString(context, MathUtil.md5(requestUrl), false);
        ArrayList<IBanner> banners = parseBanners(context, response);
        // With no cached response the list is empty and interval and duration are 0, so the holder
        // stays empty until a download succeeds.
        addBannerToHolder(context, bannerHolder, banners, getBannerInterval(response), getBannerDuration(response));

        if (NetworkUtil.isInternetConnected(context)) {
            // Downloads only when online and the record for this URL has expired; otherwise the
            // cached banners are all that is shown.
            if ((CacheRecordTable.getInstance(context).isExpired(requestUrl))) {
                loadBanners(context, bannerHolder);
            }
        }
    }


    /**
     * Load data into the Adapter from the database Cache
     *
     * @param context the {@link android.content.Context} of the caller
     */
    @Override
    public void loadCatalogFromCache(Context context) {
        // The fragment must be attached, because getResources() below throws when it is not.
        if (!isDetached() && isAdded()) {
            Cursor cursorAll = CachePidTable.getInstance(context).getCachedPidsAllCategories(context, 0);
            Cursor cursorFeatured = CachePidTable.getInstance(context).getCachedPidsAllCategories(context, 1);
            Cursor categoryCursor = CachePidCategoryTable.getInstance(context).getCachedCategories();
            if (getResources().getBoolean(R.bool.CONFIG_multievent_main_show_all)) {
                if (!getResources().getBoolean(R.bool.CONFIG_multievent_main_use_all_button)) {
                    mAllCursorAdapter.changeCursor(cursorAll);
                } else {
                    // cursorAll is still queried when the button is used, only so its count can
                    // decide the button's visibility.
                    if (cursorAll.getCount() <= 0) {
                        mAllButton.setVisibility(View.GONE);
                    } else {
                        mAllButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            // changeCursor closes the cursor it replaces, so each reload releases the previous
            // query.
            mFeaturedCursorAdapter.changeCursor(cursorFeatured);
            mCategoryCursorAdapter.changeCursor(categoryCursor);

            // check if there is anything to show, if not set catalog to empty
            if (cursorFeatured.getCount() <= 0 && categoryCursor.getCount() <= 0 && cursorAll.getCount() <= 0) {
                mLoadState = AbsMultiEventPicker_F.State.EMPTY;
                updateStatusIndicator();
            } else {
                mLoadState = AbsMultiEventPicker_F.State.SUCCESS;
                updateStatusIndicator();
            }

        }
    }

    /**
     * Update the local disk cache with data from the server
     *
     * @param context  the {@link android.content.Context} of the caller
     * @param response a JSON response from the server as a String
     */
    @Override
    public void refreshCache(Context context, String response) {
        // Categories are refreshed before PIDs, and both read the same server response.
        MultiEventCatalogUtil.refreshCategoryListCache(context, response);
        MultiEventCatalogUtil.refreshPidListCache(context, response);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new listener is made on every attach so that it always holds the current activity.
        mOnCategorySelectedListener = new MultiEventCategorySelectedListener(activity );
    }


    /**
     * Runs the request on a plain thread, so both callbacks arrive off the UI thread and may come
     * after the fragment is detached.
     */
    private void loadBanners(final Context context, final RelativeLayout holder) {

        new Thread(new StringRequest(XomoAPI.buildMultiEventBannerUrl(context, getResources().getString(R.string.cid)), new StringRequest.OnStringRequestListener() {

            @Override
            public void onError(final String message) {
                if (!isDetached()) {
                    final Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread( new Runnable() {
                            public void run() {
                            }
                        });
                    }
                }
            }

            @Override
            public void onSuccess(final String response, String url) {
                // Runs on the request thread. The response is stored under md5(url), the key
                // customizeBanner reads on the next start.
                Cache.saveString(context, response, MathUtil.md5(url), false);

                // Mark this url as cached
                CacheRecordTable.getInstance(context).updateTimeStamp(url, 60);

                if (!isDetached()) {
                    final Activity a = getActivity();
                    if (a != null) {

                        // Parsing happens here, off the UI thread; only the view changes are
                        // posted to it.
                        final ArrayList<IBanner> banners = parseBanners(a, response);
                        a.runOnUiThread( new Runnable() {
                            public void run() {
                                // Uses the context captured when the banner was set up, not the
                                // activity read above.
                                addBannerToHolder(context, holder, banners, getBannerInterval(response), getBannerDuration(response));
                            }
                        });
                    }
                }
            }
        })).start();
    }

    /**
     * Returns an empty list for a null or empty response. On a JSON error, banners parsed before
     * the failing entry are kept. An entry with no img_url or action_link ends the loop at that
     * entry.
     */
    private ArrayList<IBanner> parseBanners(Context context, String response) {
        ArrayList<IBanner> banners = new ArrayList<IBanner>();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                JSONArray arr = json.getJSONArray("banners");
                for (int i = 0; i < arr.length(); i++) {
                    IBanner b = new MultiEventBanner(arr.getJSONObject(i).getString("img_url"),
                            arr.getJSONObject(i).getString("action_link"));
                    banners.add(b);
                }
            } catch (JSONException e) {
                Log.e(this, "parseBanners", e);
            }
        }

        return banners;
    }

    private long getBannerInterval(String response){
        long interval = 0;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                // Seconds to milliseconds, e.g. duration_sec 5 gives 5000. The 1000L makes the
                // product a long. A missing "settings" object or key leaves 0.
                interval = json.getJSONObject("settings").getInt("duration_sec") * 1000L;
            } catch (JSONException e) {
                Log.e(this, "getBannerInterval", e);
            }
        }
        return interval;
    }

    private long getBannerDuration(String response){
        long duration = 0;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                // Same conversion as getBannerInterval, e.g. animation_sec 2 gives 2000; this
                // value is the gallery's duration argument.
                duration = json.getJSONObject("settings").getInt("animation_sec") * 1000L;
            } catch (JSONException e) {
                Log.e(this, "getBannerDuration", e);
            }
        }
        return duration;
    }


    private void addBannerToHolder(Context context, RelativeLayout holder, ArrayList<IBanner> banners, long interval, long duration) {
        // Clears any earlier gallery so a refresh replaces it instead of stacking a second one; an
        // empty list leaves the holder blank.
        holder.removeAllViews();
        if (banners.size() > 0) {
            AdGallery ads = new AdGallery(this, banners, interval, duration);

            RelativeLayout.LayoutParams layoutParams;
            if (Util.isLandscape(getApplicationContext())) {
                Pair<Integer, Integer> screenSize = Util.getWindowSize(getApplicationContext());
                // In landscape the gallery gets a fixed share of the window, e.g. 1920x1080 gives
                // 1280 x 432 (the casts truncate).
                layoutParams = new RelativeLayout.LayoutParams((int) (screenSize.first / 1.5), (int) (screenSize.second / 2.5));
            } else {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }
            // Centred both ways inside the holder.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.addView(ads, layoutParams);
        }
    }
}
