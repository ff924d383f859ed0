/*
 * Lets the user pick a reminder time and a calendar entry for one event, identified by the serial
 * passed in the arguments, inside a list dialog built from a MergeAdapter. initDataset loads the
 * event and stacks a reminder section, a calendar section and a trailing view. Each tap opens a
 * confirmation that applies the choice either to this event or to all events through
 * EventFavorites. Both kinds of change first favorite the event if its status is 0, then update
 * the fields that drive the checkmarks, redraw them and post a change event on the bus. The
 * asynchronous all-events calendar operations update state and post only from their completion
 * callbacks.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.pojo.OnEventCalendarChanged;
import com.selbero.azimov.pojo.OnEventReminderChanged;
import com.selbero.azimov.util.ViewUtil;

/**
 * Reminder dialog fragment used to set the alarm and add to calendar
 *
 */
public class ReminderDialog_F extends AzimovListDialog_F {

  /**
   * Argument key for the event serial; when the key is missing, initDataset reads 0.
   */
  public static final String KEY_EVENT_SERIAL = "event_serial";
  /**
   * Alpha on the ImageView 0–255 scale, used to dim the checkmark that marks the default when the
   * current choice differs from it.
   */
  public static final int ALPHA = 40;
  
  /**
   * Reminder value applied to all events; the row holding it gets the apply-all checkmark.
   */
  protected int mDefaultReminder;
  /**
   * Reminder value currently set for this event, compared with each entry of mReminderValues when
   * rows are drawn.
   */
  public int mSelectedReminder;
  /**
   * Parallel arrays loaded from resources: list position i shows mReminderStrings[i] and stores
   * mReminderValues[i].
   */
  protected String mReminderStrings[];
  protected int mReminderValues[];
  /**
   * Whether this event has a calendar entry; drives both calendar checkmarks and whether the
   * calendar link row is visible.
   */
  protected boolean mIsAddedToCalendar;
  protected View mDontAddToCalendar;
  protected View mAddToCalendar;
  /**
   * Row naming the calendar that holds the entry; tapping it opens the event there, and it is
   * shown with its separator only while mIsAddedToCalendar is true.
   */
  protected View mCalendarLink;
  protected View mCalendarLinkSeparator;
  
