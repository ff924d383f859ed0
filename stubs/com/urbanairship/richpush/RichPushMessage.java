// Stand-in for the Urban Airship push SDK (com.urbanairship), which Maven Central does not serve: no push service; the rich-push inbox holds the messages handed to it.
package com.urbanairship.richpush;

import java.util.Date;

/**
 * A rich-push message: id, title, sent date and read state.
 */
public class RichPushMessage {

    private final String mMessageId;
    private final String mTitle;
    private final Date mSentDate;
    private final String mMessageBodyUrl;
    private boolean mRead;

    public RichPushMessage(String messageId, String title, Date sentDate, String messageBodyUrl) {
        mMessageId = messageId;
        mTitle = title;
        mSentDate = sentDate;
        mMessageBodyUrl = messageBodyUrl;
    }

    public String getMessageBodyUrl() {
        return mMessageBodyUrl;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Date getSentDate() {
        return mSentDate;
    }

    public synchronized boolean isRead() {
        return mRead;
    }

    public synchronized void markRead() {
        mRead = true;
    }
}
