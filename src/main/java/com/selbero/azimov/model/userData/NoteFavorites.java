/*
 * Stores the current user's notes and star ratings on app objects (events, event types, attendees
 * and venues) in one SQLCipher table, keyed by the pid from Model, the object type and the object
 * serial. Local edits go through saveEditedNote, which inserts or updates a row, marks it
 * unsynchronised and posts OnNoteChanged on the bus. Sync code reads pending rows with
 * getUnSynchronised, flags them with setSynchronised and writes incoming notes through
 * addNoteFromSync, which stores them already flagged. List screens get comma-separated serials of
 * visible notes to filter loaders in other classes. getNotesCursor builds one UNION query over all
 * four types, and exportAllNotes turns its rows into an email body.
 */
package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;

import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * All queries go through getDb(), the user database, except the existence and category lookups in
 * getNotesCursor, which read the package database through Database.getDB.
 */
public class NoteFavorites extends UserDataBase {

    private static final String TAG = NoteFavorites.class.getSimpleName();

    public static final String TABLE_NAME = "NoteFavorites";
    public static final String COL_ID = "_id";
    public static final String COL_TYPE = "type";
    public static final String COL_SERIAL = "serial";
    public static final String COL_TEXT = "note";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_PID = "pid";
    public static final String COL_RATING = "rating";
    public static final String COL_ACTIVE = "active";
    public static final String COL_SYNCHRONISED = "synchronised";

    // boolean for enabling/disabling synchronization
    public static boolean isSyncEnabled() {
        // Always true here, so the delete branch in saveEditedNote is not reached; emptied notes
        // stay as rows and are marked for sync instead.
        return true;
    }

    /**
     * Defaults matter to callers: a row inserted without these columns gets the insert time,
     * active 1 and synchronised 0, so a new local note is pending sync at once. Rating has no
     * default, so an insert that omits it stores NULL.
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " ( "
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_SERIAL + " INTEGER, "
                    + COL_PID + " TEXT, "
                    + COL_TYPE + " TEXT, "
                    + COL_TEXT + " TEXT, "
                    + COL_RATING + " FLOAT, "
                    + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
                    + COL_ACTIVE + " INTEGER DEFAULT(1), "
                    + COL_SYNCHRONISED + " INTEGER DEFAULT(0) "
                    + ");";

    /**
     * Schema upgrade for tables created before the sync column existed; existing rows get 0 and
     * are therefore reported by getUnSynchronised on the next sync.
     */
    public static final String UPDATE_v6a =
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
                    + COL_SYNCHRONISED + " INTEGER DEFAULT(0)";

    /**
     * In-memory copy of one row; serial -1 and empty text mark an unset note, and date stays null
     * unless filled by loadNote.
     */
    public static class Note {
        public static final String KEY_ID = "id";
        public String type = "";
        public int serial = -1;
        public String text = "";
        public float rating = 0f;
        public Date date;
        @Override
        public String toString() {
            // Only the first 15 characters of the text are shown, so a long note prints as its
            // type, serial, ISO time and a short prefix; a text shorter than 15 is printed whole.
            return type + " " + serial + " " + DateUtil.getDatetimeAsUtcIsoString(date) +
                    " " + text.substring(0, Math.min(text.length(), 15));
        }
    }

    /**
     * Bus message posted after a local write so listeners can refresh the note of that one object.
     */
    public static class OnNoteChanged {
        public String objectType;
        public int objectSerial;

        public OnNoteChanged(String type, int serial) {
            objectType = type;
            objectSerial = serial;
        }
    }

    // ---- NOTES DATABASE ACTION

