/*
 * Handles messaging between attendees. Static checks read "1"/"0" flags from an attendee's data
 * extensions and from permission restrictions. Opt-in and opt-out write those same flags through a
 * profile update and copy them into sync user data when the update succeeds. sendEmail posts one
 * email request. syncDirectMessages uploads pending local direct messages, then stores the batch
 * the server returns. Sync results and conversation reads are announced as bus events, which are
 * defined as nested classes here.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.DirectMessages;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API class for handling attendee messaging
 */
public class AttendeeMessagingApi {

    private static final String TAG = "AttendeeMessagingApi";

    /**
     * Passed to withVersionPrefKey on the message sync request.
     */
    private static final String PREF_DIRECT_MESSAGES_SYNC_VERSION = "PREF_DIRECT_MESSAGES_SYNC_VERSION";

    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    /**
     * Shared instance, created on the first getInstance call. Because it is protected, subclasses
     * can reach it.
     */
    protected static AttendeeMessagingApi INSTANCE;

    /**
     * Both keys are read by the hasAllowed checks and written by optInOut, so reading and writing
     * always use the same profile field. The direct-message flag is stored under "allow_instant".
     */
    public static final String PROFILE_KEY_ALLOW_EMAIL = "allow_email";
    public static final String PROFILE_KEY_ALLOW_DIRECT_MESSAGE = "allow_instant";

