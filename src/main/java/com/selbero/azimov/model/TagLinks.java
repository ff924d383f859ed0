/*
 * Reads and writes which tags belong to an attendee. getTagsFor builds a set from two sources: the
 * tags queued in the TagSync table (only when the serial is the current attendee's), then the rows
 * of attendee_tag_links, each marked active. Saving never touches attendee_tag_links; saveTagsFor
 * only queues tags through TagSync as unsynced rows. getAttendeesLoaderFor runs the reverse
 * lookup, tag to attendee serials, through a cursor loader.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.Tag;
import com.selbero.azimov.pojo.TagImpl;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

public class TagLinks {
    private static String COL_ATTENDEE_SERIAL = "attendee";
    private static String COL_TAG_SERIAL = "tag";
    private static String TABLE_NAME = "attendee_tag_links";
    private static final String TAG = TagLinks.class.toString();


    public Collection<Tag> getTagsFor(String att_serial) {
        String sql = COL_ATTENDEE_SERIAL + " = ? ";

        Set<Tag> result = new HashSet<Tag>();
        // Synced tags go in first, so if Tag equality treats a queued tag and a link row as equal,
        // HashSet.add keeps the queued one with its own active flag.
        ifCurrentAttendeeGetSyncedTags(att_serial, result);
        Cursor c = getDB().query(TABLE_NAME, new String[]{COL_TAG_SERIAL}, sql, new String[]{att_serial}, null, null, null);

        while (c.moveToNext()) {
            Tag tag = new TagImpl(c.getString(0));
            tag.setActive(true);
            result.add(tag);
        }
        c.close();
        return result;
    }

    protected void ifCurrentAttendeeGetSyncedTags(String att_serial, Set<Tag> result) {
        // Appending "" turns the id into a String whatever its type, so equals compares text; a
        // null att_serial would throw here.
        String currentAttendeeId = AttendeeApi.getInstance().getCurrentAttendeeId(Controller.getContext()) + "";

        if (att_serial.equals(currentAttendeeId)) {
            TagSync tagSync = new TagSync();
            result.addAll(tagSync.getTags());
        }

    }


    public CursorLoader getAttendeesLoaderFor(Tag tag) {

        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT " + COL_ATTENDEE_SERIAL + " FROM " + TABLE_NAME + " WHERE " + COL_TAG_SERIAL + " = ?");
        // Concatenation turns a null serial into the text "null", not an SQL NULL.
        query.sqlArgsAppend(tag.getSerial() + "");

        return new SqlCursorLoader(Controller.getContext(), query);


    }

    private SQLiteDatabase getDB() {
        return Database.getDB().getSQLiteDatabase();
    }

    /**
     * Each tag replaces any queued row with the same serial.
     */
    public void saveTagsFor(Collection<Tag> tags) {
        TagSync tagSync = new TagSync();
        for (Tag tag : tags) {
            tagSync.updateTag(tag);
        }
    }
}
