/*
 * Model for one quiz question. A single positional query fills its name, picture, media link and
 * answer explanation when hydrated. Static helpers read question serials, question counts and
 * answer rows, keyed by quiz or question serial. Quiz uses getNbTotalQuestions as the denominator
 * of its percentage score.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;

import com.selbero.azimov.util.SqliteDB;

import net.sqlcipher.SQLException;

public class QuizQuestion extends DataObject {

	String mMediaLink;
	String mAnswerExplanation;

	/**
	 * Constructor
	 * 
	 * @param serial
	 */
	public QuizQuestion(int serial) {
		super(serial);
	}

	public String getMediaLink() {
		hydrate();
		return mMediaLink;
	}

	public String getAnswerExplanation() {
		hydrate();
		return mAnswerExplanation;
	}

	@Override
	protected void do_hydrate() {
		HYDRATE_QUERY.run(this);
	}

	/**
	 * Columns map by position: 0 name and 1 picture_url into inherited fields, 2 media_link, 3
	 * answer_explanation; the SELECT order and the onRow indexes must change together.
	 */
	private static RowQuery HYDRATE_QUERY = new RowQuery(
			"SELECT qq.name, qq.picture_url, qq.media_link, qq.answer_explanation FROM quiz_question qq WHERE qq.serial = ?1") {
		protected String signature(DataObject object) {
			return "hydrate( " + object.serial() + " )";
		}

		protected void onRow(DataObject object, Cursor cursor) throws SQLException {
			QuizQuestion q = (QuizQuestion) object;
			q.mName = SqliteDB.string(cursor, 0, null);
			q.mPicture_url = SqliteDB.string(cursor, 1, null);
			q.mMediaLink = SqliteDB.string(cursor, 2, null);
			q.mAnswerExplanation = SqliteDB.string(cursor, 3, null);
			reset();
		}
	};

	@Override
	public String getTableName() {
		return "quiz_question";
	}

	// ////////////////////////////////////////////////////
	// Additional Queries
	// ////////////////////////////////////////////////////

	/**
	 * Loads the list of question serials for a quiz
	 * 
	 * @param context
	 * @param quizSerial
	 * @return
	 */
	public static int[] getQuizQuestionSerials(Context context,
			int quizSerial) {
		SqliteDB db = Database.getDB(context);
		String sqlStr = "SELECT serial FROM quiz_question"
				+ " WHERE quiz_ref = ? ORDER BY sort_order";
		String[] args = { Integer.toString(quizSerial) };
		Cursor cursor = db.query(sqlStr, args);
		// Sized from getCount so each row gets a slot; a quiz without questions gives an empty
		// array, not null.
		int[] ret = new int[cursor.getCount()];
		int count = 0;
		while (cursor.moveToNext()) {
			ret[count++] = cursor.getInt(0);
		}
		// Closed here because only the copied ints leave the method.
		cursor.close();

		return ret;
	}

	/**
	 * Loads the total number of question for a quiz
	 * 
	 * @param context
	 * @param quizSerial
	 * @return
	 */
	public static int getNbTotalQuestions(Context context, int quizSerial) {
		SqliteDB db = Database.getDB(context);
		String sqlStr = "SELECT count(serial) FROM quiz_question"
				+ " WHERE quiz_ref = ?";
		String[] args = { Integer.toString(quizSerial) };
		Cursor cursor = db.query(sqlStr, args);
		// COUNT always returns exactly one row, so moveToFirst succeeds, and a quiz without
		// questions yields 0.
		cursor.moveToFirst();
		int ret = cursor.getInt(0);
		cursor.close();
		
		return ret;
	}
	
	public static Cursor getAnswersCursor(Context context, int questionSerial) {
		// The _id alias serves cursor adapters; the open cursor belongs to the caller, who must
		// close it.
		String sql = "SELECT serial AS _id, name, correct FROM quiz_answer WHERE quiz_question_ref = ? ORDER BY sort_order";
		String[] args = { Integer.toString(questionSerial) };
		return Database.getDB(context).query(sql, args);
	}
	
}
