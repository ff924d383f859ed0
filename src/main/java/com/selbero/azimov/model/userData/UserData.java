package com.selbero.azimov.model.userData;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.AttendeeSyncTime;
import com.selbero.azimov.model.AuxAttendeeData;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Meeting;
import com.selbero.azimov.model.MeetingAttendee;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.TagSync;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The database of the user's own data (favorites, notes, feedback, messages, leads...), shared by
 * all events (rows carry their pid). The tables are those whose CREATE statements the userData
 * classes hold.
 */
public class UserData extends SQLiteOpenHelper {

    private static final String TAG = UserData.class.getSimpleName();

    private static final String DATABASE_NAME = "userdata.db";
    private static final int DATABASE_VERSION = 22;
    private static final String DATABASE_PASSWORD = "";

    /**
     * Progress dialog of a running favorites sync, if any
     */
    public static ProgressDialog progressDialogSync;

    private static UserData sInstance;

    /**
     * Key/value details of the leads (see Lead), one value per lead, key and event
     */
    private static final String LEAD_DATA_EXTENSION_CREATE_TABLE = "CREATE TABLE LeadDataExtension ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "serial_ref INTEGER, "
            + "key TEXT, "
            + "value TEXT, "
            + "synchronised INTEGER DEFAULT(0), "
            + "pid TEXT, "
            + "UNIQUE (serial_ref, key, pid) );";

    /**
     * The table names and CREATE statements of the current schema
     */
    private static final String[][] TABLES = {
            {EventFavorites.TABLE_NAME, EventFavorites.CREATE_TABLE},
            {IndexFavorites.TABLE_NAME, IndexFavorites.CREATE_TABLE},
            {VenueFavorites.TABLE_NAME, VenueFavorites.CREATE_TABLE},
            {AttendeeFavorites.TABLE_NAME, AttendeeFavorites.CREATE_TABLE},
            {NoteFavorites.TABLE_NAME, NoteFavorites.CREATE_TABLE},
            {FeedbackAnswers.TABLE_NAME, FeedbackAnswers.CREATE_TABLE},
            {DirectMessages.TABLE_NAME, DirectMessages.CREATE_TABLE},
            {SessionLivePolls.TABLE_NAME, SessionLivePolls.CREATE_TABLE},
            {SessionLiveStreamMessages.TABLE_NAME, SessionLiveStreamMessages.CREATE_TABLE},
            {Lead.TABLE_NAME, Lead.CREATE_TABLE},
            {"LeadDataExtension", LEAD_DATA_EXTENSION_CREATE_TABLE},
            {GameUserAction.TABLE_NAME, GameUserAction.CREATE_TABLE},
            {FootFallTracking.TABLE_NAME, FootFallTracking.CREATE_TABLE},
            {AuxAttendeeData.TABLE_NAME, AuxAttendeeData.CREATE_TABLE},
            {AttendeeSyncTime.TABLE_NAME, AttendeeSyncTime.CREATE_TABLE},
            {Meeting.TABLE_NAME, Meeting.CREATE_TABLE},
            {MeetingAttendee.TABLE_NAME, MeetingAttendee.CREATE_TABLE},
            {TagSync.TABLE_NAME, TagSync.CREATE_TABLE},
    };

