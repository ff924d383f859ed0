package com.selbero.azimov.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.ProfileTile;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

/**
 * The base class for a tile
 * 
 */
public abstract class BaseTile implements ProfileTile {

    private static final String TAG = "MyProfileTile";

    private String mTitle;
    private String mIconResName;
    private int mTitleColor;
    private boolean mNeedsLogin = false;

    /**
     * The name of the default BG theme
     */
    public static final String DEFAULT_BG_THEME_ID = "my_profile_default";

    /**
     * Constructor
     * 
     * @param title the tile's title
     */
    public BaseTile(String title) {
        // The default title colour is read from the application resources, so
        // Controller.getInstance() must already be available when any tile is built.
        mTitle = title;

        // default
        mTitleColor = Controller.getInstance().getResources().getColor(R.color.my_profile_tile_textColor);
    }

    /**
     * Get the tile's title
     */
    @Override
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set the title's color
     * 
     * @param color the title's color
     */
    @Override
    public void setTitleColor(int color) {
        mTitleColor = color;
    }

    /**
     * Get the title's color
     */
    @Override
    public int getTitleColor() {
        return mTitleColor;
    }

    /**
     * Does it has a badge?
     */
    @Override
    public boolean hasBadge() {
        return false;
    }

    /**
     * Get the icon's ID
     */
    @Override
    public int getIconResId() {
        // The drawable is resolved by name on each call. With no icon name set the result is 0,
        // meaning no icon.
        return !TextUtils.isEmpty(mIconResName) ? Reflect.getResourceId("drawable", mIconResName) : 0;
    }

    /**
     * The name of the theme to pull the bg from
     */
    protected String getBackgroundName() {
        return DEFAULT_BG_THEME_ID;
    }

    /**
     * The background drawable
     */
    @Override
    public final Drawable getBGDrawable() {
        // Final so every tile goes through the fallback below; subclasses choose only the theme
        // name through getBackgroundName().
        return getBgColorDrawable(getBackgroundName());
    }

    /**
     * The background drawable for a theme name
     * 
     * @param bgThemeName the theme name
     */
    private Drawable getBgColorDrawable(String bgThemeName) {

        Context context = Controller.getInstance();

        // try to extract by name
        Drawable drawable = Theme.DrawableBuilder.with(context).name(bgThemeName).build();
        // An unknown theme name falls back to the default theme. If that also builds nothing, null
        // is returned.
        if (drawable == null) {
            drawable = Theme.DrawableBuilder.with(context).name(DEFAULT_BG_THEME_ID).build();
        }

        return drawable;
    }

    /**
     * The onclick listener
     * 
     * @param currentFragment the host fragment
     */
    @Override
    public View.OnClickListener getOnClickListener(final Fragment currentFragment) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = currentFragment.getActivity();
                // Tiles without the login flag open at once. Otherwise the login check runs first,
                // and the badge check runs only when the user is already logged in. A check that
                // starts a flow returns true and leaves the launch to that flow's callback.
                if (!mNeedsLogin || (!checkIfNeedsLogin(activity, currentFragment) && !checkIfNeedsBadgeActivation(activity, currentFragment))) {
                    launchFragment();
                }
            }
        };
    }

    /**
     * Check if the user needs to be logged in
     * 
     * @param activity the activity
     * @param currentFragment the host fragment
     * @return true if the user needs to be logged in
     */
    private boolean checkIfNeedsLogin(final FragmentActivity activity, final Fragment currentFragment) {

        // need to login?
        if (!AttendeeApi.getInstance().isLoggedIn(activity)) {
            // Login is asynchronous. This method returns true straight away, and the tile opens
            // only from onAttendeeActivated, after the badge check there.
            AttendeeApi.getInstance().login(
                activity,
                new AttendeeApi.OnAttendeeActivatedListener() {

                    public void onAttendeeActivated(boolean profileJustCreated) {
                        Util.runOnUiThread(currentFragment, new Runnable() {
                            @Override
                            public void run() {
                                if (!checkIfNeedsBadgeActivation(activity, currentFragment)) {
                                    launchFragment();
                                }
                            }
                        });
                    }

                    // A failed or cancelled login leaves the tile unopened.
                    public void onFail() {
                    }

                    public void onCancel() {
                    }
                });

            return true;
        }

        return false;
    }

    /**
     * Checks if the user needs to activate their badge.
     * 
     * @param activity the activity
     * @param currentFragment the host fragment
     * @return true if the badge needs to be activated
     */
    private boolean checkIfNeedsBadgeActivation(final FragmentActivity activity, final Fragment currentFragment) {

        if (AttendeeApi.getInstance().needsBadgeActivation(activity)) {

            // activate
            AttendeeApi.getInstance().activateBadge(
                activity,
                new OnFinishListener() {

                    @Override
                    public void onFinish(Boolean success) {
                        // A null result counts as failure; the tile opens only on an explicit
                        // true.
                        if (success != null && success.booleanValue()) {
                            Util.runOnUiThread(currentFragment, new Runnable() {
                                @Override
                                public void run() {
                                    launchFragment();
                                }
                            });
                        }

                    }
                });

            // True means activation was started, so the caller must not launch now.
            return true;
        }

        return false;
    }

    /**
     * Launches the fragment linked to the current object
     */
    private void launchFragment() {
        // Navigation is posted through ReplaceInfoUtil rather than done here; subclasses only
        // supply the target through getNav().
        Nav nav = getNav();
        ReplaceInfoUtil.post(nav);
    }

    /**
     * Get the layout's ID
     */
    @Override
    public int getLayoutId() {
        return R.layout.my_profile_tile;
    }

    @Override
    public String getBadgeCount(Context context) {
        // Default for tiles without a badge, in line with hasBadge() returning false.
        return "0";
    }

    @Override
    public abstract boolean isEnabled(Context context);

    @Override
    public abstract Nav getNav();

    @Override
    public void setNeedsLogin(boolean needsLogin) {
        mNeedsLogin = needsLogin;
    }

    @Override
    public void setIconResName(String iconName) {
        this.mIconResName = iconName;
    }

}
