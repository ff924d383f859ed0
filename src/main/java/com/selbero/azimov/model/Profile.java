package com.selbero.azimov.model;

/**
 * The name and pictures of the signed-in user.
 */
public class Profile {

    private final String mFullName;
    private final String mPictureUrl;
    private final String mPictureBigUrl;

    public Profile(String fullName, String pictureUrl, String pictureBigUrl) {
        mFullName = fullName;
        mPictureUrl = pictureUrl;
        mPictureBigUrl = pictureBigUrl;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public String getPictureBigUrl() {
        return mPictureBigUrl;
    }
}
