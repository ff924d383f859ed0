package com.selbero.azimov.services;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that is responsible to sync (send and get) notes to the server
 */
public class NoteSyncApi {

    /**
     * The log tag
     */
    private static final String TAG = "NoteSyncApi";

    /**
     * The last version preferences for the notes sync
     */
    private static final String PREF_NOTES_SYNC_VERSION = "PREF_NOTES_SYNC_VERSION";

    /**
     * The instance
     */
    protected static NoteSyncApi INSTANCE;

    /**
     * Hidden constructor
     */
    protected NoteSyncApi() {
    }

    /**
     * Get an instance
     * 
     * @return an instance
     */
    public static NoteSyncApi getInstance() {
        // The class comes from the CONFIG_class_note_sync_api setting and needs an accessible
        // no-argument constructor. Any failure to load, create or cast it falls back to this base
        // class.
        if (INSTANCE == null) {
            try {
                Class<?> clazz = Util.getClassFromSettings(
                        "CONFIG_class_note_sync_api", NoteSyncApi.class);
                INSTANCE = (NoteSyncApi) clazz.newInstance();
            } catch (Exception e) {
                INSTANCE = new NoteSyncApi();
            }
        }
        return INSTANCE;
    }

    /**
     * Check if the note synchronization is enabled or not
     * 
     * @return true if enabled
     */
    public boolean isEnabled() {
        return EbApiEndpoint.note_sync.isEnabled();
    }

