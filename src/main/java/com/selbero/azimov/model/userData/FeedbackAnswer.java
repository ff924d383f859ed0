package com.selbero.azimov.model.userData;

import android.content.ContentValues;
import android.database.Cursor;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.DateUtil;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Specific answer to a given question
 */
public class FeedbackAnswer extends FeedbackAnswers {

    private final static String TAG = FeedbackAnswer.class.getSimpleName();

    /**
     * The object id
     */
    private String mObjectId;

    /**
     * The object type
     */
    private String mObjectType;

    /**
     * The set id
     */
    private int mSetId;

    /**
     * The question serial
     */
    private int mQuestionSerial;

    /**
     * The answer to the feedback question
     */
    private String mAnswer;

    /**
     * Constructor
     *
     * @param objectId       the object id
     * @param objectType     the object type
     * @param setId          the feedback set id
     * @param questionSerial the question serial
     */
    public FeedbackAnswer(String objectId, String objectType, int setId, int questionSerial) {
        // The answer starts empty, so calling saveToDb before setAnswer deletes any stored row or
        // inserts nothing.
        mAnswer = "";
        mObjectId = objectId;
        mObjectType = objectType;

        mSetId = setId;
        mQuestionSerial = questionSerial;
    }

    /**
     * Check if the specified answer is in the database
     *
     * @return true if specified answer is in database
     */
    public boolean doesDbHaveAnswer() {
        // Rows are matched on pid, object id (stored in event_Serial), type, set id and question
        // serial. Every query in this class uses the same five keys.
        SQLiteDatabase db = UserData.getInstance().getdb();

        Cursor cursor = db.rawQuery("SELECT event_Serial FROM FeedbackAnswers "
                        + "WHERE pid = ? AND event_Serial=? AND type=? AND set_id=? AND question_serial=?",
                new String[]{
                        Model.getPid(), this.mObjectId, this.mObjectType,
                        String.valueOf(this.mSetId), String.valueOf(this.mQuestionSerial)
                });
        boolean hasSubmitted = cursor.moveToFirst();
        cursor.close();
        return hasSubmitted;
    }

    /**
     * Save the answer to database
     */
    public void saveToDb() {
        SQLiteDatabase db = UserData.getInstance().getdb();

        // Three outcomes. A stored row is updated with a non-empty answer or deleted for an empty
        // one. With no stored row, only a non-empty answer is inserted.
        if (doesDbHaveAnswer()) {
            if (!DataUtil.isStringEmpty(this.mAnswer)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("ANSWER", this.mAnswer);
                // Changing an answer clears synchronised and restamps the row in UTC, so it is
                // pushed again.
                contentValues.put("timestamp", DateUtil.DateBuilder.withDateNow().getUtcIsoString());
                contentValues.put("synchronised", 0);
                // After this update, the placeholder delete below matches on event_Serial alone,
                // not on pid, type or set id.
                db.update(
                        "FeedbackAnswers", contentValues,
                        "pid = ? AND event_Serial=? AND type=? AND set_id=? AND question_serial=?",
                        new String[]{
                                Model.getPid(), this.mObjectId, this.mObjectType,
                                String.valueOf(this.mSetId), String.valueOf(this.mQuestionSerial)
                        }
                );
                //guard: delete all the -1 0 items, if any
                db.delete(
                        "FeedbackAnswers",
                        "ANSWER = 0 AND question_serial = -1 AND event_Serial = ?",
                        new String[]{this.mObjectId}
                );
            } else {
                // An empty answer, which includes null or whitespace-only input to setAnswer,
                // removes the stored row.
                db.delete(
                        "FeedbackAnswers",
                        "pid = ? AND event_Serial=? AND type=? AND set_id=? AND question_serial=?",
                        new String[]{
                                Model.getPid(), this.mObjectId, this.mObjectType,
                                String.valueOf(this.mSetId), String.valueOf(this.mQuestionSerial)
                        }
                );
            }

        } else {
            if (!DataUtil.isStringEmpty(this.mAnswer)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("pid", Model.getPid());
                contentValues.put("event_Serial", mObjectId);
                contentValues.put("type", this.mObjectType);
                contentValues.put("set_id", this.mSetId);
                contentValues.put("question_serial", this.mQuestionSerial);
                contentValues.put("ANSWER", this.mAnswer);
                db.insert("FeedbackAnswers", null, contentValues);

            }
        }
    }

