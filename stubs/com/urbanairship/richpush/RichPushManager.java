// Stand-in for the Urban Airship push SDK (com.urbanairship), which Maven Central does not serve: no push service; the rich-push inbox holds the messages handed to it.
package com.urbanairship.richpush;

/**
 * Owns the rich-push inbox.
 */
public class RichPushManager {

    private final RichPushInbox mInbox = new RichPushInbox();

    public RichPushInbox getRichPushInbox() {
        return mInbox;
    }
}