    public static AttendeeMessagingApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AttendeeMessagingApi();
        }
        return INSTANCE;
    }

    protected AttendeeMessagingApi() {
    }

    /**
     * Does the given attendee have an email associated
     */
    public static boolean hasAttendeeEmail(Context context, @NonNull Attendee currentAttendee) {
        // Only the exact string "1" counts. A null, empty, "0" or "true" value all give false.
        String hasEmail = currentAttendee.getDataExtensionByKey("has_email");
        return !TextUtils.isEmpty(hasEmail) && hasEmail.equals("1");
    }

    /**
     * Determine if the current user has access to email attendees
     */
    public static boolean hasCurrentAttendeeEmailPermission(Context context) {
        // Whether the current user holds the permission is decided entirely by Restrictions.
        return Restrictions.getInstance().isAllowed(context, Restrictions.Permission.attendee_messaging_email);
    }

    /**
     * Determine if the current user has access to message attendees
     */
    public static boolean hasCurrentAttendeeDirectMessagePermission(Context context) {
        return Restrictions.getInstance().isAllowed(context, Restrictions.Permission.attendee_messaging_instant);
    }

    /**
     * Does the given attendee allow email messages
     */
    public static boolean hasAllowedEmailMessages(Context context, Attendee attendee) {
        boolean has_allow_email = false;
        // A null attendee gives false instead of failing, so the current-attendee wrapper below
        // returns false when no attendee is found.
        if (attendee != null) {
            String hasAllowEmail = attendee.getDataExtensionByKey(PROFILE_KEY_ALLOW_EMAIL);
            has_allow_email = !TextUtils.isEmpty(hasAllowEmail) && hasAllowEmail.equals("1");
        }
        return has_allow_email;
    }

    /**
     * Does the current attendee allow email messages
     */
    public static boolean hasCurrentAttendeeAllowedEmailMessages(Context context) {
        // Looks up the current attendee and applies the same "1" rule to its allow_email
        // extension.
        return hasAllowedEmailMessages(context, AttendeeApi.getInstance().getCurrentAttendee(context));
    }

    /**
     * Does the given attendee allow direct messages
     */
    public static boolean hasAllowedDirectMessages(Context context, Attendee attendee) {
        boolean has_allow_direct_message = false;
        if (attendee != null) {
            String hasAllowDirectMessage = attendee.getDataExtensionByKey(PROFILE_KEY_ALLOW_DIRECT_MESSAGE);
            // Same rule as for email. For example, an "allow_instant" value of "1" gives true, and
            // a missing value gives false.
            has_allow_direct_message = !TextUtils.isEmpty(hasAllowDirectMessage) && hasAllowDirectMessage.equals("1");
        }
        return has_allow_direct_message;
    }

    /**
     * Does the current attendee allow direct messages
     */
    public static boolean hasCurrentAttendeeAllowedDirectMessages(Context context) {
        // Looks up the current attendee and applies the same "1" rule to its allow_instant
        // extension.
        return hasAllowedDirectMessages(context, AttendeeApi.getInstance().getCurrentAttendee(context));
    }

    /**
     * Opt in/out of direct messages
     */
    public void optInOutDirectMessages(Activity activity, boolean optIn, OnFinishListener listener) {
        // Shares optInOut with optInOutEmails; only the profile key differs.
        optInOut(activity, optIn, listener, PROFILE_KEY_ALLOW_DIRECT_MESSAGE);
    }

    /**
     * Opt in/out of email messages
     */
    public void optInOutEmails(Activity activity, boolean optIn, OnFinishListener listener) {
        optInOut(activity, optIn, listener, PROFILE_KEY_ALLOW_EMAIL);
    }

    /**
     * Sends the attendee profile update
     */
    private void optInOut(Activity activity, boolean optIn, final OnFinishListener listener, final String profileKey) {
        HashMap<String, String> values = new HashMap<>(3);
        // Encodes the choice as "1" or "0", the same values the hasAllowed checks compare against.
        final String profileValue = optIn ? "1" : "0";
        values.put(profileKey, profileValue);

        // Only the one profile key is sent in this update.
        AttendeeApi.getInstance().updateAttendeeProfile(activity, values, null, false, new OnFinishListener() {
            @Override
            public void onFinish(Boolean success) {
                if (success != null && success) {
                    // Local sync user data is updated only after a confirmed success. A false or
                    // null result leaves the local flag unchanged.
                    Sync.setUserData(profileKey, profileValue);
                }

                // The listener is optional. It receives the raw success value, which may be null.
                if (listener != null) {
                    listener.onFinish(success);
                }
            }
        });
    }

    /**
     * Does the current attendee have an email associated
     */
    public boolean hasCurrentAttendeeEmail(Context context) {
        // Passes the current attendee to hasAttendeeEmail, whose attendee parameter is marked
        // @NonNull.
        return hasAttendeeEmail(context, AttendeeApi.getInstance().getCurrentAttendee(context));
    }

    /**
     * Sends an email request
     */
    public void sendEmail(Activity activity, long recipient_id, String subject, String message, final OnFinishListener onFinishListener) {
        Map<String, Object> postValues = new HashMap<>(3);
        // The recipient id is sent as a decimal string, for example 1234 becomes "1234".
        postValues.put("recipient_id", Long.toString(recipient_id));
        postValues.put("subject", subject);
        postValues.put("message", message);

        // Uses the application context, so the request does not hold on to the activity.
        EbApiRequest.with(activity.getApplicationContext(), EbApiEndpoint.message_email)
                .withValues(postValues)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                        // Called on every outcome without a null check, so callers must pass a
                        // listener.
                        onFinishListener.onFinish(success);
                    }
                }).startRequest();
    }

    /**
     * Sync the pending direct messages and get new ones
     */
    public void syncDirectMessages(final Context context) {

        // only sync if we can
        if ((hasCurrentAttendeeDirectMessagePermission(context) && AttendeeApi.getInstance().isDBPresent(context))) {

            // Read before the request is sent so the response handler can tell sent messages from
            // received ones.
            final long currentAttendeeId = AttendeeApi.getInstance().getCurrentAttendeeId(context);

            // Columns are read by index: 0 is the local row id, 1 is the other attendee's serial,
            // 3 is the text, 4 is the timestamp and 5 is the uuid. Column 2 is not read.
            final Cursor unsynchronisedDirectMessages = DirectMessages.getUnSynchronisedDirectMessages(context);

            // Collects the row ids that were uploaded, so that after a successful response only
            // those rows are marked as synchronised.
            final List<Integer> unsynchronisedDirectMessagesIds = new ArrayList<>(unsynchronisedDirectMessages.getCount());

            // synchronise
            EbApiRequest syncMessagesRequest = EbApiRequest.with(context, EbApiEndpoint.message_sync);
            // build the request payload
            Map<String, Object> values = new HashMap<>();
            JSONArray messages = new JSONArray();

            // With pending messages, the request carries them as a messages array. With none, it
            // switches to a GET with user_id and still fetches the server's next batch.
            if (unsynchronisedDirectMessages.getCount() > 0) {
                try {
                    int i = 0;
                    while (unsynchronisedDirectMessages.moveToNext()) {
                        int id = unsynchronisedDirectMessages.getInt(0);
                        int direct_message_attendee_serial = unsynchronisedDirectMessages.getInt(1);
                        String message = unsynchronisedDirectMessages.getString(3);
                        String timestamp = unsynchronisedDirectMessages.getString(4);
                        String uuid = unsynchronisedDirectMessages.getString(5);

                        unsynchronisedDirectMessagesIds.add(id);

                        JSONObject attendeeMessage = new JSONObject();
                        attendeeMessage.put("sender_id", currentAttendeeId);
                        attendeeMessage.put("recipient_id", direct_message_attendee_serial);
                        attendeeMessage.put("message", message);
                        // The stored timestamp is parsed as UTC and re-encoded as ISO 8601 for the
                        // server.
                        attendeeMessage.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_utc(timestamp)));
                        attendeeMessage.put("uuid", uuid);
                        // i always equals the position just filled, so the array stays dense.
                        messages.put(i, attendeeMessage);

                        i++;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error when building the direct messages JSON payload", e);
                    // A JSON error stops the whole sync: no request is sent and no row is marked
                    // as synchronised.
                    return;
                }
            } else {
                // no messages to send, but we still need to get the next batch
                values.put("user_id", AttendeeApi.getInstance().getCurrentAttendeeId(context));
                syncMessagesRequest.asGet();
            }

            // The cursor is read fully before this point, so it is closed before the network call
            // starts.
            unsynchronisedDirectMessages.close();

            // Always present in the values. It is "[]" when nothing was pending, as in the GET
            // case.
            values.put("messages", messages.toString());


            syncMessagesRequest.withValues(values)
                    .withVersionPrefKey(PREF_DIRECT_MESSAGES_SYNC_VERSION)
                    .withJsonObjectListener( // create response listener
                            new ApiRequest.OnJsonObjectListener() {
                                @Override
                                public void onJsonObjectReady(boolean success, JSONObject jsonObject) {

                                    // On failure nothing is marked as synchronised, so the same
                                    // pending rows are collected again on the next sync.
                                    if (success) {
                                        try {
                                            // A missing "messages" array throws here, which also
                                            // skips the marking step below.
                                            JSONArray messages = jsonObject.getJSONArray("messages");

                                            if (messages.length() > 0) {
                                                boolean hasNewDirectMessages = false;
                                                boolean hasReceivedDirectMessages = false;

                                                List<Integer> otherAttendees = new ArrayList<>(messages.length());

                                                for (int i = 0; i < messages.length(); i++) {
                                                    JSONObject message = messages.getJSONObject(i);

                                                    boolean sent;

                                                    int other_attendee_serial;
                                                    int sender_id = message.getInt("sender_id");
                                                    int receiver_id = message.getInt("recipient_id");
                                                    // For example, with current id 42, a message from 42
                                                    // to 7 is sent with other serial 7, and a message
                                                    // from 7 to 42 is received with other serial 7.
                                                    if (sender_id == currentAttendeeId) {
                                                        // this is a sent message
                                                        sent = true;
                                                        other_attendee_serial = receiver_id;
                                                    } else {
                                                        sent = false;
                                                        other_attendee_serial = sender_id;
                                                    }
                                                    String message_text = message.getString("message");
                                                    String message_timestamp = message.getString("timestamp");
                                                    String message_uuid = message.getString("uuid");

                                                    // Only messages this call reports as added count
                                                    // toward the event. otherAttendees gets one entry
                                                    // per added message, so a serial can repeat.
                                                    if (DirectMessages.addDirectMessageFromSync(context, other_attendee_serial, sent, message_text, message_timestamp, message_uuid)) {
                                                        hasNewDirectMessages = true;
                                                        otherAttendees.add(other_attendee_serial);

                                                        if (!sent) {
                                                            hasReceivedDirectMessages = true;
                                                        }
                                                    }
                                                }

                                                // At most one event is posted per sync, and only if
                                                // at least one message was added.
                                                if (hasNewDirectMessages) {
                                                    // notify listeners of the newly synced messages
                                                    BusProvider.getInstance().post(new OnNewDirectMessagesSynced(hasReceivedDirectMessages, otherAttendees));
                                                }
                                            }

                                            // Marking happens only after the whole response parsed
                                            // without error, and only for the ids captured before
                                            // the request.
                                            if (!unsynchronisedDirectMessagesIds.isEmpty()) {
                                                DirectMessages.setSynchronised(context, unsynchronisedDirectMessagesIds);

                                                // post this event for message sent callbacks
                                                BusProvider.getInstance().post(new OnPendingDirectMessageSent());
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG, "Error when reading the direct messages sync response", e);
                                        }
                                    }
                                }
                            })
                    .startRequest();
        }
    }

    /**
     * Flag a conversation as read
     */
    public void flagConversationAsRead(Context context, int other_attendee_id) {
        // Updates the database first, so listeners handling the event see the conversation already
        // marked as read.
        DirectMessages.flagAsRead(context, other_attendee_id);
        BusProvider.getInstance().post(new OnDirectMessageConversationRead(other_attendee_id));
    }

    /**
     * Event to post for when new direct messages have been synced
     */
    public static class OnNewDirectMessagesSynced {

        /**
         * True when at least one added message was received, and false when all added messages
         * were sent by the current attendee.
         */
        public boolean mReceived;

        /**
         * The other party's serial for each added message, in response order, with possible
         * repeats.
         */
        public List<Integer> mOtherAttendeeIds;

        public OnNewDirectMessagesSynced(boolean received, List<Integer> otherAttendeeIds) {
            mReceived = received;
            mOtherAttendeeIds = otherAttendeeIds;
        }
    }

    /**
     * Event to post for when a pending direct message has been sent
     */
    public static class OnPendingDirectMessageSent {

    }

    /**
     * Event to post for when a direct message conversation has been read
     */
    public static class OnDirectMessageConversationRead {

        /**
         * Serial of the conversation partner whose messages were just flagged as read.
         */
        public int mOtherAttendeeSerial;

        public OnDirectMessageConversationRead(int otherAttendeeSerial) {
            mOtherAttendeeSerial = otherAttendeeSerial;
        }
    }

}
