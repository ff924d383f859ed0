package com.selbero.azimov.pojo;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.Controller;
import com.selbero.azimov.enums.AccessEffect;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

/**
 * Keeps the "Allowed" plugin table (id, type, allowed) of the event database in line
 * with the access restrictions of the objects and the permissions of the user.
 */
public class DatabaseAccessRestrictionUpdater {

    private static final String TAG = DatabaseAccessRestrictionUpdater.class.getSimpleName();

    private static final String TABLE_NAME = "Allowed";

    private static final String[] TYPES = {"event", "venue"};

    /**
     * Drop the access granted to the user and set every row back to what the object's
     * access_restriction and access_effect give for the current permissions.
     */
    public void resetTable() {
        SqliteDB db = Database.getDB();
        if (db == null || !SqliteDB.tableExists(db, TABLE_NAME)) {
            return;
        }

        Context context = Controller.getContext();
        db.beginTransaction();
        try {
            for (String type : TYPES) {
                if (!SqliteDB.fieldExists(db, type, "access_restriction") || !SqliteDB.fieldExists(db, type, "access_effect")) {
                    continue;
                }
                Cursor cursor = db.query("SELECT " + TABLE_NAME + ".id, " + type + ".access_restriction, " + type + ".access_effect FROM "
                        + TABLE_NAME + " JOIN " + type + " ON " + TABLE_NAME + ".id = " + type + ".serial WHERE "
                        + TABLE_NAME + ".type = ?", new String[]{type});
                try {
                    while (cursor.moveToNext()) {
                        AccessEffect effect = getAccessEffect(context, cursor.getString(1), cursor.getString(2));
                        db.getSQLiteDatabase().execSQL("UPDATE " + TABLE_NAME + " SET allowed = ? WHERE id = ? AND type = ?",
                                new Object[]{effect.getColumnValue(), cursor.getString(0), type});
                    }
                } finally {
                    cursor.close();
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "resetTable", e);
        } finally {
            db.endTransaction();
        }
    }

    private AccessEffect getAccessEffect(Context context, String accessRestriction, String accessEffect) {
        switch (Restrictions.getInstance().getEventRestrictionStatus(context, accessRestriction, accessEffect)) {
            case DISABLED:
                return AccessEffect.disabled;
            case HIDDEN:
                return AccessEffect.hidden;
            default:
                return AccessEffect.enabled;
        }
    }
}
