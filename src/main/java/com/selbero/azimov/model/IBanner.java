package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.util.FileCache;

/**
 * A banner's data and the loading of its picture.
 */
public interface IBanner {
    int serial();
    String url_link();
    String text();
    String pictureUrl();
    String getTypeName();

    /**
     * Load the banner picture
     * @param ctx the caller context
     * @param bCanScaleDown allow the image to be scaled down
     * @param bCanUseNetwork allow the image to be downloaded from network
     * @param bitmapListener where to receive the bitmap when ready
     */
    void loadPicture(Context ctx, boolean bCanScaleDown, boolean bCanUseNetwork,
                     FileCache.ListenerBitmap bitmapListener);
}
