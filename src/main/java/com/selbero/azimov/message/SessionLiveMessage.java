package com.selbero.azimov.message;

import android.database.Cursor;

import com.selbero.azimov.model.userData.SessionLiveStreamMessages;

/**
 * A message of a session live stream, read from a row of the SessionLiveStreamMessages table.
 */
public class SessionLiveMessage {

    private final String mUUID;

    /**
     * @param cursor positioned on the message row
     */
    public SessionLiveMessage(Cursor cursor) {
        int index = cursor.getColumnIndex(SessionLiveStreamMessages.COL_UUID);
        mUUID = index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * @return the unique id of the message, which replies refer to
     */
    public String getUUID() {
        return mUUID;
    }
}
