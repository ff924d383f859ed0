// Stand-in for the Urban Airship push SDK (com.urbanairship), which Maven Central does not serve: no push service; the rich-push inbox holds the messages handed to it.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rich-push messages handed to it, newest first.
 */
public class RichPushInbox {

    private final List<RichPushMessage> mMessages = new ArrayList<RichPushMessage>();

    RichPushInbox() {
    }

    /**
     * Puts a received message in the inbox (replacing one with the same id).
     */
    public synchronized void addMessage(RichPushMessage message) {
        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getMessageId().equals(message.getMessageId())) {
                mMessages.remove(i);
                break;
            }
        }
        mMessages.add(message);
    }

    public synchronized List<RichPushMessage> getMessages() {
        List<RichPushMessage> messages = new ArrayList<RichPushMessage>(mMessages);
        Collections.sort(messages, new Comparator<RichPushMessage>() {
            @Override
            public int compare(RichPushMessage lhs, RichPushMessage rhs) {
                return rhs.getSentDate().compareTo(lhs.getSentDate());
            }
        });
        return messages;
    }
}
