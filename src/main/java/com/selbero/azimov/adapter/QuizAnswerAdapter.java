package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the answers of a quiz question (columns: _id, name, correct). Each row
// carries its answer serial as tag and whether it is correct under R.id.tag_quiz_correct.
// The user's answer is checked (and its row selected); once the correct answer is shown, only it
// is checked and the answers can no longer be clicked.
//
// ----------------------------------------------------------------------------------------------*/
public class QuizAnswerAdapter extends RowAdapter {

	private Integer mUserAnswerSerial;
	private boolean mShowCorrectAnswer = false;

	public QuizAnswerAdapter(Context context, Cursor cursor, View.OnClickListener itemClickListener) {
		super(context, cursor, itemClickListener);
	}

	public void setUserAnswerSerial(Integer userAnswerSerial) {
		this.mUserAnswerSerial = userAnswerSerial;
	}

	public void setShowCorrectAnswer(boolean showCorrectAnswer) {
		this.mShowCorrectAnswer = showCorrectAnswer;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_title_checkmark;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		final int answerSerial = cursor.getInt(0);
		final boolean correct = cursor.getInt(2) == 1;

		setViewTag(view, answerSerial);
		View contentLayout = getContentLayout(view);
		contentLayout.setTag(R.id.tag_quiz_correct, correct);
		view.setTag(R.id.tag_quiz_correct, correct);

		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(1));

		boolean isUserAnswer = mUserAnswerSerial != null && mUserAnswerSerial == answerSerial;
		ImageView checkmark = (ImageView) view.findViewById(R.id.checkmark);
		checkmark.setImageResource(R.drawable.checkmark_regular);
		populateVisibleView(checkmark, mShowCorrectAnswer ? correct : isUserAnswer);
		populateSelectedView(contentLayout, isUserAnswer);

		boolean answered = mShowCorrectAnswer && mUserAnswerSerial != null;
		populateClickableView(contentLayout, !answered);
	}
}
