/*
 * Builds a vertical form of feedback questions for one related object and feedback set. It stores
 * each answer locally as soon as the user changes it, then uploads the answers either
 * automatically or through a submit button. The constructor only creates an empty header and
 * content area; initDataSet must be called afterwards to load the question set, build one input
 * control per question through addForms, and add the required legend and the submit button. Each
 * control's listener writes into the FeedbackAnswer at its own position in mAnswers, saves it and
 * calls autoSync. Submitting checks required questions against the controls in mInputForms, may
 * log the attendee in and ask for confirmation, then sends the answers through FeedbackSyncApi;
 * when reposting is not allowed, it rebuilds the form from the stored answers.
 */
package com.selbero.azimov.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pritelor.core.model.Model;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.FeedbackQuestionObj;
import com.selbero.azimov.model.FeedbackQuestionObj.FeedbackQuestionType;
import com.selbero.azimov.model.FeedbackQuestionSet;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FeedbackAnswer;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.otto.ActionBarIndicatorToken;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.FeedbackSyncApi;
import com.selbero.azimov.util.ArrayUtil;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group that contains a list of generated Feedback user input controls
 */
public class FeedbackViewGroup extends LinearLayout {
	private static final String TAG = "FeedbackViewGroup";
	/**
	 * Top value passed to every rating control created here, both the plain and the scale rating
	 * bars.
	 */
	private static int MAX_RATING = 5;

	/**
	 * Input controls tagged with tag_feedback_question_required, in question order;
	 * hasAnsweredMandatoryQuestions walks this list on submit.
	 */
	private ArrayList<View> mInputForms = new ArrayList<View>();
	/**
	 * Answers in question order. Each listener captures the index at which its answer was
	 * appended, so entries must not be removed or reordered while the controls exist. The whole
	 * list is also handed to FeedbackSyncApi when sending.
	 */
	private ArrayList<FeedbackAnswer> mAnswers = new ArrayList<FeedbackAnswer>();
	private FeedbackQuestionSet mQuestionSet;
	private DataObject mDataObject;

	private FragmentActivity mActivity;

	private LinearLayout mFormsWrapper;
	private LinearLayout mContentLayout;

	/**
	 * Together with mFeedbackSetId these identify every answer row; they are fixed by the
	 * initDataSet call that builds the form.
	 */
	private String mObjectId;
	private String mObjectType;
	private int mFeedbackSetId;
	/**
	 * Guards initDataSet so the form is built only once; sendFeedbacks clears it to force a
	 * rebuild after a successful send.
	 */
	private boolean mDataSetInit;

	private Button mSubmitButton;
	private AzimovButton mDidNotAttendBtn;
	/**
	 * Stored required answer for this object. A value of exactly 0 (with the config flag) offers
	 * the did-not-attend button. Null or 0 makes sendFeedbacks record attendance. The field
	 * becomes -1 once the user reports not attending.
	 */
	private Integer mRequiredFeedbackAnswer;
	/**
	 * Posted on the bus to show the action bar progress indicator during a send, and posted again
	 * with show false when the sync finishes.
	 */
	private ActionBarIndicatorToken mIndicatorToken;

	/**
	 * Creates a new view group for feedback submission
	 * @param activity the parent activity
	 * @param options optional options
	 */
	public FeedbackViewGroup(FragmentActivity activity, JSONObject options) {
		super(activity);

		mActivity = activity;
		mOptions = options;

		setOrientation(VERTICAL);

		// Only the empty header and content layouts exist after construction; no question is shown
		// until initDataSet runs.
		refreshViewGroup();
	}

	/**
	 * Optional caller flags, read as hide_submit_btn and submitted_confirmation_text; may be null,
	 * and every read checks for that.
	 */
	private JSONObject mOptions;

	/**
	 * Removes every child, including forms, legend and buttons, and creates a new content layout.
	 * Views added to the previous mContentLayout are therefore dropped from the screen.
	 */
	private void refreshViewGroup() {
		removeAllViews();

		LinearLayout headerLayout = new LinearLayout(getContext());
		headerLayout.setId(R.id.header_layout);
		addView(headerLayout);

		mContentLayout = new LinearLayout(getContext());
		mContentLayout.setId(R.id.content_layout);
		mContentLayout.setOrientation(VERTICAL);
		addView(mContentLayout);
	}

	/**
	 * Inits the data set from an object with type (short) and serial
	 * @param dataObject the data object
	 * @param feedbackSetId the feedback set id
	 */
	public void initDataSet(DataObject dataObject, int feedbackSetId){
		mDataObject = dataObject;
		// The object's serial becomes the string object id. The object is kept in mDataObject so
		// EVENT_TYPE_LINK questions can read its event types.
		initDataSet(Integer.toString(mDataObject.serial()), mDataObject.getTypeShort(), feedbackSetId);
	}

	/**
	 * Inits the data set from a related object id and type and a feedback set id
	 * @param objectId related object id
	 * @param objectType related object type
	 * @param feedbackSetId the feedback set id
	 */
	public void initDataSet(String objectId, String objectType, int feedbackSetId){
		// Repeated calls are ignored until mDataSetInit is cleared, which keeps controls and
		// answers from being added twice.
		if(mDataSetInit) {
			return;
		}

		mObjectId = objectId;
		mObjectType = objectType;
		// Read before the forms are built because addSubmitButton decides on the did-not-attend
		// button from it.
		mRequiredFeedbackAnswer = FeedbackAnswers.getRequiredFeedbackAnswer(mObjectId, mObjectType);
		mFeedbackSetId = feedbackSetId;

		mQuestionSet = new FeedbackQuestionSet(mFeedbackSetId);

		// The forms go into mContentLayout, which is already attached. The legend below is added
		// directly to this group, so it appears after the content layout, below both the forms and
		// the submit button.
		addForms();

		// legend
		if (!mHasOneOfAnswersSavedinDb || !FeedbackSyncApi.getInstance().hideWhenSynchronized()) {
			// The legend is skipped only when a synchronized answer exists and the sync API hides
			// synchronized feedback. Otherwise it is added once if any question is required.
			for(FeedbackQuestionObj questionObj : mQuestionSet.getAllQuestions()){
				if(questionObj.isRequired()){
					addRequiredLegend();
					break;
				}
			}
		}

		// Runs after mQuestionSet is set, since needsSubmitButton reads it.
		if(needsSubmitButton()){
			addSubmitButton();
		}

		mDataSetInit = true;
	}

	private void addRequiredLegend() {
		// Both the switch and the legend text come from Settings, falling back to showing the
		// legend with the bundled string.
		if (Settings.getBoolean("CONFIG_feedback_show_required_legend", true)) {
			AzimovTextView mRequiredLegend = new AzimovTextView(mActivity);
			mRequiredLegend.setText(Settings.getString("SEMANTICS_feedback_required_legend", mActivity.getString(R.string.feedback_required_legend)));
			mRequiredLegend.setPadding(Util.dpToPixel(5), 0, 0, 0);
			addView(mRequiredLegend, getChildLayoutParams());
		}
	}