    public static void saveEditedNote(String type, int typeSerial, String text, float rating, int activeState) {
        // Null becomes "" and whitespace is trimmed, so a note of only spaces counts as empty in
        // the checks below.
        text = text == null ? "" : text.trim();

        SQLiteDatabase db = getDb();
        // The existing row, looked up under the current pid, decides between insert and update.
        Note n = loadNote(type, typeSerial);

        boolean dbChanged = false;
        if (n == null) {
            // only create a note if it has text or a positive rating
            if (!TextUtils.isEmpty(text) || rating > 0) {
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("serial", typeSerial);
                values.put("pid", Model.getPid());
                values.put("note", text);
                values.put("rating", rating);
                values.put("active", activeState);
                db.insert(TABLE_NAME, null, values);
                dbChanged = true;
            }
        } else {
            // Runs only when sync is off and the edit left no text and no positive rating; then
            // the row can go, since there is nothing to report to a server.
            if (!NoteFavorites.isSyncEnabled() && TextUtils.isEmpty(text) && rating <= 0f) {
                // if no notes are synced,
                // then we can simply delete empty rows
                db.delete(
                        TABLE_NAME,
                        "pid = ? AND type IS ? AND serial = ?",
                        new String[]{
                                Model.getPid(),
                                type,
                                String.valueOf(typeSerial)
                        }
                );
                dbChanged = true;
            } else {
                // reset sync state and update the timestamp
                ContentValues values = new ContentValues();
                values.put("note", text);
                values.put("rating", rating);
                // Every local edit, including one that clears the note, is reset to unsynchronised
                // so the new state is sent on the next sync.
                values.put("synchronised", 0);
                // The timestamp is replaced with the current time as a UTC ISO string, the same
                // form addNoteFromSync writes.
                values.put(COL_TIMESTAMP, DateUtil.getDatetimeAsUtcIsoString(new Date()));
                values.put("active", activeState);
                // The returned row count is only logged; zero means nothing matched pid, type and
                // serial.
                final int status = db.update(
                        TABLE_NAME,
                        values,
                        "pid = ? AND type IS ? AND serial = ?",
                        new String[]{
                                Model.getPid(),
                                type,
                                String.valueOf(typeSerial)
                        }
                );
                Log.d(TAG, "Update status " + status);
                dbChanged = true;
            }
        }

        // The bus event is posted only after a write, never for an empty first edit.
        if(dbChanged) {
            BusProvider.getInstance().post(new OnNoteChanged(type, typeSerial));
        }
    }

    /**
     * Writes a note received from the server; it is stored with synchronised 1 so
     * getUnSynchronised will not send it back. Rating is not set, so an update keeps the local
     * rating and an insert leaves it NULL.
     */
    public static void addNoteFromSync( String type, int objectSerial, String text, int active, String isoTimestamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 1);
        contentValues.put(COL_ACTIVE, active);
        contentValues.put(COL_TEXT, text);

        // A missing server timestamp falls back to now; a present one is parsed and reformatted so
        // stored values share one UTC ISO form.
        String timestamp = isoTimestamp == null ?
                DateUtil.getDatetimeAsUtcIsoString(new Date()):
                DateUtil.getDatetimeAsUtcIsoString(
                        DateUtil.datetimeFromIso8601(isoTimestamp) );

        contentValues.put(COL_TIMESTAMP, timestamp);

