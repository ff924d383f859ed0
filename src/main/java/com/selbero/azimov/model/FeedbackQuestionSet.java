package com.selbero.azimov.model;

import android.database.Cursor;

import com.selbero.azimov.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The questions of a feedback set (feedback_set table), in their order.
 */
public class FeedbackQuestionSet {

    private static final String TAG = FeedbackQuestionSet.class.getSimpleName();

    public static final String TABLE_NAME = "feedback_set";

    private final int mSetId;
    private final List<FeedbackQuestionObj> mQuestions = new ArrayList<FeedbackQuestionObj>();

    public FeedbackQuestionSet(int setId) {
        mSetId = setId;
        Cursor cursor = null;
        try {
            cursor = Database.getDB().query("SELECT feedback_question_ref FROM " + TABLE_NAME
                    + " WHERE set_id = ? ORDER BY sort_order + 0, feedback_question_ref", new String[]{String.valueOf(setId)});
            while (cursor != null && cursor.moveToNext()) {
                mQuestions.add(new FeedbackQuestionObj(cursor.getInt(0)));
            }
        } catch (Throwable t) {
            Log.e(TAG + ".load(" + setId + ")", t.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getSetId() {
        return mSetId;
    }

    public List<FeedbackQuestionObj> getAllQuestions() {
        return mQuestions;
    }

    /**
     * @return true if one of the questions is a free text question
     */
    public boolean hasAtLeastOneDescQuestion() {
        for (FeedbackQuestionObj question : mQuestions) {
            if (question.getQstType() == FeedbackQuestionObj.FeedbackQuestionType.DESCRIPTION) {
                return true;
            }
        }
        return false;
    }
}
