package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Gallery activity for viewing photos in a {@link ViewPager}
 *
 */
@Deprecated
public class LxpGalleryPager_Activity_Fragment extends Navigation_Activity_Fragment {

    /**
     * Hosts LxpGalleryPager_F and passes this activity's fragment arguments through unchanged.
     */
    @Override
    protected Fragment getFragment() {
        Bundle args = getFragmentArgsBundle();

        LxpGalleryPager_F galleryImage_f = new LxpGalleryPager_F();
        galleryImage_f.setArguments(args);

        return galleryImage_f;
    }

    /**
     * This activity handles only a single content page
     *
     * @return False
     */
    @Override
    public boolean useDualPane() {
        return false;
    }
}
