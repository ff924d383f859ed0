package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.RankingFavorite;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class IndexFavorites extends UserDataBase {

    private final static String TAG = IndexFavorites.class.getSimpleName();

    public final static String TABLE_NAME = "IndexFavorites";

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
     * Check whenever an index 'favorite' marker is set
     *
     * @param con         the context
     * @param indexSerial the index serial
     * @return true if favorite else false
     */
    public static boolean isFavorite(Context con, int indexSerial) {
        SQLiteDatabase db = getDb(con);
        Cursor cursor = db.query(
                TABLE_NAME,
                new String[]{COL_SERIAL},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?" + " AND " + COL_ACTIVE + " >= 1",
                new String[]{Integer.toString(indexSerial), Model.getPid()}, null, null, null);

        boolean favorite = cursor.moveToFirst();
        cursor.close();

        return favorite;
    }

    public static int getIndexActiveState(Context con, int indexSerial) {
        int favoriteValue = -1;

        Cursor cursor = getDb(con).query(
                TABLE_NAME,
                new String[]{COL_ACTIVE},
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{Integer.toString(indexSerial), Model.getPid()},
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

    public static void addIndex(Context con, Index index) {
        addIndex(con, index, 0, 1, null);
    }

    /**
     * Add a new favorite index in the db
     *
     * @param con           the context
     * @param index         the index
     * @param synchronised  1 if the index favorite has been synchronised
     * @param active        0 if the index favorite has been 'unFavorited', else its degree
     * @param UTC_timestamp timestamp in UTC, or null to use the current time
     */
    public static void addIndex(Context con, Index index, int synchronised, int active, String UTC_timestamp) {
        String indexInfo = String.valueOf(index.serial());

        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, synchronised);
        contentValues.put(COL_ACTIVE, active);

        if (getIndexActiveState(con, index.serial()) == -1) {
            contentValues.put(COL_SERIAL, indexInfo);
            contentValues.put(COL_PID, Model.getPid());
            if (UTC_timestamp != null) {
                contentValues.put(COL_TIMESTAMP, UTC_timestamp);
            }
            getDb(con).insert(TABLE_NAME, null, contentValues);
        } else {
            contentValues.put(COL_TIMESTAMP, UTC_timestamp == null ? DateUtil.getDatetimeAsUtcIsoString(new Date()) : UTC_timestamp);
            getDb(con).update(TABLE_NAME, contentValues,
                    COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                    new String[]{indexInfo, Model.getPid()});
        }
    }

    public static void deactivateIndex(Context con, final Index index) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_ACTIVE, 0);
        contentValues.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        getDb(con).update(TABLE_NAME, contentValues,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(index.serial()), Model.getPid()});
    }

    public static int moveToNextStatus(Context con, Index index, int status) {
        int nbStatus = RankingFavorite.getMaxFavoriteDegree();

        int newStatus = (status + 1) % nbStatus;

        if (newStatus == 0) {
            deactivateIndex(con, index);
        } else if (newStatus == 1) {
            addIndex(con, index);
        } else {
            updateStatus(index, newStatus);
        }

        return newStatus;
    }

    public static void updateStatus(final Index index, int status) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 0);
        contentValues.put(COL_ACTIVE, status);
        contentValues.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));

        getDb().update(TABLE_NAME, contentValues,
                COL_SERIAL + " = ? AND " + COL_PID + " = ?",
                new String[]{String.valueOf(index.serial()), Model.getPid()});
    }

    public static String getActiveIndexesSerialCSV() {
        return UserData.getActiveSerialCSV(TABLE_NAME, COL_SERIAL, COL_PID, COL_ACTIVE);
    }

    /**
     * @param maxDegree the highest favorite degree to include
     * @return the serials of the favorite indexes whose degree is between 1 and maxDegree
     */
    private static String getActiveIndexesSerialCSV(int maxDegree) {
        List<String> serials = new ArrayList<String>();
        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_ACTIVE + " >= 1 AND " + COL_ACTIVE + " <= ?",
                new String[]{Model.getPid(), String.valueOf(maxDegree)}, null, null, null);
        while (cursor.moveToNext()) {
            serials.add(cursor.getString(0));
        }
        cursor.close();
        return TextUtils.join(",", serials);
    }

    public static SqlCursorLoader getIndexesCursorLoader(Context context) {
        return getIndexesCursorLoader(context, getActiveIndexesSerialCSV(), new String[0]);
    }

    public static SqlCursorLoader getIndexesCursorLoader(Context context, String[] types, int maxDegree) {
        return getIndexesCursorLoader(context, getActiveIndexesSerialCSV(maxDegree), types);
    }

    /**
     * @param serialsCsv the index serials to show
     * @param types      the details display types to keep, all if empty
     * @return loader of the indexes, with the columns of Index.PROJECTION_INDEX
     */
    public static SqlCursorLoader getIndexesCursorLoader(Context context, String serialsCsv, String[] types) {
        SqlQuery sqlQuery = new SqlQuery();
        sqlQuery.sqlAppend("SELECT DISTINCT " + Index.getProjectionIndex().columnsSql() + " FROM " + Index.TABLE_NAME);
        sqlQuery.sqlAppend(" LEFT JOIN event_type_event_type_category_links ON event_type.serial=event_type_event_type_category_links.event_type");
        sqlQuery.sqlAppend(" LEFT JOIN event_type_category ON event_type_category.serial=event_type_event_type_category_links.event_type_category");
        sqlQuery.sqlAppend(" WHERE event_type.serial IN (" + (serialsCsv == null ? "" : serialsCsv) + ")");

        if (types != null && types.length > 0) {
            sqlQuery.sqlAppend(" AND event_type.details_display_type IN (");
            for (int i = 0; i < types.length; i++) {
                sqlQuery.sqlAppend(i == 0 ? "?" : ",?");
                sqlQuery.sqlArgsAppend(types[i]);
            }
            sqlQuery.sqlAppend(")");
        }

        sqlQuery.sqlAppend(" GROUP BY event_type.serial ORDER BY event_type.sort_order, event_type.name COLLATE NOCASE");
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