    /**
     * Get the asnwer from database
     *
     * @return The answer to reflect exactly what the user stored in the application.
     *         NULL (null java) if the answer was not found in the database
     */
    public String getAnswerFromDb() {

        // Stays null when no row matches. This differs from an empty answer, which is never
        // stored.
        String answer = null;

        SQLiteDatabase db = UserData.getInstance().getdb();
        Cursor cursor = db.rawQuery("SELECT ANSWER FROM FeedbackAnswers "
                        + "WHERE pid = ? AND event_Serial=? AND type=? AND set_id=? AND question_serial=? ",
                new String[]{
                        Model.getPid(), this.mObjectId, this.mObjectType,
                        String.valueOf(this.mSetId), String.valueOf(this.mQuestionSerial)
                });

        // If present
        if (cursor.moveToFirst()) {
            // Only the first matching row is read.
            answer = cursor.getString(cursor.getColumnIndexOrThrow("ANSWER"));
        }

        cursor.close();

        return answer;
    }

    /**
     * Has the question been synchronized
     * (it does not mean it has been answered, just that we have pushed an answer to the server already)
     *
     * @return true if it was synchronized
     */
    public boolean isSynchronized() {

        // Also false when no row exists. Only the exact value 1 counts.
        boolean isSynchronized = false;

        SQLiteDatabase db = UserData.getInstance().getdb();
        Cursor cursor = db.rawQuery("SELECT synchronised FROM FeedbackAnswers "
                        + "WHERE pid = ? AND event_Serial=? AND type=? AND set_id=? AND question_serial=? ",
                new String[]{
                        Model.getPid(), this.mObjectId, this.mObjectType,
                        String.valueOf(this.mSetId), String.valueOf(this.mQuestionSerial)
                });

        // If present
        if (cursor.moveToFirst()) {
            isSynchronized = (cursor.getInt(cursor.getColumnIndexOrThrow("synchronised")) == 1);
        }

        cursor.close();

        return isSynchronized;
    }

    /**
     * Getters
     */
    public String getAnswer() {
        return this.mAnswer;
    }

    /**
     * Set the answer
     *
     * @param answer the answer to set
     */
    public void setAnswer(String answer) {

        // A null answer is stored as empty
        if (answer == null) {
            answer = "";
        }

        // Trim the white space
        this.mAnswer = answer.trim();
    }

    public int getQuestionSerial() {
        return this.mQuestionSerial;
    }

    @Override
    public String toString() {
        return "FeedbackAnswer{" +
                "mObjectId='" + mObjectId + '\'' +
                ", mObjectType='" + mObjectType + '\'' +
                ", mSetId=" + mSetId +
                ", mQuestionSerial=" + mQuestionSerial +
                ", mAnswer='" + mAnswer + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass equality must hold too, matching the use of super.hashCode() in hashCode.
        if (!super.equals(o)) return false;

        FeedbackAnswer that = (FeedbackAnswer) o;

        if (mQuestionSerial != that.mQuestionSerial) return false;
        if (mSetId != that.mSetId) return false;
        // mAnswer is never null here, since the constructor and setAnswer always assign a string.
        if (mAnswer != null ? !mAnswer.equals(that.mAnswer) : that.mAnswer != null) return false;
        if (mObjectId != null ? !mObjectId.equals(that.mObjectId) : that.mObjectId != null)
            return false;
        if (mObjectType != null ? !mObjectType.equals(that.mObjectType) : that.mObjectType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal answers hash alike.
        int result = super.hashCode();
        result = 31 * result + (mObjectId != null ? mObjectId.hashCode() : 0);
        result = 31 * result + (mObjectType != null ? mObjectType.hashCode() : 0);
        result = 31 * result + mSetId;
        result = 31 * result + mQuestionSerial;
        result = 31 * result + (mAnswer != null ? mAnswer.hashCode() : 0);
        return result;
    }
}
