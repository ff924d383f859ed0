package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.ApiRequest;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FootFallTracking extends UserDataBase {
    private static final String TAG = FootFallTracking.class.getSimpleName();


    public static final String TABLE_NAME = "FootFallTracking";
    // database fields
    public static final String COL_UUID = "uuid";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_PID = "pid";
    public static final String COL_BEACON_MAJOR = "beacon_major";
    public static final String COL_RSSI = "rssi";
    public static final String COL_LONG = "lng";
    public static final String COL_LAT = "lat";
    public static final String COL_LEVEL = "level";

    public static final String CREATE_TABLE_v22 = "CREATE TABLE " + TABLE_NAME + " ( "
            + COL_UUID + " TEXT PRIMARY KEY, "
            + COL_PID + " TEXT, "
            + COL_LAT + " DOUBLE, "
            + COL_LONG + " DOUBLE, "
            + COL_LEVEL + " INTEGER, "
            + COL_RSSI + " INTEGER, "
            + COL_BEACON_MAJOR + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP  "
            + " );";



    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + COL_UUID + " TEXT PRIMARY KEY, "
            + COL_PID + " TEXT, "
            + COL_LAT + " DOUBLE, "
            + COL_LONG + " DOUBLE, "
            + COL_LEVEL + " INTEGER, "
            + COL_RSSI + " INTEGER, "
            + COL_BEACON_MAJOR + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP  "
            + " );";


    private String mUUID;
    private String mPid;
    private long mTimestamp;
    private String mBeaconMajor;
    private int mRssi;
    private int mLevel;
    private double mLong;
    private double mLat;

    private static final int SYNC_DELAY_IN_SEC = 5 * 60;
    private static long sLastAllDataSyncTime = 0;

    public FootFallTracking(double lat, double lng, int level, int rssi, String beaconMajor, long time) {
        mUUID = UUID.randomUUID().toString();
        mLat = lat;
        mLong = lng;
        mLevel = level;
        mRssi = rssi;
        mBeaconMajor = beaconMajor;
        mTimestamp = time;
        mPid = Model.getPid();
    }

    public FootFallTracking(Cursor cursor) {
        mUUID = cursor.getString(cursor.getColumnIndex(COL_UUID));
        mLat = cursor.getDouble(cursor.getColumnIndex(COL_LAT));
        mLong = cursor.getDouble(cursor.getColumnIndex(COL_LONG));
        mLevel = cursor.getInt(cursor.getColumnIndex(COL_LEVEL));
        mRssi = cursor.getInt(cursor.getColumnIndex(COL_RSSI));
        mBeaconMajor = cursor.getString(cursor.getColumnIndex(COL_BEACON_MAJOR));
        mTimestamp = DateUtil.datetime_from_utc(cursor.getString(cursor.getColumnIndex(COL_TIMESTAMP))).getTime();
        mPid = cursor.getString(cursor.getColumnIndex(COL_PID));
    }

    /**
     * save item to local database
     */
    public void save() {
        (new Thread(new Runnable() {
            public void run() {
                ContentValues contentValues = new ContentValues();
                contentValues.put(COL_UUID, getUUID());
                contentValues.put(COL_LAT, getLat());
                contentValues.put(COL_LONG, getLong());
                contentValues.put(COL_LEVEL, getLevel());
                contentValues.put(COL_RSSI, getRssi());
                contentValues.put(COL_BEACON_MAJOR, getBeaconMajor());
                contentValues.put(COL_TIMESTAMP, DateUtil.DateBuilder.withDate(new Date(getTimestamp())).getUtcIsoString());
                contentValues.put(COL_PID, getPid());
                getDb().insert(FootFallTracking.TABLE_NAME, null, contentValues);

            }
        })).start();
    }

    /**
     * get if tracking is enabled or not
     *
     * @return true if footfall tracking is enabled
     */
    public static boolean isEnabled() {
        return Settings.getBoolean("CONFIG_indoor_footfall_tracking_enabled", false);
    }

    /**
     * find best tracking value from db
     *
     * @param sinceMilli  get unix timestamp since when to get data from
     * @param maxInterval max seconds between the newest entry and the older entries considered
     * @return the entry with the strongest rssi, null if none found
     */
    public static FootFallTracking findBest(long sinceMilli, int maxInterval) {
        FootFallTracking bestTracking = null;
        long lastTimestamp = -1;

        Cursor cursor = getDb().query(TABLE_NAME, getProjection(), COL_PID + " = ? AND " + COL_TIMESTAMP + " >= ?",
                new String[]{Model.getPid(), DateUtil.DateBuilder.withDate(new Date(sinceMilli)).getUtcIsoString()},
                null, null, COL_TIMESTAMP + " DESC");
        while (cursor.moveToNext()) {
            FootFallTracking tmpTracking = new FootFallTracking(cursor);
            if (lastTimestamp == -1) {
                lastTimestamp = tmpTracking.getTimestamp();
            } else if ((lastTimestamp - tmpTracking.getTimestamp()) > (maxInterval * 1000)) {
                break;
            }
            if (bestTracking == null || bestTracking.getRssi() < tmpTracking.getRssi()) {
                bestTracking = tmpTracking;
            }
        }
        cursor.close();

        return bestTracking;
    }

    private static String[] getProjection() {
        return new String[]{
                COL_UUID, COL_LAT, COL_LONG, COL_LEVEL, COL_RSSI, COL_BEACON_MAJOR, COL_TIMESTAMP, COL_PID
        };
    }

    private static List<FootFallTracking> getAll() {
        Cursor cursor = getDb().query(TABLE_NAME, getProjection(), null, null, null, null, COL_TIMESTAMP + " ASC");
        List<FootFallTracking> trackingList = new ArrayList<>(cursor.getCount());
        while (cursor.moveToNext()) {
            FootFallTracking tracking = new FootFallTracking(cursor);
            trackingList.add(tracking);
        }
        cursor.close();
        return trackingList;
    }

    public static void sync() {
        if (!shouldSync()) {
            return;
        }

        List<FootFallTracking> footFallTrackList = FootFallTracking.getAll();
        if (footFallTrackList.isEmpty()) {
            return;
        }

        JSONArray dataArray = new JSONArray();
        for (FootFallTracking item : footFallTrackList) {
            try {
                JSONObject itemData = new JSONObject();
                itemData.put("beacon_major", item.getBeaconMajor());
                itemData.put("lastUpdated", item.getTimestamp());
                itemData.put("latitude", item.getLat());
                itemData.put("longitude", item.getLong());
                itemData.put("pid", item.getPid());
                itemData.put("cid", Model.getCID(Controller.getContext()));
                itemData.put("level", item.getLevel());
                itemData.put("uuid", item.getUUID());
                itemData.put("accuracy", item.getRssi());
                itemData.put("name", Build.MODEL);
                dataArray.put(itemData);
            } catch (JSONException jse) {
                Log.e(TAG, "Error while writing FootFallTracking JSON Array");
            }
        }

        final String lastSynced = DateUtil.DateBuilder.withDate(new Date(footFallTrackList.get(footFallTrackList.size() - 1).getTimestamp())).getUtcIsoString();
        final String url = Settings.getString("CONFIG_indoor_footfall_track_url", "https://util.provider.example/indoor/track");

        ApiRequest.with(Controller.getContext(), url)
                .withJSONArray(dataArray)
                .withJsonObjectListener(new ApiRequest.OnJsonObjectListener() {
                    @Override
                    public void onJsonObjectReady(boolean success, JSONObject jsonObject) {
                        if (success) {
                            String status = jsonObject.optString("status", "error");
                            if (status.equals("success")) {
                                cleanAllButLast5(lastSynced);
                            }
                        }
                    }
                })
                .startRequest();

    }

    /**
     * delete the synced rows (up to the given timestamp) but the newest five
     */
    public static void cleanAllButLast5(String lastSynced) {
        String query = "DELETE FROM FootFallTracking WHERE timestamp <= ? AND uuid NOT IN (" +
                "  SELECT uuid" +
                "  FROM (" +
                "    SELECT uuid" +
                "    FROM FootFallTracking" +
                "    ORDER BY timestamp DESC" +
                "    LIMIT 5" +
                "  )" +
                ");";
        getDb().execSQL(query, new Object[]{lastSynced});
    }

    /**
     * check if enough time passed since last sync
     *
     * @return true if connected and the sync delay has passed
     */
    private static boolean shouldSync() {
        Context context = Controller.getContext();
        boolean connected = NetworkUtil.isInternetConnected(context);

        if (connected) {
            long currentTime = System.currentTimeMillis();
            long delayTime = getSyncDelayInMilli();
            if ((currentTime - sLastAllDataSyncTime) > delayTime) {
                sLastAllDataSyncTime = currentTime;
                return true;
            }
        }
        return false;
    }

    /**
     * get sync delay in milisec
     *
     * @return the sync delay in milliseconds
     */
    private static long getSyncDelayInMilli() {
        return (long) Settings.getInt("CONFIG_indoor_footfall_track_sync_delay", SYNC_DELAY_IN_SEC) * 1000;
    }


    public String getUUID() {
        return mUUID;
    }

    public double getLat() {
        return mLat;
    }

    public double getLong() {
        return mLong;
    }

    public int getLevel() {
        return mLevel;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getBeaconMajor() {
        return mBeaconMajor;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getPid() {
        return mPid;
    }

    @Override
    public String toString() {
        return "FootFallTracking{" +
                "mPid='" + mPid + '\'' +
                ", mTimestamp=" + mTimestamp +
                ", mBeaconMajor='" + mBeaconMajor + '\'' +
                ", mRssi=" + mRssi +
                ", mLevel=" + mLevel +
                ", mLong=" + mLong +
                ", mLat=" + mLat +
                ", mUUID='" + mUUID + '\'' +
                '}';
    }
}
