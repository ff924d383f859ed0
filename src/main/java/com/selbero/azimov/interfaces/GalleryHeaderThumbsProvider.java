package com.selbero.azimov.interfaces;

import android.content.Context;

/**
 * Provides the rotating thumbnails of a gallery header (created through a static
 * getInstance(Context) named in the settings).
 */
public interface GalleryHeaderThumbsProvider {

    void getNextPhotoUrl(GalleryHeaderThumbsListener listener);

    void reset();

    /**
     * Open the photo at this position of the gallery
     */
    void launchDetailViewInContext(int position, Context context);
}
