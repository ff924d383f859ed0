package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Display quiz finish with final score and quiz options:
 * - review correct answers if quiz finish processing is review answers;
 * - submit quiz if quiz is not yet submitted and the number of retry quiz is not reached yet;
 * - retry quiz if the number of retry quiz is not reached yet.
 */
public class QuizFinish_F extends Azimov_F {

    /**
     * Side padding, in dp, for the section headers and the list separator.
     */
    public static final int SIDE_PADDING_DP = 6;

    private Quiz    mQuiz;
    private boolean mShowScoreInPercent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout params of the inflated root element are not applied.
        return inflater.inflate(R.layout.quiz_finish, null);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        // Arguments are set by QuizDetails_Activity_Fragment; mQuiz must be assigned before the
        // init calls below, which all read it.
        int quizSerial = this.getArguments().getInt(QuizDetails_Activity_Fragment.EXTRA_INTENT_QUIZ_SERIAL);
        mQuiz = new Quiz(quizSerial);
        mShowScoreInPercent = this.getArguments().getBoolean(QuizDetails_Activity_Fragment.EXTRA_INTENT_QUIZ_SHOW_SCORE_IN_PERCENT);
        initGA();
        initHeader();
        initSubmitScoreBtn();
        initQuizActions();
        initShare();
        initResultDescription();

