// Stand-in for the Urban Airship push SDK (com.urbanairship), which Maven Central does not serve: no push service; the rich-push inbox holds the messages handed to it.
package com.urbanairship;

import com.urbanairship.richpush.RichPushManager;

/**
 * The push service singleton.
 */
public class UAirship {

    private static final UAirship sShared = new UAirship();

    private final RichPushManager mRichPushManager = new RichPushManager();

    private UAirship() {
    }

    public static UAirship shared() {
        return sShared;
    }

    public RichPushManager getRichPushManager() {
        return mRichPushManager;
    }
}
