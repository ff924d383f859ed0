package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqliteDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question of a feedback set, read from the feedback_question table.
 */
public class FeedbackQuestionObj {

    private static final String TAG = FeedbackQuestionObj.class.getSimpleName();

    public static final String TABLE_NAME = "feedback_question";

    /**
     * The kinds of questions, from the type column
     */
    public enum FeedbackQuestionType {
        DESCRIPTION("description"),
        NUMBER("number"),
        YESNO("yesno"),
        BUTTON("button"),
        DROPDOWN("dropdown"),
        SLIDER("slider"),
        SINGLE("single"),
        MULTI("multi"),
        EVENT_TYPE_LINK("event_type_link");

        private final String mName;

        FeedbackQuestionType(String name) {
            mName = name;
        }

        /**
         * @return the type of the name, or null if unknown; "star" ratings are number questions
         */
        public static FeedbackQuestionType fromName(String name) {
            if ("star".equals(name)) {
                return NUMBER;
            }
            for (FeedbackQuestionType type : values()) {
                if (type.mName.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final int mSerial;
    private String mTitle;
    private FeedbackQuestionType mQstType;
    private String mOptions;
    private String mHint;
    private boolean mRequired;

    /**
     * Loads the question of the serial
     */
    public FeedbackQuestionObj(int serial) {
        mSerial = serial;
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query("SELECT title, type, options, hint, required FROM " + TABLE_NAME
                    + " WHERE serial = ?", new String[]{String.valueOf(serial)});
            if (cursor != null && cursor.moveToFirst()) {
                mTitle = SqliteDB.string(cursor, 0, null);
                mQstType = FeedbackQuestionType.fromName(SqliteDB.string(cursor, 1, null));
                mOptions = SqliteDB.string(cursor, 2, null);
                mHint = SqliteDB.string(cursor, 3, null);
                mRequired = "1".equals(SqliteDB.string(cursor, 4, "0"));
            }
        } catch (Throwable t) {
            Log.e(TAG + ".load(" + serial + ")", t.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int serial() {
        return mSerial;
    }

    public String getTitle() {
        return mTitle;
    }

    public FeedbackQuestionType getQstType() {
        return mQstType;
    }

    public String getHint() {
        return mHint;
    }

    /**
     * @return the options column as stored (JSON)
     */
    public String getOptions() {
        return mOptions;
    }

    /**
     * @return the options as a JSON object; a bare array of choices is returned as {"choices": [...]}
     */
    public JSONObject getOptionsJSON() {
        if (mOptions == null) {
            return new JSONObject();
        }
        String options = mOptions.trim();
        try {
            if (options.startsWith("[")) {
                JSONObject result = new JSONObject();
                result.put("choices", new JSONArray(options));
                return result;
            }
            return new JSONObject(options);
        } catch (JSONException e) {
            Log.e(TAG, "getOptionsJSON(" + mSerial + ")", e);
            return new JSONObject();
        }
    }

    public boolean isRequired() {
        return mRequired;
    }
}
