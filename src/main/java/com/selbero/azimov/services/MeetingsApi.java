/*
 * Loads meetings from a request and parser that the meeting adapter supplies, then saves each one
 * locally with its attendees. On success, it parses and saves on a new thread and removes stored
 * meetings that are not in the response. It then posts MeetingStatusChange on the UI thread. A
 * failed request changes nothing and posts nothing.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.controllers.MeetingController;
import com.selbero.azimov.interfaces.JSONParser;
import com.selbero.azimov.interfaces.MeetingAdapter;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.MeetingAttendee;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.MeetingStatusChange;
import com.selbero.azimov.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingsApi {

    private static final String TAG = MeetingsApi.class.getName();

    public static final String JSON_START_TIME_UTC = "meeting_start_time";
    public static final String JSON_END_TIME_UTC = "meeting_end_time";
    public static final String JSON_TITLE = "meeting_title";
    public static final String JSON_DESCRIPTION = "meeting_description";
    public static final String JSON_ID = "id";
    public static final String JSON_ATTENDEES = "attendees";
    public static final String JSON_ATTENDEE_LAST_NAME = "last_name";
    public static final String JSON_ATTENDEE_FIRST_NAME = "first_name";
    public static final String JSON_COLOR = "color";

    /**
     * The "attendee" value can be a single object or an array. optJSONObject and optJSONArray each
     * return null for the other shape, so at most one branch adds attendees. A missing "attendees"
     * object adds none.
     */
    private void createAttendees(JSONObject jsobj, Meeting meeting) throws JSONException {
        JSONObject attendees = jsobj.optJSONObject(JSON_ATTENDEES);
        if (attendees != null) {
            JSONObject singleAttendee = attendees.optJSONObject("attendee");
            // Weird case that only comes up in data from when there's only one attendee:
            if (singleAttendee != null) {
                MeetingAttendee ma = createAttendeeFromObject(singleAttendee);
                meeting.addAttendee(ma);
            }
            JSONArray attendeesArray = attendees.optJSONArray("attendee");
            if (attendeesArray != null) {
                for (int j = 0; j < attendeesArray.length(); j++) {
                    // An attendee without first_name or last_name throws here. The exception
                    // reaches the loop in getMeetings, and that meeting is skipped before it is
                    // saved.
                    JSONObject this_attendee = attendeesArray.getJSONObject(j);
                    MeetingAttendee ma = createAttendeeFromObject(this_attendee);
                    meeting.addAttendee(ma);
                }
            }
        }
    }

    private MeetingAttendee createAttendeeFromObject(JSONObject attendee_jsobj)
            throws JSONException {
        MeetingAttendee attendee = new MeetingAttendee();
        attendee.setFirstName(attendee_jsobj.getString(JSON_ATTENDEE_FIRST_NAME));
        attendee.setLastName(attendee_jsobj.getString(JSON_ATTENDEE_LAST_NAME));
        return attendee;
    }

    public void getMeetings() {

        // The flag defaults to false, so nothing is requested unless it is set.
        if (!Settings.getBoolean("CONFIG_meetings_enabled", false)) {
            return;
        }
        
        // The adapter supplies both the request and the parser, so the two must match the same
        // response format.
        final MeetingAdapter meetingAdapter = Controller.getInstance().getMeetingsAdapter();
        ApiRequest request = meetingAdapter.getMeetingsRequest();

        request.withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(final boolean success, final JSONObject jsonObject) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request skips all work, including the cleanup and the bus post.
                        if (success) {

                            JSONParser parser = meetingAdapter.getJSONParser();
                            JSONArray array = parser.parseArray(jsonObject);

                            // Collects the serials of the saved meetings as a comma-separated
                            // list, e.g. "3,7,12".
                            StringBuilder ids = new StringBuilder();
                            for (int i = 0; i < array.length(); i++) {
                                try {
                                    JSONObject jsobj = array.getJSONObject(i);

                                    // Start time, end time, title and id are required. If any is
                                    // missing, getString throws and that meeting is skipped.
                                    // Description and color are optional.
                                    String startTimeUTC = jsobj.getString(JSON_START_TIME_UTC);
                                    String endTimeUTC = jsobj.getString(JSON_END_TIME_UTC);
                                    String description = jsobj.optString(JSON_DESCRIPTION, "");
                                    String meetingTitle = jsobj.getString(JSON_TITLE);
                                    String originalId = jsobj.getString(JSON_ID);
                                    String meetingColor = jsobj.optString(JSON_COLOR);

                                    // Create an unsaved meeting object
                                    Meeting meeting = new Meeting(originalId);
                                    // Attendees are parsed before the setters and saveToDb. A bad
                                    // attendee skips the meeting without saving it.
                                    createAttendees(jsobj, meeting);
                                    meeting.setEndTime(endTimeUTC);
                                    meeting.setDescription(description);
                                    meeting.setStartTime(startTimeUTC);
                                    meeting.setName(meetingTitle);
                                    meeting.setColor(meetingColor);

                                    // Now we can save it
                                    meeting.saveToDb();

                                    // The comma is added only after the first serial, so the list
                                    // has no leading separator.
                                    if (ids.length() > 0) {
                                        ids.append(",");
                                    }
                                    ids.append(meeting.serial());
                                } catch (JSONException e) {
                                    // A failed entry is skipped without adding its serial to ids,
                                    // so dropAllNotIn gets only the serials of meetings that were
                                    // saved.
                                    e.printStackTrace();
                                }
                            }
                            MeetingController mc = new MeetingController();
                            // Gets the serials saved in this pass. If no entry was saved, it gets
                            // an empty string.
                            mc.dropAllNotIn(ids.toString());

                            // The bus post is done on the UI thread, not on the worker thread.
                            Util.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BusProvider.post(new MeetingStatusChange());
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        // The request starts only after the listener is attached, so the response is always
        // handled.
        request.startRequest();
    }
}
