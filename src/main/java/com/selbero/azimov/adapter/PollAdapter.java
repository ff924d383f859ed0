package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.userData.SessionLivePolls;
import com.selbero.azimov.view.AzimovButton;
import com.selbero.azimov.view.AzimovCheckBox;
import com.selbero.azimov.view.AzimovRadioButton;
import com.selbero.azimov.view.AzimovTextView;

import java.util.ArrayList;
import java.util.List;

// ------------------------------------------------------------------------------------------------
//
// Adapter displaying the live polls of a session (columns of SessionLivePolls.getProjection),
// under "open"/"closed" headers. With the options shown, an open poll not yet answered lists its
// options (single or multiple choice) and a submit button; an answered or closed poll lists the
// results of each option. Each row carries its poll id as tag.
//
// ----------------------------------------------------------------------------------------------*/
public class PollAdapter extends RowAdapter {

	private final OnPollSubmitted mOnPollSubmitted;
	private boolean mShowOptions;
	private final int mOptionsLayoutId = View.generateViewId();

	public PollAdapter(Activity activity, boolean showOptions, OnPollSubmitted onPollSubmitted) {
		super(activity, null, null);
		this.mShowOptions = showOptions;
		this.mOnPollSubmitted = onPollSubmitted;
	}

	public void setShowOptions(boolean showOptions) {
		this.mShowOptions = showOptions;
	}

	@Override
	protected int getLayoutResId(Cursor cursor) {
		return R.layout.row_2lines;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View row = super.newView(context, cursor, viewGroup);

		// the row, then the options of the poll under it
		LinearLayout wrapper = new LinearLayout(context);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		wrapper.addView(row);
		LinearLayout optionsLayout = new LinearLayout(context);
		optionsLayout.setOrientation(LinearLayout.VERTICAL);
		optionsLayout.setId(mOptionsLayoutId);
		wrapper.addView(optionsLayout);

		wrapper.setTag(R.id.tag_view_holder_id, row.getTag(R.id.tag_view_holder_id));
		wrapper.setTag(R.id.tag_layout_id, row.getTag(R.id.tag_layout_id));
		return wrapper;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		displayAutoHeader(context, view, cursor,
				new int[] { SessionLivePolls.getOpenClosedHeaderColumnIndex(cursor) }, null);

		final SessionLivePolls poll = new SessionLivePolls(cursor);
		setViewTag(view, poll.getId());

		populateTextView((TextView) view.findViewById(R.id.title), poll.getQuestion());

		TextView subtitleTV = (TextView) view.findViewById(R.id.subtitle);
		String status = poll.isClosed() ? context.getString(R.string.session_live_poll_section_closed)
				: context.getString(R.string.session_live_poll_section_open);
		populateVisibleView(subtitleTV, true);
		populateTextView(subtitleTV, status);

		View thumbnail = view.findViewById(R.id.thumbnail);
		if (thumbnail != null) {
			populateVisibleView(thumbnail, false);
		}

		LinearLayout optionsLayout = (LinearLayout) view.findViewById(mOptionsLayoutId);
		optionsLayout.removeAllViews();
		optionsLayout.setVisibility(mShowOptions ? View.VISIBLE : View.GONE);
		if (mShowOptions) {
			if (poll.isClosed() || poll.isAnswerSent()) {
				addResults(context, optionsLayout, poll);
			} else {
				addChoices(context, optionsLayout, poll);
			}
		}
	}

	private void addResults(Context context, LinearLayout optionsLayout, SessionLivePolls poll) {
		List<String> options = poll.getOptions();
		List<Integer> results = poll.getResults();
		int numUsers = poll.getNumUsers();
		for (int i = 0; i < options.size(); i++) {
			int votes = (results != null && i < results.size()) ? results.get(i) : 0;
			int percent = numUsers > 0 ? Math.round(votes * 100f / numUsers) : 0;
			TextView resultTV = new AzimovTextView(context);
			String mark = (poll.getAnswers() != null && poll.getAnswers().contains(i)) ? "\u2713 " : "";
			resultTV.setText(mark + options.get(i) + " - " + percent + "%");
			optionsLayout.addView(resultTV);
		}
	}

	private void addChoices(Context context, LinearLayout optionsLayout, final SessionLivePolls poll) {
		final List<String> options = poll.getOptions();
		final List<CompoundButton> buttons = new ArrayList<CompoundButton>();
		List<Integer> answers = poll.getAnswers();

		ViewGroup choicesGroup;
		if (poll.isMulti()) {
			choicesGroup = new LinearLayout(context);
			((LinearLayout) choicesGroup).setOrientation(LinearLayout.VERTICAL);
		} else {
			choicesGroup = new RadioGroup(context);
		}
		for (int i = 0; i < options.size(); i++) {
			CompoundButton button = poll.isMulti() ? new AzimovCheckBox(context) : new AzimovRadioButton(context);
			button.setId(View.generateViewId());
			button.setText(options.get(i));
			choicesGroup.addView(button);
			button.setChecked(answers != null && answers.contains(i));
			buttons.add(button);
		}
		optionsLayout.addView(choicesGroup);

		AzimovButton submitButton = new AzimovButton(context);
		submitButton.setText(R.string.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Integer> chosen = new ArrayList<Integer>();
				for (int i = 0; i < buttons.size(); i++) {
					if (buttons.get(i).isChecked()) {
						chosen.add(i);
					}
				}
				if (!chosen.isEmpty() && mOnPollSubmitted != null) {
					mOnPollSubmitted.onPollSubmitted(poll.getId(), chosen);
				}
			}
		});
		optionsLayout.addView(submitButton);
	}

	/**
	 * Told when the user submits answers to a poll.
	 */
	public interface OnPollSubmitted {
		/**
		 * @param pollId  the poll
		 * @param answers the indexes of the chosen options
		 */
		void onPollSubmitted(int pollId, List<Integer> answers);
	}
}