	/**
	 * @return <code>true</code> if auto sync is off, the question set contains at least one
	 * description question or the config asks for a submit button, and the options don't hide it
	 */
	protected boolean needsSubmitButton() {
		// Example: with auto sync on, no description question and
		// CONFIG_feedback_show_submit_button set to false, the first group is false and no button
		// is added. A true hide_submit_btn option hides the button in every case.
		return (!FeedbackSyncApi.getInstance().isAutoSyncEnabled() || mQuestionSet.hasAtLeastOneDescQuestion() || Settings.getBoolean("CONFIG_feedback_show_submit_button", true) )
			&& ((mOptions == null) || !mOptions.optBoolean("hide_submit_btn", false));
	}

	/**
	 * Creates one FeedbackAnswer and, where possible, a title and an input control for each
	 * question, all inside a fresh wrapper. The index passed to each add method is the answer's
	 * position in mAnswers, which is how the listeners find the answer to update.
	 */
	protected void addForms() {
		mFormsWrapper = new LinearLayout(mActivity);
		mFormsWrapper.setOrientation(LinearLayout.VERTICAL);
		FeedbackAnswer answer;
		FeedbackQuestionObj questionObj;
		FeedbackQuestionType type;
		String dbAnswer;
		View inputForm;

		for(int i = 0; i < mQuestionSet.getAllQuestions().size(); i++){
			questionObj = mQuestionSet.getAllQuestions().get(i);

			// create answer obj
			answer = new FeedbackAnswer(mObjectId, mObjectType, mQuestionSet.getSetId(), questionObj.serial());
			// When the sync API hides synchronized feedback, the first synchronized answer ends
			// the loop. That question and all later ones get no control and no answer, and a
			// thank-you row follows any earlier questions.
			if (answer.isSynchronized() && FeedbackSyncApi.getInstance().hideWhenSynchronized()) {
				View v = inflate(mActivity, R.layout.feedback_title_row, null);
				TextView title = (TextView) v.findViewById(R.id.feedback_title);
				title.setText(R.string.feedback_thank_you);
				mFormsWrapper.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mHasOneOfAnswersSavedinDb = true;
				break;
			}
			mAnswers.add(answer);
			// Answers are appended in loop order, so idx normally equals i. A value of -1 is only
			// logged and is still passed on to the add method.
			int idx = mAnswers.indexOf(answer);
			if(idx == -1){
				Log.e(TAG, "FeedbackAnswer not found in mAnswers");
			}

			// check if there is a saved answer
			dbAnswer = null;
			if(answer.doesDbHaveAnswer()){
				dbAnswer = answer.getAnswerFromDb();
				// Only a stored answer that is also synchronized marks the form as already sent;
				// an unsynchronized local answer just prefills the control.
				mHasOneOfAnswersSavedinDb = mHasOneOfAnswersSavedinDb || answer.isSynchronized();
			}

			type = questionObj.getQstType();

			// title
			boolean addTitle = true;
			Cursor indexes = null;
			// Event type questions get a title only when the object is an Event with at least one
			// event type. The cursor is loaded synchronously here and is reused and closed by
			// addIndexRatingRating.
			if (type != null && type == FeedbackQuestionType.EVENT_TYPE_LINK) {
				addTitle = mDataObject instanceof Event;
				if (addTitle) {
					indexes = ((Event) mDataObject).eventTypesCursorLoader(mActivity).loadInBackground();
					addTitle = indexes.getCount() > 0;
				}
			}

			// Button questions show their text inside the button row, so no separate title is
			// added.
			if (type != null && type == FeedbackQuestionType.BUTTON) {
				addTitle = false;
			}

			if (addTitle) {
				addQuestionTitle(questionObj);
			}

			inputForm = null;
			// create question corresponding to answer type
			if (type != null) {
				switch (type) {
				case NUMBER:
					// The scale rating bar is used unless this setting is explicitly false.
					if (Settings.getBoolean("CONFIG_feedback_use_scale_rating", true)) {
						inputForm = addScaleRatingBar(idx, dbAnswer);
					} else {
						inputForm = addRatingBar(idx, dbAnswer);
					}
					break;
				case DESCRIPTION:
					inputForm = addTextBox(idx, questionObj.getHint(), dbAnswer);
					break;
				case YESNO:
					inputForm = addYesNo(idx, dbAnswer);
					break;
				case BUTTON:
					inputForm = addButton(idx, questionObj, dbAnswer);
					break;
				case DROPDOWN:
					inputForm = addSpinner(idx, questionObj, dbAnswer);
					break;
				case SLIDER:
					inputForm = addSlider(idx, questionObj.getOptions(), dbAnswer);
					break;
				case SINGLE:
					inputForm = addSingle(idx, questionObj.getOptionsJSON(), dbAnswer);
					break;
				case MULTI:
					inputForm = addMulti(idx, questionObj.getOptionsJSON(), dbAnswer);
					break;
				case EVENT_TYPE_LINK:
					inputForm = addIndexRatingRating(idx, dbAnswer, indexes);
					break;
				default:
					break;
				}
			}

			// tag whether the question is required
			if (inputForm != null) {
				// Controls without this tag count as optional. A null control, such as an event
				// type question with no event types, is never checked.
				inputForm.setTag(R.id.tag_feedback_question_required, questionObj.isRequired());
				mInputForms.add(inputForm);
			}

			// add question separator if necessary
			addQuestionSeparator(mFormsWrapper);
		}

		// The wrapper is attached once after the loop, including when the loop stopped early at a
		// synchronized answer.
		mContentLayout.addView(mFormsWrapper, getChildLayoutParams());
	}

	/**
	 * Set by addForms when a synchronized answer is found; it governs the legend and the submit
	 * button's visibility.
	 */
	private boolean mHasOneOfAnswersSavedinDb = false;

	protected boolean hasOneOfAnswersSavedInDb(){
		return mHasOneOfAnswersSavedinDb;
	}

	/**
	 * Full width and wrapping height, with 8 dp extra on the left and right. Each call returns a
	 * new object, so callers may change its gravity.
	 */
	protected LayoutParams getChildLayoutParams() {
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int padding = Util.dpToPixel(8);
		lp.setMargins(lp.leftMargin + padding, lp.topMargin, lp.rightMargin + padding, lp.bottomMargin);
		return lp;
	}

	private void addQuestionTitle(FeedbackQuestionObj questionObj){
		String questionTitle = questionObj.getTitle();
		// A question with an empty title gets no title row at all; required questions get " *"
		// appended.
		if (!TextUtils.isEmpty(questionTitle)) {
			View v = inflate(mActivity, R.layout.feedback_title_row, null);
			TextView title = (TextView) v.findViewById(R.id.feedback_title);
			if(questionObj.isRequired()){
				questionTitle += " *";
			}
			title.setText(questionTitle);

			mFormsWrapper.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Adds a new rating bar corresponding to the give answer
	 * @param answerIdx
	 * 		the answer index
	 * @param dbRating
	 * 		the optional saved rating
	 * @return
	 * 		the created rating bar
	 */
	private RatingBar addRatingBar(final int answerIdx, String dbRating){
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View v = inflater.inflate(R.layout.generic_ratingbar, null, false);
		final RatingBar rb = (RatingBar) v.findViewById(R.id.genericRatingBar);
		rb.setMax(MAX_RATING);
		rb.setStepSize(1.0f);
		// initialize rating with saved answer, if any
		if(!DataUtil.isStringEmpty(dbRating)){
			try{
				Float rating = Float.valueOf(dbRating);
				rb.setRating(rating);
			}catch(NumberFormatException e){
				Log.e(TAG, "Can't parse float.", e);
			}
		}
		// set listener
		rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// A rating of zero is pushed back to 1, so a touched bar can't be cleared. The
				// setRating call notifies this listener again with fromUser false, which does not
				// save.
				if(rating == 0){
					rating = 1f;
					ratingBar.setRating(rating);
				}
				if(fromUser){
					// answer changed
					FeedbackAnswer ans = mAnswers.get(answerIdx);
					// The float is truncated, so a rating of 3.0 is stored as "3".
					String newAnswer = String.valueOf((int) rating);
					ans.setAnswer(newAnswer);
					ans.saveToDb();
					autoSync();
				}
			}
		});

