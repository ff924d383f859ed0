/*
 * Hosts a quiz inside the child container R.id.layout and swaps in the start, question, finish,
 * submission and review pages. Child pages drive navigation with local broadcasts whose action is
 * ON_NEXT_QUESTION. An Action extra is routed through handleQuizAction, and otherwise a question
 * index moves to the next question. Quiz settings and question serials are loaded from the Nav
 * arguments and Quiz in onViewCreated, then copied into each page's argument bundle. The receiver
 * is only registered between onStart and onStop.
 */
package com.selbero.azimov.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.QuizQuestion;
import com.selbero.azimov.pojo.Nav;

/**
 * Hosts the pages of a quiz:
 * Display quiz start page
 * Display quiz question page
 * Display quiz finish page
 */
public class QuizDetails_Activity_Fragment extends Navigation_Activity_Fragment {

    /**
     * Single broadcast action shared by question advances and Action commands; the receiver's
     * IntentFilter matches only this string.
     */
    public static final String ON_NEXT_QUESTION                 = "on_next_question";
    /**
     * Carries an Action enum value; when present it takes precedence over any question index in
     * the same intent.
     */
    public static final String EXTRA_INTENT_QUIZ_ACTION         = "EXTRA_INTENT_QUIZ_ACTION";
    /**
     * In question-page arguments this is the question's position; in start-page arguments it is
     * the last answered position, or -1 when nothing is answered.
     */
    public static final String EXTRA_INTENT_QUIZ_QUESTION_INDEX = "EXTRA_INTENT_QUIZ_QUESTION_INDEX";
    public static final String EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT = "EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT";
    public static final String EXTRA_INTENT_QUIZ_QUESTION_SERIAL = "EXTRA_INTENT_QUIZ_QUESTION_SERIAL";
    public static final String EXTRA_INTENT_QUIZ_SERIAL         = "EXTRA_INTENT_QUIZ_SERIAL";
    public static final String EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT = "EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT";

    /**
     * Keys for the values written in onSaveInstanceState; onViewCreated recomputes every field
     * from the Nav arguments and Quiz on each view creation.
     */
    private static final String SAVED_STATE_QUIZ_SERIAL                     = "SAVED_STATE_QUIZ_SERIAL";
    private static final String SAVED_STATE_QUIZ_QUESTION_SERIALS           = "SAVE_STATE_QUIZ_QUESTION_SERIALS";
    private static final String SAVED_STATE_QUIZ_SHOW_ANSWER                = "SAVED_STATE_QUIZ_SHOW_ANSWER";
    private static final String SAVED_STATE_QUIZ_SHOW_CURRENT_SCORE         = "SAVED_STATE_QUIZ_SHOW_CURRENT_SCORE";
    private static final String SAVED_STATE_QUIZ_SHOW_SCORE_IN_PERCENT      = "SAVED_STATE_QUIZ_SHOW_SCORE_IN_PERCENT";
    private static final String SAVED_STATE_QUIZ_SHOW_FINAL_SCORE_BEFORE_SUBMIT = "SAVED_STATE_QUIZ_SHOW_FINAL_SCORE_BEFORE_SUBMIT";

    /**
     * Commands a child page can send; handleQuizAction maps each value to one page transition.
     */
    public static enum Action {
        FINISH,
        SUBMIT,
        REVIEW_ANSWERS,
        RETRY,
        SUBMITTED
    }

    private int mQuizSerial;
    /**
     * Question serials in quiz order; position i in a broadcast selects mQuizQuestionSerials[i],
     * and its length is passed to pages as the total count.
     */
    private int[] mQuizQuestionSerials;
    private boolean mShowAnswer;
    private boolean mShowCurrentScore;
    private boolean mShowScoreInPercent;
    /**
     * When true, the finish page with the score comes before submission; onFinishQuiz and
     * OnSubmitQuiz both branch on it.
     */
    private boolean mShowFinalScoreBeforeSubmit;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The transaction is only committed when the container is empty, so a page restored by the
        // child manager is not replaced by a fresh start page.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Nav nav = getNavFromArgs();

