package com.selbero.azimov.controllers;

import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.userData.UserData;

/**
 * Keeps the stored meetings in line with the meetings the server sent.
 */
public class MeetingController {

    private static final String TAG = MeetingController.class.getSimpleName();

    /**
     * Deletes the meetings, and their attendee links, that are not in the list
     *
     * @param meetingSerialsInCsv serials of the meetings to keep; empty to delete them all
     */
    public void dropAllNotIn(String meetingSerialsInCsv) {
        String serials = meetingSerialsInCsv == null ? "" : meetingSerialsInCsv;
        UserData.getInstance().getdb().execSQL("DELETE FROM " + Meeting.TABLE_NAME + " WHERE "
                + Meeting.Column._id + " NOT IN (" + serials + ")");
        MeetingAttendeeController.dropLinksNotIn(serials);
    }
}
