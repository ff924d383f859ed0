/*
 * Tracks the current user's participation in live sessions and syncs live stream messages and poll
 * answers with the server. A session is identified by a string built from a DataObject's table
 * name and serial, and that id is sent with every request. Joined and left session ids are kept as
 * comma-joined lists in Prefs, and they change only after the server confirms a join or leave.
 * Counts of users, messages and polls are cached on the instance and refreshed in the background.
 * Stream and poll syncs upload pending local rows, store what the server returns, and report each
 * change as an event on the bus.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.CountFor;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.SessionLivePolls;
import com.selbero.azimov.model.userData.SessionLiveStreamMessages;
import com.selbero.azimov.pojo.otto.RefreshPagerTitles;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SessionLiveUtil;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session live sync api implementation
 */
public class SessionLiveApi {

    /**
     * Prefs key for the comma-joined list of session ids the user has joined, read by
     * hasJoinedSession and appended to by addJoinedSession.
     */
    private static final String PREF_SESSION_LIVE_JOINED_SERIALS = "pref_session_live_joined_serials";
    /**
     * Prefs key for the comma-joined list of session ids the user has left, edited through
     * addOrRemoveLeftSession.
     */
    private static final String PREF_SESSION_LIVE_LEFT_SERIALS = "pref_session_live_left_serials";
    /**
     * Prefix only: syncStreamMessages appends the stream id, so each stream keeps its own sync
     * version.
     */
    private static final String PREF_STREAM_MESSAGES_SYNC_VERSION = "PREF_STREAM_MESSAGES_SYNC_VERSION";
    /**
     * Prefix only: syncPolls appends the session id, so each session's poll sync keeps its own
     * version.
     */
    private static final String PREF_POLLS_SYNC_VERSION = "PREF_POLLS_SYNC_VERSION";
    /**
     * Joins table name and serial in getSessionIdByDataObject and splits them again in
     * getDataObjectBySessionId. It contains no regex metacharacters, so String.split treats it
     * literally.
     */
    public static final String SESSION_ID_SEPARATOR = ":::";
    private static final String TAG = "SessionLiveApi";

    /**
     * Cached singleton, created lazily by getInstance; it may hold a subclass chosen in settings.
     */
    protected static SessionLiveApi INSTANCE;

    protected SessionLiveApi() {
    }

    /**
     * @return the one and only instance
     */
    public static SessionLiveApi getInstance() {
        // The class is resolved only on the first call; later calls return the cached instance.
        if (INSTANCE == null) {
            try {
                // Reads the class name from the "CONFIG_class_session_live_api" setting and falls
                // back to SessionLiveApi itself, which lets an app replace this class with a
                // subclass.
                Class<?> clazz = Util.getClassFromSettings(
                        "CONFIG_class_session_live_api",
                        SessionLiveApi.class);
                INSTANCE = (SessionLiveApi)clazz.newInstance();

            } catch (Exception e) {
                // Any failure to load or instantiate the configured class falls back to the base
                // implementation, so getInstance never returns null.
                INSTANCE = new SessionLiveApi();
            }
        }
        return INSTANCE;
    }

    /**
     * Check if current attendee has stream permission or not
     *
     * @param context
     * @return
     */
    public static boolean hasCurrentAttendeeStreamPermission(Context context) {
        // Delegates to the Restrictions singleton with the attendee_stream permission; the polls
        // check below is the same with attendee_polls.
        return Restrictions.getInstance().isAllowed(context, Restrictions.Permission.attendee_stream);
    }

    /**
     * Check if current attendee has polls permission or not
     *
     * @param context
     * @return
     */
    public static boolean hasCurrentAttendeePollsPermission(Context context) {
        return Restrictions.getInstance().isAllowed(context, Restrictions.Permission.attendee_polls);
    }

    /**
     * Check if currents user has been into particular session or not
     *
     * @param dataObject
     * @return
     */
    public boolean hasJoinedSession(DataObject dataObject) {
        // An unset preference reads as "", and "".split(",") gives one empty element, so an empty
        // list never matches a real session id.
        String joined_serials = Prefs.getInstance().get(PREF_SESSION_LIVE_JOINED_SERIALS, "");
        String[] serials = joined_serials.split(",");
        // The match is on the whole element, so "sessions:::4" does not match a stored
        // "sessions:::42".
        return Arrays.asList(serials).contains(getSessionIdByDataObject(dataObject));

    }


