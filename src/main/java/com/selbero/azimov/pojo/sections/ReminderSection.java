/*
 * Shows a reminder button for an Event and lets the user set a reminder on it or on one of its
 * sibling events. The constructor loads the event and its siblings once. It keeps only the
 * remindable ones, each with a flag for an existing reminder or calendar entry. The button's
 * selected state and title show whether the event or any kept sibling has one. While resumed, the
 * section is registered on the event bus, so reminder and calendar changes refresh the cached
 * flags and the view.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.EventAdapter;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.OnEventCalendarChanged;
import com.selbero.azimov.pojo.OnEventReminderChanged;

import java.util.ArrayList;

/**
 * Section displaying the reminder button for an Event and its sibling events
 */
public class ReminderSection extends DetailsSectionImpl implements LifeCycleObserver {
	/**
	 * Holds the remindable events in cursor order. It stays null when reminders are disabled in
	 * settings; otherwise it is filled once in the constructor.
	 */
	private ArrayList<Sibling> mSelfAndSiblings;

	
	/**
	 * One list entry: an event serial, its formatted date and time, and a cached flag for an
	 * existing reminder or calendar entry.
	 */
	private class Sibling {
		private int serial;
		private String time;
		private boolean hasReminderOrCalendar;
		
		
		
		private Sibling(int serial, String time, boolean hasReminder) {
			super();
			this.serial = serial;
			this.time = time;
			this.hasReminderOrCalendar = hasReminder;
		}


		@Override
		public String toString() {
			// ArrayAdapter renders each entry through toString, so the row text is the formatted
			// time.
			return time;
		}
		
	}
	
	public ReminderSection(Cursor sectionInfo, DetailsView activity, DataObject dataObject) {
		super(sectionInfo, activity, dataObject);
		
		if (isReminderEnabled()) {
			// load self and all sibling events
			Event event = (Event)mDataObject;
			// loadInBackground is called directly, so the query runs synchronously on whatever
			// thread constructs the section.
			Cursor siblingCursor = event.selfAndSiblingsCursorLoader(mContext).loadInBackground();
			mSelfAndSiblings = new ArrayList<Sibling>(siblingCursor.getCount());
			while (siblingCursor.moveToNext()) {
				// Column positions are looked up by name in Event's events projection for every
				// row.
				int serial = siblingCursor.getInt(Event.getProjectionEvents().index("_id"));
				String timeStart = siblingCursor.getString(Event.getProjectionEvents().index("event.time_start"));
				String timeStop = siblingCursor.getString(Event.getProjectionEvents().index("event.time_stop"));
				String timeDisplay = siblingCursor.getString(Event.getProjectionEvents().index("event.time_display"));
				String time = Event.getDateTimeFormatted(mContext, timeStart, timeStop, true, timeDisplay);
				Event sibling = new Event(serial);
				// Events that are not remindable are skipped, so the list can be empty even when
				// the cursor has rows.
				if (sibling.isRemindable()) {
					mSelfAndSiblings.add(new Sibling(serial, time, sibling.hasReminder(mContext) || sibling.hasBeenAddedToCalendar()));
				}
			}
			siblingCursor.close();
		}
		
		
	}
	
	/**
	 * Refresh reminders whenever an Event changes
	 */
	@Subscribe 
	public void onReminderChange(OnEventReminderChanged change) {
	    onReminderOnCalendarChanged(change.mEvent, change.mAllEvents);
	}	
	
	/**
	 * Refresh calendar whenever an Event changes
	 */
	@Subscribe 
	public void onCalendarChange(OnEventCalendarChanged change) {
	    onReminderOnCalendarChanged(change.mEvent, change.mAllEvents);
	}
	
	
	/**
	 * Updating the reminder when the calendar or the reminder are changed
	 */
	private void onReminderOnCalendarChanged(Event event, boolean allEvents) {
        // The whole view is refreshed when the changed event is this section's own event, or when
        // the change covers all events.
        if (mDataObject.equals(event) || allEvents) {
        	updateViewState(mView);
        }
        // For a single-event change, only the matching entry's cached flag is recomputed, and the
        // loop returns at the first match. When allEvents is true, the cached sibling flags are
        // left as they were.
        if (!allEvents && mSelfAndSiblings != null) {
            for (Sibling sibling : mSelfAndSiblings) {
            	if (event.serial() == sibling.serial) {
            		sibling.hasReminderOrCalendar = event.hasReminder(mContext) || event.hasBeenAddedToCalendar();
            		updateViewState(mView);
            		return;
            	}
            }
        }
	}

    @Override
    public DetailsSection.Status getStatus() {
        // The section is attached only when reminders are enabled and at least one remindable
        // event was kept.
        return (isReminderEnabled() && !mSelfAndSiblings.isEmpty()) ? DetailsSection.Status.VISIBLE : DetailsSection.Status.NOT_ATTACHED;
    }

