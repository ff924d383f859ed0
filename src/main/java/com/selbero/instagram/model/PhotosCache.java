package com.selbero.instagram.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of gallery photos, kept on disk under the url it was loaded from, with the url of
 * the next page.
 */
public class PhotosCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<GalleryPhoto> mPhotos;

    private final String mNextUrl;

    public PhotosCache(ArrayList<GalleryPhoto> photos, String nextUrl) {
        mPhotos = photos == null ? new ArrayList<GalleryPhoto>() : photos;
        mNextUrl = nextUrl;
    }

    public ArrayList<GalleryPhoto> getPhotos() {
        return mPhotos;
    }

    public String getNextUrl() {
        return mNextUrl;
    }
}