        // These fields are refilled on every view creation, including after recreation, so the
        // start and question pages always see the current question list.
        mQuizSerial = nav.getQuizSerial();
        mQuizQuestionSerials = QuizQuestion.getQuizQuestionSerials(getApplicationContext(), mQuizSerial);
        Quiz quiz = new Quiz(mQuizSerial);
        mShowAnswer = quiz.showAnswer();
        mShowCurrentScore = quiz.showCurrentScore();
        mShowScoreInPercent = quiz.showScoreInPercent();
        mShowFinalScoreBeforeSubmit = quiz.showFinalScoreBeforeSubmit();

        // The child fragment manager keeps the current page (recreation, back stack)
        if (getChildFragmentManager().findFragmentById(R.id.layout) == null) {
            Fragment fragment = getNewInstanceQuizStartFragment();

            ft.replace(R.id.layout, fragment);
            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before super.onSaveInstanceState so the values are in the bundle along with the
        // superclass's state.
        outState.putInt(SAVED_STATE_QUIZ_SERIAL, mQuizSerial);
        outState.putIntArray(SAVED_STATE_QUIZ_QUESTION_SERIALS, mQuizQuestionSerials);
        outState.putBoolean(SAVED_STATE_QUIZ_SHOW_ANSWER, mShowAnswer);
        outState.putBoolean(SAVED_STATE_QUIZ_SHOW_CURRENT_SCORE, mShowCurrentScore);
        outState.putBoolean(SAVED_STATE_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        outState.putBoolean(SAVED_STATE_QUIZ_SHOW_FINAL_SCORE_BEFORE_SUBMIT, mShowFinalScoreBeforeSubmit);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        return true;
    }

    /**
     * The argument is the position of the page that sent the broadcast, and 1 is added to it. With
     * -1 from an unstarted start page the result is question 0. With 2 the result is the question
     * at mQuizQuestionSerials[3].
     */
    public void onNextQuestion(int nextIndexQuestion) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        QuizQuestion_F quizQuestionFragment = getNewInstanceQuizQuestionFragment(nextIndexQuestion + 1);
        // Not added to the back stack, so Back does not step through earlier questions inside this
        // container.
        ft.replace(R.id.layout, quizQuestionFragment);
        ft.commit();
    }

