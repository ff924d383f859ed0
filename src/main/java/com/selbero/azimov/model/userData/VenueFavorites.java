package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.RankingFavorite;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class VenueFavorites extends UserDataBase {

    private final static String TAG = VenueFavorites.class.getSimpleName();

    public final static String TABLE_NAME = "VenueFavorites";

    private final static String COL_ID = "_id";
    private final static String COL_PID = "pid";
    private final static String COL_SERIAL = "serial";
    private final static String COL_TIMESTAMP = "timestamp";
    private final static String COL_ACTIVE = "active";
    private final static String COL_SYNCHRONISED = "synchronised";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_SERIAL + " INTEGER, " +
            COL_PID + " TEXT, " +
            COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
            COL_ACTIVE + " INTEGER DEFAULT(1), " +
            COL_SYNCHRONISED + " INTEGER DEFAULT(0) " +
            ");";

    /**
     * Check whenever a venue 'favorite' marker is set
     *
     * @param con         the context
     * @param venueSerial the venue serial
     * @return true if favorite else false
     */
    public static boolean isFavorite(Context con, int venueSerial) {
        SQLiteDatabase db = getDb(con);
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{COL_SERIAL},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?" + " AND " + COL_ACTIVE + " >= 1",
                new String[]{Integer.toString(venueSerial), Model.getPid()}, null, null, null);

        boolean favorite = cursor.moveToFirst();
        cursor.close();

        return favorite;
    }

    public static int getVenueActiveState(Context con, int venueSerial) {
        int favoriteValue = -1;

        Cursor cursor = getDb(con).query(
                TABLE_NAME,
                new String[]{COL_ACTIVE},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(venueSerial), Model.getPid()},
                null, null, null);

        if (cursor == null) {
            return favoriteValue;
        }

        while (cursor.moveToNext()) {
            favoriteValue = cursor.getInt(0);
        }
        cursor.close();

        return favoriteValue;
    }

    public static void addVenue(Context con, Venue venue) {
        addVenue(con, venue, 0, null, 1, null);
    }

    /**
     * Add or update a favorite venue in the db
     *
     * @param con             the context
     * @param venue           the venue
     * @param synchronised    1 if the venue favorite has been synchronised
     * @param colSynchronized the column holding the synchronised flag, null for the default one
     * @param active          0 if the venue favorite has been 'unFavorited', else its degree
     * @param UTC_timestamp   timestamp in UTC, or null to use the current time
     */
    public static void addVenue(Context con, Venue venue, int synchronised, String colSynchronized,
                                int active, String UTC_timestamp) {
        String venueInfo = String.valueOf(venue.serial());

        final ContentValues contentValues = new ContentValues();
        contentValues.put(colSynchronized == null ? COL_SYNCHRONISED : colSynchronized, synchronised);
        contentValues.put(COL_ACTIVE, active);

        if (getVenueActiveState(con, venue.serial()) == -1) {
            contentValues.put(COL_SERIAL, venueInfo);
            contentValues.put(COL_PID, Model.getPid());
            if (UTC_timestamp != null) {
                contentValues.put(COL_TIMESTAMP, UTC_timestamp);
            }
            getDb(con).insert(TABLE_NAME, null, contentValues);
        } else {
            contentValues.put(COL_TIMESTAMP, UTC_timestamp == null ? DateUtil.getDatetimeAsUtcIsoString(new Date()) : UTC_timestamp);
            getDb(con).update(TABLE_NAME, contentValues,
                    COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                    new String[]{venueInfo, Model.getPid()});
        }
    }

    public static void deactivateVenue(Context con, final Venue venue) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_ACTIVE, 0);
        contentValues.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        getDb(con).update(TABLE_NAME, contentValues,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(venue.serial()), Model.getPid()});
    }

    public static int moveToNextStatus(Context con, Venue venue, int status) {
        int nbStatus = RankingFavorite.getMaxFavoriteDegree();

        int newStatus = (status + 1) % nbStatus;

        if (newStatus == 0) {
            deactivateVenue(con, venue);
        } else if (newStatus == 1) {
            addVenue(con, venue);
        } else {
            updateStatus(venue, newStatus);
        }

        return newStatus;
    }

    public static void updateStatus(final Venue venue, int status) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_ACTIVE, status);
        contentValues.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        getDb().update(TABLE_NAME, contentValues,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(venue.serial()), Model.getPid()});
    }

    public static String getActiveVenuesSerialCSV() {
        return UserData.getActiveSerialCSV(TABLE_NAME, COL_SERIAL, COL_PID, COL_ACTIVE);
    }

    /**
     * @param serialsCsv the venue serials to show
     * @param types      the details display types to keep, all if empty
     * @return loader of the venues; column 0 holds the venue serial
     */
    public static SqlCursorLoader getVenuesForTypesCursorLoader(Context context, String serialsCsv, String[] types) {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT v.serial AS _id, v.name, v.name_index FROM " + Venue.TABLE_NAME + " v");
        sqlQuery.sqlAppend(" WHERE v.serial IN (" + (serialsCsv == null ? "" : serialsCsv) + ")");

        if (types != null && types.length > 0) {
            sqlQuery.sqlAppend(" AND v.details_display_type IN (");
            for (int i = 0; i < types.length; i++) {
                sqlQuery.sqlAppend(i == 0 ? "?" : ",?");
                sqlQuery.sqlArgsAppend(types[i]);
            }
            sqlQuery.sqlAppend(")");
        }

        sqlQuery.sqlAppend(" ORDER BY v.sort_order, v.name COLLATE NOCASE");
        return new SqlCursorLoader(context, sqlQuery);
    }

    public static Cursor getUnSynchronised() {
        return getDb().query(
                TABLE_NAME,
                new String[]{
                        COL_ID, COL_SERIAL, COL_TIMESTAMP, COL_ACTIVE
                },
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid()}, null, null, null);
    }

    public static void setSynchronised(List<Integer> ids) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 1);
        getDb().update(TABLE_NAME, contentValues,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }
}