    /**
     * This method will send a request to send all un-synchronized notes and get
     * all synchronized notes from the server
     * 
     * @param context the android context
     * @param onFinishListener a listener to get finish callback
     */
    public void syncNotes(Context context, final OnFinishListener onFinishListener) {
        //if auto sync is not enabled, call the on finish listener and return
        if (!isAutoSyncOnNoteEnabled()) {
            // When auto sync is off, the listener still gets a success result, so callers never
            // wait on a request.
            if (onFinishListener != null) {
                onFinishListener.onFinish(true);
            } 
            return;            
        }
        // get all notes that need to be synchronized on the server
        JSONObject notesJSONObject = new JSONObject();

        final List<Integer> unSynchedNotesIds = new ArrayList<Integer>();
        // Expected column order: id, object type, object serial, note, update timestamp, active
        // flag.
        Cursor noteFavoritesCursor = NoteFavorites.getUnSynchronised();
        try {
            while (noteFavoritesCursor.moveToNext()) {
                final int id = noteFavoritesCursor.getInt(0);
                final String object_type = noteFavoritesCursor.getString(1);
                final int object_serial = noteFavoritesCursor.getInt(2);
                final String note = noteFavoritesCursor.getString(3);
                final String update_timestamp = noteFavoritesCursor.getString(4);
                final int active = noteFavoritesCursor.getInt(5);

                // The id is recorded before its note is added to the payload. These ids are marked
                // synchronised once the server answers successfully.
                unSynchedNotesIds.add(id);

                String notesTypeKey = null;
                // Each object type is sent under its own list key. The response handler below maps
                // the keys back, so both mappings must stay in step.
                if (object_type.equals("event")) {
                    notesTypeKey = "schedule_list";
                } else if (object_type.equals("attendee")) {
                    notesTypeKey = "attendee_list";
                } else if (object_type.equals("event_type")) {
                    notesTypeKey = "index_list";
                } else if (object_type.equals("venue")) {
                    notesTypeKey = "venue_list";
                }

                if (!notesJSONObject.has(notesTypeKey)) {
                    // we need to add this key
                    notesJSONObject.put(notesTypeKey, new JSONArray());
                }

                JSONArray notesForThisType = notesJSONObject.getJSONArray(notesTypeKey);

                JSONObject json_note = new JSONObject();
                json_note.put("object_id", object_serial);
                json_note.put("note", note);
                // The stored UTC timestamp is converted to ISO 8601 for the server.
                json_note.put("timestamp",
                        DateUtil.iso8601FromDateTime(DateUtil
                                .datetime_from_utc(update_timestamp)));
                json_note.put("active", active);

                notesForThisType.put(json_note);

            }
        } catch (JSONException exception) {
            // A JSON error stops the loop, and only the notes built so far are sent.
            Log.e(TAG, "Error when building the notes JSON object", exception);
        }

        noteFavoritesCursor.close();

        // build the ApiRequest to send to the server
        Map<String, Object> data = new HashMap<String, Object>(2);
        // puts the notes into the request values
        data.put("notes", notesJSONObject.toString());

        ApiRequest apiRequest = EbApiRequest.with(context, EbApiEndpoint.note_sync)
                .withValues(data);

        // if the request has nothing to send, we use a simple GET
        if (notesJSONObject.length() == 0) {
            apiRequest.asGet();
        }

        ApiRequest.OnJsonObjectListener jsonObjectListener = new ApiRequest.OnJsonObjectListener() {

            @Override
            public void onJsonObjectReady(boolean success, JSONObject json) {
                if (success) {
                    try {
                        JSONObject newNotesJSONObject = json.optJSONObject("notes");
                        JSONArray notesJSONArray;
                        if (newNotesJSONObject != null) {
                            Iterator<String> keysIt = newNotesJSONObject.keys();
                            while (keysIt.hasNext()) {
                                final String notesKey = keysIt.next();
                                notesJSONArray = newNotesJSONObject.optJSONArray(notesKey);
                                if (notesJSONArray != null && notesJSONArray.length() > 0) {
                                    for (int i = 0; i < notesJSONArray.length(); i++) {
                                        // getting the json note by line
                                        JSONObject noteJSONObj = notesJSONArray.getJSONObject(i);
                                        int object_serial = noteJSONObj.getInt("object_id");
                                        String note = noteJSONObj.getString("note");
                                        String timestamp = noteJSONObj.getString("timestamp");
                                        int active = noteJSONObj.getInt("active");

                                        String object_type = null;

                                        // Reverse of the type-to-key mapping used when sending.
                                        // Notes under any other key are ignored.
                                        if (notesKey.equals("schedule_list")) {
                                            object_type = "event";
                                        } else if (notesKey.equals("attendee_list")) {
                                            object_type = "attendee";
                                        } else if (notesKey.equals("index_list")) {
                                            object_type = "event_type";
                                        } else if (notesKey.equals("venue_list")) {
                                            object_type = "venue";
                                        }

                                        if (object_type != null) {
                                            // Each received note is stored and announced on the
                                            // bus so open screens can refresh it.
                                            NoteFavorites.addNoteFromSync(object_type,
                                                    object_serial,
                                                    note, active,
                                                    timestamp);
                                            // Send it to the bus
                                            BusProvider.getInstance().post(
                                                    new NoteFavorites.OnNoteChanged(object_type,
                                                            object_serial));
                                        }
                                    }
                                }
                            }
                        }

                        // update the database so that the notes which had been sent are not synchronised again
                        if (!unSynchedNotesIds.isEmpty()) {
                            // Runs only after the whole response has been read. A JSON error above
                            // leaves the notes unsynchronised, so they are sent again on the next
                            // sync.
                            NoteFavorites.setSynchronised(unSynchedNotesIds);
                        }

                    } catch (JSONException ex) {
                        Log.e(TAG, "Error when reading the notes sync response", ex);
                    }
                }
                if (onFinishListener != null) {
                    // Reports the request result even when reading the response failed.
                    onFinishListener.onFinish(success);
                }
            }
        };

        // The request tracks a version under PREF_NOTES_SYNC_VERSION, which is kept separate from
        // other endpoints.
        apiRequest.withVersionPrefKey(PREF_NOTES_SYNC_VERSION).withJsonObjectListener(
                jsonObjectListener).startRequest();
    }

    /**
     * Check if auto sync note is enabled or not
     * 
     * @return true if the auto sync note is enabled, false otherwise
     */
    public boolean isAutoSyncOnNoteEnabled() {
        // Always true here. A subclass chosen through settings can override it to skip syncing.
        return true;
    }
}