    /**
     * Trigger action according to the quiz action
     */
    private void handleQuizAction(Action action) {
        switch(action) {
            case FINISH:
                onFinishQuiz();
                break;
            case SUBMIT:
                OnSubmitQuiz();
                break;
            case REVIEW_ANSWERS:
                onReviewAnswers();
                break;
            case RETRY:
                OnRetryQuiz();
                break;
            case SUBMITTED:
                OnQuizSubmitted();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop; broadcasts sent while the host is stopped are not
        // delivered to this receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, new IntentFilter(ON_NEXT_QUESTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ON_NEXT_QUESTION)) {
                if (intent.hasExtra(EXTRA_INTENT_QUIZ_ACTION)) {
                    // The child pages put the enum through putExtra as a Serializable, so reading
                    // it back needs a cast to Action.
                    Action action = (Action)intent.getSerializableExtra(EXTRA_INTENT_QUIZ_ACTION);
                    handleQuizAction(action);
                }
                else {
                    if (intent.hasExtra(EXTRA_INTENT_QUIZ_QUESTION_INDEX)) {
                        // The -1 default is never used because hasExtra was checked first.
                        onNextQuestion(intent.getIntExtra(EXTRA_INTENT_QUIZ_QUESTION_INDEX, -1));
                    }
                }
            }
        }
    };

    /**
     * Empty override, so this fragment adds no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    private QuizStart_F getNewInstanceQuizStartFragment() {
        QuizStart_F quizStartFragment = new QuizStart_F();

        Quiz quiz = new Quiz(mQuizSerial);
        // Resume from the saved user progress, if any
        SparseIntArray userAnswers = quiz.loadUserAnswers(getApplicationContext());
        // Uses the number of saved answers to get the last answered position. For example, 3 saved
        // answers give 2, and no saved answers (null) give -1. The start page receives this value
        // and uses it to resume.
        int quizQuestionProgress = userAnswers != null ? userAnswers.size()-1 : -1;

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        bundle.putInt(EXTRA_INTENT_QUIZ_QUESTION_INDEX, quizQuestionProgress);
        // Total count lets the start page relate progress to quiz length.
        bundle.putInt(EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT, mQuizQuestionSerials.length);
        quizStartFragment.setArguments(bundle);

        return quizStartFragment;
    }

    private QuizQuestion_F getNewInstanceQuizQuestionFragment(int indexQuestion) {
        QuizQuestion_F quizQuestionFragment = new QuizQuestion_F();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        // indexQuestion must lie in 0 to length-1 for this array read.
        bundle.putInt(EXTRA_INTENT_QUIZ_QUESTION_SERIAL, mQuizQuestionSerials[indexQuestion]);
        bundle.putInt(EXTRA_INTENT_QUIZ_QUESTION_INDEX, indexQuestion);
        bundle.putInt(EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT, mQuizQuestionSerials.length);
        // Literal keys, not constants, so the receiving page must read exactly these strings.
        bundle.putBoolean("EXTRA_INTENT_QUIZ_SHOW_ANSWER", mShowAnswer);
        bundle.putBoolean("EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE", mShowCurrentScore);
        bundle.putBoolean(EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        quizQuestionFragment.setArguments(bundle);

        return quizQuestionFragment;
    }

    private QuizFinish_F getNewInstanceQuizFinishFragment() {
        QuizFinish_F fragment = new QuizFinish_F();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        bundle.putBoolean(EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        fragment.setArguments(bundle);

        return fragment;
    }

    private QuizSubmission_F getNewInstanceQuizSubmissionFragment() {
        QuizSubmission_F fragment = new QuizSubmission_F();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        bundle.putInt(EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT, mQuizQuestionSerials.length);
        bundle.putBoolean("EXTRA_INTENT_QUIZ_SHOW_CURRENT_SCORE", mShowCurrentScore);
        bundle.putBoolean(EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT, mShowScoreInPercent);
        fragment.setArguments(bundle);

        return fragment;
    }

    private QuizReviewAnswers_F getNewInstanceQuizReviewAnswersFragment() {
        QuizReviewAnswers_F fragment = new QuizReviewAnswers_F();

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_INTENT_QUIZ_SERIAL, mQuizSerial);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void onFinishQuiz() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // Show quiz submission if the quiz has to be submitted
        // the final score is displayed in the next fragment once the quiz is submitted
        Azimov_F fragment;
        // The finish page is shown directly when the score is meant to come before submission or
        // the quiz was already submitted. Otherwise the submission page comes first, and its
        // SUBMITTED broadcast later brings the finish page through OnQuizSubmitted.
        if (mShowFinalScoreBeforeSubmit || new Quiz(mQuizSerial).isQuizSubmitted(getApplicationContext()))
            fragment = getNewInstanceQuizFinishFragment();
        else
            fragment = getNewInstanceQuizSubmissionFragment();

        ft.replace(R.id.layout, fragment);
        ft.commit();
    }

    public void onReviewAnswers() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment fragment = getNewInstanceQuizReviewAnswersFragment();
        ft.replace(R.id.layout, fragment);
        // On the back stack so that Back pops the review and restores the finish page underneath.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void OnSubmitQuiz() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment fragment = getNewInstanceQuizSubmissionFragment();
        ft.replace(R.id.layout, fragment);

        // Add submission page to the back stack if the final score has been displayed before
        if (mShowFinalScoreBeforeSubmit)
            ft.addToBackStack(null);

        ft.commit();
    }

    public void OnQuizSubmitted() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Replaces the submission page without stacking it, so Back cannot return to a completed
        // submission.
        Fragment fragment = getNewInstanceQuizFinishFragment();
        ft.replace(R.id.layout, fragment);
        ft.commit();
    }

    public void OnRetryQuiz() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        (new Quiz(mQuizSerial)).resetUserProgress(getApplicationContext());
        Fragment fragment = getNewInstanceQuizStartFragment();
        ft.replace(R.id.layout, fragment);
        ft.commit();
    }
}
