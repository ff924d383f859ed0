// Stand-in for the android-rss library (org.mcsoxford.rss), which Maven Central does not serve: a small RSS 2.0 reader with media:thumbnail and custom tags.
package org.mcsoxford.rss;

/**
 * The feed could not be read or parsed.
 */
public class RSSReaderException extends Exception {

    public RSSReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
