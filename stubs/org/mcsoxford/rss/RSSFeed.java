// Stand-in for the android-rss library (org.mcsoxford.rss), which Maven Central does not serve: a small RSS 2.0 reader with media:thumbnail and custom tags.
package org.mcsoxford.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an RSS channel, in document order.
 */
public class RSSFeed {

    final List<RSSItem> mItems = new ArrayList<RSSItem>();

    RSSFeed() {
    }

    public List<RSSItem> getItems() {
        return mItems;
    }
}
