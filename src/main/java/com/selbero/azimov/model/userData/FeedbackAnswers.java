package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DateUtil;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * the feedback answers table
 * <p/>
 * see the constants
 */

public class FeedbackAnswers extends UserDataBase
{
    public static final int FEEDBACK_QUESTION_ID_REQUIRED = -1;
    public static final int FEEDBACK_ANSWER_REQUIRED_PENDING = 0;
    public static final int FEEDBACK_ANSWER_REQUIRED_COMPLETED = 1;

    public static final int FEEDBACK_ANSWER_REQUIRED_NOT_ATTENDED = -1;

    public static final String TABLE_NAME = "FeedbackAnswers";
    public static final String TAG = "FeedbackAnswers";

    // new fields
    public static final String COL_PID = "pid";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_SYNCHRONISED = "synchronised";

    // database fields
    public static final String COL_ANSWER = "ANSWER";
    public static final String COL_SERIAL = "event_Serial";
    public static final String COL_SET_ID = "set_id";
    public static final String COL_QST_SERIAL = "question_serial";
    public static final String COL_TYPE = "type";

    // sql queries
    public static final String UPDATE_v7a = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_TIMESTAMP + " TIMESTAMP DEFAULT(0)";
    public static final String UPDATE_v7b = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_SYNCHRONISED + " INTEGER DEFAULT(0)";
    public static final String UPDATE_v22 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_TYPE + " TEXT";

    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_PID + " TEXT, "
            + COL_SERIAL + " TEXT, "
            + COL_TYPE + " TEXT, "
            + COL_SET_ID + " INTEGER, "
            + COL_QST_SERIAL + " INTEGER, "
            + COL_ANSWER + " TEXT, "
            + COL_TIMESTAMP + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COL_SYNCHRONISED + " INTEGER DEFAULT(0) "
            + " );" ;

    /**
     * the event for the feedback changed
     */
    public static class OnFeedbackChanged
    {
        public String objectSerial;

        public boolean softRefresh = false;
    }

    /**
     * the event for the required feedback changed
     */
    public static class OnRequiredFeedbackChanged
    {

    }

    /**
     * @return cursor over the not synchronised items
     */
    public static Cursor getUnSynchronizedItemsCursor()
    {
        return getDb().query(TABLE_NAME,
                new String[]{COL_SERIAL, COL_SET_ID, COL_QST_SERIAL, COL_TIMESTAMP, COL_ANSWER, COL_TYPE},
                COL_PID + " = ? AND " + COL_SYNCHRONISED + "=0",
                new String[]{Model.getPid()}, null, null, COL_SERIAL);
    }

    /**
     * save an answer
     *
     * @param objectSerial (event) object ID
     * @param objectType   Type of object (ex : "e" = event)
     * @param questionId   Serial (Id) of the question
     * @param questionSet  set_id
     * @param answer       Answer of the question
     * @param timestamp     timestamp of the answer
     * @param synchronised true if the data is already synchronised with the server, false otherwise
     * @return boolean Return true if save is ok, false otherwise
     */
    public static boolean saveAnswer(final String objectSerial, final String objectType, long questionId, long questionSet, String answer, final String timestamp, boolean synchronised)
    {
        boolean ret = false;

        // initialize saving values
        ContentValues contentValues = new ContentValues();
        // managed null values
        if (TextUtils.isEmpty(answer))
        {
            contentValues.putNull(COL_ANSWER);
        }
        else
        {
            contentValues.put(COL_ANSWER, answer);
        }

        String ts = null;
        if (timestamp == null)
        {
            ts = DateUtil.DateBuilder.withDateNow().getUtcIsoString();
        }
        else
        {
            ts = DateUtil.DateBuilder.withDateIso8601(timestamp).getUtcIsoString();
        }

        contentValues.put(COL_TIMESTAMP, ts);
        contentValues.put(COL_SYNCHRONISED, synchronised ? 1 : 0);

        // update the row
        if (getDb().update(TABLE_NAME, contentValues, COL_PID + " = ? AND " + COL_SERIAL + " = ? AND " + COL_TYPE + " = ? AND " + COL_SET_ID + " = ? AND " + COL_QST_SERIAL + " = ?",
                new String[]{Model.getPid(), objectSerial, objectType, String.valueOf(questionSet), String.valueOf(questionId)}) > 0)
        {
            // yapp, it exist

            ret = true;
        }

        // check if we update
        if (!ret)
        {
            // new entry inside db
            contentValues.put(COL_PID, Model.getPid());
            contentValues.put(COL_SERIAL, objectSerial);
            contentValues.put(COL_TYPE, objectType);
            contentValues.put(COL_SET_ID, questionSet);
            contentValues.put(COL_QST_SERIAL, questionId);

            if (getDb().insert(TABLE_NAME, null, contentValues) > 0)
            {
                // yupp, it is ok
                ret = true;
            }
        }

        return ret;
    }

