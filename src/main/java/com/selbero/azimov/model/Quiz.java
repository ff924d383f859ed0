/*
 * Model for one quiz. It reads the quiz row through two separate positional queries and keeps the
 * player's progress outside the database in Prefs, under keys built from the quiz serial. During
 * play, saveUserAnswer appends each answer to a JSON array and bumps a "correct/total" score
 * string. loadUserAnswers, getUserScore and the percent helpers read these back for result
 * screens, review lists and share texts. submitQuiz sends the stored answer serials through
 * HttpQueue and raises a per-quiz submission counter on success; resetUserProgress clears answers
 * and score but keeps the submitted and finished counters.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.SubmitQuizRequest;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SqliteDB;

import java.util.Iterator;

import net.sqlcipher.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Quiz extends DataObject {
	public static final String TAG = "Quiz";

	// ////////////////////////////////////////////////////
	// Static
	// ////////////////////////////////////////////////////
	public static final String TYPE = "quiz";
	public static final String TABLE_NAME = "quiz";

	// shared preferences constants
	private static final String PREF_QUIZ_USER_ANSWERS = "PREF_QUIZ_USER_ANSWERS";
	private static final String PREF_QUIZ_USER_SCORE = "PREF_QUIZ_USER_SCORE";
	private static final String PREF_QUIZ_FINISHED = "PREF_QUIZ_FINISHED";
	private static final String PREF_QUIZ_SUBMITTED = "PREF_QUIZ_SUBMITTED";

	String mDescription;

	/**
	 * Holds the row's submission_button column, not a subtitle column; getSubTitle returns it with
	 * a resource fallback.
	 */
	private String mSubTitle;
	/**
	 * Filled from submission_phone_subtitle by HYDRATE_QUERY; getSubmissionPhoneSubtitle reads the
	 * same column separately through getString.
	 */
	private String mPhoneSub;
	private String mStartTitle;
	private String mContinueTitle;
	private String mResultDesc;
	private String mAddToMail;
    /**
     * Set only by hydrate2, so the text query runs at most once through that path; the text
     * getters call HYDRATE_TEXT_QUERY directly and do not look at it.
     */
    private boolean mTextsHydrated;

	/**
	 * Constructor
	 * 
	 * @param serial
	 */
	public Quiz(int serial) {
		super(serial);
	}

	/**
	 * Resolves app string resources through the Controller singleton, so fallbacks need no Context
	 * argument; it is distinct from the String-keyed getString overloads used further down.
	 */
	private String getString(int resource) {
		return Controller.getInstance().getString(resource);
	}

	/**
	 * Goes through the inherited hydrate() instead of running HYDRATE_QUERY directly as
	 * getSubTitle does.
	 */
	public String getDescription() {
		hydrate();
		return mDescription;
	}

	/**
	 * Gets the start button title
	 *
	 * @return
	 */
	public String getStartTitle() {
        // Reruns the text query on every call; a null or empty button_start_title falls back to
        // the quiz_start_btn resource.
        HYDRATE_TEXT_QUERY.run(this);
		return TextUtils.isEmpty(mStartTitle) ? getString(R.string.quiz_start_btn) : mStartTitle;
	}

	/**
	 * Gets the continue title
	 *
	 * @return
	 */
	public String getContinueTitle() {
        // Same pattern as getStartTitle, with quiz_resume_btn as the fallback.
        HYDRATE_TEXT_QUERY.run(this);
		return TextUtils.isEmpty(mContinueTitle) ? getString(R.string.quiz_resume_btn) : mContinueTitle;
	}

	/**
	 * Gets the Submit options
	 *
	 * @return
	 */
	public String getSubTitle() {
        // Uses the main query, not the text query, because mSubTitle comes from submission_button;
        // empty falls back to quiz_finish_submit_btn.
        HYDRATE_QUERY.run(this);
		return TextUtils.isEmpty(mSubTitle) ? getString(R.string.quiz_finish_submit_btn) : mSubTitle;
	}
	
	/**
	 * Gets the result description
	 * 
	 * @return
	 */
	public String getResultDesc() {
        HYDRATE_TEXT_QUERY.run(this);
		// Never returns null: a missing results_description becomes an empty string.
		return TextUtils.isEmpty(mResultDesc) ? "" : mResultDesc;
	}

	@Override
	protected void do_hydrate() {
        HYDRATE_QUERY.run(this);
	}

    protected void hydrate2() {
        // The flag is set before the query runs, so a query that throws is not retried through
        // this method.
        if (!mTextsHydrated) {
            mTextsHydrated = true;
            doHydrateTexts();
        }
    }

    /**
     * Maps columns by position: 0 name and 1 picture_url go into inherited fields, 2 into
     * mDescription, 3 (submission_button) into mSubTitle and 4 into mPhoneSub. Reordering the
     * SELECT list requires matching changes to the onRow indexes.
     */
    private static RowQuery HYDRATE_QUERY = new RowQuery("SELECT q.name, q.picture_url, q.description, q.submission_button,"
            + "q.submission_phone_subtitle FROM quiz q WHERE q.serial = ?1") {
		protected String signature(DataObject object) {
			return "hydrate( " + object.serial() + " )";
		}

		protected void onRow(DataObject object, Cursor cursor) throws SQLException {
			Quiz quiz = (Quiz) object;
			quiz.mName = SqliteDB.string(cursor, 0, null);
			quiz.mPicture_url = SqliteDB.string(cursor, 1, null);
			quiz.mDescription = SqliteDB.string(cursor, 2, null);
			quiz.mSubTitle = SqliteDB.string(cursor, 3, null);
			quiz.mPhoneSub = SqliteDB.string(cursor, 4, null);
		}
	};
	
	/**
	 * Loads button and result texts apart from HYDRATE_QUERY; column 3 is add_to_mailing_list2 and
	 * lands in mAddToMail, while getEmailSubscriptionMsg reads add_to_mailing_list instead.
	 */
	private static RowQuery HYDRATE_TEXT_QUERY = new RowQuery("SELECT q.button_start_title,q.button_continue_title,q.results_description,"
			+ "q.add_to_mailing_list2 FROM quiz q WHERE q.serial = ?1") {
		protected String signature(DataObject object) {
			return "hydrate( " + object.serial() + " )";
		}

		protected void onRow(DataObject object, Cursor cursor) throws SQLException {
			Quiz quiz = (Quiz) object;
			quiz.mStartTitle = SqliteDB.string(cursor, 0, null);
			quiz.mContinueTitle = SqliteDB.string(cursor, 1, null);
			quiz.mResultDesc = SqliteDB.string(cursor, 2, null);
			quiz.mAddToMail = SqliteDB.string(cursor, 3, null);
		}
	};

    private void doHydrateTexts() {
        HYDRATE_TEXT_QUERY.run(this);
    }

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	// ////////////////////////////////////////////////////
	// Additional Queries
	// ////////////////////////////////////////////////////

	public static Cursor getQuizzesCursor(Context context) {
		// Returns an open cursor of quiz serials in sort_order; the caller must close it.
		SqliteDB db = Database.getDB(context);
		String sqlStr = "SELECT serial FROM quiz ORDER BY sort_order";
		return db.query(sqlStr, null);
	}
	
	public static SqlCursorLoader getQuizzesCursorLoader(Context context) {
		SqlQuery query = new SqlQuery();
		// Aliasing serial to _id gives the loader the _id column that Android cursor adapters
		// require.
		query.sqlAppend("SELECT serial AS _id, name, picture_url FROM quiz ORDER BY sort_order");
		return new SqlCursorLoader(context, query);
	}
	
	public boolean showAnswer() {
		// Each display flag is true only when the value equals 1; the 1 passed as default turns
		// the option on when getInt falls back to it.
		return getInt("show_answer", 1) == 1;
	}

	public boolean showCurrentScore() {
		return getInt("display_score_throughout", 1) == 1;
	}

	public boolean showFinalScoreBeforeSubmit() {
		return getInt("display_score_before_submit", 1) == 1;
	}

	public boolean showScoreInPercent() {
		return getInt("display_score_percent", 1) == 1;
	}

	/**
	 * Returns how many times a quiz taker can submit his quiz
	 * @return
	 */
	public int submitNumberTimes() {
		return getInt("submit_number_times", 1);
	}
	
	public boolean reviewCorrectAnswers() {
		return getInt("review_correct_answers", 1) == 1;
	}

	public String getSubmissionMessageTitle() {
		return getString("submission_message_title", null);
	}

	public String getSubmissionMessageSubtitle() {
		return getString("submission_message_subtitle", null);
	}

	public String getSubmissionFields() {
		return getString("submission_fields", null);
	}

	public String getSubmissionPhoneSubtitle() {
		return getString("submission_phone_subtitle", null);
	}

	public String getSubmissionTermsAndConditions() {
		return getString("submission_terms", null);
	}

	public String getSubmissionUrl() {
		return getString("submission_url", null);
	}

	public String submitBtnTitle(Context ctx) {
		// The localized submit label is the fallback when submission_button_title has no value.
		return getString("submission_button_title", ctx.getString(R.string.quiz_finish_submit_btn));
	}
	
	/**
	 * Rebuilds the question-to-answer map from the JSON array written by saveUserAnswer. Returns
	 * null when nothing was saved. On a JSONException it logs and returns whatever was built so
	 * far, or null if the string did not parse as an array.
	 */
	public SparseIntArray loadUserAnswers(Context context) {
		SparseIntArray ret = null;
		Prefs prefs = Prefs.getInstance();
		String prefKey = getPrefKeyQuizUserAnswers(serial());
		if (prefs.contains(prefKey)) {
			// load quiz's user answers
			String jsonStr = prefs.get(prefKey, null);
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				ret = new SparseIntArray(jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject singleAnswerJson = jsonArray.getJSONObject(i);
					int question = singleAnswerJson.getInt("q");
					int answer = singleAnswerJson.getInt("a");
					// Duplicate questions overwrite: entries for question 5 with answers 12 then
					// 14 leave 5 mapped to 14, so the last saved answer wins.
					ret.put(question, answer);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error loading user's answers", e);
			}
		}
		return ret;
	}
	
	/**
	 * Static, so the quiz serial alone picks both pref keys. Returns the updated (correct, total)
	 * pair, or null if the stored answers are not valid JSON; in that case neither the answers nor
	 * the score are written.
	 */
	public static Pair<Integer, Integer> saveUserAnswer(Context context, int quiz, int question, int answer, boolean correctAnswer) {
		Pair<Integer, Integer> ret = null;
		
		Prefs prefs = Prefs.getInstance();
		String prefKey = getPrefKeyQuizUserAnswers(quiz);
		String jsonStr;
		
		if (prefs.contains(prefKey)) {
			// load quiz's user answers
			jsonStr = prefs.get(prefKey, null);
		} else {
			// Starts an empty JSON array so the first answer begins a new list.
			jsonStr = "[]";
		}
		
		try {
			 // save current answer
			JSONArray answersArray = new JSONArray(jsonStr);
			JSONObject answerJson = new JSONObject();
			answerJson.put("q", question);
			answerJson.put("a", answer);
			// Appends rather than replaces, so answering a question again adds a second entry and
			// counts again in the total.
			answersArray.put(answerJson);
			
			// save new array
			prefs.put(prefKey, answersArray.toString());
			
			// save question's score
			prefKey = getPrefKeyQuizUserScore(quiz);
			// The score is stored as "correct/total" text, and a missing key starts from "0/0".
			// Example: stored "3/5" plus a correct answer becomes "4/6" and returns (4, 6); a
			// wrong answer gives "3/6".
			String scoreStr = prefs.get(prefKey, "0/0");
			String[] split = scoreStr.split("/");
			int correctAnswers = Integer.parseInt(split[0]);
			int totalAnswers = Integer.parseInt(split[1]);

			if (correctAnswer) {
				correctAnswers++;
			}
			totalAnswers++;
			
			prefs.put(prefKey, correctAnswers + "/" + totalAnswers);
			ret = Pair.create(correctAnswers, totalAnswers);
			
		} catch (JSONException e) {
			Log.e(TAG, "Error saving user's answer", e);
		}
		
		return ret;
	}
	
	private static String getPrefKeyQuizUserAnswers(int quiz) {
		// The key is the constant followed by the serial, e.g. quiz 12 gives
		// PREF_QUIZ_USER_ANSWERS12.
		return PREF_QUIZ_USER_ANSWERS + quiz;
	}

	private static String getPrefKeyQuizUserScore(int quiz) {
		return PREF_QUIZ_USER_SCORE+ quiz;
	}
	
	/**
	 * Pair: first => correct answers, second=> total answers
	 * @param context
	 * @param quiz
	 * @return
	 */
	public static Pair<Integer, Integer> getUserScore(Context context, int quiz) {
		// A bare Quiz is enough because the instance method only needs serial() to build the pref
		// key; no database row is read.
		return new Quiz(quiz).getUserScore(context);
	}
	
	/**
	 * Pair: first => correct answers, second=> total answers
	 * @param context
	 * @return
	 */
	public Pair<Integer, Integer> getUserScore(Context context) {
		Pair<Integer, Integer> ret = null;
		Prefs prefs = Prefs.getInstance();
		String prefKey = getPrefKeyQuizUserScore(serial());
		
		// With no saved score this returns null, not (0, 0); replaceScoreInShareText supplies its
		// own default.
		if (prefs.contains(prefKey)) {
			// load quiz's user score
			String scoreStr = prefs.get(prefKey, null);
			String[] split = scoreStr.split("/");
			int correctAnswers = Integer.parseInt(split[0]);
			int totalAnswers = Integer.parseInt(split[1]);
			ret = Pair.create(correctAnswers, totalAnswers);
		}
		
		return ret;
	}
	
	/**
	 * <code>
	 * "score_message": {
          "00-40": "It's sad to hear about your result, please try again!",
          "41-60": "OK so you did a little better than the bottom but not a whole lot!",
          "61-80": "Seems like your are a cast member, but don't forget to consult the call sheet.",
          "81-100": "WOW you are the director!"
	 * </code>
	 * @param scorePercent
	 * @return
	 */
	public String getScoreMessage(int scorePercent) {
		String ret = null;
		// Keys are inclusive "min-max" percent ranges, and parseInt accepts the leading zeros in
		// "00". Example: 55 matches "41-60" because 41 <= 55 <= 60. The first matching key from
		// the iterator wins. Null is returned when no range covers the score or the JSON fails to
		// parse.
		String json = getString("score_message");
		try {
			JSONObject scoreMsgJson = new JSONObject(json);
			Iterator<String> it = scoreMsgJson.keys();
			while (it.hasNext()) {
				String range = String.valueOf(it.next());
				// check if the score is in the range
				String[] split = range.split("-");
				int min = Integer.parseInt(split[0]);
				int max = Integer.parseInt(split[1]);
				if (min <= scorePercent && scorePercent <= max) {
					ret = scoreMsgJson.getString(range);
					break;
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error loading user's answers", e);
		}
		return ret;
	}

	public String getEmailSubscriptionMsg() {
		return getString("add_to_mailing_list");
	}

	public String formatScore(Context context, Pair<Integer, Integer> score, boolean percent) {
		String ret;
		// The percent form depends on the quiz's total question count through getScoreInPercent;
		// the count form passes only score.first to quiz_score_of.
		if (percent) {
			int scorePercent = this.getScoreInPercent(context, score);
			ret = context.getString(R.string.quiz_score_percent, scorePercent);
		} else {
			ret = context.getString(R.string.quiz_score_of, score.first);
		}
		return ret;
	}
	
	public void resetUserProgress(Context context) {
		// Clears the answers and the running score only; the submission and finished counters
		// stay, so earlier submissions still count.
		Prefs prefs = Prefs.getInstance();
		String prefKey = getPrefKeyQuizUserAnswers(serial());
		prefs.remove(prefKey);

		prefKey = getPrefKeyQuizUserScore(serial());
		prefs.remove(prefKey);
	}
	

	/**
	 * Returns the score, in percent format, formatted for displaying
	 * @param context
	 * @return
	 */
	public String getScoreInPercent(Context context) {
		// Always uses percent mode, whatever showScoreInPercent says.
		return formatScore(context, getUserScore(context), true);
	}
	
	/**
	 * 
	 * @param context
	 * @param score
	 * @return the percentage of correct answers (integer) 
	 */
	public int getScoreInPercent(Context context, Pair<Integer, Integer> score) {
		int correctAnswers = score.first;
		int totalAnswers = score.second;
		// The percentage is taken over all questions in the quiz, and only wrong answers count
		// against it, so unanswered questions count as right. Example: 10 questions and score (3,
		// 4) give 1 incorrect and round(9 / 10 * 100) = 90.
		int incorrectAnswers = totalAnswers - correctAnswers;
		
		int totalNbQuestions = QuizQuestion.getNbTotalQuestions(context, serial());
		
		// The cast makes the division float; with zero questions and zero incorrect, 0f / 0 is
		// NaN, and Math.round returns 0.
		return Math.round((float)(totalNbQuestions - incorrectAnswers) / totalNbQuestions * 100);
	}
	
	private String getPrefKeyIsQuizSubmitted() {
		return PREF_QUIZ_SUBMITTED + serial();
	}
	
	public boolean isQuizSubmitted(Context context) {
		// Submitted means the counter is positive; the counter rises only in submitQuiz's success
		// callback.
		return nbTimesQuizSubmitted(context) > 0;
	}
	
	public int nbTimesQuizSubmitted(Context context) {
		return Prefs.getInstance().get(getPrefKeyIsQuizSubmitted(), 0);
	}
	
	private void setQuizSubmitted(Context context) {
		int nb = nbTimesQuizSubmitted(context);
		// Stores the incremented count, e.g. 2 becomes 3.
		Prefs.getInstance().put(getPrefKeyIsQuizSubmitted(), ++nb);
	}
		
	public int nbTimesQuizFinished(Context context) {
		// The finished count is kept under PREF_QUIZ_FINISHED plus the serial, apart from the
		// submitted counter, and defaults to 0.
		return Prefs.getInstance().get(PREF_QUIZ_FINISHED + serial(), 0);
	}
	
	public void increNbTimesQuizFinished(Context context) {
		int nb = nbTimesQuizFinished(context);
		Prefs.getInstance().put(PREF_QUIZ_FINISHED + serial(), ++nb);
	}
	
	/**
	 * Returns cursor for the review quiz take
	 * col0: answer serial
	 * col1: answer name
	 * col2: if the answer is correct
	 * col3: question serial
	 * col4: question name
	 * @param context
	 * @param userAnswers
	 * @return
	 */
	public SqlCursorLoader getReviewAnswersCursorLoader(Context context, SparseIntArray userAnswers) {
		StringBuilder whereQuestions = new StringBuilder();
		StringBuilder whereAnswers = new StringBuilder();
		
		// Keys are question serials and values are the chosen answer serials; both become comma
		// lists for the IN clauses, e.g. {4:17, 9:31} gives "4,9" and "17,31". Only ints and
		// commas are inlined into the SQL.
		for (int i = 0; i < userAnswers.size(); i++) {
			if (whereQuestions.length() > 0) {
				whereQuestions.append(",");
			}
			whereQuestions.append(userAnswers.keyAt(i));
			if (whereAnswers.length() > 0) {
				whereAnswers.append(",");
			}
			whereAnswers.append(userAnswers.valueAt(i));
		}
		
		// Each answered question yields its correct answer plus the user's choice. A wrong choice
		// has correct = 0 and sorts before the correct row, while a right choice is a single row
		// that meets both conditions.
		SqlQuery query = new SqlQuery();
		// NOTE: we assume there is always one answer marked a correct for every question
		query.sqlAppend("SELECT qa.serial AS _id, qa.name, qa.correct, qq.serial, qq.name "
				+ " FROM quiz_answer qa "
				+ " JOIN quiz_question qq ON qq.serial = qa.quiz_question_ref AND qq.quiz_ref = ? AND qq.serial IN ("+whereQuestions+")"
				+ " WHERE qa.correct = 1 OR qa.serial IN ("+whereAnswers+") "
				+ " ORDER BY qq.sort_order, qa.correct");
		// Binds the quiz serial to the single ? placeholder on qq.quiz_ref; the IN lists are
		// inlined instead.
		query.sqlArgsAppend(Integer.toString(serial()));
		
		return new SqlCursorLoader(context, query);
	}
	
	// ////////////////////////////////////////////////////
	// Twitter/Email/Facebook Link
	// ////////////////////////////////////////////////////
	
	@Override
	public String getTwitterMessage(Context context) {
		// Each share text from the superclass gets its {:score:} placeholder filled the same way.
		String str = super.getTwitterMessage(context);
		return replaceScoreInShareText(context, str);
	}
	
	@Override
	public String getEmailSubject(Context context) {
		String str = super.getEmailSubject(context);
		return replaceScoreInShareText(context, str);
	}
	
	@Override
	public String getEmailMessage(Context context) {
		String str = super.getEmailMessage(context);
		return replaceScoreInShareText(context, str);
	}
	
	@Override
	public String getFacebookMessage(Context context) {
		String str = super.getFacebookMessage(context);
		return replaceScoreInShareText(context, str);
	}
	
	@Override
	public String getFacebookLink(Context context) {
		String str = super.getFacebookLink(context);
		return replaceScoreInShareText(context, str);
	}
	
	private String replaceScoreInShareText(Context context, String str) {
		Pair<Integer, Integer> score = getUserScore(context);
		// A missing score becomes (0, 0). The count form then shows 0, while the percent form
		// counts no incorrect answers and gives 100 for a quiz that has questions.
		if (score == null) {
			score = Pair.create(0, 0);
		}
		// Percent or count follows the quiz's display_score_percent setting.
		String formattedScore = formatScore(context, score, showScoreInPercent());
		// String.replace substitutes every occurrence of the placeholder.
		return str.replace("{:score:}", formattedScore);
	}

	public void submitQuiz(final Context context, final OnFinishListener listener, String fullName, String email, String phoneNumber, boolean subscribeToMailingList) {
		String url = getSubmissionUrl();
		// Without a submission URL, nothing is sent and the listener gets false at once on the
		// calling thread.
		if (! TextUtils.isEmpty(url)) {
			SparseIntArray userAnswers = loadUserAnswers(context);
			// Only answer serials are sent, in ascending question-serial order, because
			// SparseIntArray keeps its keys sorted.
			int[] answers = new int[userAnswers.size()];
			for (int i = 0; i < userAnswers.size(); i++) {
				answers[i] = userAnswers.valueAt(i);
			}
			
			// Wraps the caller's listener so the submission counter is raised before success is
			// passed on; failures are only forwarded.
			OnFinishListener newListener = new OnFinishListener() {
				@Override
				public void onFinish(Boolean success) {
					if (success) {
						setQuizSubmitted(context);
					}
					listener.onFinish(success);
				}
			};
			
			SubmitQuizRequest requestTask = new SubmitQuizRequest(context, url, newListener, fullName, email, phoneNumber, answers, serial(), 
					subscribeToMailingList);
			// Queued rather than run here, so onFinish arrives later from the request.
			HttpQueue.addTask(requestTask);
		} else {
			listener.onFinish(false);
		}
	}
}
