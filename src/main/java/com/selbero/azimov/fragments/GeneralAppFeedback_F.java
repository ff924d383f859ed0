/*
 * Builds a scrollable feedback screen in code: a FeedbackViewGroup for the current pid and the set
 * id from the arguments, followed by Cancel and Submit buttons. onCreateView creates the views and
 * initDataset attaches the listeners afterwards, so the buttons must already exist by then. Both
 * buttons finish the host activity, and Submit first shows a centred thank-you toast.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.view.FeedbackViewGroup;

public class GeneralAppFeedback_F extends Azimov_F
{
	private Context mContext;
	private int mSetId;
	private Button mCancel;
	private Button mSubmit;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		mContext = getApplicationContext();

		// Arguments must be present: null arguments throw NullPointerException, and a missing key
		// yields 0.
		mSetId = getArguments().getInt("feedback_set_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		ScrollView myScroll = new ScrollView(mContext);
		LinearLayout baseLayout = new LinearLayout(mContext);
		baseLayout.setOrientation(LinearLayout.VERTICAL);

		FeedbackViewGroup feedbackViewGroup = new FeedbackViewGroup(
				getActivity(), null);
		feedbackViewGroup.initDataSet(Model.getPid(), "pid", mSetId);

		// 10dp converted to pixels, applied to all four sides.
		int padding = Util.dpToPixel(10);
		baseLayout.setPadding(padding, padding, padding, padding);

		//
		// Set up buttons
		//
		mCancel = new Button(mContext);
		mCancel.setText(R.string.cancel);

		mSubmit = new Button(mContext);
		mSubmit.setText(R.string.submit);

		LinearLayout buttonHolder = new LinearLayout(mContext);
		// A default horizontal LinearLayout sized to its content, so the two buttons sit side by
		// side at natural width.
		buttonHolder.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		buttonHolder.addView(mCancel);
		buttonHolder.addView(mSubmit);

		baseLayout.addView(feedbackViewGroup);
		baseLayout.addView(buttonHolder);
		myScroll.addView(baseLayout);

		return myScroll;
	}

	@Override
	protected void initDataset(Bundle savedInstanceState)
	{
		super.initDataset(savedInstanceState);

		// Cancel closes the activity without any message.
		View.OnClickListener dismissListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				getActivity().finish();
			}
		};

		View.OnClickListener submitListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				Toast myToast = Toast.makeText(mContext,
						R.string.toast_thanks_filling_survey,
						Toast.LENGTH_SHORT);
				myToast.setGravity(Gravity.CENTER, 0, 0);
				myToast.show();

				getActivity().finish();
			}
		};

		// Depends on onCreateView having created mCancel and mSubmit; if it had not, these would
		// be null.
		mCancel.setOnClickListener(dismissListener);
		mSubmit.setOnClickListener(submitListener);
	}
}