    /**
     * set all items of the event saved before the given time to synchronized
     *
     * @param before UTC time the sent items were read at
     */
    public static void setAllSynchronized(String before)
    {
        SQLiteDatabase db = getDb();

        // the column may be missing in older databases
        if (!UserData.fieldExists(db, TABLE_NAME, COL_SYNCHRONISED))
        {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(FeedbackAnswers.COL_SYNCHRONISED, 1);
        db.update(FeedbackAnswers.TABLE_NAME, values, COL_PID + " = ? AND " + COL_TIMESTAMP + " < ?", new String[]{Model.getPid(), before});


    }

    /**
     * get saved answer
     *
     * @param objectSerial The event serial number
     * @param objectType   "e" for an event
     * @param questionId   the question serial
     * @param questionSet The set of the question to be retrieved
     * @return String The answer of the question, null if not exist
     */
    public static String getAnswer(String objectSerial, String objectType, long questionSet, long questionId)
    {
        String ret = null;

        // get the db
        FeedbackAnswers.Query query = FeedbackAnswers.Query.with(TABLE_NAME, new String[]{COL_ANSWER, COL_SET_ID})
                .where(COL_PID + " = ? AND " + COL_SERIAL + " = ? AND " + COL_TYPE + " = ? AND " + COL_SET_ID + " = ? AND " + COL_QST_SERIAL + " = ?")
                .whereArgs(new String[]{Model.getPid(), objectSerial, objectType, String.valueOf(questionSet), String.valueOf(questionId)});

        // read all values
        Cursor cursor = query.getCursor();

        // check if any rows we have
        if (cursor.moveToFirst())
        {
            // yupp, get the first entry
            ret = cursor.getString(0);
        }

        cursor.close();

        return ret;
    }

    /**
     * get all the events with required feedbacks
     *
     * @param completed If true only the completed is returned, if false only the not completed
     * @return ID list of event
     */
    public static Long[] getEventSerialsWithRequiredFeedback(boolean completed)
    {
        Long[] ret = null;

        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_SERIAL},
                COL_PID + " = ? AND " + COL_TYPE + "=? AND " + COL_QST_SERIAL + "=" + "? AND " + COL_ANSWER + "=?",
                new String[]{Model.getPid(), "e", Integer.toString(FEEDBACK_QUESTION_ID_REQUIRED), Integer.toString(completed ? FEEDBACK_ANSWER_REQUIRED_COMPLETED : FEEDBACK_ANSWER_REQUIRED_PENDING)},
                null, null, null);

        if (cursor != null)
        {
            ret = new Long[cursor.getCount()];

            int i = 0;
            while (cursor.moveToNext())
            {
                ret[i] = cursor.getLong(0);
                i++;
            }

            cursor.close();
        }

        return ret;
    }

    /**
     * get the answer of the required feedback question
     *
     * @param objectSerial the object serial
     * @param objectType   the object type
     * @return the required feedback answer, null if none is saved
     */
    public static Integer getRequiredFeedbackAnswer(final String objectSerial, final String objectType)
    {
        Integer ret = null;

        Cursor cursor = getDb().query(TABLE_NAME, new String[]{COL_ANSWER},
                COL_PID + " = ? AND " + COL_QST_SERIAL + "=? AND " + COL_SERIAL + "=? AND " + COL_TYPE + "=?",
                new String[]{Model.getPid(), Integer.toString(FEEDBACK_QUESTION_ID_REQUIRED), objectSerial, objectType},
                null, null, null);

        if (cursor != null)
        {
            // check if any rows found
            if (cursor.moveToFirst())
            {
                // yupp, we read the result
                ret = cursor.getInt(0);
            }

            cursor.close();
        }

        return ret;
    }
}
