/*
 * Shows the last step of a quiz: a contact form whose email, phone and name inputs, subscription
 * checkbox and terms checkbox appear according to the quiz's settings, with a submit button below
 * them. initUI fills the header, the progression text and the fields, and then sets up the button.
 * initFields must run before initSubmitButton, because the button's starting enabled state depends
 * on whether the terms checkbox was made visible. On click, the inputs are checked against the
 * same comma-separated fields setting and the quiz is submitted with the entered values. A
 * successful result sends a local broadcast carrying the SUBMITTED action.
 */
package com.selbero.azimov.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ViewUtil;

/**
 * Quiz submission screen.
 */
public class QuizSubmission_F extends QuizQuestion_F {

	/** The list of fields to be completed by the user for the contact form. */
	private String mFieldsString;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.quiz_submission, null);

	}

	/**
	 * Empty body: nothing is written to the bundle, and the superclass implementation is not
	 * called.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	protected void initUI() {
		// Set up the header texts
		initHeader();

		// Set the string to be used for the progression
		initProgression();

		// Enable or disable fields
		initFields();

		// Initialize the submit button
		initSubmitButton();
	}

	@Override
	protected void initHeader() {
		// load the strings to be used in the header from the quiz
		Quiz quiz = new Quiz(mQuizSerial);

		String headerTitle = quiz.getSubmissionMessageTitle();
		// The layout's own title text is replaced only when the quiz supplies a non-empty title,
		// and the subtitle below follows the same rule.
		if (!TextUtils.isEmpty(headerTitle)) {
			// Set the title
			TextView headerTitleTV = (TextView) getView().findViewById(R.id.submission_title);
			headerTitleTV.setText(headerTitle);
		}

		String headerSubtitle = quiz.getSubmissionMessageSubtitle();
		if (!TextUtils.isEmpty(headerSubtitle)) {
			// Set the text
			TextView headerSubtitleTV = (TextView) getView().findViewById(R.id.submission_subtitle);
			headerSubtitleTV.setText(headerSubtitle);
		}

	}

	@Override
	protected String getProgression() {
		// The total question count is reported as the completed count, since every question has
		// been answered by the time this screen shows.
		return getString(R.string.quiz_submission_completed_questions, mQuizQuestionTotalCount);
	}

	@Override
	protected String getScoreWithLabel(String currentScore) {
		// Wraps the score passed in by the superclass in the final-score label.
		return getString(R.string.quiz_submission_final_score, currentScore);
	}

	/**
	 * Read the quiz settings and update the fields.
	 */
	private void initFields() {
		Quiz quiz = new Quiz(mQuizSerial);
		mFieldsString = quiz.getSubmissionFields();
		// The setting is comma-separated, for example "email*,phone,name*", which gives the
		// entries "email*", "phone" and "name*".
		String [] fields = mFieldsString.split(",");
		
		// Go one by one and enable the fields.
		for (String field : fields) {
			// Matching uses startsWith on the lowercased entry, so an asterisk after the name
			// still enables the input. The asterisk only matters in validateForm.
			field = field.toLowerCase();
			if (field.startsWith("email")) {
				getView().findViewById(R.id.email).setVisibility(View.VISIBLE);
			} else if (field.startsWith("phone")) {
				getView().findViewById(R.id.phone).setVisibility(View.VISIBLE);
				TextView phoneWarningTV = (TextView) getView().findViewById(R.id.phone_warning);
				String phoneWarning = quiz.getSubmissionPhoneSubtitle();
				// The phone warning is shown only when the quiz provides non-empty text for it.
				if (!TextUtils.isEmpty(phoneWarning)) {
					phoneWarningTV.setText(phoneWarning);
					phoneWarningTV.setVisibility(View.VISIBLE);
				}
			} else if (field.startsWith("name")) {
				getView().findViewById(R.id.name).setVisibility(View.VISIBLE);
			}
		}
		
		// subscription
		CheckBox emailSub = (CheckBox) getView().findViewById(R.id.email_subscription);
		String emailSubText = quiz.getEmailSubscriptionMsg();
		// With no subscription message, the checkbox keeps the visibility defined in the layout.
		if (!TextUtils.isEmpty(emailSubText)) {
			emailSub.setVisibility(View.VISIBLE);
			ViewUtil.setDescriptionText(emailSubText, emailSub);
		}
		
		// Terms and conditions
		CheckBox termsAndCondCB = (CheckBox) getView().findViewById(R.id.terms_and_cond);
		String termsAndConditions = quiz.getSubmissionTermsAndConditions();
		if (!TextUtils.isEmpty(termsAndConditions)) {
			ViewUtil.setDescriptionText(termsAndConditions, termsAndCondCB);
			termsAndCondCB.setVisibility(View.VISIBLE);
			// Checking the terms box enables the submit button and unchecking disables it again,
			// so submission follows acceptance.
			termsAndCondCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					getView().findViewById(R.id.btn_next).setEnabled(isChecked);
				}
			});
		}
	}

	/**
	 * Update the submit button: text / enable.
	 */
	private void initSubmitButton() {
		Button nextBtn = (Button) getView().findViewById(R.id.btn_next);
		nextBtn.setText(R.string.quiz_submission_submit_btn);
		// isShown is true only if the checkbox and all its ancestors are visible. When initFields
		// revealed the terms, the button starts disabled until they are accepted.
		boolean shouldAcceptTerms = getView().findViewById(R.id.terms_and_cond).isShown();
		nextBtn.setEnabled(!shouldAcceptTerms);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Short-circuit: validateForm runs, and marks errors, only when the connectivity
				// check returns true.
				if (NetworkUtil.internetConnectedOrCrouton(getActivity())
						&& validateForm()) {
					final Quiz quiz = new Quiz(mQuizSerial);
					
					// Create a loading spinner (from Android)
					final ProgressDialog loadingSpinner = new ProgressDialog(getActivity());
					loadingSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingSpinner.setMessage(getString(R.string.quiz_submission_submitting));
					loadingSpinner.show();
					// Because the dialog is cancelable, the user can close it with back; onFinish
					// still calls dismiss on it later.
					loadingSpinner.setCancelable(true);
					
					OnFinishListener onFinishListener = new OnFinishListener() {
						
						@Override
						public void onFinish(Boolean success) {
							// Dismiss the spinner
							loadingSpinner.dismiss();
							
							// On success show a message to the user and end the quiz.
							if (success) {

								// Display a success message
								ViewUtil.displayInfoMsgOnUI(getActivity(), R.string.quiz_submission_success);
								
								// Send the Google analytics
								GATrackEvent("Quiz Submitted", "", 0);
								
								// Notify that the quiz was submitted.
								Intent intent = new Intent("on_next_question");
								// Receivers of "on_next_question" read this extra to tell a
								// submission apart from other actions.
								intent.putExtra("EXTRA_INTENT_QUIZ_ACTION", QuizDetails_Activity_Fragment.Action.SUBMITTED);
								
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
							} else {
								// display an error message
								ViewUtil.displayAlertMsgOnUI(getActivity(), R.string.quiz_submission_failed);
							}
						}
					};
					
					// All three inputs are read whether or not initFields made them visible.
					String userName = ((TextView) getView().findViewById(R.id.name)).getText().toString();
					String email = ((TextView) getView().findViewById(R.id.email)).getText().toString();
					String phone = ((TextView) getView().findViewById(R.id.phone)).getText().toString();
					CheckBox emailSub = (CheckBox) getView().findViewById(R.id.email_subscription);
					// The outcome arrives asynchronously through onFinishListener, which closes
					// the spinner and reports success or failure.
					quiz.submitQuiz(getActivity(), onFinishListener, userName, email, phone, emailSub.isChecked());
				}
				
			}
		});
	}

	/**
	 * Checks each configured input and sets an error on every one that fails instead of stopping
	 * at the first, then returns false if any failed. Example: with fields "email*,phone", an
	 * empty email gets the mandatory error, a phone of "abc" gets the invalid error, and the
	 * result is false.
	 */
	private boolean validateForm() {
        boolean isFormValid = true;
        // Reloads the setting if initFields has not stored it yet.
        if (mFieldsString == null) {
            Quiz quiz = new Quiz(mQuizSerial);
            mFieldsString = quiz.getSubmissionFields();
        }
        // contains matches both "email" and "email*". An optional email may stay empty, but any
        // text entered must still match the email pattern.
        if (mFieldsString.contains("email")) {
            EditText emailET = (EditText) getView().findViewById(R.id.email);
            String enteredEmail = emailET.getText().toString();
            if (mFieldsString.contains("email*") && TextUtils.isEmpty(enteredEmail)) {
                emailET.setError(getString(R.string.quiz_submission_mandatory_email));
                isFormValid = false;
            } else if (!TextUtils.isEmpty(enteredEmail) && !Patterns.EMAIL_ADDRESS.matcher(enteredEmail).matches()) {
                emailET.setError(getString(R.string.quiz_submission_valid_email));
                isFormValid = false;
            }
        }

        if (mFieldsString.contains("phone")) {
            EditText phoneET = (EditText) getView().findViewById(R.id.phone);
            String enteredPhone = phoneET.getText().toString();
            if (mFieldsString.contains("phone*") && TextUtils.isEmpty(enteredPhone)) {
                phoneET.setError(getString(R.string.quiz_submission_mandatory_phone));
                isFormValid = false;
            } else if (!TextUtils.isEmpty(enteredPhone) && !Patterns.PHONE.matcher(enteredPhone).matches()) {
                phoneET.setError(getString(R.string.quiz_submission_valid_phone));
                isFormValid = false;
            }
        }

        // The name is checked only when marked mandatory, and only for emptiness, with no format
        // test.
        if (mFieldsString.contains("name*")) {
            EditText nameET = (EditText) getView().findViewById(R.id.name);
            String enteredName = nameET.getText().toString();
            if (TextUtils.isEmpty(enteredName)) {
                nameET.setError(getString(R.string.quiz_submission_mandatory_name));
                isFormValid = false;
            }
        }

        return isFormValid;
    }
	@Override
	protected void initGA() {
		// The tracked page path joins the app id, a fixed "Quiz Submission" segment and the quiz
		// name.
		mGAPageUri =  Model.getPid() + "/Quiz Submission/" + new Quiz(mQuizSerial).name();
		mGATrackPage = true;
	}

}