    private UserData(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized UserData getInstance() {
        if (sInstance == null) {
            sInstance = new UserData(Controller.getContext());
        }
        return sInstance;
    }

    /**
     * @return the open user database
     */
    public SQLiteDatabase getdb() {
        return getWritableDatabase(DATABASE_PASSWORD);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            db.execSQL(table[1]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading user data from v" + oldVersion + " to v" + newVersion);
        if (oldVersion < 4) {
            updateDB(db, EventFavorites.UPDATE_v4);
        }
        if (oldVersion < 5) {
            updateDB(db, EventFavorites.UPDATE_v5a);
            updateDB(db, EventFavorites.UPDATE_v5b);
        }
        if (oldVersion < 6) {
            updateDB(db, NoteFavorites.UPDATE_v6a);
        }
        if (oldVersion < 7) {
            updateDB(db, FeedbackAnswers.UPDATE_v7a);
            updateDB(db, FeedbackAnswers.UPDATE_v7b);
            updateDB(db, DirectMessages.CREATE_v7);
            updateDB(db, SessionLivePolls.CREATE_v7);
            updateDB(db, SessionLiveStreamMessages.CREATE_v7);
        }
        if (oldVersion < 8) {
            updateDB(db, SessionLivePolls.UPDATE_v8a);
            updateDB(db, SessionLivePolls.UPDATE_v8b);
            updateDB(db, SessionLivePolls.UPDATE_v8c);
        }
        if (oldVersion < 9) {
            updateDB(db, AttendeeFavorites.UPDATE_v9b);
        }
        if (oldVersion < 10) {
            updateDB(db, SessionLiveStreamMessages.UPDATE_v10a);
        }
        if (oldVersion < 11) {
            updateDB(db, SessionLiveStreamMessages.UPDATE_v11a);
            updateDB(db, Lead.CREATE_v11a);
        }
        if (oldVersion < 12) {
            updateDB(db, SessionLivePolls.UPDATE_v12a);
            updateDB(db, SessionLivePolls.UPDATE_v12b);
        }
        if (oldVersion < 13) {
            updateDB(db, EventFavorites.UPDATE_v13);
        }
        if (oldVersion < 15) {
            updateDB(db, SessionLiveStreamMessages.UPDATE_v15);
        }
        if (oldVersion < 16) {
            updateDB(db, SessionLivePolls.UPDATE_v16);
        }
        if (oldVersion < 18) {
            updateDB(db, GameUserAction.CREATE_TABLE_v18);
        }
        if (oldVersion < 20) {
            AttendeeFavorites.renameAttendeeIdToSerial(db);
            updateDB(db, AttendeeFavorites.UPDATE_v20);
        }
        if (oldVersion < 21) {
            updateDB(db, Lead.UPDATE_v21);
            updateDB(db, Lead.CREATE_TABLE);
        }
        if (oldVersion < 22) {
            updateDB(db, FeedbackAnswers.UPDATE_v22);
            updateDB(db, FootFallTracking.CREATE_TABLE_v22);
        }
        // tables added to the schema without an upgrade step of their own
        for (String[] table : TABLES) {
            if (!tableExists(db, table[0])) {
                updateDB(db, table[1]);
            }
        }
    }

    /**
     * Run one schema change; a failing change (e.g. a column already there) is logged and skipped.
     */
    public static void updateDB(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.w(TAG, "updateDB failed: " + sql, e);
        }
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static boolean fieldExists(SQLiteDatabase db, String table, String field) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                if (field.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the serials of the active rows of the current event, comma separated
     */
    public static String getActiveSerialCSV(String table, String colSerial, String colPid, String colActive) {
        Cursor cursor = getInstance().getdb().query(table, new String[]{colSerial},
                colPid + " = ? AND " + colActive + " <> 0", new String[]{Model.getPid()}, null, null, null);
        List<String> serials = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                serials.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return TextUtils.join(",", serials);
    }

    /**
     * @return the favorite status of the object (0 when not a favorite)
     */
    public static int getFavoriteStatus(Context context, String type, int serial) {
        if (Event.TYPE.equals(type)) {
            return EventFavorites.getFavoriteStatus(serial);
        } else if (Attendee.TYPE.equals(type)) {
            return AttendeeFavorites.getFavoriteStatus(serial);
        } else if (Index.TYPE.equals(type)) {
            return IndexFavorites.getIndexActiveState(context, serial);
        } else if (Venue.TYPE.equals(type)) {
            return VenueFavorites.getVenueActiveState(context, serial);
        }
        return 0;
    }
}