		mFormsWrapper.addView(v, getChildLayoutParams());
		return rb;
	}

	/**
	 * Adds a new rating bar corresponding to the give answer
	 * @param answerIdx
	 * 		the answer index
	 * @param dbRating
	 * 		the optional saved rating
	 * @return
	 * 		the created rating bar
	 */
	private ScaleRatingBar addScaleRatingBar(final int answerIdx, String dbRating){
		ScaleRatingBar rb = new ScaleRatingBar(mActivity, MAX_RATING);

		// initialize rating with saved answer, if any
		if(!DataUtil.isStringEmpty(dbRating)){
			try{
				// Stored values must be whole numbers here; "3.0" fails to parse and leaves the
				// bar empty.
				int rating = Integer.parseInt(dbRating);
				rb.setRating(rating);
			}catch(NumberFormatException e){
				Log.e(TAG, "Can't parse int.", e);
			}
		}
		// set listener
		rb.setOnRatingChangeListener(new ScaleRatingBar.OnRatingChangedListener() {

			@Override
			public void onRatingChanged(int rating) {
				// answer changed
				FeedbackAnswer ans = mAnswers.get(answerIdx);
				String newAnswer = String.valueOf(rating);
				ans.setAnswer(newAnswer);
				ans.saveToDb();
				autoSync();
			}
		});

		mFormsWrapper.addView(rb, getChildLayoutParams());
		return rb;
	}

	/**
	 * Adds a yes no toggle
	 * @param answerIdx
	 * 		the answer index
	 * @param yesOrNo
	 * 		the optional saved answer
	 * @return
	 * 		the added radio group
	 */
	private RadioGroup addYesNo(final int answerIdx, String yesOrNo){
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View v = inflater.inflate(R.layout.feedback_yesno, null, false);
		final RadioGroup rg = (RadioGroup) v.findViewById(R.id.yes_no);

		// Stored answers are "1" for yes and "0" for no; any other value leaves both buttons
		// unchecked.
		if(!DataUtil.isStringEmpty(yesOrNo)){
			if(yesOrNo.equals("0")){
				rg.check(R.id.feedback_no);
			}else if(yesOrNo.equals("1")){
				rg.check(R.id.feedback_yes);
			}
		}
		// add listeners
		RadioButton rb = (RadioButton) rg.findViewById(R.id.feedback_no);
		// Only a button becoming checked saves, so switching from yes to no writes once, with "0".
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// answer set to "no"
					FeedbackAnswer ans = mAnswers.get(answerIdx);
					ans.setAnswer("0");
					ans.saveToDb();
					autoSync();
				}
			}
		});

		rb = (RadioButton) rg.findViewById(R.id.feedback_yes);
		rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// answer set to "yes"
					FeedbackAnswer ans = mAnswers.get(answerIdx);
					ans.setAnswer("1");
					ans.saveToDb();
					autoSync();
				}
			}
		});
		mFormsWrapper.addView(v, getChildLayoutParams());
		return rg;
	}

	/**
	 * Adds an edit text box.
	 * @param answerIdx
	 * 		the answer index
	 * @param hint
	 * 		the hint text
	 * @param dbText
	 * 		the optional db stored text
	 * @return
	 * 		the added edit text
	 */
	private EditText addTextBox(final int answerIdx, String hint, String dbText){
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Inflated against the wrapper without attaching so the layout's own parameters apply; the
		// view is then added without extra margins.
		View v = inflater.inflate(R.layout.feedback_textbox, mFormsWrapper, false);
		final EditText et = (EditText) v.findViewById(R.id.feedbackEditText);
		et.setHint(hint);
		if(!DataUtil.isStringEmpty(dbText)){
			et.setText(dbText);
		}
		// set listener
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Text is saved only when focus is lost, which is why the submit button clears
				// focus from every text box before checking answers.
				if(!hasFocus){
					// lose focus, make answer changes permanent if changed
					FeedbackAnswer ans = mAnswers.get(answerIdx);
					// The comparison is against the stored answer, after trimming; blank text
					// becomes null. Clearing the box therefore stores null, and typing "abc " over
					// a stored "abc" saves nothing.
					String prev = FeedbackAnswers.getAnswer(mObjectId, mObjectType, mFeedbackSetId, ans.getQuestionSerial());
					String current = ((EditText) v).getText().toString().trim();
					current = current.length() == 0 ? null : current;
					if(!TextUtils.equals(prev, current)){
						// changed
						ans.setAnswer(current);
						ans.saveToDb();
						autoSync();
					}
				}
			}
		});
		mFormsWrapper.addView(v);
		return et;
	}

	/**
	 * Hook for subclasses; empty here, so no separator is added between questions.
	 */
	protected void addQuestionSeparator(ViewGroup wrapper) {
	}

	private void addSubmitButton() {
		// submit button
		if (mQuestionSet.getAllQuestions().size() > 0) {
			mSubmitButton = new AzimovButton(mActivity, Typeface.DEFAULT_BOLD);
			mSubmitButton.setBackgroundResource(R.drawable.btn_default);
			mSubmitButton.setTextColor(getResources().getColor(R.color.default_btn_text_color));
			mSubmitButton.setTextSize(16);
			setSubmitButton(mSubmitButton);
			LayoutParams lp = getChildLayoutParams();
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			mSubmitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clearing focus makes each text box's focus listener store its text before
					// the required check reads the controls.
					final int numChildViews = mFormsWrapper.getChildCount();
					for (int i = 0; i < numChildViews; i++) {
						View f = mFormsWrapper.getChildAt(i).findViewById(R.id.feedbackEditText);
						if (f != null) {
							f.clearFocus();
						}
					}
					Util.hideKeyboard(mActivity, view.getWindowToken());

					// Checks run in order: required answers, then connectivity, then login. Only
					// the last step sends anything.
					if (!hasAnsweredMandatoryQuestions(mInputForms)) {
						ViewUtil.displayMsgOnUI(mActivity, Settings.getString("SEMANTICS_feedback_required_alert_message", R.string.feedback_answer_missing), Style.INFO);
					} else if(!NetworkUtil.isInternetConnected(mActivity)) {
						ViewUtil.displayMsgOnUI(mActivity, R.string.feedback_internet_connection_required, Style.INFO);
					} else {
						if (!AttendeeApi.getInstance().isLoggedIn(getContext())) {
							// After a successful login the send is posted to the UI thread. A
							// failed or cancelled login leaves the form unchanged and sends
							// nothing.
							AttendeeApi.getInstance().login(mActivity, new AttendeeApi.OnAttendeeActivatedListener() {
								@Override
								public void onAttendeeActivated(final boolean profileJustCreated) {
									Util.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											sendFeedbacksUi();
										}
									});
								}

								@Override
								public void onFail() {

								}

								@Override
								public void onCancel() {

								}
							});
						}
						else {
							sendFeedbacksUi();
						}
					}
				}
			});
			
			// The did-not-attend button appears only when the stored required answer is exactly 0
			// and the config enables it. The two buttons then share one row with equal weight.
			if (mRequiredFeedbackAnswer != null && mRequiredFeedbackAnswer == 0 && Settings.getBoolean("CONFIG_feedback_enable_did_not_attend_button", false)) {
				LinearLayout	ll = new LinearLayout(mActivity);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				mDidNotAttendBtn = new AzimovButton(mActivity, Typeface.DEFAULT_BOLD);
				mDidNotAttendBtn.setText(R.string.feedbacks_did_not_attend);
				mDidNotAttendBtn.setBackgroundResource(R.drawable.btn_default);
				mDidNotAttendBtn.setTextColor(getResources().getColor(R.color.default_btn_text_color));
				mDidNotAttendBtn.setTextSize(16);
				mDidNotAttendBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// add "did not attend" feedback
						FeedbackAnswer answer = new FeedbackAnswer(mObjectId, mObjectType, mFeedbackSetId, -1);
						// Setting the field before sendFeedbacks makes it skip writing attendance
						// and show its progress state on this button.
						mRequiredFeedbackAnswer = -1;
						answer.setAnswer(Integer.toString(mRequiredFeedbackAnswer));
						answer.saveToDb();
						
						sendFeedbacks();
						
						BusProvider.getInstance().post(new FeedbackAnswers.OnRequiredFeedbackChanged());
					}
				});
				
				ll.addView(mDidNotAttendBtn, llp);
				ll.addView(mSubmitButton, llp);
				mContentLayout.addView(ll, lp);
			} else {
				mContentLayout.addView(mSubmitButton, lp);
			}

			// When answers were already sent and reposting is off, the button is created but stays
			// hidden.
			if (hasOneOfAnswersSavedInDb() && !FeedbackSyncApi.getInstance().allowsRepost()) {
				mSubmitButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With confirmation enabled, the dialog's OK calls sendFeedbacks and cancel sends nothing.
	 */
	private void sendFeedbacksUi() {
		if(FeedbackSyncApi.getInstance().shouldShowConfirmation()){
			showConfirmationDialog();
		}else{
			sendFeedbacks();
		}
	}

	/**
	 * Each progress step is 0.05, so the shown and stored value is progress times 0.05. The
	 * "resolution" option, defaulting to 0.25, sets which values are kept when the user lets go.
	 * The step count comes from "max" in the options or, for time_range 1, from the event's
	 * duration; without either it is 0.
	 */
	private SeekBar addSlider(int answerId, String options, final String dbAnswerString) {
		LinearLayout sliderLayout = (LinearLayout) View.inflate(getContext(), R.layout.feedback_slider, null);

		// Counts 0.05 steps, not values: a maximum of 20 means the slider reaches 1.0.
		double seekBarMax =  0; //"options" overrides this
		final double[] validResolution = {1/4d}; //default

		final TextView counterView = (TextView) sliderLayout.findViewById(R.id.feedback_slider_counterTV);
		setSeekBarCounterText(counterView, 0d);

		final SeekBar seekBar = (SeekBar) sliderLayout.findViewById(R.id.feedback_slider);

		// Options that aren't valid JSON are logged and leave the default resolution and a maximum
		// of 0.
		try {
			final JSONObject optionsJson = new JSONObject(options);
			// optDouble gives NaN for a missing or non-numeric resolution, which keeps 0.25.
			if (!Double.isNaN(optionsJson.optDouble("resolution"))){
				validResolution[0] = optionsJson.optDouble("resolution");
			}

			// optInt gives 0 when time_range is absent, so the first case covers that too. Other
			// values also leave the maximum unchanged.
			Integer timeRangeType = Integer.valueOf(optionsJson.optInt("time_range"));
			switch (timeRangeType) {
				case 0:
					break; //default scale, and also default (when "time_range" is not present

				case 1:
					//bound time range by event (duration)
					Integer objectSerial = MathUtil.parseInteger(mObjectId, null);
					if (objectSerial != null) {
						Event event = new Event(objectSerial);
						long durationMilis = event.timeDurationMs();
						int durationMinutes = (int) DateUtil.getMinutesFromMilliseconds(durationMilis);

						// Example with resolution 0.25 and a 90 minute event: minResolution is
						// 0.25 / 0.05 = 5, and maxResolution is 90 / 15 * 5 = 30, so the slider
						// has 30 steps and reaches 1.5. A 10 minute event gives 10 / 15 * 5 = 0 in
						// integer division and falls back to 5 steps.
						double minResolution = 1.0 * validResolution[0] / 0.05;
						int maxResolution = durationMinutes / (int) (60d * validResolution[0]) * (int) (validResolution[0] / 0.05);

						double newMaxResolution = Math.max(minResolution, maxResolution);
						seekBarMax = (int) newMaxResolution;
					}
					break;
			}

			// A positive "max" overrides both the default and the event-based bound.
			int optionsMax = optionsJson.optInt("max");
			if (optionsMax > 0) {
				seekBarMax = optionsMax;
			}
		} catch (JSONException e) {
			Log.e(TAG, "addSlider", e);
		}

		// Array holders let the listener read these values. dbAnswer keeps the value stored when
		// the slider was built and isn't updated by later saves.
		final double[] dbAnswer = {0d};
		seekBar.setMax((int) seekBarMax);
		if (!TextUtils.isEmpty(dbAnswerString)) {
			dbAnswer[0] = MathUtil.parseDouble(dbAnswerString, 0d);
			// The stored value is converted back into steps; for example, "0.5" / 0.05 gives
			// progress 10.
			setSeekBarValue(seekBar, counterView, dbAnswerString, 1/20d);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The counter follows the thumb live, with two decimals; nothing is saved until
				// the touch ends.
				setCounterView(progress);
			}

			private void setCounterView(int progress) {
				// BigDecimal keeps the product exact, so 7 steps show 0.35.
				BigDecimal bigDecimalResolution = BigDecimal.valueOf(1/20d);
				BigDecimal bigDecimalProgress = BigDecimal.valueOf(progress);
				BigDecimal value =  bigDecimalProgress.multiply(bigDecimalResolution);
				setSeekBarCounterText(counterView, value.doubleValue());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The released position is snapped to a resolution multiple, and the thumb is
				// moved to that value before it is saved.
				int value = seekBar.getProgress();
				double validValue = getValidValue(value);
				String answer = String.valueOf(validValue);
				setSeekBarValue(seekBar, counterView, answer, 1/20d);

				FeedbackAnswer feedbackAnswer = mAnswers.get(answerId);
				feedbackAnswer.setAnswer(answer);
				feedbackAnswer.saveToDb();

				// True when the value matches the one stored at build time or when both are
				// non-zero. Moving between zero and non-zero posts a full refresh; for example, 0
				// to 0.25 gives false.
				boolean softRefresh = dbAnswer[0] == validValue || dbAnswer[0] != 0d && validValue != 0d;
				autoSync(softRefresh);
			}

			// Steps up from 0 by the resolution to the first multiple at or above progress * 0.05,
			// then picks the closer of it and the one below, the upper one on a tie. With
			// resolution 0.25 and 30 steps, progress 7 is 0.35: the candidates are 0.25 and 0.5,
			// and 0.25 wins. Progress 8 is 0.4 and gives 0.5. A candidate above the slider's top
			// value is replaced by the multiple below it.
			private double getValidValue(int value) {
				double calculatedProgress = 0.05*value;

				double maxValueSoFar = 0;

				while (maxValueSoFar < calculatedProgress) {
					maxValueSoFar += validResolution[0];
				}

				double result;
				if (maxValueSoFar > 0.05*seekBar.getMax()) {
					result = maxValueSoFar - validResolution[0];
				} else {
					double minValueSoFar = Math.max(0, maxValueSoFar - validResolution[0]);

					double minDelta = calculatedProgress - minValueSoFar;
					double maxDelta = maxValueSoFar - calculatedProgress;

					result = minDelta >= maxDelta ? maxValueSoFar : minValueSoFar; //favor upper value
				}

				return result;
			}
		});

		AzimovLinearLayout seekBarLayout = (AzimovLinearLayout) sliderLayout.findViewById(R.id.feedback_slider_layout);
		// Notches need the measured slider width, so they are drawn after a size change. The
		// child-count check keeps later size changes from adding them again.
		seekBarLayout.setOnSizeChangedListener(new AzimovLinearLayout.OnSizeChangedListener() {
			@Override
			public void onSizeChanged() {
				final RelativeLayout seekBarNotchesLayout = (RelativeLayout) sliderLayout.findViewById(R.id.feedback_slider_notches);
				final RelativeLayout seekBarNotchesTextLayout = (RelativeLayout) sliderLayout.findViewById(R.id.feedback_slider_notches_text);

				if (seekBarNotchesLayout.getChildCount() == 0) {
					seekBarNotchesLayout.post(new Runnable() {
						@Override
						public void run() {
							int seekBarThumbSize = Reflect.getSeekBarThumbSize(getContext(), seekBar);
							int seekBarMinDimen = seekBarThumbSize/2;
							seekBarNotchesLayout.setPadding(seekBarMinDimen, 0, seekBarMinDimen-1, 0);
							// The track length excludes one thumb width, and the half-thumb
							// padding lines notch 0 up with the thumb centre at progress 0.
							int seekBarLength = seekBar.getMeasuredWidth() - seekBarThumbSize;

							int maxProgress = seekBar.getMax();

							double threePlacesResolution = 1/20d;
							double seekBarOffset = (double) seekBarLength/maxProgress;
							// Steps that are multiples of intervalIncrement get 5 dp ticks and the
							// rest 1 px; with resolution 0.25 that is every fifth step.
							double intervalIncrement = validResolution[0]/threePlacesResolution;

							Integer defaultTextColor = Theme.GetColor.with(getContext()).res(R.color.row_title_textColor).getColor();
							// One notch per step, both ends included, placed at i times the
							// per-step offset from the padded left edge.
							for (int i=0; i<=maxProgress; i++) {

								View notch = new View(getContext());
								notch.setBackgroundColor(defaultTextColor);

								int toolMarkHeight = i%intervalIncrement == 0 ? Util.dpToPixel(5) : 1;
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, toolMarkHeight);
								params.setMargins((int)(i*seekBarOffset), 0, 0, 0);
								params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
								seekBarNotchesLayout.addView(notch, params);
							}

							// Labels are placed left to right only when they start past the right
							// edge of the previous label, so a label that would overlap is
							// dropped.
							int rigthCardinalXAbsolute = 0;
							for (int i=0; i<=maxProgress; i++) {
								if (i%intervalIncrement == 0) {
									TextView textView = new AzimovTextView(getContext());
									textView.setTextColor(defaultTextColor);
									String seekBarValue = String.valueOf(((i*threePlacesResolution)));
									textView.setText(seekBarValue);

									float textWidth = textView.getPaint().measureText(seekBarValue);

									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

									int currentStartPositionAbsolute = (int)(seekBarMinDimen+(i*seekBarOffset) - textWidth/2f + 1); //1 because of seekbar notches line width
									if (currentStartPositionAbsolute > rigthCardinalXAbsolute) {
										params.setMargins(currentStartPositionAbsolute, 0, 0, 0);
										seekBarNotchesTextLayout.addView(textView, params);
										rigthCardinalXAbsolute = (int) (currentStartPositionAbsolute + textWidth);
									}
								}
							}
						}
					});
				}
			}
		});

		mFormsWrapper.addView(sliderLayout, getChildLayoutParams());
		return seekBar;
	}

	/**
	 * Parses the text, shows it in the counter and sets progress to value divided by the step
	 * size, truncated. Text that doesn't parse changes nothing.
	 */
	private void setSeekBarValue(SeekBar seekBar, TextView counterView, String dbAnswer, double resolutionAdjuster) {
		Double progressDouble = MathUtil.parseDouble(dbAnswer, null);
		if (progressDouble != null) {
			setSeekBarCounterText(counterView, progressDouble);
			int progressInt = (int)((double)progressDouble / resolutionAdjuster);
			seekBar.setProgress(progressInt);
		}
	}

	private void setSeekBarCounterText(TextView counterView, double value) {
		// String.format uses the default locale, so the decimal separator may be a comma.
		String counterText = String.format("%.2f", value);
		counterView.setText(counterText);
	}

	/**
	 * Choices may be objects with key and name or plain strings used as both. The key is kept in
	 * the button's tag and stored as the answer. Only the button whose key equals the stored
	 * answer is checked, after all buttons are added.
	 */
	private RadioGroup addSingle(final int answerId, JSONObject options, String dbAnswer) {

		final RadioGroup radioGroup = new RadioGroup(mActivity);
		ViewGroup.LayoutParams radioGroupParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		radioGroup.setLayoutParams(radioGroupParams);
		radioGroup.setOrientation(RadioGroup.VERTICAL);

		JSONArray choices = options.optJSONArray("choices");
		int radioButtonsCount = choices.length();

		AzimovRadioButton selectedButton = null;
		for (int j = 0; j < radioButtonsCount; j++) {
			JSONObject choice = choices.optJSONObject(j);
			String key;
			String name;

			if(choice != null) {
				key = choice.optString("key");
				name = choice.optString("name");
			} else {
				key = choices.optString(j);
				name = key;
			}

			AzimovRadioButton button = new AzimovRadioButton(mActivity);
			button.setTag(key);
			button.setText(name);

			if (TextUtils.equals(key, dbAnswer)) {
				selectedButton = button;
			}

			radioGroup.addView(button);
		}

		if (selectedButton != null) {
			selectedButton.setChecked(true);
		}

		// Attached after the stored choice is restored, so restoring does not save. Later checks
		// store the tag of the newly checked button.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup1, int i) {
				FeedbackAnswer feedbackAnswer = mAnswers.get(answerId);
				RadioButton button = (RadioButton) radioGroup1.findViewById(i);
				String chosenAnswerId = (String) button.getTag();
				feedbackAnswer.setAnswer(chosenAnswerId);
				feedbackAnswer.saveToDb();
				autoSync();
			}
		});

		mFormsWrapper.addView(radioGroup, getChildLayoutParams());
		return radioGroup;
	}

	private LinearLayout addMulti(int answerId, JSONObject options, final String dbAnswer) {
		// Stored answers are comma-joined choice keys; for example, "a,c" checks the boxes for
		// keys a and c.
		String[] chosenAnsr = null;
		if (dbAnswer != null) {
			chosenAnsr = dbAnswer.split(",");
		} else {
			chosenAnsr =  new String[0];
		}

		final LinearLayout linearLayout = new LinearLayout(mActivity);
		ViewGroup.LayoutParams linearLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(linearLayoutParams);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		JSONArray choices = options.optJSONArray("choices");
		int checkBoxesCount = choices.length();

		for (int j = 0; j < checkBoxesCount; j++) {
			JSONObject choice = choices.optJSONObject(j);
			String key;
			String name;

			if(choice != null) {
				key = choice.optString("key");
				name = choice.optString("name");
			} else {
				key = choices.optString(j);
				name = key;
			}

			AzimovCheckBox checkBox = new AzimovCheckBox(mActivity);
			checkBox.setTag(key);
			checkBox.setText(name);

			if (ArrayUtil.contains(chosenAnsr, key)) {
				// Restored before the listener is attached, so prefilling does not save or sync.
				checkBox.setChecked(true);
			}

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

					// The answer is rebuilt from every checked box on each change. Checking b
					// while a and c are checked stores "a,b,c" in display order; unchecking all
					// stores null.
					List<String> selectedIds = new ArrayList<String>(linearLayout.getChildCount());
					for (int k=0; k<linearLayout.getChildCount(); k++) {
						View childAt = linearLayout.getChildAt(k);
						if (childAt instanceof CheckBox) {
							CheckBox childCheckBox = (CheckBox) childAt;
							if (childCheckBox.isChecked()) {
								selectedIds.add(childCheckBox.getTag().toString());
							}
						}
					}

					FeedbackAnswer feedbackAnswer = mAnswers.get(answerId);
					String newAnswer = null;
					if (!selectedIds.isEmpty()) {
						newAnswer = TextUtils.join(",", selectedIds);
					}

					feedbackAnswer.setAnswer(newAnswer);
					feedbackAnswer.saveToDb();
					autoSync();
				}
			});

			linearLayout.addView(checkBox);
		}

		mFormsWrapper.addView(linearLayout, getChildLayoutParams());
		return linearLayout;
	}

	/**
	 * The answer is one JSON object mapping each index serial to its rating as a string, for
	 * example {"12":"4","15":"2"}. Returns null and adds nothing when there are no event types.
	 */
	private LinearLayout addIndexRatingRating(final int answerIdx, String dbAnswer, Cursor cursor){
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}

		LayoutInflater inflater = LayoutInflater.from(mActivity);

		LinearLayout indexRow = new LinearLayout(mActivity);
		indexRow.setOrientation(LinearLayout.VERTICAL);

		JSONObject json = null;
		if (!TextUtils.isEmpty(dbAnswer)) {
			try {
				json = new JSONObject(dbAnswer);
			} catch (JSONException e) {
				Log.e(TAG, "addIndexRatingRating", e);
			}
		}

		// An empty or unparseable stored answer starts a fresh object.
		if (json == null) {
			json = new JSONObject();
		}

		final JSONObject finalJsonObject = json;
		View v;
		// Each event type adds its row item followed by its rating control;
		// hasAnsweredMandatoryQuestions depends on this order.
		while(cursor.moveToNext()){
			final String indexSerial = Long.toString(cursor.getLong(Index.PROJECTION_INDEX.index("_id")));
			String title = cursor.getString(Index.PROJECTION_INDEX.index("event_type.name"));
			String subtitle = cursor.getString(Index.PROJECTION_INDEX.index("event_type.subtitle"));
			String thumbUrl = cursor.getString(Index.PROJECTION_INDEX.index("event_type.picture_url"));

			View indexRowItem = ViewUtil.MakeRowItem.with(mActivity, title)
							.setSubtitle(subtitle)
							.setThumbnailUrl(thumbUrl)
							.setThumbnailDefault(R.drawable.placeholder_generic_index)
							.getView();
			indexRowItem.findViewById(R.id.divider).setVisibility(View.GONE);

			indexRow.addView(indexRowItem);

			// Here the scale rating bar is used only when the setting is true; its default is
			// false, unlike in addForms.
			if (Settings.getBoolean("CONFIG_feedback_use_scale_rating", false)) {
				ScaleRatingBar scaleRatingBar = new ScaleRatingBar(mActivity, MAX_RATING);

				if (finalJsonObject.has(indexSerial)) {
					scaleRatingBar.setRating(finalJsonObject.optInt(indexSerial, -1));
				}

				scaleRatingBar.setOnRatingChangeListener(new ScaleRatingBar.OnRatingChangedListener() {

					@Override
					public void onRatingChanged(int rating) {
						// answer changed
						FeedbackAnswer ans = mAnswers.get(answerIdx);
						try {
							// The shared JSON object is updated in place, so each save writes the
							// ratings of every event type in this question.
							finalJsonObject.put(indexSerial, Integer.toString(rating));
							ans.setAnswer(finalJsonObject.toString());
							ans.saveToDb();
							autoSync();
						} catch (JSONException e) {
							Log.e(TAG, "addIndexRatingRating", e);
						}
					}
				});

				v = scaleRatingBar;
			}
			else {
			// Use default RatingBar
			v = inflater.inflate(R.layout.generic_ratingbar, null, false);
			final RatingBar rb = (RatingBar) v.findViewById(R.id.genericRatingBar);
			rb.setMax(MAX_RATING);
			rb.setStepSize(1.0f);
			// initialize rating with saved answer, if any
			if (finalJsonObject.has(indexSerial)) {
				rb.setRating(
						Double.valueOf(
								finalJsonObject.optDouble(indexSerial, -1)).floatValue());

			}
			// set listener
			rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating,	boolean fromUser) {
					if(fromUser){
						// answer changed
						FeedbackAnswer ans = mAnswers.get(answerIdx);
						try {
							// Float.toString stores "4.0" rather than "4" for this bar.
							finalJsonObject.put(indexSerial, Float.toString(rating));
							ans.setAnswer(finalJsonObject.toString());
							ans.saveToDb();
							autoSync();
						} catch (JSONException e) {
							Log.e(TAG, "addIndexRatingRating", e);
						}
					}
					}
				});
			}

			indexRow.addView(v);
		}
		// Closes the cursor that addForms loaded, after every row has been read.
		cursor.close();

		mFormsWrapper.addView(indexRow, getChildLayoutParams());
		return indexRow;
	}

	/**
	 * Tapping the row stores "1" and syncs. Any non-empty stored answer shows the submitted state
	 * as soon as the row is built.
	 */
	private View addButton(final int answerIdx, final FeedbackQuestionObj question, String dbAnswer) {
		final JSONObject options = question.getOptionsJSON();
		final View view = ViewUtil.MakeRowItem.with(getContext(), question.getTitle())
				.setThumbnailDefault(Theme.DrawableBuilder.with(getContext()).res(R.drawable.ic_info)
						.name(options.optString("android_icon", "ic_info")).build())
				.setLayout(R.layout.row_1line_centered)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						FeedbackAnswer ans = mAnswers.get(answerIdx);
						ans.setAnswer("1");
						ans.saveToDb();
						autoSync();
						setSubmittedState(v, options);
					}
				}).getView();
		view.findViewById(R.id.favorite).setVisibility(View.GONE);
		view.findViewById(R.id.divider).setVisibility(View.GONE);

		if (!TextUtils.isEmpty(dbAnswer)) {
			setSubmittedState(view, options);
		}

		mFormsWrapper.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return view;
	}

	/**
	 * Acts only when a submitted_message option is given. It then replaces the title and icon and
	 * disables clicks, so the button works once. Without that message the row stays clickable, and
	 * each tap saves "1" again.
	 */
	private void setSubmittedState(View view, JSONObject options) {
		String submittedMessage = options.optString("submitted_message");
		if (!TextUtils.isEmpty(submittedMessage)) {
			TextView titleTxt = (TextView) view.findViewById(R.id.title);
			titleTxt.setText(submittedMessage);

			String iconName = options.optString("submitted_android_icon", "ic_tick");
			ImageView iconImageView = (ImageView) view.findViewById(R.id.thumbnail);
			iconImageView.setImageDrawable(
					Theme.DrawableBuilder.with(getContext()).res(R.drawable.ic_tick)
						.name(iconName).build());

			view.setEnabled(false);
			view.setClickable(false);
			view.setOnClickListener(null);
		}
	}

	/**
	 * Position 0 is a hint entry with isHint set, so it is never saved and doesn't count as an
	 * answer. Every choice here must be a JSON object with key and name.
	 */
	private Spinner addSpinner(final int answerId, final FeedbackQuestionObj question, String dbAnswer) {

		final Spinner spinner = new Spinner(getContext());
		spinner.setBackgroundResource(android.R.drawable.btn_dropdown);

		JSONArray choices = question.getOptionsJSON().optJSONArray("choices");
		int choicesCount = choices.length();

		List<SpinnerChoice> spinnerChoicesList = new ArrayList<SpinnerChoice>(choices.length());

		String hint = question.getHint();
		if (TextUtils.isEmpty(hint)) {
			hint = getContext().getString(R.string.feedback_dropdown_hint);
		}

		// hint added first
		int selectedPos = 0;

		SpinnerChoice empty = new SpinnerChoice("0", hint, true);
		spinnerChoicesList.add(empty);

		for (int j = 0; j < choicesCount; j++) {
			JSONObject choice = choices.optJSONObject(j);
			String key = choice.optString("key");
			String value = choice.optString("name");

			// Example: a stored answer equal to the third choice's key, j = 2, selects position 3.
			if (key.equals(dbAnswer)) {
				selectedPos = j + 1; // the hint takes position 0
			}

			SpinnerChoice spinnerChoice = new SpinnerChoice(key, value);
			spinnerChoicesList.add(spinnerChoice);
		}
		SpinnerChoiceAdapter dataAdapter = new SpinnerChoiceAdapter(getContext(), spinnerChoicesList);
		spinner.setAdapter(dataAdapter);
		spinner.setSelection(selectedPos);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				FeedbackAnswer feedbackAnswer = mAnswers.get(answerId);
				SpinnerChoice selected = (SpinnerChoice) parent.getAdapter().getItem(position);
				// Selecting the hint leaves any saved answer as it is.
				if (!selected.isHint) {
					String chosenAnswerId = selected.key;
					feedbackAnswer.setAnswer(chosenAnswerId);
					feedbackAnswer.saveToDb();
					autoSync();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mFormsWrapper.addView(spinner, getChildLayoutParams());

		return spinner;
	}

	/**
	 * Changes from the simple controls ask for a soft refresh.
	 */
	private void autoSync() {
		autoSync(true);
	}

	/**
	 * Does nothing unless auto sync is on; the answer was already saved locally before this call.
	 * If the attendee isn't logged in, it starts the login and runs itself again after activation.
	 * A failed or cancelled login drops this sync.
	 */
	private void autoSync(final boolean softRefresh) {
		if(FeedbackSyncApi.getInstance().isAutoSyncEnabled()){
			if (!AttendeeApi.getInstance().isLoggedIn(getContext())) {
				AttendeeApi.getInstance().login(mActivity, new AttendeeApi.OnAttendeeActivatedListener() {
					@Override
					public void onAttendeeActivated(boolean profileJustCreated) {
						autoSync(softRefresh);
					}

					@Override
					public void onFail() {

					}

					@Override
					public void onCancel() {

					}
				});
			}
			else {
				// Syncs without a result listener, then posts which object changed and whether a
				// soft refresh is enough.
				FeedbackSyncApi.getInstance().sync(mActivity, null);
				FeedbackAnswers.OnFeedbackChanged onFeedbackChanged = new FeedbackAnswers.OnFeedbackChanged();
				onFeedbackChanged.objectSerial = mObjectId;
				onFeedbackChanged.softRefresh = softRefresh;
				BusProvider.getInstance().post(onFeedbackChanged);
			}
		}
	}

	/**
	 * Sets the submit button ui
	 * @param btn
	 * 		the submit button
	 */
	protected void setSubmitButton(Button btn) {
		// Subclasses may override this to style the button; it runs before the button is placed.
		btn.setText(getResources().getString(R.string.submit_feedback));
	}

	/**
	 * shows a dialog for feedback confirmation
	 */
	private void showConfirmationDialog(){
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.feedback_dialog_title)
		.setMessage(R.string.feedback_confirmation)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendFeedbacks();
			}
		}).create().show();
	}
	
	/**
	 * Records attendance first when no required answer exists, then disables the active button and
	 * shows the progress indicator. It then hands the whole answer list to FeedbackSyncApi, and UI
	 * work in the result callback is posted to the UI thread.
	 */
	private void sendFeedbacks() {
		// make sure a valid feedback answer is set
		if (mRequiredFeedbackAnswer == null || mRequiredFeedbackAnswer == 0) {
			FeedbackAnswer didAttend = new FeedbackAnswer(mObjectId, mObjectType, mFeedbackSetId, -1);
			didAttend.setAnswer(Integer.toString(1));
			didAttend.saveToDb();
			BusProvider.getInstance().post(new FeedbackAnswers.OnRequiredFeedbackChanged());
		}
		
		
		// change layout
		final Button submitButton = mRequiredFeedbackAnswer != null && mRequiredFeedbackAnswer == -1 ? mDidNotAttendBtn : mSubmitButton;
		submitButton.setEnabled(false);
		submitButton.setText(R.string.submiting);
		mIndicatorToken = new ActionBarIndicatorToken(true);
		BusProvider.post(mIndicatorToken);
		// send feedback answers...

		final FeedbackSyncApi feedbackSyncApi = FeedbackSyncApi.getInstance();
		// The sync API is a shared instance, so object, set and answers are set right before each
		// sync.
		feedbackSyncApi.setObjectId(mObjectId);
		feedbackSyncApi.setFeedbackSet(mFeedbackSetId);
		feedbackSyncApi.setAnswers(mAnswers);
			feedbackSyncApi.sync(mActivity, new OnFinishListener() {

				@Override
				public void onFinish(Boolean finish) {
					// The indicator is hidden on both outcomes by posting the same token with show
					// false.
					mIndicatorToken.setShow(false);
					BusProvider.post(mIndicatorToken);

					if (finish) {
						Util.runOnUiThread(mActivity, new Runnable() {
							@Override
							public void run() {

								ViewUtil.displayMsgOnUI(mActivity, mOptions != null ? mOptions.optString("submitted_confirmation_text",
										getContext().getString(R.string.feedback_submit_successful)) : getContext().getString(R.string.feedback_submit_successful), Style.INFO);

								// Without repost, the form is torn down and rebuilt from stored
								// answers. With the answers now synchronized, addForms may show
								// only the thank-you row.
								if (!feedbackSyncApi.allowsRepost()) {
									mSubmitButton.setVisibility(View.GONE);

									mFormsWrapper.setVisibility(View.GONE);

									refreshViewGroup();

									// Reload views with correct answers in case it went successfully
									mDataSetInit = false;
									// Clearing the guard first lets initDataSet rebuild with the
									// same id, type and set.
									initDataSet(mObjectId, mObjectType, mFeedbackSetId);
								}
								else {
									mSubmitButton.setEnabled(true);
									mSubmitButton.setText(R.string.submit_feedback);
								}
								
								if (mDidNotAttendBtn != null) {
									mDidNotAttendBtn.setVisibility(GONE);
								}

								BusProvider.post(new FeedbackSyncApi.FeedbackSent());
							}
						});
					} else {
						Util.runOnUiThread(mActivity, new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mActivity, R.string.feedback_submit_failed, Toast.LENGTH_LONG).show();
								Button button;
								// On failure, the button that was disabled gets its text back and
								// is enabled again.
								if (mRequiredFeedbackAnswer != null && mRequiredFeedbackAnswer == -1) {
									button = mDidNotAttendBtn;
									button.setText(R.string.feedbacks_did_not_attend);
								} else {
									button = mSubmitButton;
									button.setText(R.string.submit_feedback);
								}
								button.setEnabled(true);
							}
						});
					}
				}
			});
	}

	/**
	 * Hides feedback before start plus CONFIG_feedback_time_start_offset seconds, and after stop
	 * plus CONFIG_feedback_hide_past_event_buffer_seconds. A setting of 0 turns that check off,
	 * and an event without a start time is always visible. For example, an offset of 600 hides
	 * feedback for the first ten minutes after the start.
	 */
	public static boolean isFeedbackVisible(Event parent){
		boolean toReturn = true;

		Date start = parent.timeStart();
		if (start != null) {
			final long parentStartTimeInMillis = start.getTime();
			long timeOffsetMillis = Settings.getLong("CONFIG_feedback_time_start_offset", 0) * 1000L;
			long currentTime = Model.currentDateTime().getTime();

			// check if after offset
			if (timeOffsetMillis != 0) {
				if (currentTime < (parentStartTimeInMillis + timeOffsetMillis)) {
					toReturn = false;
				}
			}

			// check if within time buffer
			long bufferMillis = Settings.getLong("CONFIG_feedback_hide_past_event_buffer_seconds", 0) * 1000L;
			long parentEndTimeInMillis = parent.timeStop().getTime();

			if (bufferMillis != 0L) {
				if (currentTime > (parentEndTimeInMillis + bufferMillis)) {
					toReturn = false;
				}
			}
		}

		return toReturn;
	}

	/**
	 * Returns false at the first required control without an answer; optional and untagged
	 * controls are skipped.
	 */
	private boolean hasAnsweredMandatoryQuestions(ArrayList<View> inputForms) {
		for(View form : inputForms){
			boolean answered = true;

			Boolean isRequired = (Boolean) form.getTag(R.id.tag_feedback_question_required);

			// check if form is required
			if(isRequired == null || !isRequired){
				continue;
			}

			// The order of these checks matters: RadioGroup extends LinearLayout, so it must match
			// before the LinearLayout branch, which handles multi-choice and event type groups.
			if(form instanceof EditText){
				// check if non-empty
				answered = !TextUtils.isEmpty(((EditText) form).getText().toString());
			}else if(form instanceof RatingBar){
				// check if rating > 0
				answered = ((RatingBar) form).getRating() > 0f;
			} else if(form instanceof ScaleRatingBar){
				// check if rating > 0
				answered = ((ScaleRatingBar) form).getRating() > 0;
			} else if(form instanceof RadioGroup){
				// check if a button was clicked
				answered = ((RadioGroup) form).getCheckedRadioButtonId() >= 0;
			} else if(form instanceof SeekBar){
				// check if progress > 0
				answered = ((SeekBar) form).getProgress() > 0;
			} else if (form instanceof Spinner) {
				// The hint entry at position 0 counts as unanswered.
				SpinnerChoice choice = (SpinnerChoice) ((Spinner) form).getSelectedItem();
				answered = choice != null && !choice.isHint;

			} else if (form instanceof LinearLayout) { // index_rating type
				// For a checkbox group the loop stops at the first checked box, so any checked box
				// is enough. For an event type group, the first rating control found decides, and
				// children without a rating bar are passed over.
				for (int childIdx = 0; childIdx < ((LinearLayout) form).getChildCount(); childIdx++) {
					View childView = ((LinearLayout) form).getChildAt(childIdx);
					if (childView instanceof ScaleRatingBar) {
						if(((ScaleRatingBar) childView).getRating() > 0){
							answered = true;
						} else {
							answered = false;
						}
						break;
					} else if (childView instanceof CheckBox) {
						answered = ((CheckBox) childView).isChecked();
						if (answered) {
							break;
						}
						continue;
					}

					childView = childView.findViewById(R.id.genericRatingBar);
					if (childView instanceof RatingBar) {
						if (((RatingBar) childView).getRating() > 0f) {
							answered = true;
						} else {
							answered = false;
						}
						break;
					}
				}
			}

			if(!answered){
				// answer required but not found
				return false;
			}
		}

		return true;
	}

	/**
	 * Represents as spinner choice
	 */
	private class SpinnerChoice {
		/**
		 * key is what gets stored; name is what is shown, since ArrayAdapter displays toString.
		 */
		String key;
		String name;
		boolean isHint;

		private SpinnerChoice(String key, String name) {
			this.key = key;
			this.name = name;
			this.isHint = false;
		}

		private SpinnerChoice(String key, String name, boolean isHint) {
			this.key = key;
			this.name = name;
			this.isHint = isHint;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Adapter for the SpinnerChoice
	 */
	private class SpinnerChoiceAdapter extends ArrayAdapter<SpinnerChoice> {
		/**
		 * Uses the platform's simple spinner layouts, whose text1 view grayOutHint recolors.
		 */
		public SpinnerChoiceAdapter(Context context, List<SpinnerChoice> objects) {
			super(context, android.R.layout.simple_spinner_item, objects);
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			grayOutHint(position, v);
			return v;
		}
		
		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View v = super.getDropDownView(position, convertView, parent);
			grayOutHint(position, v);
			return v;
		}
	
		/**
		 * The color is set on every bind because views are recycled, so a reused hint view must be
		 * turned back to black.
		 */
		private void grayOutHint(int position, View v) {
			SpinnerChoice choice = getItem(position);
			((TextView) v.findViewById(android.R.id.text1)).setTextColor(choice.isHint ? Color.GRAY : Color.BLACK);
		}
	}
}
