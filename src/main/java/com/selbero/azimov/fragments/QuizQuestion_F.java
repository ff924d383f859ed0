/*
 * Shows one quiz question with its answer list, records the user's choice and tells the hosting
 * screen to move on. initDataset reads the quiz serial, question serial, position and display
 * flags from the fragment arguments. It restores an answer kept across recreation, then builds the
 * header, answers, progress text and next button. Picking an answer enables next and stores the
 * choice, which Quiz.saveUserAnswer receives right away when mShowAnswer is set, or on the next
 * press otherwise. Next sends a local "on_next_question" broadcast carrying the current index, or
 * a finish action on the last question.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.QuizAnswerAdapter;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.QuizQuestion;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class QuizQuestion_F extends Azimov_F {

	/**
	 * Argument keys, public so other code can fill them; initDataset reads them back from
	 * getArguments().
	 */
	public static final String EXTRA_INTENT_QUIZ_SHOW_ANSWER = "EXTRA_INTENT_QUIZ_SHOW_ANSWER";
	public static final String EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE = "EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE";

	// Saved instance params
	private static final String SAVED_STATE_USER_ANSWER_SERIAL = "SAVED_STATE_USER_ANSWER_SERIAL";
	/**
	 * onSaveInstanceState writes both keys together, and only once an answer has been chosen.
	 */
	private static final String SAVED_STATE_IS_USER_ANSWER_CORRECT = "SAVED_STATE_IS_USER_ANSWER_CORRECT";
	
	protected QuizQuestion mQuizQuestion;

	protected int mQuizSerial;
	protected boolean mShowAnswer;
	protected boolean mShowCurrentScore;
	protected boolean mShowScoreInPercent;
	protected boolean mIsUserAnswerCorrect;

	protected QuizAnswerAdapter mAnswerAdapter;
	/**
	 * Stays null until the user picks an answer or one is restored; a non-null value is how
	 * onSaveInstanceState and initAnswers know the question was answered.
	 */
	protected Integer mUserAnswerSerial;
	/**
	 * Zero-based: getProgression adds one for display, and initNextButton compares it with
	 * mQuizQuestionTotalCount - 1.
	 */
	protected int mQuizQuestionIndex;
	protected int mQuizQuestionTotalCount;

	/**
	 * Null when the question has no explanation; otherwise a list footer kept hidden until the
	 * answer is revealed.
	 */
	protected View mExplanationView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quiz_question, null);
	}

	@Override
	protected void initDataset(Bundle savedInstanceState) {

		// init extras
		Bundle extras = getArguments();

		// Keys absent from the arguments read as 0 or false, the Bundle defaults.
		mQuizSerial = extras.getInt("EXTRA_INTENT_QUIZ_SERIAL");

		int quizQuestionSerial = extras.getInt("EXTRA_INTENT_QUIZ_QUESTION_SERIAL");
		mQuizQuestion = new QuizQuestion(quizQuestionSerial);
		mQuizQuestionIndex = extras.getInt("EXTRA_INTENT_QUIZ_QUESTION_INDEX");
		mQuizQuestionTotalCount = extras
				.getInt("EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT");
		mShowAnswer = extras.getBoolean(EXTRA_INTENT_QUIZ_SHOW_ANSWER);
		mShowCurrentScore = extras.getBoolean(EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE);
		mShowScoreInPercent = extras.getBoolean("EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT");
		
		// init saved state
		if (savedInstanceState != null) {
			// The containsKey check matters: getInt would return 0 for a missing key and make
			// mUserAnswerSerial non-null, marking an unanswered question as answered.
			if (savedInstanceState.containsKey(SAVED_STATE_USER_ANSWER_SERIAL))
				mUserAnswerSerial = savedInstanceState.getInt(SAVED_STATE_USER_ANSWER_SERIAL);

			if (savedInstanceState.containsKey(SAVED_STATE_IS_USER_ANSWER_CORRECT))
				mIsUserAnswerCorrect = savedInstanceState.getBoolean(SAVED_STATE_IS_USER_ANSWER_CORRECT);
		}

		// initGA needs mQuizSerial, so it must come after the arguments are read.
		initGA();
		initUI();
	}

	protected void initUI() {
		initHeader();
		initAnswers();
		initProgression();
		initNextButton();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Nothing is saved before an answer exists, so a restore leaves mUserAnswerSerial null.
		if (mUserAnswerSerial != null) {
			outState.putInt(SAVED_STATE_USER_ANSWER_SERIAL, mUserAnswerSerial);
			outState.putBoolean(SAVED_STATE_IS_USER_ANSWER_CORRECT, mIsUserAnswerCorrect);
		}
		super.onSaveInstanceState(outState);
	};

	protected void initHeader() {

		final ImageView thumb = (ImageView) getView().findViewById(R.id.thumb);
		String pictureUrl = mQuizQuestion.picture_url();

		// With no picture URL the whole picture background is hidden instead of showing a
		// placeholder.
		if (!TextUtils.isEmpty(pictureUrl)) {
			Drawable placeHolder = Theme.DrawableBuilder
					.with(getApplicationContext())
					.res(R.drawable.quiz_question_place_holder).build();
			ImageUtil.PopulateImageView.with(getActivity(), thumb, pictureUrl)
					.placeholder(placeHolder).run();
		} else {
			getView().findViewById(R.id.detail_picture_bg).setVisibility(View.GONE);
		}

		TextView nameTV = (TextView) getView().findViewById(R.id.header_name);
		nameTV.setText(mQuizQuestion.name());

		getView().findViewById(R.id.subtitle).setVisibility(View.GONE);

		ViewUtil.applyThemingOnHeaderView(getActivity(),
				getView().findViewById(R.id.quiz_question_header),
				"quiz_question_",
				"", R.color.quiz_detail_header_textColor);
	}

	protected void initProgression() {

		TextView progressionTV = (TextView) getView().findViewById(
				R.id.progression);
		progressionTV.setText(getProgression());

		// On entry the stored score is shown only when the flag is set and Quiz.getUserScore
		// returns a non-null pair.
		if (mShowCurrentScore) {
			Pair<Integer, Integer> userScore = Quiz.getUserScore(getActivity(),
					mQuizSerial);
			if (userScore != null)
				displayScore(userScore);
		}
	}

	protected String getProgression() {
		// Index 0 of 5 questions passes 1 and 5 to the format string.
		return getString(R.string.quiz_progression, mQuizQuestionIndex + 1,
				mQuizQuestionTotalCount);
	}

	private void initAnswers() {

		ListView answerListView = (ListView) getView().findViewById(
				R.id.answers_list_view);
		
		Cursor answersCursor = QuizQuestion.getAnswersCursor(getActivity(),
				mQuizQuestion.serial());

		mAnswerAdapter = new QuizAnswerAdapter(getActivity(), answersCursor,
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The row view must carry the answer serial as its plain tag and a Boolean
						// under tag_quiz_correct; the casts fail otherwise.
						Integer answerSerial = (Integer) view.getTag();
						boolean correct = (Boolean) view
								.getTag(R.id.tag_quiz_correct);
						
						onAnswerClick(answerSerial, correct);
					}
				});

		// Reapplies a restored answer so its row stays marked after recreation.
		if (mUserAnswerSerial != null) {
			mAnswerAdapter.setUserAnswerSerial(mUserAnswerSerial);
		}

		// setup explanation view
		String answerExplanation = mQuizQuestion.getAnswerExplanation();
		// The explanation becomes a list footer so it scrolls below the answers, padded 20dp on
		// top.
		if (!TextUtils.isEmpty(answerExplanation)) {
			mExplanationView = ViewUtil.makeDescriptionShowMoreView(
					getActivity(), answerExplanation);
			ViewUtil.addPadding(mExplanationView, 0, Util.dpToPixel(20), 0, 0);
			mExplanationView.setVisibility(View.GONE);

			answerListView.addFooterView(mExplanationView);
			answerListView.setFooterDividersEnabled(false);
		}

		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		answerListView.setAdapter(mAnswerAdapter);
	}

	private void onAnswerClick(int answerSerial, boolean correct) {

		// enable next btn
		getView().findViewById(R.id.btn_next).setEnabled(true);

		// keep answer
		mUserAnswerSerial = answerSerial;
		mIsUserAnswerCorrect = correct;

		// show selected and correct answer
		mAnswerAdapter.setUserAnswerSerial(mUserAnswerSerial);
		// The adapter marks the correct answer only when mShowAnswer is set; otherwise just the
		// user's pick is highlighted.
		mAnswerAdapter.setShowCorrectAnswer(mShowAnswer);
		// Redraws the rows so the new selection state is shown at once.
		mAnswerAdapter.notifyDataSetChanged();

		// Immediate-feedback mode: the answer is saved on click, and the returned score pair
		// drives displayScore.
		if (mShowAnswer) {
			// save answer
			Pair<Integer, Integer> newScore = Quiz.saveUserAnswer(
					getActivity(), mQuizSerial, mQuizQuestion.serial(),
					mUserAnswerSerial, mIsUserAnswerCorrect);

			if (mExplanationView != null)
				mExplanationView.setVisibility(View.VISIBLE);

			if (mShowCurrentScore) {
				displayScore(newScore);
			}
		}
	}

	/**
	 * Formats the score pair through Quiz.formatScore, as a percentage when mShowScoreInPercent is
	 * set, wraps it in the label string and unhides the view.
	 */
	private void displayScore(Pair<Integer, Integer> score) {
		TextView currentScoreTV = (TextView) getView().findViewById(
				R.id.current_score);
		String currentScore = new Quiz(mQuizSerial).formatScore(getActivity(),
				score, mShowScoreInPercent);
		currentScoreTV.setText(getScoreWithLabel(currentScore));
		currentScoreTV.setVisibility(View.VISIBLE);
	}
	
	protected String getScoreWithLabel(String currentScore) {
		return getString(R.string.quiz_current_score, currentScore);		
	}

	private void initNextButton() {
		Button nextBtn = (Button) getView().findViewById(R.id.btn_next);
		// Index 4 with a total of 5 gives true, so the button reads as finish; the value is final
		// so the listener can capture it.
		final boolean lastQuestion = mQuizQuestionIndex == mQuizQuestionTotalCount - 1;
		
		if (lastQuestion)
			nextBtn.setText(getString(R.string.quiz_finish_btn));
		
		// Stays disabled until onAnswerClick enables it, so mUserAnswerSerial is set by the time
		// the listener runs.
		nextBtn.setEnabled(false);
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// when show answer disabled, answer is saved here
				if (!mShowAnswer) {
					// Deferred mode: the answer was not saved on click, so it is saved here before
					// moving on.
					Quiz.saveUserAnswer(getActivity(), mQuizSerial,
							mQuizQuestion.serial(), mUserAnswerSerial,
							mIsUserAnswerCorrect);
				}

				// QuizStart_F uses the same action string; receivers match on it.
				Intent intent = new Intent("on_next_question");

				if (lastQuestion) {
					// ask QuizDetails_Activity_Fragment to finish quiz
					new Quiz(mQuizSerial).increNbTimesQuizFinished(getApplicationContext());
					intent.putExtra("EXTRA_INTENT_QUIZ_ACTION", QuizDetails_Activity_Fragment.Action.FINISH);
					GATrackEvent("Quiz Finished", "", 0);					
				} else {
					// The current index is sent unchanged, as QuizStart_F does with its own index.
					intent.putExtra("EXTRA_INTENT_QUIZ_QUESTION_INDEX",
							mQuizQuestionIndex);
				}

				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(intent);
			}
		});
	}

    @Override
    protected void initGA() {
    	// Page path built from Model.getPid(), a fixed section name and the quiz name.
    	mGAPageUri = Model.getPid() + "/Quiz Question/" + (new Quiz(mQuizSerial)).name();
    }		
}
