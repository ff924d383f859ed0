package com.selbero.azimov.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.model.Quiz;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.ReplaceInfoUtil;

public class QuizzesList_Activity_Fragment  extends Navigation_Activity_Fragment {


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// After the fragment is created, add the quizzes list view.
		if (savedInstanceState == null) {
			final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			
			// Check if we have to display the list of quizzes or directly the details of the quiz
			shouldListFragment();
			
			Fragment list = new QuizzesList_F();
			list.setArguments(getArguments());
			
			ft.add(R.id.layout, list);
			ft.commit();
		}
			
	}
	
	/**
	 * Decide if we have to display directly the quiz or the screen
	 * with the list of quizzes.
	 */
	private void shouldListFragment() {

		Context context = Controller.getInstance();
		Cursor quizzesCursor = Quiz.getQuizzesCursor(context);
		
		// check if there is only one quiz, then display it
		if (quizzesCursor != null) {
			if (quizzesCursor.getCount() == 1) {
				// Display the single quiz
				quizzesCursor.moveToFirst();
				// The quiz serial is read from column 0 of the cursor.
				int quizSerial = quizzesCursor.getInt(0);
				Nav nav = new Nav("/quiz");
				nav.setQuizSerial(quizSerial);
				ReplaceInfoUtil.post(nav);
			} 
			
			// Closed whenever a cursor was returned, whatever the count.
			quizzesCursor.close();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// No options menu.
	}

}