  public Event mEvent;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    return inflater.inflate(R.layout.fragment_reminder, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    getListView().setPadding(10, 10, 10, 10);
    
    //hide the clear btn, it shouldnt be available for the reminder screen
    getView().findViewById(R.id.clear_btn).setVisibility(View.GONE);
    getView().findViewById(R.id.separator).setBackgroundColor(8);
    
    // The apply button only closes the dialog, because every choice is already saved once it is
    // confirmed in its own alert.
    Button applyBtn = (Button) getView().findViewById(R.id.apply_btn);
    applyBtn.setText(R.string.done);
    applyBtn.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View view) {
        getDialog().dismiss();
      }
    });
  }

  @Override
  protected void initDataset(Bundle savedInstanceState) {

    getDialog().setTitle(R.string.reminders);

    MergeAdapter adapter = new MergeAdapter();

    int eventSerial = getArguments().getInt(KEY_EVENT_SERIAL, 0);
    mEvent = new Event(eventSerial);

    // Sections are added in display order, and mEvent must be set first because both sections read
    // its stored reminder and calendar state.
    initReminders(adapter);
    initCalendar(adapter);

    View noFavoritesView = ViewUtil.makeEmptyListViewItem(getActivity(), 100);
    adapter.addView(noFavoritesView);

    setListAdapter(adapter);
  }
  
  protected void initReminders(MergeAdapter adapter) {
    
    View sectionHeader = ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.session_reminder)
        .getView();
    adapter.addView(sectionHeader);
    
    mSelectedReminder = EventFavorites.getReminder(getActivity(), mEvent.serial());
    mDefaultReminder = EventFavorites.getDefaultReminder();
    mReminderStrings = getActivity().getResources().getStringArray(R.array.reminder_strings);
    mReminderValues = getActivity().getResources().getIntArray(R.array.reminder_values);
    
    // Each row shows its label plus a checkmark chosen by comparing that position's value with the
    // default and the selected reminder. For example, with default 15 and selected 30, the row
    // holding 15 shows a dimmed apply-all icon, the row holding 30 a regular icon, and every other
    // row none.
    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.row_title_checkmark, R.id.title, mReminderStrings) {
      
      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        
        ImageView checkmark = (ImageView)v.findViewById(R.id.checkmark);
        
        // The default test comes first, so when the selected reminder equals the default, that row
        // gets only the apply-all icon and the dimming step is skipped.
        if(mReminderValues[position] == mDefaultReminder ){
          checkmark.setVisibility(View.VISIBLE);
          checkmark.setImageResource(R.drawable.checkmark_applyall);
          if(mSelectedReminder != mDefaultReminder){
            checkmark.setAlpha(ALPHA);
          }
        } else if (mReminderValues[position] == mSelectedReminder){
          checkmark.setVisibility(View.VISIBLE);
          checkmark.setImageResource(R.drawable.checkmark_regular);
        } else {
          // INVISIBLE keeps the checkmark's layout space, unlike GONE.
          checkmark.setVisibility(View.INVISIBLE);
        }
        
        // The click is handled on the row view itself and routes the tap to onReminderSelected
        // with the row's position within this adapter.
        v.setOnClickListener(new View.OnClickListener() {
          
          @Override
          public void onClick(View v) {
            onReminderSelected(position);
          }
        });
        
        return v;
      }
    };

    adapter.addAdapter(spinnerAdapter);

  }
  
  /**
   * Asks whether the chosen reminder applies to all events (positive button) or only this one
   * (neutral button); cancelling changes nothing.
   */
  protected void onReminderSelected(final int position){
    
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    alert.setTitle(mReminderStrings[position]);
    alert.setMessage(R.string.apply_to_all_message);
    alert.setCancelable(true);
    alert.create();

    alert.setPositiveButton(R.string.all_events,
        new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            setReminder(position, true);
          }
        });

    alert.setNeutralButton(R.string.only_this_event,
        new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            setReminder(position, false);            
          }
        });

    alert.show();
  }
  
  protected void setReminder(final int position, final boolean allEvents){
    
    GATrackEvent("Set Reminder", null, 0);
    
    // Setting a reminder also makes the event a favorite if it is not one yet.
    setFavoriteIfNotSet();
    
    mSelectedReminder = mReminderValues[position];
    
    // For all events, EventFavorites updates every active event asynchronously and the change
    // event is posted from its callback. The default is updated at once, so the redraw below
    // already shows the new value as the default. A single-event reminder is stored and announced
    // immediately.
    if(allEvents){
      
      EventFavorites.setReminderToAllActiveEvents(getActivity(), mSelectedReminder, new EventFavorites.OnRemindersSetListener() {
        
        @Override
        public void onRemindersSet() {
          sendReminderChangedEvent(allEvents);          
        }
      });  
      
      mDefaultReminder = mSelectedReminder;
    } else {   
      EventFavorites.setReminder(mEvent, mSelectedReminder);
      sendReminderChangedEvent(allEvents);      
    }
    
    ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();  
  }

  /**
   * Only a status of 0 is advanced, through moveToNextStatus with the application context, and
   * then a FAVORITED change is posted on the bus; any other status is left alone.
   */
  private void setFavoriteIfNotSet() {
    int favoriteStatus = mEvent.getFavoriteStatus();
    if (favoriteStatus == 0) {
      mEvent.moveToNextStatus(Controller.getContext()
          .getApplicationContext(), 0);
      BusProvider.getInstance().post(new FavoriteStatusChange(FavoriteStatus.FAVORITED, mEvent));
    }
  }
  
  /**
   * Posts OnEventReminderChanged with the event and whether the change covered all events.
   */
  protected void sendReminderChangedEvent(boolean allEvents){
    BusProvider.post(new OnEventReminderChanged(mEvent, allEvents));    
  }
  
  /**
   * Builds the calendar section in this order: header, the no-entry row, a separator, the add row,
   * then the link separator and the link. The checkmark rows are inflated before
   * updateCalendarInfo runs, because it reads their checkmarks.
   */
  protected void initCalendar(MergeAdapter adapter) {
    
    View sectionHeader = ViewUtil.MakeSectionHeaderItem.with(getActivity(), R.string.add_to_calendar)
        .getView();
    adapter.addView(sectionHeader);
    
    mIsAddedToCalendar = EventFavorites.isAddedToCalendar(mEvent);
    
    mDontAddToCalendar = View.inflate(getActivity(), R.layout.row_title_checkmark, null);
    TextView dontAddTitle = (TextView) mDontAddToCalendar.findViewById(R.id.title);
    dontAddTitle.setText(R.string.no_entry_in_calendar);
    
    mDontAddToCalendar.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        onAddToCalendarChanged(false);
      }
    });
    
    mAddToCalendar = View.inflate(getActivity(), R.layout.row_title_checkmark, null);
    TextView addTitle = (TextView) mAddToCalendar.findViewById(R.id.title);
    addTitle.setText(R.string.add_this_to_calendar);
    
    mAddToCalendar.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        onAddToCalendarChanged(true);        
      }
    });
    
    mCalendarLink = View.inflate(getActivity(), R.layout.row_calendar_link, null);
    mCalendarLinkSeparator = ViewUtil.makeListSeparatorItem(getActivity());
    updateCalendarInfo();
    
    adapter.addView(mDontAddToCalendar);
    adapter.addView(ViewUtil.makeListSeparatorItem(getActivity()));
    adapter.addView(mAddToCalendar);
    adapter.addView(mCalendarLinkSeparator);
    adapter.addView(mCalendarLink);
  }
  
  /**
   * Same confirmation pattern as for reminders: the title and message depend on adding or
   * removing, the positive button applies to all events and the neutral button only to this one.
   */
  protected void onAddToCalendarChanged(final boolean addToCalendar){
    
    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

    if(addToCalendar){
      alert.setTitle(R.string.add_this_to_calendar);
      alert.setMessage(R.string.add_all_to_calendar);
    } else {
      alert.setTitle(R.string.no_entry_in_calendar);
      alert.setMessage(R.string.remove_all_from_calendar);
    }
    
    alert.setCancelable(true);
    alert.create();

    alert.setPositiveButton(R.string.all_events,
        new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            setAddToCalendar(addToCalendar, true);
          }
        });

    alert.setNeutralButton(R.string.only_this_event,
        new DialogInterface.OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            setAddToCalendar(addToCalendar, false);
          }
        });

    alert.show();
    
  }
  
  /**
   * There are four branches (add or remove, all or one). Each starts an EventFavorites operation
   * and sets mIsAddedToCalendar, redraws and posts OnEventCalendarChanged only in its callback.
   * The all-events branches also store the new default first, so the redraw sees the default and
   * the state matching.
   */
  protected void setAddToCalendar(final boolean addToCalendar, final boolean allEvents){
    
    GATrackEvent("Add to calendar", null, 0);
    
    setFavoriteIfNotSet();
    
    if(addToCalendar){
      if(allEvents){
        EventFavorites.OnEventsAddedToCalendarListener listener = new EventFavorites.OnEventsAddedToCalendarListener() {
          
          @Override
          public void onEventsAddedToCalendar() {
            mIsAddedToCalendar = true;
            
            // The default is saved before updateCalendarInfo, which reads it to choose the icons.
            EventFavorites.setDefaultAddToCalendar(getActivity(), true);
            
            updateCalendarInfo();     
            sendCalendarChangedEvent(allEvents);
          }
        };
        
        EventFavorites.addAllActiveEventsToCalendar(getActivity(), listener);
       
      } else {
        EventFavorites.OnEventsAddedToCalendarListener listener = new EventFavorites.OnEventsAddedToCalendarListener() {
          
          @Override
          public void onEventsAddedToCalendar() {
            mIsAddedToCalendar = true;
            
            updateCalendarInfo();     
            sendCalendarChangedEvent(allEvents);
          }
        };
        
        EventFavorites.addEventsToCalendar(getActivity(), listener, mEvent);
      }
    } else {
      
      if(allEvents){
        EventFavorites.OnEventsRemovedFromCalendarListener listener = new EventFavorites.OnEventsRemovedFromCalendarListener() {
          
          @Override
          public void onEventsRemovedFromCalendar() {
            mIsAddedToCalendar = false;
            
            EventFavorites.setDefaultAddToCalendar(getActivity(), false);
            
            updateCalendarInfo();  
            sendCalendarChangedEvent(allEvents);
          }
        };
        
        EventFavorites.removeAllActiveEventsFromCalendar(getActivity(), listener);
      } else {
        EventFavorites.OnEventsRemovedFromCalendarListener listener = new EventFavorites.OnEventsRemovedFromCalendarListener() {
          
          @Override
          public void onEventsRemovedFromCalendar() {
            mIsAddedToCalendar = false;
            
            updateCalendarInfo();  
            sendCalendarChangedEvent(allEvents);
          }
        };
        
        EventFavorites.removeEventFromCalendar(getActivity(), listener, mEvent);
      }
      
    }
    
  }
  
  private void sendCalendarChangedEvent(boolean allEvents) {
    BusProvider.post(new OnEventCalendarChanged(mEvent, allEvents));    
  }
  
  /**
   * Draws the calendar checkmarks from the stored default, which may be null, and
   * mIsAddedToCalendar. When a default exists and differs from this event, the default's row gets
   * a dimmed apply-all icon and the actual row a regular one; when they match, the matching row
   * gets a full apply-all icon. With no default, the actual row gets a regular icon. For example,
   * default true with the event not added gives a dimmed apply-all icon on the add row and a
   * regular icon on the no-entry row.
   */
  protected void updateCalendarInfo() {
    
    ImageView dontAddCheckmark = (ImageView) mDontAddToCalendar.findViewById(R.id.checkmark);
    ImageView addCheckmark = (ImageView) mAddToCalendar.findViewById(R.id.checkmark);
    
    Boolean defaultAddToCalendar = EventFavorites.getDefaultAddToCalendar();
    
    if(defaultAddToCalendar != null){
      if(defaultAddToCalendar && ! mIsAddedToCalendar){
        //Create calendar default-selected difference
        toggleCheckmarksDefaultSelectedDiff(addCheckmark, dontAddCheckmark);        
      } else if(!defaultAddToCalendar && mIsAddedToCalendar) {
        //Delete calendar default-selected difference
        toggleCheckmarksDefaultSelectedDiff(dontAddCheckmark, addCheckmark);
      } else if(defaultAddToCalendar){
        toggleCheckmarks(addCheckmark, dontAddCheckmark, true);
      } else {
        toggleCheckmarks(dontAddCheckmark, addCheckmark, true);
      }
    } else if(mIsAddedToCalendar){      
      toggleCheckmarks(addCheckmark, dontAddCheckmark, false);
    } else {      
      toggleCheckmarks(dontAddCheckmark, addCheckmark, false);
    }
    
    // The link row's text and click target are refreshed on every redraw while an entry exists;
    // otherwise the row and its separator are removed from view.
    if(mIsAddedToCalendar){
      String calName = EventFavorites.getCalendarName(getActivity(), mEvent);
      
      TextView calendarName = (TextView) mCalendarLink.findViewById(R.id.title);
      // The calendar name from EventFavorites is formatted into the added_to_calendar string.
      calendarName.setText(getString(R.string.added_to_calendar, calName));
      
      mCalendarLink.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          EventFavorites.openEventInCalendar(getActivity(), mEvent);
        }
      });
      
      mCalendarLink.setVisibility(View.VISIBLE);      
      mCalendarLinkSeparator.setVisibility(View.VISIBLE);
    } else {
      mCalendarLink.setVisibility(View.GONE);      
      mCalendarLinkSeparator.setVisibility(View.GONE);
    }
  }
  
  /**
   * Show <b>checkmarkToShow</b> and hide <b>checkmarkToHide</b>
   * Force alpha to full
   * @param checkmarkToShow
   * @param checkmarkToHide
   * @param allEvents
   */
  protected void toggleCheckmarks(ImageView checkmarkToShow, ImageView checkmarkToHide, boolean allEvents) {
    checkmarkToShow.setVisibility(View.VISIBLE);
    // allEvents only picks the icon: apply-all when the shown state is the stored default, regular
    // when no default exists.
    if(allEvents){
      checkmarkToShow.setImageResource(R.drawable.checkmark_applyall);
    } else {
      checkmarkToShow.setImageResource(R.drawable.checkmark_regular);
    }
    //force to full alpha 
    checkmarkToShow.setAlpha(255);
    
    checkmarkToHide.setVisibility(View.INVISIBLE);    
  }

  /**
   * Toggle checkmark when default does not match the selected one
   * @param defaultSelectedCheckmarkToShow
   * @param nonDefaultSelectedCheckMarkToHide
   */
  protected void toggleCheckmarksDefaultSelectedDiff(
      ImageView defaultSelectedCheckmarkToShow,
      ImageView nonDefaultSelectedCheckMarkToHide) {
    // Both checkmarks end up visible: the second parameter gets the regular icon at its current
    // alpha, and the first gets the apply-all icon dimmed to ALPHA.
    nonDefaultSelectedCheckMarkToHide.setVisibility(View.VISIBLE);
    nonDefaultSelectedCheckMarkToHide.setImageResource(R.drawable.checkmark_regular);
    
    defaultSelectedCheckmarkToShow.setVisibility(View.VISIBLE);
    defaultSelectedCheckmarkToShow.setImageResource(R.drawable.checkmark_applyall);
    defaultSelectedCheckmarkToShow.setAlpha(ALPHA);
  }

  @Override
  protected void initGA() {
    // Page path for analytics, prefixed with the project id from Model.
    mGAPageUri = Model.getPid() + "/Reminder Picker";
    mGATrackPage = true;
  }

}
