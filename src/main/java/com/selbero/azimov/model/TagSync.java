/*
 * Keeps a local queue of tag activation changes in sync_tags, one row per serial, with a synced
 * flag. updateTag upserts a row and clears the flag; markSynced sets the flag for serials parsed
 * from a comma-separated list; getTags returns every row whether synced or not.
 */
package com.selbero.azimov.model;

import android.content.ContentValues;

import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.model.userData.UserData;
import com.selbero.azimov.pojo.TagImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class TagSync {

    private static final String COL_ACTIVE = "active";
    private static final String COL_SERIAL = "serial";
    private static final String COL_SYNCED = "synced";
    public static final String CREATE_TABLE = "CREATE TABLE sync_tags ( " +
            COL_ACTIVE + " INTEGER, "
            + COL_SERIAL + " TEXT PRIMARY KEY, "
            + COL_SYNCED + " INTEGER " +
            ");";
    public static final String TABLE_NAME = "sync_tags";

    public void updateTag(Tag tag) {
        ContentValues values = new ContentValues();
        // The boolean is stored as an integer, which getTags reads back as true only when it
        // equals 1.
        values.put(COL_ACTIVE, tag.isActive());
        values.put(COL_SERIAL, tag.getSerial());
        values.put(COL_SYNCED, 0);

        // Because serial is the primary key, REPLACE deletes an existing row first, so re-saving a
        // tag resets synced to 0.
        getDB().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void markSynced(String commaList) {
        ContentValues values = new ContentValues();
        values.put(COL_SYNCED, 1);
        List<String> serials = new ArrayList<String>();
        StringBuilder placeholders = new StringBuilder();
        // Example: "'a', 'b''c', ,d" yields serials a, b'c and d with placeholders "?,?,?"; blank
        // parts are skipped. If none remain, the clause is "in ()", which SQLite treats as false.
        for (String part : commaList.split(",")) {
            String serial = unquote(part.trim());
            if (serial.length() == 0) {
                continue;
            }
            placeholders.append(serials.isEmpty() ? "?" : ",?");
            serials.add(serial);
        }
        getDB().update(TABLE_NAME, values, COL_SERIAL + " in (" + placeholders + ")",
                serials.toArray(new String[serials.size()]));
    }

    private static String unquote(String value) {
        // Only a pair of single quotes that encloses the value is stripped, and doubled quotes
        // inside collapse to one, so "'it''s'" becomes it's; a lone "'" is returned as is.
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

    private SQLiteDatabase getDB() {
        return UserData.getInstance().getdb();
    }

    public Collection<Tag> getTags() {
        Cursor c = getDB().query(TABLE_NAME, new String[]{COL_ACTIVE, COL_SERIAL}, null, null, null, null, null);
        List<Tag> tags = new ArrayList<Tag>();
        while (c.moveToNext()) {
            Tag tag = new TagImpl(c.getString(1));
            tag.setActive(c.getInt(0) == 1);
            tags.add(tag);
        }
        c.close();
        return tags;
    }
}
