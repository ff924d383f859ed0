/*
 * Profile tile for the inbox: it opens the /inbox screen, shows the unread direct message count as
 * its badge text, and is enabled only when the current attendee has allowed direct messages.
 */
package com.selbero.azimov.model;

import android.content.Context;

import com.selbero.azimov.R;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeMessagingApi;

public class InboxTile extends AbsBadgeTile {

    public InboxTile(String title) {
        super(title);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_my_profile_inbox;
    }

    @Override
    protected String getCustomBadgeName() {
        return "my_profile_inbox_circle";
    }

    @Override
    public Nav getNav() {
        return Nav.byPath("/inbox");
    }

    @Override
    protected String getBackgroundName() {
        return "my_profile_inbox_bg";
    }

    @Override
    public String getBadgeCount(Context context) {
        // The count is turned into text by string concatenation, so zero unread messages shows as
        // "0".
        return DirectMessages.getUnreadDirectMessagesCount(context) + "";
    }

    @Override
    public boolean isEnabled(Context context) {
        return AttendeeMessagingApi.hasCurrentAttendeeAllowedDirectMessages(context);
    }
}
