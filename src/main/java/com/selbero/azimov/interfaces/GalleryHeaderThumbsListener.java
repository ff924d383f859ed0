package com.selbero.azimov.interfaces;

/**
 * Receives the next thumbnail of a gallery header.
 */
public interface GalleryHeaderThumbsListener {

    /**
     * @param url      the thumbnail url, or null when there is none
     * @param position the photo position in the gallery, or -1
     */
    void onPhotoUrl(String url, int position);
}