        // Same insert-or-update choice as saveEditedNote; the type, serial and pid columns are
        // added only for a new row.
        final Note note = loadNote(type, objectSerial);
        if (note == null) {

            contentValues.put(COL_TYPE, type);
            contentValues.put(COL_SERIAL, objectSerial);
            contentValues.put(COL_PID, Model.getPid());
            getDb().insert(NoteFavorites.TABLE_NAME, null, contentValues);
        } else {
            getDb().update(
                    NoteFavorites.TABLE_NAME,
                    contentValues,
                    COL_TYPE + " = ? AND "
                            + COL_SERIAL + " = ? AND "
                            + COL_PID + " = ?",
                    new String[]{type, Integer.toString(objectSerial), Model.getPid()});
        }
    }

    /**
     * Returns the first row matching the current pid, type and serial, or null when there is none;
     * only text, rating and timestamp are read from the row.
     */
    public static Note loadNote(String type, int typeSerial) {
        Note n = null;
        SQLiteDatabase db = getDb();
        Cursor c = db.query(TABLE_NAME, new String[]{COL_TEXT, COL_RATING, COL_TIMESTAMP},
                "pid = ? AND type IS ? AND serial = ?", new String[]{Model.getPid(), type, String.valueOf(typeSerial)}, null, null, null);
        // A null cursor is treated the same as no row.
        if (c != null) {
            if (c.moveToFirst()) {
                n = new NoteFavorites.Note();
                n.type = type;
                n.serial = typeSerial;
                n.text =c.getString( c.getColumnIndexOrThrow(COL_TEXT) );
                n.rating =c.getFloat( c.getColumnIndexOrThrow(COL_RATING) );
                n.date = DateUtil.datetime_from_utc( c.getString( c.getColumnIndexOrThrow(COL_TIMESTAMP) ) );
            }
            c.close();
        }
        return n;
    }

    // ---- NOTES CURSOR LOADERS

    public static SqlCursorLoader getEventsNotesByDateCursorLoader(Context context, String[] events_columns) {
        // The comma-separated serials of events with visible notes are handed to the event loader
        // together with the requested columns; the three methods below do the same for event
        // types, attendees and venues.
        return EventFavorites.getEventsOrderByDateCursorLoader(
                context,
                getActiveNotesSerialCSV(
                        "event"),
                        events_columns
        );
    }

    public static SqlCursorLoader getIndexesNotesCursorLoader(Context context, String[] event_type_columns) {
        return IndexFavorites.getIndexesCursorLoader(
                context,
                getActiveNotesSerialCSV("event_type"),
                        event_type_columns
                );
    }

    public static SqlCursorLoader getAttendeesNotesCursorLoader(Context context,  String[] attendee_columns) {

        return Attendee.getAttendeesCursorLoader(
                context,
                getActiveNotesSerialCSV("attendee"),
                        attendee_columns
                );
    }

    public static SqlCursorLoader getVenuesNotesCursorLoader(Context context,  String[] venue_columns) {

        return VenueFavorites.getVenuesForTypesCursorLoader(
                context,
                getActiveNotesSerialCSV("venue"),
                        venue_columns );
    }

    /**
     * Returns the serials of this pid's active notes of one type that have non-empty text or a
     * positive rating, joined by commas. length(rating) is NULL for a NULL rating, so such rows
     * need text to match. Example: serial 3 with text "hi", 7 with rating 2.5 and 9 with "" and 0
     * give "3,7"; no match gives "".
     */
    public static String getActiveNotesSerialCSV(String object) {
        Cursor c = getDb().query(NoteFavorites.TABLE_NAME,
                new String[]{NoteFavorites.COL_SERIAL},
                NoteFavorites.COL_PID + " = ? AND " +
                NoteFavorites.COL_ACTIVE + " = 1 AND " +
                NoteFavorites.COL_TYPE + " IS ? AND " +
                        "( length(" + NoteFavorites.COL_TEXT + ") > 0 OR " +
                        "(" + NoteFavorites.COL_RATING + ">0 AND length(" + NoteFavorites.COL_RATING + ") > 0 )" +
                        " )",
                new String[]{Model.getPid(), object},
                null, null, null);
        StringBuilder activeSerials = new StringBuilder();
        // A comma goes before every serial except the first.
        while (c.moveToNext()) {
            if (activeSerials.length() != 0) {
                activeSerials.append(",");
            }
            activeSerials.append(c.getString(0));
        }
        c.close();

        return activeSerials.toString();

    }

    // --- Synchronization related methods

    public static void deleteSyncedEmptyNotes() {

        // Removes active, already synchronised rows whose text has length zero and whose rating is
        // 0 or empty. An emptied note therefore survives as a row until its cleared state has been
        // synchronised, then this call removes it.
        getDb().delete(
                NoteFavorites.TABLE_NAME,
                NoteFavorites.COL_PID + " = ? AND " +
                NoteFavorites.COL_ACTIVE + " = 1 AND " +
                NoteFavorites.COL_SYNCHRONISED + " = 1 AND " +
                "( length(" + NoteFavorites.COL_TEXT + ") = 0 AND " +
                "( " + NoteFavorites.COL_RATING + "=0 OR length(" + NoteFavorites.COL_RATING + ") = 0 ) )",
                new String[]{Model.getPid()}
        );

    }

    /**
     * Builds and runs one UNION query returning every note row plus two padding columns used for
     * grouping and sorting. getEmptyNote keeps rows without text or rating; forSync keeps only
     * rows with synchronised 0. The caller owns and must close the cursor.
     */
    public static Cursor getNotesCursor(Context context, boolean getEmptyNote, boolean forSync) {

        // prepares the query constraint used
        // for all content tables below

        SQLiteDatabase db = getDb();
        // Shared filter appended to every query and subselect below; the pid is inlined as a
        // quoted literal because the final rawQuery receives no arguments.
        String contentConstraint =
                " AND " + NoteFavorites.COL_ACTIVE + " =1 AND " +
                        NoteFavorites.COL_PID + " = '" + Model.getPid() + "' ";

        // Same visible-note test as getActiveNotesSerialCSV.
        if (!getEmptyNote) {
            contentConstraint +=
                    " AND " +
                            " ( length(" + NoteFavorites.COL_TEXT + ")>0 OR " +
                            "( " + NoteFavorites.COL_RATING + ">0 AND length(" + NoteFavorites.COL_RATING + ")>0 ) )" +
                            " ";
        }

        // For sync, rows already flagged as synchronised are dropped.
        if (forSync) {
            contentConstraint += " AND " + NoteFavorites.COL_SYNCHRONISED + " = 0";
        }

        // first, gets the serials of all event notes
        String unionClause = ""; // will contain query

        // First the event notes; each is kept only if the event exists in the package database.
        Cursor cursor = getDb().query(NoteFavorites.TABLE_NAME,
                new String[]{NoteFavorites.COL_SERIAL},
                NoteFavorites.COL_TYPE + " IS ? " + contentConstraint,
                new String[]{"event"},
                null, null, null);

        // then, for each of those event,
        // we will add the content necessary to the query

        while (cursor.moveToNext()) {
            long serial = cursor.getLong(cursor.getColumnIndexOrThrow(NoteFavorites.COL_SERIAL));

            // in order for the event to be added
            // it must be in the locally stored package DB
            // so we query the other db

            Cursor c = Database.getDB(context).select("event",
                    new String[] {  },
                    "serial = ? ",
                    new String[]{String.valueOf(serial)},
                    null, null, null);

            // One subselect is added per matching event row, so an event missing from the package
            // database contributes nothing; duplicate subselects are removed by UNION, which drops
            // identical rows.
            while (c.moveToNext()) {
                // The first piece starts the query with SELECT and each later one is joined with
                // UNION SELECT, e.g. "SELECT ... UNION SELECT ...".
                if (TextUtils.isEmpty(unionClause)) {
                    unionClause += "SELECT";
                } else {
                    unionClause += " UNION SELECT";
                }

                // Event rows get empty category and order columns so every arm of the UNION has
                // the same shape.
                unionClause += " *, '' AS event_type_category" +
                                 ", '' AS catOrder FROM " + NoteFavorites.TABLE_NAME + " WHERE " +
                        NoteFavorites.COL_TYPE + " IS 'event' AND " +
                        NoteFavorites.COL_SERIAL + " = " + serial + contentConstraint;
            }
            // close cursor here
            c.close();
        }
        cursor.close(); // close the noteFavorites cursor here

        // for each index,
        // we add the constraint to the query

        cursor = getDb().query(NoteFavorites.TABLE_NAME,
                new String[]{NoteFavorites.COL_SERIAL},
                NoteFavorites.COL_TYPE + " IS ?" + contentConstraint,
                new String[]{"event_type"},
                null, null, null);

        while (cursor.moveToNext()) {
            // Event-type notes are kept only if the type exists in the package database; its
            // category name and sort order are looked up through the link table.
            final long serial = cursor.getLong(cursor.getColumnIndexOrThrow(NoteFavorites.COL_SERIAL));

            // selects only if in app DB

            final String query = "SELECT"
                    + "  c.name AS event_type_category"
                    + ", c.sort_order AS sort"
                    + " FROM event_type AS t "
                    + "LEFT JOIN event_type_event_type_category_links AS l ON t.serial = l.event_type"
                    + " LEFT JOIN event_type_category AS c ON c.serial= l.event_type_category"
                    + " WHERE t.serial = " + serial;

            Cursor c = Database.getDB().query(query);
            // Only the first category row is used; a type with no category comes back with NULLs
            // from the left joins, which become "" below.
            if (c.moveToFirst()) {
                // find the correct category name and sort order
                String category = c.getString(c.getColumnIndexOrThrow("event_type_category"));
                String catOrder = c.getString(c.getColumnIndexOrThrow("sort"));
                c.close(); // close query cursor here
                if (TextUtils.isEmpty(category)) category = "";

                if (TextUtils.isEmpty(catOrder)) catOrder = "";

                if (TextUtils.isEmpty(unionClause)) {
                    unionClause += "SELECT";
                } else {
                    unionClause += " UNION SELECT";
                }

                // The category name is escaped with sqlEscapeString, so a name such as Kids'
                // Corner becomes 'Kids'' Corner'; catOrder is inserted as a quoted string literal.
                unionClause += " *,"
                        + " " + DatabaseUtils.sqlEscapeString(category) + " AS event_type_category,"
                        + " '" + catOrder + "' AS catOrder"
                        + " FROM " + NoteFavorites.TABLE_NAME + " WHERE "
                        + NoteFavorites.COL_TYPE + " IS 'event_type' AND "
                        + NoteFavorites.COL_SERIAL + " = " + serial
                        + contentConstraint;
            } else {
                c.close(); // close the query cursor here
            }
        }
        cursor.close(); // close the NoteFavorites cursor here

        // includes the attendees

        cursor = getDb().query(NoteFavorites.TABLE_NAME,
                new String[]{NoteFavorites.COL_SERIAL},
                NoteFavorites.COL_TYPE + " IS ?" + contentConstraint,
                new String[]{"attendee"},
                null, null, null);

        // Attendee notes are added without checking the package database.
        while (cursor.moveToNext()) {
            final long serial = cursor.getLong(cursor.getColumnIndexOrThrow(NoteFavorites.COL_SERIAL));
            if (TextUtils.isEmpty(unionClause)) {
                unionClause += "SELECT";
            } else {
                unionClause += " UNION SELECT";
            }

            unionClause += " *,"
                    + " '' AS event_type_category, "
                    + " '' AS catOrder"
                    + " FROM " + NoteFavorites.TABLE_NAME + " WHERE "
                    + NoteFavorites.COL_TYPE + " IS 'attendee' AND "
                    + NoteFavorites.COL_SERIAL + " = " + serial
                    + contentConstraint;

        }
        cursor.close(); // close the noteFavorites cursor here

        // for each venue,
        // we add the constraint to the query

        cursor = getDb().query(NoteFavorites.TABLE_NAME,
                new String[]{NoteFavorites.COL_SERIAL},
                NoteFavorites.COL_TYPE + " IS ?" + contentConstraint,
                new String[]{"venue"},
                null, null, null);

        // Venue notes are kept only if the venue exists in the package database; original_serial
        // is selected just to test for a row.
        while (cursor.moveToNext()) {
            long serial = cursor.getLong(cursor.getColumnIndexOrThrow(NoteFavorites.COL_SERIAL));

            // selects only if in app DB

            Cursor c = Database.getDB(context).select("venue",
                    new String[] { "original_serial" },
                    "serial = ? ",
                    new String[]{String.valueOf(serial)},
                    null, null, null);

            while (c.moveToNext()) {
                if (TextUtils.isEmpty(unionClause)) {
                    unionClause += "SELECT";
                } else {
                    unionClause += " UNION SELECT";
                }

                // Venue arms are padded with two empty columns like the event arms.
                unionClause += " *, '' AS venue_category" +
                        ", '' AS catOrder FROM " + NoteFavorites.TABLE_NAME + " WHERE " +
                        NoteFavorites.COL_TYPE + " IS 'venue' AND " +
                        NoteFavorites.COL_SERIAL + " = " + serial + contentConstraint;
            }
            // close cursor here
            c.close();
        }
        cursor.close(); // close the noteFavoritesCursor


        // now that the query is set up
        // runs it

        String query = unionClause;
        // With no arms at all, a query that never matches is run so the caller still gets a
        // cursor, just with zero rows.
        if (TextUtils.isEmpty(query)) {
            query = "SELECT * FROM " + NoteFavorites.TABLE_NAME + " WHERE 1 = 0";
        } else {
            // The order covers the whole union: type name, then catOrder compared as text (so '10'
            // sorts before '9'), then rating ascending, then newest timestamp first.
            query += " ORDER BY " + NoteFavorites.COL_TYPE + ", catOrder, " + NoteFavorites.COL_RATING + ", " + NoteFavorites.COL_TIMESTAMP + " DESC";
        }

        return db.rawQuery(query, null);
    }

    public static boolean hasNotes() {
        // True when getNbNotes counts at least one visible note.
        return getNbNotes()>0;
    }

    public static int getNbNotes() {
        SQLiteDatabase db = getDb();

        // Counts this pid's active notes with non-empty text or a positive rating; COUNT always
        // yields one row, so moveToFirst does not need checking.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + NoteFavorites.TABLE_NAME + " WHERE "
                + NoteFavorites.COL_PID + " = ? AND " + NoteFavorites.COL_ACTIVE + " = 1 AND "
                + "( LENGTH(" + NoteFavorites.COL_TEXT + ")>0 OR ( " + NoteFavorites.COL_RATING+">0 AND LENGTH(" + NoteFavorites.COL_RATING + ")>0 ) )",
                new String[] {
                        Model.getPid()
                });
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Exports every visible note, synchronised or not, in the order of getNotesCursor; the array
     * is sized from the cursor count so each row fills one slot.
     */
    public static void exportAllNotes(Context activityContext) {
        Cursor notes = getNotesCursor(activityContext, false, false);
        NoteFavorites.Note[] note_array = new NoteFavorites.Note[notes.getCount()];
        int i = 0;
        while (notes.moveToNext()) {
            NoteFavorites.Note n = new NoteFavorites.Note();
            n.type = notes.getString(notes.getColumnIndexOrThrow(NoteFavorites.COL_TYPE));
            n.serial = notes.getInt(notes.getColumnIndexOrThrow(NoteFavorites.COL_SERIAL));
            n.rating = notes.getFloat(notes.getColumnIndexOrThrow(NoteFavorites.COL_RATING));
            n.text = notes.getString(notes.getColumnIndexOrThrow(NoteFavorites.COL_TEXT));
            note_array[i++] = n;
        }
        notes.close();
        exportNotes(activityContext, note_array);
    }

    /**
     * Builds a plain-text body with, per note, the object's name, an event's date and time, the
     * rating if above 0 and the text if not empty, then a blank line between notes, and passes
     * subject and body to Util.email. Each note's type and serial must resolve through
     * DataObject.getObject.
     */
    public static void exportNotes(Context activityContext, NoteFavorites.Note... notes) {
        String subject = activityContext.getString(R.string.export_note_subject) + " " + activityContext.getString(R.string.app_name);
        StringBuilder body_builder = new StringBuilder();
        for (NoteFavorites.Note n: notes) {
            DataObject obj = DataObject.getObject(n.type, n.serial);
            body_builder.append(obj.name()).append("\n");
            if (obj instanceof Event) {
                body_builder.append( ((Event) obj).getDateTimeString(activityContext) ).append("\n");
            }
            if (n.rating > 0) {
                body_builder.append( activityContext.getString(R.string.export_note_body_my_rating)).append(" ").append(n.rating).append("\n");
            }
            if (!TextUtils.isEmpty(n.text)) {
                body_builder.append(activityContext.getString(R.string.export_note_body_my_notes)).append(" ").append(n.text).append("\n");
            }
            body_builder.append("\n");
        }
        Util.email(activityContext, null, subject, body_builder.toString(), null, null);
    }

    /**
     * Returns every row of this pid with synchronised 0, including inactive and empty ones, unlike
     * getNotesCursor with forSync, which keeps only active rows. Rating is not among the columns.
     * The caller must close the cursor.
     */
    public static Cursor getUnSynchronised() {

        return getDb().query(
                NoteFavorites.TABLE_NAME,
                new String[]{
                        COL_ID,
                        COL_TYPE,
                        COL_SERIAL,
                        COL_TEXT,
                        COL_TIMESTAMP,
                        COL_ACTIVE
                },
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid()},
                null, null, null);
    }

    /**
     * Flags the given row ids as synchronised, restricted to the current pid; e.g. ids [4, 9, 12]
     * become "_id IN (4,9,12)".
     */
    public static void setSynchronised(List<Integer> ids) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_SYNCHRONISED, 1);
        getDb().update(
                NoteFavorites.TABLE_NAME,
                contentValues,
                COL_ID + " IN (" + TextUtils.join(",", ids) + ") AND " + COL_PID + " = ?",
                new String[]{Model.getPid()});
    }

}
