/*
 * Uploads feedback answers that are not yet synchronised to the feedback sync endpoint, then
 * stores the answers the server sends back. getInstance gives one shared instance, which may be a
 * subclass named in settings. sync reads the unsynchronised rows through a cursor and turns each
 * into a JSON item. On a successful response it marks answers as synchronised up to the moment the
 * sync began, saves each returned answer and posts change events on the bus. It then tells the
 * optional listener whether the sync succeeded, and the remaining methods give configuration flags
 * that a subclass can override.
 */
package com.selbero.azimov.services;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FeedbackAnswer;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.util.DataObjectUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSyncApi {

    /**
     * Created on the first call to getInstance and returned on every later call.
     */
    protected static FeedbackSyncApi INSTANCE;
    /**
     * Passed to the request as its version preference key, and read back under the same key by
     * getSyncVersion.
     */
    public static final String SYNC_VERSION_PREF_KEY = "FeedbackSyncApi_sync_version";

    private static final String TAG = "FeedbackSyncApi";

    protected FeedbackSyncApi() {}

    static public FeedbackSyncApi getInstance() {
        if ( null == INSTANCE ) {
            try {
                // The class comes from the setting CONFIG_class_feedback_sync_api, with
                // FeedbackSyncApi as the default; any exception while loading or instantiating it
                // falls back to a plain FeedbackSyncApi.
                Class<?> clz = Util.getClassFromSettings("CONFIG_class_feedback_sync_api", FeedbackSyncApi.class);
                INSTANCE = (FeedbackSyncApi) clz.newInstance();
            } catch (Exception e) {
                INSTANCE = new FeedbackSyncApi();
            }
        }
        return INSTANCE;
    }

    protected List<FeedbackAnswer> mAnswers;

    protected String mObjectId;

    protected long mFeedbackSet;

    /**
     * Store the answers for later synchronization
     */
    public void setAnswers(List<FeedbackAnswer> answers) {
        this.mAnswers = answers;
    }

    /**
     * Set the object id
     */
    public void setObjectId(String objectId) {
       this.mObjectId = objectId;
    }

    /**
     * Set the feedback set
     */
    public void setFeedbackSet(long feedbackSet) {
        mFeedbackSet = feedbackSet;
    }

    public void sync(final Activity context, @Nullable final OnFinishListener listener) {
        // When the endpoint is disabled, the listener is told success (true) and no request is
        // sent, so callers treat a disabled sync as completed.
        if (!isEnabled()) {
            // Is disabled
            if (listener != null) {
                listener.onFinish(true);
            }
            return;
        }

        try {
            JSONObject postBody = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            // Stays false when the cursor has no rows, which later switches the request to a GET.
            boolean hasPayload = false;
            // answers saved from now on are not in this request
            final String syncStart = DateUtil.DateBuilder.withDateNow().getUtcIsoString();

            // Loop through the unsynchronised items
            Cursor itemsCursor = FeedbackAnswers.getUnSynchronizedItemsCursor();
            while( itemsCursor.moveToNext() ) {
                hasPayload = true;

                // Build set
                String objectId = itemsCursor.getString( itemsCursor.getColumnIndex("event_Serial"));
                String type = itemsCursor.getString(itemsCursor.getColumnIndex("type"));
                String setId = itemsCursor.getString(itemsCursor.getColumnIndex("set_id"));
                String questionId = itemsCursor.getString(itemsCursor.getColumnIndex("question_serial"));
                String timestamp = itemsCursor.getString(itemsCursor.getColumnIndex("timestamp"));

                // An empty or "0" timestamp is replaced by the current time; any other value is
                // parsed as UTC and written out as ISO 8601.
                if (TextUtils.isEmpty(timestamp) || TextUtils.equals(timestamp, "0")) {
                    timestamp = DateUtil.DateBuilder.withDateNow().getIso8601String();
                } else {
                    // Convert the timestamp to an ISO 8601 time stamp
                    timestamp = DateUtil.DateBuilder.withDateUTC(timestamp).getIso8601String();
                }

                JSONObject feedbackItem = new JSONObject();

                feedbackItem.put("object_id", objectId);
                feedbackItem.put("type", type);
                feedbackItem.put("question_set_id", setId);
                feedbackItem.put("question_id", questionId);
                feedbackItem.put("timestamp", timestamp);

                String answer = itemsCursor.getString( itemsCursor.getColumnIndex("ANSWER") );

                // Check what kind of answer value format should I send
                if ( TextUtils.isEmpty(answer) ) {
                    // Empty array
                    feedbackItem.put("values", new JSONArray());
                } else {
                    // Answers are stored as comma-separated text, so "2,5" is split into the parts
                    // "2" and "5" and sent as a JSON array; an empty answer sends an empty array.
                    feedbackItem.put("values", Util.jsonArrayFromStringArray(answer.split(",")));
                }

                jsonArray.put(feedbackItem);
            }

            itemsCursor.close();

            postBody.put("feedback", jsonArray);

            ApiRequest.OnJsonObjectListener listener_ = new ApiRequest.OnJsonObjectListener() {
                @Override
                public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                    // syncStart was taken before the cursor was read, so setAllSynchronized
                    // receives a time no later than any row included in this request.
                    if (success && (jsonObject != null)) {

                        // Mark all submitted answers as synchronized
                        FeedbackAnswers.setAllSynchronized(syncStart);

                        try {
                        // Apply the changes from the server
                        JSONArray array = jsonObject.optJSONArray("feedback");
                        if (array != null) {
                            // Save each answer returned by the server
                            for( int i = 0 ; i < array.length() ; i++ ) {
                                JSONObject ansObj = array.getJSONObject(i);
                                // Save the single answer
                                String sOI = ansObj.getString("object_id");
                                long qId = ansObj.getLong("question_id");
                                long qSetId = ansObj.getLong("question_set_id");
                                String sTS = ansObj.getString("timestamp");
                                String sType = ansObj.getString("type");
                                sType = DataObjectUtil.getShortTypeFromType(sType);
                                // The values arrive as text; if they hold a JSON array they are
                                // parsed and joined with commas, so ["2","5"] is stored as "2,5",
                                // matching the format that is split when uploading.
                                String sValue = ansObj.getString("values");

                                // Process the answers for a string
                                if (sValue.contains("[")) {
                                    // Build the string
                                    JSONArray valuesArr = new JSONArray(sValue);
                                    sValue = TextUtils.join(",", Util.jsonArrayToStringList(valuesArr));
                                }

                                // The server type is first reduced to its short form by
                                // getShortTypeFromType before the answer is saved.
                                FeedbackAnswer.saveAnswer(sOI, sType, qId, qSetId, sValue, sTS, true);

                                // Update the required items
                                if ( qId == -1 ) {
                                    // A question id of -1 also triggers OnRequiredFeedbackChanged,
                                    // in addition to the general OnFeedbackChanged posted after
                                    // the loop.
                                    BusProvider.getInstance().post(new FeedbackAnswers.OnRequiredFeedbackChanged());
                                }
                            }
                            // We applied the response to the table
                            BusProvider.getInstance().post(new FeedbackAnswers.OnFeedbackChanged());
                        }
                        } catch( JSONException j ) {
                            // A malformed item stops the loop: answers saved before it stay saved,
                            // setAllSynchronized has already run, OnFeedbackChanged is not posted,
                            // and the listener receives false.
                            Log.e(TAG, "sync", j);
                            // Send the error
                            success = false;
                        }
                    } else {
                        // Was not successful
                        success = false;
                    }

                    // Notify on finish
                    if ( null != listener ) {
                        // Called once per response, with false for a failed request, a null body
                        // or a JSON error.
                        listener.onFinish(success);
                    }
                }

            };

            ApiRequest req = EbApiRequest.with(context, EbApiEndpoint.feedback_sync);

            // With no unsynchronised rows, the request is sent as a GET instead of posting an
            // empty feedback array.
            if ( !hasPayload ) {
                // If no payload make a GET request
                req.asGet();
            }

            req.withJSONObject(postBody)
                    .withJsonObjectListener(listener_)
                    .withVersionPrefKey(SYNC_VERSION_PREF_KEY)
                    .startRequest();
        } catch (JSONException j) {
            // If building the body fails, no request is sent and the listener is never called.
            Log.e(TAG, "sync", j);
        }
    }

    public boolean isEnabled() {
        return EbApiEndpoint.feedback_sync.isEnabled();
    }

    /**
     * Should we attempt to automatically sync the feedback when the user completes his feedback.
     */
    public boolean isAutoSyncEnabled() {
        // When the setting is absent, auto sync follows whether the endpoint is enabled.
        return Settings.getBoolean("CONFIG_feedback_enable_auto_sync", isEnabled());
    }

    public boolean shouldShowConfirmation() {
        return false;
    }

    public boolean allowsRepost() {
        return true;
    }

    /**
     * Get the current sync version
     */
    public static String getSyncVersion(Context context) {
        // Returns null when no version has been stored under SYNC_VERSION_PREF_KEY.
        return Prefs.getInstance().get(SYNC_VERSION_PREF_KEY, null);
    }

    /**
     * Should we hide the feedback button when everything is synchronized ?
     */
    public boolean hideWhenSynchronized() {
        return false;
    }

    public static class FeedbackSent {

    }

}
