/*
 * Intro screen shown before a quiz's questions: header picture and name, description and a start
 * button. mQuizQuestionIndex comes from the arguments, and any value above -1 means the quiz is
 * being resumed. The button sends a local "on_next_question" broadcast carrying that index, or a
 * finish action when the index is the last one.
 */
package com.selbero.azimov.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ResizableImageView;

public class QuizStart_F extends Azimov_F {

    private Quiz mQuiz;
    
    private int mQuizQuestionTotalCount;
	private int mQuizQuestionIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.quiz_start, null);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {

        // init extras
        Bundle extras = getArguments();

        int quizSerial = extras.getInt("EXTRA_INTENT_QUIZ_SERIAL");
        mQuiz = new Quiz(quizSerial);
		mQuizQuestionTotalCount = extras.getInt("EXTRA_INTENT_QUIZ_QUESTION_TOTAL_COUNT");
        mQuizQuestionIndex = extras.getInt("EXTRA_INTENT_QUIZ_QUESTION_INDEX");
                
        initGA();
        initHeader();
        initDescription();
        initStartButton();
    }

    @Override
    public boolean registerBusProviderOnResumeOnPause() {
        return true;
    }

	private void initHeader() {
		ResizableImageView headerImage = (ResizableImageView) getView().findViewById(R.id.detail_wide_picture);
		// The header image keeps a fixed aspect ratio read from a string resource.
		headerImage.setFixedRatioFromString(getString(R.string.quiz_details_picture_fixed_ratio));    	      

		final Drawable placeHolder = Theme.DrawableBuilder.with(getApplicationContext()).res(R.drawable.quiz_place_holder).build();	
		ImageUtil.PopulateImageView.with(getActivity(), headerImage, mQuiz.picture_url()).placeholder(placeHolder).run();
               
        TextView nameTV = (TextView) getView().findViewById(R.id.header_name);
        nameTV.setText(mQuiz.name());
 
        getView().findViewById(R.id.subtitle).setVisibility(View.GONE);

        ViewUtil.applyThemingOnHeaderView(getActivity(), getView().findViewById(R.id.quiz_header), "quiz_", "", R.color.quiz_detail_header_textColor);
	}

    private void initDescription() {
        ViewUtil.setDescriptionText(mQuiz.getDescription(), (TextView)getView().findViewById(R.id.description));           
    }

    private void initStartButton() {
    	Button startBtn = (Button)getView().findViewById(R.id.btn_start);
    	// The start title is the default; an index of 0 or more replaces it with the continue
    	// title, while -1 keeps it.
    	startBtn.setText(mQuiz.getStartTitle());
    	
    	if (mQuizQuestionIndex > -1) {
    		startBtn.setText(mQuiz.getContinueTitle());
    	}
    	
    	startBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("on_next_question");
									
				// when questions remain, tell QuizDetails_Activity_Fragment to launch the next one, otherwise to finish
				if (mQuizQuestionIndex != mQuizQuestionTotalCount - 1) {
					if (mQuizQuestionIndex > -1) {
						GATrackEvent("Quiz Resumed", "", 0);
					} else {					
						GATrackEvent("Quiz Started", "", 0);
					}
					// The index is sent as received, matching what QuizQuestion_F sends.
					intent.putExtra("EXTRA_INTENT_QUIZ_QUESTION_INDEX", mQuizQuestionIndex);
				} else {
					intent.putExtra("EXTRA_INTENT_QUIZ_ACTION", QuizDetails_Activity_Fragment.Action.FINISH);
				}

				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);				
			}
    	});
    }

    @Override
    protected void initGA() {
    	mGAPageUri = Model.getPid() + "/Quiz Detail/" + mQuiz.name();
        // Page tracking is switched on here, while QuizQuestion_F only sets the page path.
        mGATrackPage = true;
    }
}