    /**
     * Add session id to joined session id list
     *
     * @param dataObject
     */
    private void addJoinedSession(DataObject dataObject) {
        String joined_serials = Prefs.getInstance().get(PREF_SESSION_LIVE_JOINED_SERIALS, "");
        String[] serials = joined_serials.split(",");
        // Copies the stored ids into an array one slot longer and puts the new id in the last
        // slot. The list is not checked for duplicates, so joining the same session twice stores
        // it twice.
        String[] serial_array = new String[serials.length + 1];
        System.arraycopy(serials, 0, serial_array, 0, serials.length);
        final String sessionId = getSessionIdByDataObject(dataObject);
        serial_array[serials.length] = sessionId;
        // Starting from an empty preference, the empty first element stays, so joining
        // "sessions:::42" stores ",sessions:::42". hasJoinedSession still finds the id.
        Prefs.getInstance().put(PREF_SESSION_LIVE_JOINED_SERIALS, TextUtils.join(",", serial_array));

    }

    /**
     * Asks the server to add the user to the session's radar. Local joined and left lists change
     * only in the callback when the request succeeds; on failure nothing is stored or posted.
     */
    public void joinSession(Context context, final DataObject dataObject) {
        HashMap<String, Object> values = new HashMap<String, Object>();

        final String sessionId = getSessionIdByDataObject(dataObject);
        values.put("session_id", sessionId);

        EbApiRequest.with(context, EbApiEndpoint.radar_join)
                .withPid()
                .withValues(values)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                        if (success) {
                            addJoinedSession(dataObject);
                            // Clears any earlier leave record for this session so hasLeftSession
                            // turns false after a rejoin. The bus event is posted last, so
                            // subscribers see the updated prefs.
                            removeLeftSession(dataObject);
                            BusProvider.getInstance().post(new OnCurrentsUserJoined(sessionId));
                        }
                    }
                }).startRequest();
    }


    /**
     * Check if currents user has left particular session or not
     *
     * @param dataObject
     * @return
     */
    public boolean hasLeftSession(DataObject dataObject) {
        // Same lookup as hasJoinedSession, but against the left list; the two lists are kept
        // apart.
        String left_serials = Prefs.getInstance().get(PREF_SESSION_LIVE_LEFT_SERIALS, "");
        String[] serials = left_serials.split(",");
        return Arrays.asList(serials).contains(getSessionIdByDataObject(dataObject));
    }

    /**
     * Add current user to left users list
     *
     * @param dataObject
     */
    private void addLeftSession(DataObject dataObject) {
        addOrRemoveLeftSession(dataObject, true);
    }

    /**
     * Remove current user from left users list
     *
     * @param dataObject
     */
    private void removeLeftSession(DataObject dataObject) {
        addOrRemoveLeftSession(dataObject, false);
    }

    /**
     * Add or remove current user from left users list
     *
     * @param dataObject
     * @param add
     */
    private void addOrRemoveLeftSession(DataObject dataObject, boolean add) {
        String left_serials = Prefs.getInstance().get(PREF_SESSION_LIVE_LEFT_SERIALS, "");
        String[] serials = left_serials.split(",");
        // The list is copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and would not allow add or remove.
        List<String> serialList = new ArrayList<String>(Arrays.asList(serials));
        final String sessionId = getSessionIdByDataObject(dataObject);
        if (add) {
            // Appends without checking for duplicates. Two leaves store the id twice, and a later
            // rejoin removes only one copy.
            serialList.add(sessionId);
        } else {
            // List.remove(Object) removes only the first equal element. If the id is absent, the
            // list is unchanged and is written back as it was.
            serialList.remove(sessionId);
        }
        Prefs.getInstance().put(PREF_SESSION_LIVE_LEFT_SERIALS, TextUtils.join(",", serialList));
    }

    /**
     * Mirror of joinSession for the radar_leave endpoint. On success it records the id as left but
     * keeps it in the joined list, so hasJoinedSession stays true after leaving.
     */
    public void leaveSession(Context context, final DataObject dataObject) {
        HashMap<String, Object> values = new HashMap<String, Object>();

        final String sessionId = getSessionIdByDataObject(dataObject);
        values.put("session_id", sessionId);

        EbApiRequest.with(context, EbApiEndpoint.radar_leave)
                .withPid()
                .withValues(values)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                        if (success) {
                            addLeftSession(dataObject);
                            BusProvider.getInstance().post(new OnCurrentsUserLeft(sessionId));
                        }
                    }
                }).startRequest();
    }

    //TimeStamp user for look up
    private long mLastInfoLookUpTime = 0;
    // Serial of last recorded info lookup
    private static long mLastInfoLookUpSerial = -1;
    /**
     * Counts from the most recent session_info response. They are one set of values, overwritten
     * by whichever session was looked up last, and getCount reads them.
     */
    private int mUsersCount;
    private int mMessagesCount;
    private int mPollsCount;

    /**
     * Returns the cached count right away and may start an async refresh. A serial not seen on the
     * previous call gets 0 and triggers a lookup. The real numbers arrive later, are stored in the
     * fields, and a RefreshPagerTitles event is posted, so callers re-query then.
     */
    public int getCountFor(DataObject dataObject, CountFor countFor) {
        int result = 0;
        long serial = dataObject.serial();
        // Cached counts are returned only for the serial looked up on the previous call; for any
        // other serial the result stays 0.
        if (mLastInfoLookUpSerial == serial) {
            // Return the last know count if the same serial is being looked up.
            result = getCount(countFor);
        }

        // Because of ||, isSessionStatsStale runs only when the serial matches. Its timestamp
        // reset is skipped when a new serial forces a lookup.
        if (mLastInfoLookUpSerial != serial || isSessionStatsStale()) {
            // If the caller is a new serial
            // Or the stats are stale -> trigger a lookup
            getSessionLiveInfo(dataObject, null);
        }
        // Set last serial
        mLastInfoLookUpSerial = serial;
        return result;
    }

    /**
     * Returns true and resets the lookup time if the last lookup is older than the sync frequency
     */
    private boolean isSessionStatsStale() {
        // Not a pure check: when stale it also stamps mLastInfoLookUpTime with the current time,
        // so the next call within the window reports fresh. For example, with a frequency of 60000
        // ms and a last stamp 61000 ms ago, it returns true and restarts the window.
        boolean changed = false;
        long now = System.currentTimeMillis();
        if (now - mLastInfoLookUpTime > SessionLiveUtil.getFrequency()) {
            changed = true;
            mLastInfoLookUpTime = now;
        }
        return changed;
    }

    private int getCount(CountFor countFor) {
        int count = 0;
        switch (countFor) {
            case users:
                count = mUsersCount;
                break;
            case messages:
                count = mMessagesCount;
                break;
            case polls:
                count = mPollsCount;
                break;
            default:
                // Any CountFor value other than users, messages or polls throws instead of
                // returning a count.
                throw new RuntimeException("Should never get here");
        }
        return count;
    }

    /**
     * Fetches the current user, message and poll counts for the session with a GET request, using
     * the application context from Controller rather than a caller's context. The listener may be
     * null, as getCountFor passes.
     */
    public void getSessionLiveInfo(final DataObject dataObject, final OnSessionLiveInfoListener onSessionLiveInfoListener) {
        Context context = Controller.getContext();

        HashMap<String, Object> params = new HashMap<>();
        final String sessonId = getSessionIdByDataObject(dataObject);
        params.put("session_id", sessonId);

        EbApiRequest.with(context, EbApiEndpoint.session_info)
                .withValues(params)
                .asGet()
                .withPid()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                        if (success && jsonObject != null) {
                            // Missing keys read as 0, so a partial response lowers the affected
                            // counts to 0.
                            int usersCount = jsonObject.optInt("users", 0);
                            int messagesCount = jsonObject.optInt("messages", 0);
                            int pollsCount = jsonObject.optInt("polls", 0);
                            // The bus event is posted only when at least one count differs from
                            // the cached value, which avoids refreshing titles on unchanged polls.
                            if (usersCount != mUsersCount
                                    || messagesCount != mMessagesCount
                                    || pollsCount != mPollsCount) {
                                // If either of the count has changed
                                mUsersCount = usersCount;
                                mPollsCount = pollsCount;
                                mMessagesCount = messagesCount;

                                BusProvider.post(new RefreshPagerTitles());
                            }
                            if (onSessionLiveInfoListener != null) {
                                // The listener gets the cached fields, which now equal the
                                // response values whether or not they changed.
                                onSessionLiveInfoListener.onSessionLiveInfo(mUsersCount, mMessagesCount, mPollsCount);
                            }


                        } else if (onSessionLiveInfoListener != null) {
                            onSessionLiveInfoListener.onFailed();
                        }

                    }
                }).startRequest();


    }

    /**
     * Get other users who have joined this session at the moment
     *
     * @param activity
     * @param sessionId
     */
    public void getRadarUsers(Activity activity, String sessionId, final OnGetRadarUsersListener onGetRadarUsersListener) {
        // Takes the session id string directly, as built by getSessionIdByDataObject, and returns
        // the raw JSON array of joined users to the listener.
        HashMap<String, Object> values = new HashMap<String, Object>();

        values.put("session_id", sessionId);

        EbApiRequest.with(activity.getApplicationContext(), EbApiEndpoint.radar_details)
                .asGet()
                .withPid()
                .withValues(values)
                .withJsonArrayListener(getOnJsonArrayListener(activity, onGetRadarUsersListener)).startRequest();
    }

    /**
     * Wraps the callback so a failed request or a null array both go to onFail. The listener is
     * dereferenced without a null check, so callers must pass one.
     */
    private ApiRequest.OnJsonArrayListener getOnJsonArrayListener(final Context context, final OnGetRadarUsersListener onGetRadarUsersListener) {
        return new ApiRequest.OnJsonArrayListener() {
            @Override
            public void onJsonArrayReady(boolean success, JSONArray joinedUsersInfo) {
                if (success && joinedUsersInfo != null) {
                    onGetRadarUsersListener.onSuccess(joinedUsersInfo);
                } else {
                    onGetRadarUsersListener.onFail();
                }
            }
        };
    }


    /**
     * Callback for getRadarUsers: exactly one of the two methods runs per request.
     */
    public interface OnGetRadarUsersListener {
        void onSuccess(JSONArray joinedUsersInfo);

        void onFail();
    }

    /**
     * Bus event posted after a successful join, carrying the session id that was joined.
     */
    public static class OnCurrentsUserJoined {
        public String mSessionId;

        public OnCurrentsUserJoined(String sessionId) {
            this.mSessionId = sessionId;
        }
    }

    /**
     * Bus event posted after a successful leave, carrying the session id that was left.
     */
    public static class OnCurrentsUserLeft {
        public String mSessionId;

        public OnCurrentsUserLeft(String sessionId) {
            this.mSessionId = sessionId;
        }
    }


    /**
     * Callback for getSessionLiveInfo, with counts in the order users, messages, polls.
     */
    public interface OnSessionLiveInfoListener {
        void onSessionLiveInfo(int users, int messages, int polls);

        void onFailed();
    }

    /**
     * Posted by syncStreamMessages only when the server response contained at least one message
     * for the stream.
     */
    public static class OnNewStreamMessageReceived {
        public String mStreamId;

        public OnNewStreamMessageReceived(String streamId) {
            this.mStreamId = streamId;
        }
    }

    /**
     * Posted after every stream sync attempt, whether or not it succeeded, so listeners can end a
     * refresh state.
     */
    public static class OnStreamMessageSynced {
        public String mStreamId;

        public OnStreamMessageSynced(String streamId) {
            this.mStreamId = streamId;
        }
    }

    /**
     * Posted by syncPolls when polls, answers or sent flags changed for the session.
     */
    public static class OnPollsUpdated {
        public String mSessionId;

        public OnPollsUpdated(String sessionId) {
            this.mSessionId = sessionId;
        }
    }

    /**
     * Synchronise the stream messages
     *
     * @param context
     * @param streamId
     */
    public void syncStreamMessages(final Context context, final String streamId) {

        // Uploads locally written stream messages that are not yet synced, and stores what the
        // server returns for the stream. The cursor's first five columns are read by position, so
        // the query behind it must keep that column order.
        Cursor unsyncedStreamMessages = SessionLiveStreamMessages.getUnSynchronisedStreamMessagesByStreamId(context, streamId);
        // Local row ids of the uploaded messages. They are marked synchronised only after a
        // successful response, so a failed request leaves them pending for the next sync.
        final List<Integer> unsyncedStreamMessagesIds = new ArrayList<Integer>(unsyncedStreamMessages.getCount());
        final Map<String, Object> values = new HashMap<String, Object>();

        ApiRequest syncMessagesRequest = EbApiRequest.with(context, EbApiEndpoint.stream_sync);
        JSONArray messages = new JSONArray();
        JSONObject message;
        // With pending rows the request carries them. With none it is switched to GET and still
        // sends an empty "[]" array, so the call just pulls updates.
        if (unsyncedStreamMessages.getCount() > 0) {
            try {
                int i = 0;

                while (unsyncedStreamMessages.moveToNext()) {
                    int id = unsyncedStreamMessages.getInt(0); // Should be first column
                    String uuid = unsyncedStreamMessages.getString(1); // Should be second column
                    String stream_type = unsyncedStreamMessages.getString(2); // Should be the third column
                    String task_content = unsyncedStreamMessages.getString(3); // Should be the forth column
                    String timestamp = unsyncedStreamMessages.getString(4); // Should be the fifth column
                    String origUUID = unsyncedStreamMessages.getString(unsyncedStreamMessages.getColumnIndex("orig_uuid"));
                    // The column stores anonymous as an integer; only 1 counts as true.
                    boolean anonymous = unsyncedStreamMessages.getInt(unsyncedStreamMessages.getColumnIndex("anonymous")) == 1;
                    unsyncedStreamMessagesIds.add(id);

                    message = new JSONObject();
                    message.put("uuid", uuid);
                    message.put("stream_type", stream_type);
                    message.put("message", task_content);
                    // The stored UTC timestamp is parsed and re-formatted as ISO 8601 for the
                    // server.
                    message.put("timestamp", DateUtil.iso8601FromDateTime(DateUtil.datetime_from_utc(timestamp)));
                    message.put("parent_uuid", origUUID); // UUID of parent message
                    message.put("anonymous", anonymous ? 1 : 0);
                    // Messages are placed at consecutive indexes 0, 1, 2 and so on, in cursor
                    // order.
                    messages.put(i, message);
                    i++;
                }
            } catch (JSONException e) {
                // One bad row aborts the whole upload, so no message is sent and none is marked
                // synced.
                Log.e(TAG, "Error when building the stream messages JSON payload", e);
                // Abort and don't send the request
                return;
            }
        } else {
            // Just sync for updates
            syncMessagesRequest.asGet();
        }
        unsyncedStreamMessages.close();

        // The messages array travels as a JSON string in a form value next to stream_id.
        values.put("messages", messages.toString());
        values.put("stream_id", streamId);

        // The version pref key is per stream, for example PREF_STREAM_MESSAGES_SYNC_VERSION
        // followed by the stream id, so versions of different streams do not mix.
        syncMessagesRequest.withVersionPrefKey(PREF_STREAM_MESSAGES_SYNC_VERSION + streamId)
                .withValues(values).withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                if (success) {
                    try {
                        // getJSONArray throws if "messages" is missing; the catch below then skips
                        // both the inserts and the synced marking.
                        JSONArray streamMessages = jsonObject.getJSONArray("messages");
                        JSONObject streamMessage;

                        // Add to local db
                        if (streamMessages.length() > 0) {
                            for (int i = 0; i < streamMessages.length(); i++) {
                                streamMessage = streamMessages.getJSONObject(i);
                                String uuid = streamMessage.getString("uuid");
                                int senderId = streamMessage.getInt("sender_id");
                                // stream_type arrives as a short name and is mapped back through
                                // fromShortName.
                                SessionLiveStreamMessages.StreamType streamType = SessionLiveStreamMessages.StreamType.fromShortName(streamMessage.getString("stream_type"));
                                String message = streamMessage.getString("message");
                                String timestamp = streamMessage.getString("timestamp");
                                String parent_uuid = streamMessage.optString("parent_uuid", null);
                                // The status is uppercased with Locale.US so the enum lookup does
                                // not depend on the device locale, and it must match a
                                // StreamStatus constant exactly.
                                SessionLiveStreamMessages.StreamStatus status = SessionLiveStreamMessages.StreamStatus.valueOf(streamMessage.getString("status").toUpperCase(Locale.US));
                                int visible = streamMessage.getInt("visible");
                                // anonymous is optional in the response and defaults to false.
                                boolean annoymous = streamMessage.optInt("anonymous", 0) == 1;
                                SessionLiveStreamMessages.addStreamMessageFromSync(context, uuid, senderId, streamId, message, streamType, timestamp, status, visible, parent_uuid, annoymous);
                            }
                            // Posted once per batch, not per message, and only if the batch was
                            // not empty.
                            BusProvider.getInstance().post(new OnNewStreamMessageReceived(streamId));
                        }

                        // Runs after the inserts, so uploaded rows are marked synced only when the
                        // whole response was read without error.
                        if (!unsyncedStreamMessagesIds.isEmpty()) {
                            SessionLiveStreamMessages.setSynchronised(context, unsyncedStreamMessagesIds);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error when reading the stream messages sync response", e);
                    }
                }
                // Posted even on failure or a parse error, so it marks the end of an attempt, not
                // its success.
                BusProvider.getInstance().post(new OnStreamMessageSynced(streamId));
            }
        }).startRequest();
    }

    /**
     * Same upload-then-pull pattern as syncStreamMessages, for poll answers. Local unsent answers
     * go up, then the server's polls and answers are written to the local database. The listener,
     * if any, receives the request's success flag, even when reading the response fails.
     */
    public void syncPolls(final Context context, final String sessionId, final OnFinishListener onFinishListener) {
        int i = 0;
        // The cursor's column 0 is the poll id and column 1 holds that poll's answers as a JSON
        // array string.
        Cursor unsentPollAnswers = SessionLivePolls.getUnSentPollAnswersBySessionId(context, sessionId);
        final List<Integer> unsentPollAnswersIds = new ArrayList<Integer>(unsentPollAnswers.getCount());
        final Map<String, Object> values = new HashMap<String, Object>();

        ApiRequest syncPollsRequest = EbApiRequest.with(context, EbApiEndpoint.poll_sync);

        JSONArray pollAnswers = new JSONArray();
        JSONObject pollAnswer;
        if (unsentPollAnswers.getCount() > 0) {
            try {
                while (unsentPollAnswers.moveToNext()) {
                    int pollId = unsentPollAnswers.getInt(0); // Should be first column
                    // The stored answers text is parsed back into a JSONArray so it is nested in
                    // the payload, not sent as a quoted string.
                    JSONArray pollAnswersArray = new JSONArray(unsentPollAnswers.getString(1)); // Should be second column

                    // Poll ids are collected so setAnswersSent can flag these rows after a
                    // successful response.
                    unsentPollAnswersIds.add(pollId);

                    pollAnswer = new JSONObject();
                    pollAnswer.put("poll_id", pollId);
                    pollAnswer.put("answers", pollAnswersArray);
                    pollAnswers.put(i, pollAnswer);
                    i++;
                }
            } catch (JSONException e) {
                // A row whose stored answers are not valid JSON aborts the whole upload.
                Log.e(TAG, "Error when building the pollAnswers JSON payload", e);
                // Abort and don't send the request
                return;
            }
        } else {
            syncPollsRequest.asGet();
        }
        unsentPollAnswers.close();

        values.put("answers", pollAnswers.toString());
        values.put("session_id", sessionId);
        // Per-session version key and values, as in the stream sync; with no pending answers the
        // request was switched to GET earlier.
        syncPollsRequest.withVersionPrefKey(PREF_POLLS_SYNC_VERSION + sessionId).withValues(values).withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
            @Override
            public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                if (success) {
                    boolean haveFreshData = false;
                    // Update local db
                    try {

                        JSONArray polls = jsonObject.getJSONArray("polls");
                        JSONObject poll;

                        if (polls.length() > 0) {
                            for (int i = 0; i < polls.length(); i++) {
                                poll = polls.getJSONObject(i);
                                // optInt gives 0 when the id is missing, so such a poll is stored
                                // under poll id 0.
                                Integer pollId = poll.optInt("id");
                                String question = poll.optString("question");
                                SessionLivePolls.PollType type = null;
                                if (poll.has("type")) {
                                    // type and layout are optional and become null when absent.
                                    // When present, the uppercased text must name an enum
                                    // constant.
                                    type = SessionLivePolls.PollType.valueOf(poll.getString("type").toUpperCase(Locale.US));
                                }
                                String options = poll.optString("options", null);
                                String added = poll.optString("added", null);
                                String results = poll.optString("results", null);
                                // -1 stands for a missing user count, keeping it apart from a real
                                // 0.
                                int users = poll.optInt("num_users", -1);
                                String closed = poll.optString("closed", null);
                                String open = poll.optString("open", null);

                                Boolean active = null;
                                if (poll.has("active")) {
                                    // active has three states: null when absent, true only for the
                                    // string "1", and false for any other value.
                                    active = poll.getString("active").equals("1");
                                }

                                Integer groupId = null;
                                if (poll.has("group") && !poll.isNull("group")) {
                                    // group is parsed from its string form only when present and
                                    // not JSON null, so a non-numeric value throws
                                    // NumberFormatException.
                                    groupId = Integer.parseInt(poll.getString("group"));
                                }
                                SessionLivePolls.PollChartType chartType = null;
                                if (poll.has("layout")) {
                                    chartType = SessionLivePolls.PollChartType.valueOf(poll.getString("layout").toUpperCase(Locale.US));
                                }
                                String pvalue = poll.optString("pvalue", null);
                                // If we have an id we just add it here
                                // the results are taken care of below
                                SessionLivePolls.addOrUpdatePoll(context, sessionId, pollId, question, type, options, added, results, users, open, closed, active, groupId, chartType, pvalue);
                                // Any returned poll counts as fresh data, even if it matches what
                                // is stored.
                                haveFreshData = true;
                            }
                        }

                        // Server-side answers are applied after all polls are stored, so each
                        // answer's poll row already exists when updateAnswers runs.
                        JSONArray answersJSONArray = jsonObject.getJSONArray("answers");
                        if (answersJSONArray.length() > 0) {
                            for (int i = 0; i < answersJSONArray.length(); i++) {
                                JSONObject answerJSONObject = answersJSONArray.getJSONObject(i);
                                int pollId = answerJSONObject.getInt("poll_id");
                                JSONArray answers = answerJSONObject.getJSONArray("answers");
                                SessionLivePolls.updateAnswers(context, sessionId, pollId, answers, true);
                                haveFreshData = true;
                            }
                        }

                        // Marks uploaded answers as sent only after the response was parsed, and
                        // counts that as a change so views reload.
                        if (!unsentPollAnswersIds.isEmpty()) {
                            SessionLivePolls.setAnswersSent(context, unsentPollAnswersIds);
                            haveFreshData = true;
                        }

                        // One event covers all changes from this sync, and none is posted when
                        // nothing came back and nothing was sent.
                        if(haveFreshData){
                            // Send Poll Updated message
                            BusProvider.getInstance().post(new OnPollsUpdated(sessionId));
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Error when reading the polls sync response", e);
                    }

                }
                // Runs on every outcome, including a JSON parse error, with the network-level
                // success flag.
                if (onFinishListener != null) {
                    onFinishListener.onFinish(success);
                }
            }
        }).startRequest();
    }
    /**
     * Get session id from given dataObject's table name and serial
     *
     * @param dataObject
     * @return
     */
    public static String getSessionIdByDataObject(DataObject dataObject) {
        // Builds the session id from the table name and serial, for example table "sessions" with
        // serial 42 gives "sessions:::42".
        return dataObject.getTableName() + SESSION_ID_SEPARATOR + dataObject.serial();

    }

    /**
     * Get dataObject by given session id
     *
     * @param sessionId
     * @return
     */
    public static DataObject getDataObjectBySessionId(String sessionId) {
        // Inverse of getSessionIdByDataObject: "sessions:::42" splits into ["sessions", "42"],
        // then the serial is parsed as 42.
        String[] sessionIdArray = sessionId.split(SESSION_ID_SEPARATOR);
        // An id without the separator has one element, so index 1 throws. A non-numeric serial
        // throws NumberFormatException.
        return DataObject.getObjectByTableName(sessionIdArray[0], Long.parseLong(sessionIdArray[1]));
    }

}
