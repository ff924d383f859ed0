package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;

// ------------------------------------------------------------------------------------------------
//
// Adapter reviewing a finished quiz: under each question (header), its correct answer (checked)
// and the user's answer when it was wrong. Columns: answer _id, answer name, correct,
// question serial, question name.
//
// ----------------------------------------------------------------------------------------------*/
public class QuizReviewAnswersAdapter extends RowAdapter {

	private static final int COLUMN_QUESTION_NAME = 4;

	private final SparseIntArray mUserAnswers;

	/**
	 * @param userAnswers the user's answer serial for each question serial
	 */
	public QuizReviewAnswersAdapter(Context context, SparseIntArray userAnswers) {
		super(context, null, null);
		this.mUserAnswers = userAnswers;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_1or2lines_checkable;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		displayAutoHeader(context, view, cursor, new int[] { COLUMN_QUESTION_NAME }, null);

		final int answerSerial = cursor.getInt(0);
		final boolean correct = cursor.getInt(2) == 1;
		final int questionSerial = cursor.getInt(3);
		final boolean isUserAnswer = mUserAnswers != null && mUserAnswers.get(questionSerial, -1) == answerSerial;

		setViewTag(view, answerSerial);
		populateTextView((TextView) view.findViewById(R.id.title), cursor.getString(1));

		populateVisibleView(view.findViewById(R.id.subtitle), false);
		populateVisibleView(view.findViewById(R.id.thumbnail), false);
		populateVisibleView(view.findViewById(R.id.favorite), false);
		populateVisibleView(view.findViewById(R.id.arrow), false);

		ImageButton checkmark = (ImageButton) view.findViewById(R.id.checkmark);
		checkmark.setImageDrawable(Theme.getDrawableSelector(context, R.drawable.btn_checkmark));
		checkmark.setClickable(false);
		checkmark.setFocusable(false);
		populateVisibleView(checkmark, correct || isUserAnswer);
		populateSelectedView(checkmark, correct);
		populateSelectedView(getContentLayout(view), isUserAnswer);
	}
}
