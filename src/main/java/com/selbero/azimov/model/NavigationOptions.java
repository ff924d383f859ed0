/*
 * Parses a navigation options JSON string into typed fields that the getters read back. Null or
 * empty input leaves every field at its default. Keys are read one after another in a single try
 * block. A JSONException on one key is logged, keeps the values already read, and leaves all later
 * keys at their defaults.
 */
package com.selbero.azimov.model;

import android.text.TextUtils;

import com.selbero.azimov.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * object that represents the navigation item options
 */
public class NavigationOptions implements Serializable {

    private static final String TAG = "com.selbero.azimov.model.NavigationOptions";
    /**
     * Fields without an initializer, such as openExternal and mDefaultSelection, still start as
     * false by Java's defaults.
     */
    private boolean
            mFullscreen = false,
            mDisableFilters = false,
            mLogout = false,
            openExternal,
            mDefaultSelection,
            mForceLogin = false,
            mIsPopup = false;
    /**
     * mPageRef keeps "0" when navigation_page_ref is absent; the other strings stay null unless
     * the parse reaches them.
     */
    private String mPageRef = "0", mTopFiltersCSV, mHomeUrl, mBundleFilename, mRssUrl,
            mAccessRestriction, mAdPage, mEmbeddedHtml, menuAction, mJsonString;
    private String mDiscoverGroupId = "";
    /**
     * Boxed so null can mean absent: mSerial and mCategorySerial stay null without their keys.
     * mHtmlPageSerial and mMapRegionSerial come from optLong, so they become 0 rather than null
     * once parsing reaches them.
     */
    private Long mSerial, mCategorySerial, mHtmlPageSerial, mMapRegionSerial;
    private String mTableName;

    public NavigationOptions(final String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                final JSONObject jobj = new JSONObject(jsonStr);
                // Set only after the string parses as an object, so getJsonString returns null for
                // empty or invalid input.
                mJsonString = jsonStr;
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case keeps the default.
                if (!jobj.isNull("home_url"))
                    mHomeUrl = jobj.getString("home_url");

                if (!jobj.isNull("navigation_page_ref"))
                    mPageRef = jobj.getString("navigation_page_ref");

                if (!jobj.isNull("bundle_filename"))
                    mBundleFilename = jobj.getString("bundle_filename");

                // top_filter must be an array. join quotes string values: [3,7] gives "3,7", but
                // ["a","b"] gives "\"a\",\"b\"".
                if (!jobj.isNull("top_filter")) {
                    mTopFiltersCSV = jobj.getJSONArray("top_filter").join(",");
                }

                // A value that can't be read as a boolean throws here, and every later key is then
                // skipped.
                if (!jobj.isNull("disable_filters"))
                    mDisableFilters = jobj.getBoolean("disable_filters");

                // Compared as text: a number 1 or string "1" gives true, while a boolean true
                // becomes "true" and gives false.
                if (!jobj.isNull("fullscreen"))
                    mFullscreen = jobj.getString("fullscreen").equals("1");

                if (!jobj.isNull("category"))
                    mCategorySerial = jobj.getLong("category");

                // category_serial takes precedence over category
                if (!jobj.isNull("category_serial"))
                    mCategorySerial = jobj.getLong("category_serial");

                if (!jobj.isNull("logout"))
                    mLogout = jobj.getBoolean("logout");

                if (!jobj.isNull("open_external"))
                    openExternal = jobj.getBoolean("open_external");

                // optString returns "" for a missing key, so these strings are non-null after a
                // successful parse, unlike home_url.
                mRssUrl = jobj.optString("rss_url");

                mAccessRestriction = jobj.optString("access_restriction");

                mAdPage = jobj.optString("ad_page");

                // Only a value that reads as the integer 1 (1 or "1") marks the entry as default;
                // a missing key gives 0 and so false.
                mDefaultSelection = jobj.optInt("default_selection", 0) == 1;

                mEmbeddedHtml = jobj.optString("embedded_html");

                menuAction = jobj.optString("menu_action");

                // The explicit "" default matches the field's initializer.
                mDiscoverGroupId = jobj.optString("group_id", "");
                mForceLogin = jobj.optBoolean("force_login");

                if (!jobj.isNull("serial"))
                    mSerial = jobj.getLong("serial");

                mTableName = jobj.optString("table_name");

                mHtmlPageSerial = jobj.optLong("page");
                mMapRegionSerial = jobj.optLong("region");
                // Popup is enabled only when isPopup reads as 1; a missing key gives 0.
                mIsPopup = jobj.optInt("isPopup") == 1;

            } catch (final JSONException e) {
                // Fields parsed before the failing key keep their values.
                Log.e(TAG, "NavigationOptions", e);
            }
        }
    }

    public String getPageRef() {
        return mPageRef;
    }

    public String getHomeUrl() {
        return mHomeUrl;
    }

    public String getBundleFilename() {
        return mBundleFilename;
    }

    public String getTopFiltersCSV() {
        return mTopFiltersCSV;
    }

    public boolean getDisableFilters() {
        return mDisableFilters;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    /**
     * Null when neither category nor category_serial was present.
     */
    public Long getCategorySerial() {
        return mCategorySerial;
    }

    public boolean isLogout() {
        return mLogout;
    }

    public String getJsonString() {
        return mJsonString;
    }

    public String getRssUrl() {
        return mRssUrl;
    }

    public boolean getOpenExternal() {
        return openExternal;
    }

    public String getMenuAction() {
        return menuAction;
    }

    public String getAccessRestriction() {
        return mAccessRestriction;
    }

    public String getAdPage() {
        return mAdPage;
    }

    public boolean isDefaultSelection() {
        return mDefaultSelection;
    }

    public String getEmbeddedHtml() {
        return mEmbeddedHtml;
    }

    public String getDiscoverGroupId() {
        return mDiscoverGroupId;
    }

    public boolean isForceLogin() {
        return mForceLogin;
    }

    public Long getSerial() {
        return mSerial;
    }

    public String getTableName() {
        return mTableName;
    }

    public Long getHtmlPageSerial() {
        return mHtmlPageSerial;
    }

    public Long getMapRegionSerial() {
        return mMapRegionSerial;
    }

    public boolean isPopup() {
        return mIsPopup;
    }
}
