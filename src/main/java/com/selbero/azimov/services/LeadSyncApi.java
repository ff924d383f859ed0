package com.selbero.azimov.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.Controller;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sync of the leads collected by the user with the web API.
 * POST {"version", "leads": [{uuid, first_name, last_name, badge_code, active, timestamp, data: {key: value}}]};
 * the answer {"version", "leads": [same]} holds the leads of the user's other devices.
 */
public class LeadSyncApi {

    private static final String TAG = LeadSyncApi.class.getSimpleName();

    private static final String PREF_LEADS_SYNC_VERSION = "PREF_LEADS_SYNC_VERSION";
    private static final String PREF_LEADS_LAST_SYNC = "PREF_LEADS_LAST_SYNC";
    private static final String TABLE_DATA_EXTENSION = "LeadDataExtension";

    private static LeadSyncApi sInstance;

    public static synchronized LeadSyncApi getInstance() {
        if (sInstance == null) {
            sInstance = new LeadSyncApi();
        }
        return sInstance;
    }

    /**
     * @return when the leads were last synced, null if never
     */
    public Date lastSyncTime() {
        long time = Prefs.getInstance().get(PREF_LEADS_LAST_SYNC, 0L);
        return time == 0L ? null : new Date(time);
    }

    public void syncLeads() {
        final Context context = Controller.getContext();
        if (!LeadGenerationApi.hasCurrentAttendeeLeadGenPermission(context)) {
            return;
        }
        final List<Long> sentIds = new ArrayList<Long>();
        JSONObject body = new JSONObject();
        try {
            body.put("leads", getUnsynchronisedLeads(sentIds));
        } catch (JSONException e) {
            Log.e(TAG, "syncLeads", e);
            return;
        }
        EbApiRequest.with(context, EbApiEndpoint.lead_sync)
                .withJSONObject(body)
                .withPid()
                .withVersionPrefKey(PREF_LEADS_SYNC_VERSION)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject response) {
                        if (success) {
                            setSynchronised(sentIds);
                            if (response != null) {
                                saveLeads(response.optJSONArray("leads"));
                            }
                            Prefs.getInstance().put(PREF_LEADS_LAST_SYNC, System.currentTimeMillis());
                        }
                    }
                })
                .startRequest();
    }

    private JSONArray getUnsynchronisedLeads(List<Long> ids) throws JSONException {
        SQLiteDatabase db = UserData.getInstance().getdb();
        JSONArray leads = new JSONArray();
        Cursor cursor = db.query(Lead.TABLE_NAME, new String[]{Lead.COL_ID, Lead.COL_UUID, Lead.COL_FIRST_NAME,
                        Lead.COL_LAST_NAME, Lead.COL_BADGE_CODE, Lead.COL_ACTIVE, Lead.COL_TIMESTAMP},
                Lead.COL_PID + " = ? AND " + Lead.COL_SYNCHRONISED + " = 0", new String[]{Model.getPid()},
                null, null, null);
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                JSONObject lead = new JSONObject();
                lead.put("uuid", cursor.getString(1));
                lead.put("first_name", cursor.getString(2));
                lead.put("last_name", cursor.getString(3));
                lead.put("badge_code", cursor.getString(4));
                lead.put("active", cursor.getInt(5));
                lead.put("timestamp", cursor.getString(6));
                lead.put("data", getDataExtensions(db, id));
                leads.put(lead);
                ids.add(id);
            }
        } finally {
            cursor.close();
        }
        return leads;
    }

    private JSONObject getDataExtensions(SQLiteDatabase db, long leadId) throws JSONException {
        JSONObject data = new JSONObject();
        Cursor cursor = db.query(TABLE_DATA_EXTENSION, new String[]{"key", "value"}, "serial_ref = ? AND pid = ?",
                new String[]{String.valueOf(leadId), Model.getPid()}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                data.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return data;
    }

    private void setSynchronised(List<Long> ids) {
        SQLiteDatabase db = UserData.getInstance().getdb();
        ContentValues values = new ContentValues();
        values.put(Lead.COL_SYNCHRONISED, 1);
        for (Long id : ids) {
            db.update(Lead.TABLE_NAME, values, Lead.COL_ID + " = ?", new String[]{String.valueOf(id)});
        }
    }

    /**
     * Store the leads received from the server (matched on their uuid).
     */
    private void saveLeads(JSONArray leads) {
        if (leads == null) {
            return;
        }
        for (int i = 0; i < leads.length(); i++) {
            JSONObject lead = leads.optJSONObject(i);
            if (lead == null) {
                continue;
            }
            Map<String, String> values = new HashMap<String, String>();
            values.put(Lead.COL_UUID, lead.optString("uuid"));
            values.put(Lead.COL_FIRST_NAME, lead.optString("first_name"));
            values.put(Lead.COL_LAST_NAME, lead.optString("last_name"));
            values.put(Lead.COL_ACTIVE, String.valueOf(lead.optInt("active", 1)));
            if (!lead.isNull("badge_code")) {
                values.put(Lead.COL_BADGE_CODE, lead.optString("badge_code"));
            }
            JSONObject data = lead.optJSONObject("data");
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, data.optString(key));
                }
            }
            Lead.updateOrCreateLead(getLeadIdByUuid(lead.optString("uuid")), values, 1);
        }
    }

    private long getLeadIdByUuid(String uuid) {
        Cursor cursor = UserData.getInstance().getdb().query(Lead.TABLE_NAME, new String[]{Lead.COL_ID},
                Lead.COL_UUID + " = ? AND " + Lead.COL_PID + " = ?", new String[]{uuid, Model.getPid()},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Get the private data (contact details) of the attendee owning the badge and add it to the lead.
     */
    public void getPrivateDataWithBadgeCode(final String badgeCode) {
        final Context context = Controller.getContext();
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("badge_code", badgeCode);
        EbApiRequest.with(context, EbApiEndpoint.profile_get_private_data)
                .asGet()
                .withValues(values)
                .withPid()
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject response) {
                        long leadId = Lead.getLeadIdByBadgeId(context, badgeCode);
                        if (!success || response == null || leadId < 0) {
                            return;
                        }
                        Map<String, String> data = new HashMap<String, String>();
                        Iterator<String> keys = response.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            data.put(key, response.optString(key));
                        }
                        data.put(Lead.COL_ADDITIONAL_INFO_SYNCED, "1");
                        Lead.updateOrCreateLead(leadId, data, 1);
                    }
                })
                .startRequest();
    }
}
