package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.userData.NoteFavorites;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.NoteSyncApi;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DetailsUtil;
import com.selbero.azimov.util.Util;

/**
 * Displays a notes section in Details Fragments
 */
public class NotesSection extends DetailsSectionImpl implements LifeCycleObserver {

	/**
	 * Starts as an empty note so saveNotes has a baseline when no stored note exists. setNoteData
	 * replaces it with the loaded note.
	 */
	private NoteFavorites.Note mPreviousNoteVersion = new NoteFavorites.Note();
	
	public NotesSection(Cursor sectionInfo, DetailsView activity, DataObject dataObject) {
		super(sectionInfo, activity, dataObject);
	}

	@Override
	protected View initView() {
		return getNotesView();
	}

	protected View getNotesView() {

		// Get the notes layout, then the edittext within the notes layout
		View notesView = View.inflate(getContext(), R.layout.details_notes, null);
		EditText edit = (EditText) notesView.findViewById(R.id.notesEditText);
		RatingBar ratingBar = (RatingBar) notesView.findViewById(R.id.notesRatingBar);

		// Setup the rating bar based on the settings
		if (!Settings.getBoolean("CONFIG_disable_notes_star_rating", true)) {
			// The setting defaults to true, so the rating bar stays hidden unless the
			// configuration turns the setting off.
			ratingBar.setVisibility(View.VISIBLE);
		} else {
			ratingBar.setVisibility(View.GONE);
		}

		// Set note data for the DataObject's detail
		setNoteData(edit, ratingBar);

		DetailsUtil.applyTheme(notesView, null, null);

		// Setup the export buttons
		Button exportBtn = (Button) notesView.findViewById(R.id.notesExportBtn);

		// Export is on by default. With the setting off, the button is hidden and never gets a
		// listener.
		if (Settings.getBoolean("CONFIG_enable_export_note_detail", true)) {

			// Set the export button on click listener
			exportBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// The keyboard is dismissed before the dialog is shown so it does not stay
					// over the dialog.
					Util.hideKeyboard(getActivity(), v.getWindowToken());

					// Build and set the Alert Dialog
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(R.string.export_notes);
					alert.setCancelable(true);
					alert.create();

					// Export the note for the selected item (event, etc)
					alert.setPositiveButton(R.string.export_this_note, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AnalyticsUtils.getInstance().trackEvent(getGAString(), "Export Notes", "", 0);
							exportNote();
						}
					});

					// Export all notes
					alert.setNeutralButton(R.string.export_all_notes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							AnalyticsUtils.getInstance().trackEvent(getGAString(), "Export Notes", "", 0);
							// Saving first persists the text currently on screen, so the export of
							// all notes includes edits not yet saved.
							saveNotes();
							NoteFavorites.exportAllNotes(getActivity());
						}
					});

					alert.show();

				}

			});

		} else {
			exportBtn.setVisibility(View.GONE);
		}

		return notesView;

	}

	protected void setNoteData(EditText edit, RatingBar ratingBar) {
		NoteFavorites.Note note;
		note = NoteFavorites.loadNote(mDataObject.getType(), mDataObject.serial());
		if (note != null) {
			edit.setText(note.text);
			ratingBar.setRating(note.rating);
			// Keeps the loaded note as the baseline, so pausing without changes does not write or
			// sync.
			mPreviousNoteVersion = note;
		}
	}

	protected void exportNote() {
		// This will export whatever note we currently have on the screen
		NoteFavorites.Note note = new NoteFavorites.Note();

		// Reads from the live views, so the export reflects what is on screen rather than the
		// stored note.
		RatingBar ratingBar = (RatingBar) mView.findViewById(R.id.notesRatingBar);
		if (ratingBar.getVisibility() == View.VISIBLE) {
			note.rating = ratingBar.getRating();
		} else {
			// When the rating bar is hidden, -1 is exported instead of whatever value the bar
			// holds.
			note.rating = -1;
		}

		EditText edit = (EditText) mView.findViewById(R.id.notesEditText);
		note.text = edit.getText().toString();
		note.serial = mDataObject.serial();
		note.type = mDataObject.getType();

		NoteFavorites.exportNotes(getActivity(), note);

	}

	protected void saveNotes() {
		// mView is null until the view is built, so a pause before that saves nothing.
		if (mView != null) {
			EditText edit = (EditText) mView.findViewById(R.id.notesEditText);
			RatingBar ratingBar = (RatingBar) mView.findViewById(R.id.notesRatingBar);

			float rating = ratingBar.getRating();
			String noteText = edit.getText().toString().trim();

			// Do a little optimization here. If the Note value has changed, then
			// we save the note
			if (!mPreviousNoteVersion.text.equals(noteText) || mPreviousNoteVersion.rating != rating) {
				// The last argument is 1 when the trimmed text is non-empty and 0 otherwise, so a
				// rating without text counts as no value.
				boolean hasValue = (!TextUtils.isEmpty(noteText));
				NoteFavorites.saveEditedNote(mDataObject.getType(), mDataObject.serial(), noteText, rating, hasValue ? 1 : 0);

				// If Note Sync is set to sync when a Note has changed, then kick off the sync process here, so any user attendee changes will be uploaded ASAP.
				if (NoteSyncApi.getInstance().isAutoSyncOnNoteEnabled() && AttendeeApi.getInstance().isLoggedIn(getContext())) {
					NoteSyncApi.getInstance().syncNotes(getContext(), null);
				}

				// Set the previous version to match the current value, so we can
				// determine whether to save or not next time
				mPreviousNoteVersion.text = noteText;
				mPreviousNoteVersion.rating = rating;
			}
		}

	}

	@Override
	public void onCreate(Bundle savedState) {
	}

	@Override
	public void onRestore(Bundle savedState) {
	}

	@Override
	public void onSave(Bundle stateToSave) {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
		// Pause is where edits are persisted, which also covers leaving the screen with back.
		saveNotes();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean onBackPress() {
		return false; //Already called saveNotes in onPause.
	}

}
