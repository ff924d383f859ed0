package com.selbero.instagram.model;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One Instagram media of the hashtag gallery: its thumbnail and standard resolution images,
 * its caption and the user who posted it.
 */
public class GalleryPhoto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mId;
    private final String mThumbNailUrl;
    private final String mStandardUrl;
    private final String mCaption;
    private final String mUserName;
    private final String mLink;

    /**
     * @param media a media object of the Instagram API
     */
    public GalleryPhoto(JSONObject media) {
        mId = media.optString("id");
        mLink = media.optString("link");
        JSONObject images = media.optJSONObject("images");
        mThumbNailUrl = getImageUrl(images, "thumbnail");
        mStandardUrl = getImageUrl(images, "standard_resolution");
        JSONObject caption = media.optJSONObject("caption");
        mCaption = caption == null ? "" : caption.optString("text");
        JSONObject user = media.optJSONObject("user");
        mUserName = user == null ? "" : user.optString("username");
    }

    private static String getImageUrl(JSONObject images, String name) {
        JSONObject image = images == null ? null : images.optJSONObject(name);
        return image == null ? null : image.optString("url", null);
    }

    public String getId() {
        return mId;
    }

    public String getThumbNailUrl() {
        return mThumbNailUrl;
    }

    /**
     * @return the standard resolution image, or the thumbnail when there is none
     */
    public String getStandardUrl() {
        return mStandardUrl != null ? mStandardUrl : mThumbNailUrl;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getLink() {
        return mLink;
    }
}
