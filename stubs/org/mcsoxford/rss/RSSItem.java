// Stand-in for the android-rss library (org.mcsoxford.rss), which Maven Central does not serve: a small RSS 2.0 reader with media:thumbnail and custom tags.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One item: title, link, description, publication date, media thumbnails and the custom tags the reader was asked for.
 */
public class RSSItem {

    String mTitle;
    Uri mLink;
    String mDescription;
    Date mPubDate;
    final List<MediaThumbnail> mThumbnails = new ArrayList<MediaThumbnail>();
    final Map<String, String> mCustomTags = new HashMap<String, String>();

    RSSItem() {
    }

    public String getTitle() {
        return mTitle;
    }

    public Uri getLink() {
        return mLink;
    }

    public String getDescription() {
        return mDescription;
    }

    public Date getPubDate() {
        return mPubDate;
    }

    public List<MediaThumbnail> getThumbnails() {
        return mThumbnails;
    }

    /**
     * Text of the custom tag with that name in this item, or null.
     */
    public String getCustomTag(String name) {
        return mCustomTags.get(name);
    }
}