    /**
     * Returns if the reminder is enabled in the settings
     */
    protected Boolean isReminderEnabled() {
        // Reminders count as enabled unless the setting is present and false.
        return Settings.getBoolean("CONFIG_enable_reminders", true);
    }
	
	@Override
	protected View initView() {
		View view = View.inflate(mContext, R.layout.section_reminder, null);
		
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setReminder();
			}
		};
		
		// Both the whole section view and the reminder button, wired in updateViewState, lead to
		// setReminder.
		view.setOnClickListener(listener);
		
		
		updateViewState(view);
		
		return view;
	}
	
	
	private void setReminder() {
		// self and sibling events
		Event event = (Event)mDataObject;
		
		// With two or more kept entries the user picks one from a list. Otherwise the dialog opens
		// for this section's own event serial.
		if (mSelfAndSiblings.size() > 1) {
			showSiblingSelectionPopup();
		} else {
			showReminderPopup(event.serial());
		}
	}
	
	
	/**
	 * Shows sibling selection popup
	 */
	private void showSiblingSelectionPopup() {
        // The title reads "edit" if the event or any kept entry already has a reminder or calendar
        // entry, and "add" otherwise.
        String title = getTitle(hasReminderOrCalendar());
        ArrayAdapter<Sibling> siblingsSelectionAdapter = new SiblingAdapter(mContext, mSelfAndSiblings);

        new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setAdapter(siblingsSelectionAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tapped position indexes the same list the adapter wraps, so it maps directly
                // to an entry.
                int eventSerial = mSelfAndSiblings.get(which).serial;
                EventAdapter.onReminderClickListener(getActivity(), eventSerial);
            }
        }).setNegativeButton(R.string.done, null).create().show();
    }

	
	
	/**
	 * Show a reminder popup using a fragment
	 */
	private void showReminderPopup(int eventSerial) {
		ReminderDialog_F dialog = new ReminderDialog_F();
		
		// attach data
		Bundle args = new Bundle();
		// The dialog receives the serial in its arguments under the key "event_serial".
		args.putInt("event_serial", eventSerial);
		dialog.setArguments(args);
		
		// show dialog using the activity as reference
		dialog.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	
	/**
	 * Update view state with reminder
	 */
	private void updateViewState(View view) {
		boolean hasReminderOrCalendar = hasReminderOrCalendar();
		ImageButton reminderBtn = ((ImageButton)view.findViewById(R.id.btn_reminder));
		reminderBtn.setSelected(hasReminderOrCalendar);
		// The click listener is replaced on every refresh, because this runs from initView and
		// after each change event.
		reminderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReminder();
			}
		});
		TextView titleTV = ((TextView)view.findViewById(R.id.title));
		String title = getTitle(hasReminderOrCalendar);
		titleTV.setText(title);
	}
	
	
	private boolean hasReminderOrCalendar() {
		Event event = (Event)mDataObject;
		// The section's own event is checked live, while sibling entries use their cached flags.
		boolean hasReminderOrCalendar = event.hasReminder(mContext) || event.hasBeenAddedToCalendar();
		if (!hasReminderOrCalendar) {
			// one of the siblings has a reminder set
			for (Sibling sibling : mSelfAndSiblings) {
				if (sibling.hasReminderOrCalendar) {
					hasReminderOrCalendar = true;
					break;
				}
			}
		}
		return hasReminderOrCalendar;
	}

	private String getTitle(boolean hasReminderOrCalendar) {
        // Settings strings win over the built-in resource defaults, and either result is
        // upper-cased using the default locale.
        return (hasReminderOrCalendar)
            ? Settings.getString("SEMANTICS_detail_event_reminder_edit", getContext().getString(R.string.edit_reminder)).toUpperCase()
            : Settings.getString("SEMANTICS_detail_event_reminder_add", getContext().getString(R.string.add_reminder)).toUpperCase();
    }
	
	
	private class SiblingAdapter extends ArrayAdapter<Sibling>{

		public SiblingAdapter(Context context, ArrayList<Sibling> selfAndSiblings) {
			// Each row inflates reminder_sibling, and the entry's text goes into its title view.
			super(context, R.layout.reminder_sibling, R.id.title, selfAndSiblings);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			Sibling sibling = getItem(position);
			View reminderIcon = (view.findViewById(R.id.ic_reminder));
			// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
			reminderIcon.setVisibility(sibling.hasReminderOrCalendar ? View.VISIBLE : View.INVISIBLE);
			
			return view;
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
		// Registration here is paired with unregistration in onPause, so bus events reach the
		// section only while it is resumed.
		BusProvider.register(this);
	}

	@Override
	public void onPause() {
		BusProvider.unregister(this);
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean onBackPress() {
		// Returning false leaves back-press handling to others.
		return false;
	}

}
