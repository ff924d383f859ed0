package com.selbero.azimov.services;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.AttendeeSyncTime;
import com.selbero.azimov.model.AuxAttendeeData;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.otto.RefreshDetailSections;
import com.selbero.azimov.otto.ShowSpinner;
import com.selbero.azimov.util.NetworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An additional sync service to sync attendee data details.
 */
public class AuxAttendeeSyncApi {

    private static final String TAG = AuxAttendeeSyncApi.class.toString();

    /**
     * Stays false until checkIfValid runs, so a sync is attempted by default.
     */
    private boolean mUpToDate;

    private static final String KEY_PROFILE_USER_ID = "profile_user_id";

    private static final String JSON_VALUE = "value";

    private String mSerialRef;

    public AuxAttendeeSyncApi(String serial) {
        this.mSerialRef = serial;
    }

    /**
     * Checks the cached data for this attendee and syncs it from the server if needed.
     */
    public void loadAttendee() {
        // Must run before syncAttendee, which relies on mUpToDate being set.
        checkIfValid();
        syncAttendee();
    }

    /**
     * Create attendee data based on the hashmap directly given to us
     *
     * @param data example
     *             "key": "name",
     *             "name2": "value"
     */
    private void createAuxAttendeeData(Map<String, String> data) {
        Set<Map.Entry<String, String>> entries = data.entrySet();

        for (Map.Entry<String, String> thisEntry : entries) {
            // Saves one row per map entry, each tied to this attendee's serial.
            AuxAttendeeData auxData = new AuxAttendeeData(mSerialRef);
            auxData.setKey(thisEntry.getKey());
            auxData.setValue(thisEntry.getValue());
            auxData.save();
        }
    }

    /**
     * Syncs this attendee with the web, if required.
     */
    private void syncAttendee() {
        // Short-circuits, so the connectivity check and its toast only happen when the cached data
        // is stale.
        boolean shouldAttemptSync = !mUpToDate &&
                NetworkUtil.internetConnectedOrToast(R.string.error_attendee_data_no_internet);

        if (shouldAttemptSync) {
            BusProvider.post(new ShowSpinner(true));

            final EbApiRequest request = EbApiRequest.with(Controller.getContext(), EbApiEndpoint.attendee_data);
            request.asGet();

            Map<String, Object> values = new HashMap<>();
            values.put(KEY_PROFILE_USER_ID, mSerialRef);
            request.withValues(values);

            request.withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                @Override
                public void onJsonObjectReady(boolean success, final JSONObject jsonObject) {
                    // The spinner is hidden on every response, whether or not it succeeded.
                    BusProvider.post(new ShowSpinner(false));
                    if (success) {
                        // The database writes and the refresh event run on a new thread, not on
                        // the listener's thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                saveData(jsonObject);
                                // The sync time is stamped after saving, even if some keys failed
                                // to parse.
                                updateSyncTime();

                                BusProvider.post(new RefreshDetailSections());
                            }
                        }).start();
                    }
                }
            });
            request.startRequest();
        }
    }

    /**
     * Update the sync-time of the given aux attendee
     */
    public void updateSyncTime() {
        AttendeeSyncTime sync = new AttendeeSyncTime(mSerialRef);
        sync.updateTime();
    }

    /**
     * Saves the given JSON data response into the database
     */
    public void saveData(JSONObject jsonObject) {
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();

            try {
                // Each top-level value must be a JSON object. A key whose value is not an object
                // is logged and skipped, and the remaining keys are still saved.
                AuxAttendeeData auxData = new AuxAttendeeData(mSerialRef, key, jsonObject.getJSONObject(key));
                auxData.save();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Determines if this object already has valid, cached data in the DB.
     */
    private void checkIfValid() {
        AttendeeSyncTime sync = new AttendeeSyncTime(mSerialRef);
        mUpToDate = sync.isValid();
    }


    /**
     * Checks the settings to see if there are custom fields to be used.
     *
     * @return If data-extension fields will come from the JSON attendee payload.
     */
    public static boolean isDataExtensionFromWeb() {
        // Defaults to false when the setting is absent.
        return Settings.getBoolean("CONFIG_attendee_json_data_extensions", false);
    }

}
