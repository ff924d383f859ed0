package com.selbero.azimov.pojo.info;

import android.support.v4.app.Fragment;

import com.selbero.azimov.pojo.Nav;

/**
 * A navigation target: the {@link Nav} and the fragment built from it.
 */
public class FragmentInfo {

    private final Nav mNav;

    private Fragment mReplacement;

    private boolean mAddToBackStack = true;

    public FragmentInfo(Nav nav) {
        mNav = nav;
    }

    /**
     * A navigation showing the given fragment as it is, with its arguments
     */
    public FragmentInfo(Nav nav, Fragment replacement) {
        mNav = nav;
        mReplacement = replacement;
    }

    public Nav getNav() {
        return mNav;
    }

    /**
     * @return the fragment for the navigation, built once, or null when the
     *         navigation has no fragment
     */
    public Fragment getReplacement() {
        if (mReplacement == null && mNav != null) {
            mReplacement = mNav.fragment();
        }
        return mReplacement;
    }

    /**
     * Do not add this navigation to the back stack
     */
    public void noBackStack() {
        mAddToBackStack = false;
    }

    public boolean shouldAddToBackStack() {
        return mAddToBackStack;
    }
}
