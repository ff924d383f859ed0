// Stand-in for the android-rss library (org.mcsoxford.rss), which Maven Central does not serve: a small RSS 2.0 reader with media:thumbnail and custom tags.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Loads and parses an RSS 2.0 feed. Besides title, link, description, pubDate and media:thumbnail, the text of
 * each item child element named in the custom tags is kept (by local name, or prefix:name).
 */
public class RSSReader {

    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";

    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z",
    };

    private final List<String> mCustomTags;

    public RSSReader(List<String> customTags) {
        mCustomTags = customTags;
    }

    /**
     * Reads the feed at the given URL (http, https, file...).
     */
    public RSSFeed load(String uri) throws RSSReaderException {
        try {
            InputStream in = new URL(uri).openStream();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RSSReaderException("Could not read " + uri, e);
        } catch (XmlPullParserException e) {
            throw new RSSReaderException("Could not parse " + uri, e);
        }
    }

    private RSSFeed parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        RSSFeed feed = new RSSFeed();
        RSSItem item = null;
        int itemDepth = -1;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (item == null && "item".equals(name)) {
                    item = new RSSItem();
                    itemDepth = parser.getDepth();
                } else if (item != null) {
                    if (MEDIA_NS.equals(parser.getNamespace()) && "thumbnail".equals(name)) {
                        String url = parser.getAttributeValue(null, "url");
                        if (url != null) {
                            item.mThumbnails.add(new MediaThumbnail(Uri.parse(url.trim())));
                        }
                    } else if (parser.getDepth() == itemDepth + 1) {
                        readItemChild(parser, item);
                        event = parser.getEventType();
                        continue;
                    }
                }
            } else if (event == XmlPullParser.END_TAG && item != null && parser.getDepth() == itemDepth) {
                feed.mItems.add(item);
                item = null;
            }
            event = parser.next();
        }
        return feed;
    }

    /**
     * Reads one direct child of an item; leaves the parser on the event after its end tag.
     */
    private void readItemChild(XmlPullParser parser, RSSItem item) throws XmlPullParserException, IOException {
        String name = parser.getName();
        String prefix = parser.getPrefix();
        String customName = null;
        if (mCustomTags.contains(name)) {
            customName = name;
        } else if (prefix != null && mCustomTags.contains(prefix + ":" + name)) {
            customName = prefix + ":" + name;
        }
        boolean standard = parser.getNamespace() == null || parser.getNamespace().length() == 0;

        // collect the text of the element, including text of nested elements; media:thumbnail inside is kept too
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG && MEDIA_NS.equals(parser.getNamespace())
                    && "thumbnail".equals(parser.getName())) {
                String url = parser.getAttributeValue(null, "url");
                if (url != null) {
                    item.mThumbnails.add(new MediaThumbnail(Uri.parse(url.trim())));
                }
            }
            event = parser.next();
        }
        parser.next();

        String value = text.toString().trim();
        if (customName != null) {
            item.mCustomTags.put(customName, value);
        }
        if (standard) {
            if ("title".equals(name)) {
                item.mTitle = value;
            } else if ("link".equals(name)) {
                item.mLink = Uri.parse(value);
            } else if ("description".equals(name)) {
                item.mDescription = value;
            } else if ("pubDate".equals(name)) {
                item.mPubDate = parseDate(value);
            }
        }
    }

    private static Date parseDate(String value) {
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
