// Stand-in for the android-rss library (org.mcsoxford.rss), which Maven Central does not serve: a small RSS 2.0 reader with media:thumbnail and custom tags.
package org.mcsoxford.rss;

import android.net.Uri;

/**
 * A media:thumbnail of an item.
 */
public class MediaThumbnail {

    private final Uri mUrl;

    MediaThumbnail(Uri url) {
        mUrl = url;
    }

    public Uri getUrl() {
        return mUrl;
    }
}