        // Notify the game api that the quiz is complete
        HashMap<String, Object> data = new HashMap<String, Object>();
        // The game API always receives the score in percent, whatever mShowScoreInPercent says.
        data.put("serial", mQuiz.serial());
        data.put("score", mQuiz.getScoreInPercent(getApplicationContext()));
        GameApi.getInstance().triggerAction(GameActionType.QUIZ_COMPLETE, data);
    }

    /**
     * Initialize the result description from the quiz finish processing
     * It is either displayed in the text view or html view by loading the html string
     */
    private void initResultDescription() {
        String description = mQuiz.getResultDesc();
        if (!TextUtils.isEmpty(description)) {
            // Only descriptions containing a body tag, matched case-insensitively, are rendered as
            // HTML. Anything else, including text with other tags, is shown as plain text. An
            // empty or null description leaves both views in their layout state.
            if (description.toUpperCase().contains("<BODY>")) {
                WebView webView = (WebView)getView().findViewById(R.id.webview);
                webView.setVisibility(View.VISIBLE);
                webView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
            }
            else {
                TextView textView = (TextView)getView().findViewById(R.id.description);
                textView.setVisibility(View.VISIBLE);
                textView.setText(description);
            }
        }
    }

    /**
     * Initialize Share fields by displaying quiz share option in rows
     */
    private void initShare() {
        // Add quiz sharing header
        LinearLayout shareLayout = (LinearLayout)getView().findViewById(R.id.share_layout);
        shareLayout.addView(ViewUtil.MakeSectionHeaderItem
                            .with(getActivity(), getString(R.string.quiz_finish_share_header))
                            .sidePadding(getSidePaddingPx())
                            .getView());

        // Initialize and add the share row
        View shareActionRow = ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.quiz_finish_share)
        .setThumbnailDefault(R.drawable.share_gray)
        .setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Context context = getApplicationContext();
                String subject = mQuiz.getEmailSubject(context);
                String message = mQuiz.getEmailMessage(context);

                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                // Only activities that accept CATEGORY_DEFAULT are listed, one targeted intent per
                // activity found.
                List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for(ResolveInfo info : resInfo) {
                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.setPackage(info.activityInfo.packageName);
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // The lowercased package name is matched by substring, so any package
                    // containing these strings gets the platform-specific text.
                    String pName = info.activityInfo.packageName.toLowerCase();
                    if (pName.contains("com.twitter")) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, mQuiz.getTwitterMessage(context));
                    }
                    else if (pName.contains("com.facebook")) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, mQuiz.getFacebookMessage(context));
                    }
                    else {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    targetedShareIntents.add(targetedShareIntent);
                }

                if (targetedShareIntents.size() > 0) {
                    // The first targeted intent becomes the chooser's main intent and is removed
                    // from the list, so it is not offered twice in EXTRA_INITIAL_INTENTS.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), null);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    getActivity().startActivity(chooserIntent);
                }
                else {
                    // When nothing resolves, the plain intent is used; it carries no subject or
                    // text.
                    Intent chooserIntent = Intent.createChooser(sendIntent, null);
                    getActivity().startActivity(chooserIntent);
                }
            }
        }).getView();
        shareLayout.addView(shareActionRow);
    }

    /**
     * Initialize the header with the final score and the score message
     * The score message is hidden when it is empty
     */
    private void initHeader() {
        TextView finalScoreTV = (TextView)getView().findViewById(R.id.final_score);
        // The percent used for the score message is derived from the same score pair, so the
        // message and the displayed score agree.
        Pair<Integer, Integer> finalScore = mQuiz.getUserScore(getActivity());
        String finalScoreFormatted = mQuiz.formatScore(getActivity(), finalScore, mShowScoreInPercent);
        finalScoreTV.setText(finalScoreFormatted);

        TextView scoreMessageTV = (TextView)getView().findViewById(R.id.score_message);
        String scoreMessage = mQuiz.getScoreMessage(mQuiz.getScoreInPercent(getActivity(), finalScore));
        if (!TextUtils.isEmpty(scoreMessage)) {
            scoreMessageTV.setText(scoreMessage);
        }
        else
            scoreMessageTV.setVisibility(View.GONE);

        getView().findViewById(R.id.quiz_header).setBackgroundColor(Theme.getColor(getActivity(), R.color.quiz_detail_header_bgColor));
        int textColor = Theme.getColor(getActivity(), R.color.quiz_detail_header_textColor);
        finalScoreTV.setTextColor(textColor);
        scoreMessageTV.setTextColor(textColor);
        ((TextView)getView().findViewById(R.id.you_scored)).setTextColor(textColor);
    }

    /**
     * Initialize submit score button with the configured label
     * No display the button if the number of submit is zero
     * Set the button as disabled once the number of possible submits is reached
     */
    private void initSubmitScoreBtn() {
        int possibleSubmitNbTimes = mQuiz.submitNumberTimes();
        // A value of zero or less hides the whole button area, not just the button.
        if (possibleSubmitNbTimes > 0) {
            int nbTimesQuizSubmitted = mQuiz.nbTimesQuizSubmitted(getActivity());
            Button submitScoreBtn = (Button)getView().findViewById(R.id.btn_submit_score);

            // Example: with 2 allowed submits and 2 done, the button stays visible but shows the
            // submitted label and is disabled.
            if (nbTimesQuizSubmitted < possibleSubmitNbTimes) {
                submitScoreBtn.setText(mQuiz.submitBtnTitle(getActivity()));
                submitScoreBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(QuizDetails_Activity_Fragment.ON_NEXT_QUESTION);
                        // Handled by the QuizDetails_Activity_Fragment receiver, which opens the
                        // submission page.
                        intent.putExtra(QuizDetails_Activity_Fragment.EXTRA_INTENT_QUIZ_ACTION, QuizDetails_Activity_Fragment.Action.SUBMIT);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });
            }
            else {
                submitScoreBtn.setText(R.string.quiz_finish_submitted_btn);
                submitScoreBtn.setEnabled(false);
            }
        }
        else
            getView().findViewById(R.id.btn_submit_score_bg).setVisibility(View.GONE);
    }

    /**
     * Initialize quiz finish actions which are available depending of the quiz configuration
     * - review correct answers if quiz finish processing is review answers;
     * - retry quiz if the number of retry quiz is not reached yet.
     */
    private void initQuizActions() {
        // Add quiz action section header
        LinearLayout quizActionsLayout = (LinearLayout)getView().findViewById(R.id.quiz_actions_layout);
        quizActionsLayout.addView(ViewUtil.MakeSectionHeaderItem
                            .with(getActivity(), getString(R.string.quiz_finish_action_header))
                            .sidePadding(getSidePaddingPx())
                            .getView());

        // Show review answers option if quiz is configured to compare user answers with correct answers
        if (mQuiz.reviewCorrectAnswers()) {
            // Add review answers option
            View reviewAnswersAction = ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.quiz_finish_action_review_answers)
                    .setThumbnailDefault(R.drawable.ic_quiz_review)
                    .setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(QuizDetails_Activity_Fragment.ON_NEXT_QUESTION);
                            intent.putExtra(QuizDetails_Activity_Fragment.EXTRA_INTENT_QUIZ_ACTION, QuizDetails_Activity_Fragment.Action.REVIEW_ANSWERS);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }).getView();
            quizActionsLayout.addView(reviewAnswersAction);

            // Add list separator
            View separator = ViewUtil.makeListSeparatorItem(getActivity(), false);
            int sidePadding = getSidePaddingPx();
            ViewUtil.addPadding(separator, sidePadding, 0, sidePadding, 0);
            quizActionsLayout.addView(separator);
        }

        // Show retry quiz option if it is an available option
        if (mQuiz.nbTimesQuizFinished(getApplicationContext()) < mQuiz.submitNumberTimes()) {
        // Add retry quiz option
        View retryAction = ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.quiz_finish_action_retry)
                .setThumbnailDefault(R.drawable.ic_quiz_replay)
                .setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        GATrackEvent("Retry Quiz", "", 0);
                        Intent intent = new Intent(QuizDetails_Activity_Fragment.ON_NEXT_QUESTION);
                        intent.putExtra(QuizDetails_Activity_Fragment.EXTRA_INTENT_QUIZ_ACTION, QuizDetails_Activity_Fragment.Action.RETRY);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                }).getView();
        quizActionsLayout.addView(retryAction);
        }
    }

    private int getSidePaddingPx() {
        return Util.dpToPixel(SIDE_PADDING_DP);
    }

    @Override
    protected void initGA() {
        // Page URI format is "<pid>/Quiz Results/<quiz name>".
        mGAPageUri = Model.getPid() + "/Quiz Results/" + mQuiz.name();
        mGATrackPage = true;
    }
}
