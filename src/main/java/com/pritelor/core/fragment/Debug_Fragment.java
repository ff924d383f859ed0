/*
 * Builds a debug settings screen in code. It is a scrolling vertical list with switches bound to
 * Prefs flags, a bug-report button, a date and time row for overriding the stored debug date, and
 * a read-only block of device, build, database and push details. Date and time are chosen in
 * dialog fragments, which merge the picked value into the stored debug date. Each dialog then
 * notifies this screen through a Handler, and the screen relabels its two buttons from Prefs.
 * updateDateAndTime reads mDateButton and mTimeButton, so it can only run after onCreateView has
 * created them.
 */
package com.pritelor.core.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Prefs;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.view.BarLayout;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AzimovFragmentImpl;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.PushServiceAdapter;
import com.selbero.azimov.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Debug_Fragment extends AzimovFragmentImpl {
    /**
     * Created in onCreateView and relabelled only by updateDateAndTime. They are null before the
     * view exists, and they have no text until the first updateDateAndTime call.
     */
    private Button mDateButton;
    private Button mTimeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();

        ScrollView scrollView = new ScrollView(context);
        // The same converted padding value is applied to all four sides of the scroll view.
        int pad = Util.dpToPixel(8);
        scrollView.setPadding(pad, pad, pad, pad);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(layout);

        // One params object is shared by every row added to the vertical layout: full width,
        // natural height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Switch debugModeSwitch = new Switch(context);
        debugModeSwitch.setText("Debug Mode");
        // Each switch starts from the stored preference and writes back the moment it is toggled,
        // so the screen has no separate save step.
        debugModeSwitch.setChecked(Prefs.sharedInstance().getDebugMode());
        debugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.sharedInstance().setDebugMode(isChecked);
            }
        });
        layout.addView(debugModeSwitch, layoutParams);

        Switch showComingSoonPidsSwitch = new Switch(context);
        showComingSoonPidsSwitch.setText("Show Coming Soon PIDs");
        showComingSoonPidsSwitch.setChecked(Prefs.sharedInstance().getShowComingSoonPids());
        showComingSoonPidsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.sharedInstance().setShowComingSoonPids(isChecked);
            }
        });
        layout.addView(showComingSoonPidsSwitch, layoutParams);

        Switch disableSslPinningSwitch = new Switch(context);
        disableSslPinningSwitch.setText("Disable SSL Pinning");
        disableSslPinningSwitch.setChecked(Prefs.sharedInstance().getDebugDisableSslPinning());
        disableSslPinningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.sharedInstance().setDebugDisableSslPinning(isChecked);
            }
        });
        layout.addView(disableSslPinningSwitch, layoutParams);

        Button reportBugButton = new Button(context);
        reportBugButton.setText("Report Bug");
        reportBugButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Navigation goes through the shared Controller by path rather than by starting a
                // screen directly.
                Controller.sharedInstance().handleNav(new Nav("/report_bug"));
            }
        });

        layout.addView(reportBugButton, layoutParams);

        TextView dateLabel = new TextView(context);
        dateLabel.setText("Date and Time");
        layout.addView(dateLabel, layoutParams);
        // The bar holds the date button, the time button and the Clear button side by side under
        // the label.
        BarLayout dateBar = new BarLayout(context);
        layout.addView(dateBar, layoutParams);
        // No text is set here; the updateDateAndTime call at the end of onCreateView gives this
        // button and mTimeButton their first labels.
        mDateButton = new Button(context);
        mDateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            pickDate();
            }
        });
        dateBar.addView(mDateButton);
        mTimeButton = new Button(context);
        mTimeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pickTime();
            }
        });
        dateBar.addView(mTimeButton);
        Button clearDateButton = new Button(context);
        clearDateButton.setText("Clear");
        clearDateButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Storing null removes the override, which updateDateAndTime shows as "Not set" on
                // both buttons. The refresh is called directly because no dialog or handler is
                // involved.
                Prefs.sharedInstance().setDebugDatetime(null);
                updateDateAndTime();
            }
        });
        dateBar.addView(clearDateButton);


        TextView configurationLabel = new TextView(context);
        configurationLabel.setText("Configuration");
        layout.addView(configurationLabel, layoutParams);

        TextView configurationDetails = new TextView(context);
        StringBuilder sb = new StringBuilder();
        // All details are joined into one newline-separated string and shown in a single TextView,
        // with each line formatted as "Label: value".
        sb.append("Device: ").append(Build.BRAND).append(" ").append(Build.DEVICE).append(" ").append(Build.MODEL).append("\n");
        sb.append("OS: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("PID: ").append(Model.sharedInstance().getSelectedPid()).append("\n");
        sb.append("Eventbase Product Version: ").append(context.getString(R.string.product_version)).append("\n");
        sb.append("App Version: ").append(com.pritelor.core.util.Util.version(context)).append("\n");

        // The branch line appears only when the config returns a non-empty value; null and "" are
        // both skipped.
        String branch = ConfigReader.getBranch(getApplicationContext());
        if (branch != null && branch.length() > 0) {
            sb.append("Branch: ").append(branch).append("\n");
        }

        SqliteDB scheduleDb = Model.sharedInstance().getScheduleDb();
        String scheduleVersion;
        // With no schedule database open, the version comes from Database as an int and is
        // converted to text. Otherwise it is read from the open database.
        if (scheduleDb == null) {
            scheduleVersion = Integer.toString(Database.getDatabaseVersion(context));
        } else {
            scheduleVersion = scheduleDb.getVersion();
        }

        if (scheduleVersion != null && scheduleVersion.length() > 0) {
            // The version is prefixed "S " or "L " by the staging-domain check, so a live version
            // of 42 reads "Schedule DB Version: L 42".
            String s = ConfigReader.isStagingScheduleDBDomain(context)
                    ? "S " // staging
                    : "L "; // live
            sb.append("Schedule DB Version: ").append(s).append(scheduleVersion).append("\n");
        }

        SqliteDB attendeeDb = Model.sharedInstance().getAttendeeDb();
        String attendeeVersion;
        if (attendeeDb == null) {
            // With no attendee database open, the version is asked of AttendeeApi instead, and the
            // result may be null or empty.
            attendeeVersion = AttendeeApi.getInstance().getCurrentDBVersion(context);
        } else {
            attendeeVersion = attendeeDb.getVersion();
        }

        if (attendeeVersion != null && attendeeVersion.length() > 0) {
            // The attendee line uses the same schedule-DB domain check as the schedule line for
            // its "S " or "L " prefix.
            String s = ConfigReader.isStagingScheduleDBDomain(context)
                    ? "S " // staging
                    : "L "; // live
            sb.append("Attendee DB Version: ").append(s).append(attendeeVersion).append("\n");
        }

        // The push id line is added only when the push adapter returns a non-empty id.
        String apid = PushServiceAdapter.getInstance().getDevicePushId();
        if (apid != null && apid.length() > 0) {
            sb.append("UA Device Token: ").append(apid).append("\n");
        }

        configurationDetails.setText(sb.toString());
        int padding = Util.dpToPixel(4);
        configurationDetails.setPadding(padding, padding, padding, padding);
        layout.addView(configurationDetails, layoutParams);

        // This must come after mDateButton and mTimeButton are created above, or the call would
        // fail on null buttons.
        updateDateAndTime();

        return scrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void updateDateAndTime() {
        // A null stored date means no override, and both buttons then read "Not set". Otherwise
        // the date and time are formatted with the default-locale date and time styles.
        Date date = Prefs.sharedInstance().getDebugDateTime();
        mDateButton.setText(date == null
          ? "Not set"
          : SimpleDateFormat.getDateInstance().format(date)
        );
        mTimeButton.setText(date == null
          ? "Not set"
          : SimpleDateFormat.getTimeInstance().format(date)
        );
    }

    private void pickDate() {
        DatePickerFragment fragment = new DatePickerFragment();
        // The handler keeps a reference to this fragment so the labels refresh once a value is
        // set. It is assigned on the instance, not passed through fragment arguments.
        fragment.mDismissHandler = new DateTimeDialogDismissHandler(this);
        fragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    private void pickTime() {
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.mDismissHandler = new DateTimeDialogDismissHandler(this);
        fragment.show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    /**
     * Handles no message contents; any message it handles simply triggers a relabel of the owning
     * fragment's date and time buttons.
     */
    private static class DateTimeDialogDismissHandler extends Handler {
        final Debug_Fragment mFragment;

        DateTimeDialogDismissHandler(Debug_Fragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Relabels from Prefs rather than from the message, because the dialog has already
            // stored the new value before dispatching.
            mFragment.updateDateAndTime();
        }
    }

    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        /**
         * May be null, in which case the time is still stored but the buttons are not relabelled.
         */
        Handler mDismissHandler;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // The picker opens at the current clock time, not at the stored debug time. It uses
            // the 24-hour style when the system setting asks for it.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Keep the previously set debug date, if any
            final Calendar c = Calendar.getInstance();
            // Starting from the stored value changes only the hour and minute and keeps the day,
            // seconds and milliseconds. For example, a stored 09:15:30 with 14:05 picked becomes
            // 14:05:30 on the same day. With nothing stored, the date, seconds and milliseconds
            // come from now.
            final Date old = Prefs.sharedInstance().getDebugDateTime();
            if (old != null) {
                c.setTime(old);
            }
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);

            Prefs.sharedInstance().setDebugDatetime(c.getTime());

            if (mDismissHandler != null) {
                // dispatchMessage runs handleMessage at once on the calling thread instead of
                // queueing the message, so the labels update before this method returns.
                mDismissHandler.dispatchMessage(new Message());
            }
        }
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        Handler mDismissHandler;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The dialog opens on today's date, not on the stored debug date.
            int year = c.get(Calendar.YEAR);
            // Calendar months are zero-based, for example 0 for January, and DatePickerDialog
            // takes them the same way, so no adjustment is needed.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            final Calendar c = Calendar.getInstance();
            // An existing override keeps its time of day and only the date changes.
            final Date old = Prefs.sharedInstance().getDebugDateTime();
            if (old != null) {
                c.setTime(old);
            } else {
                // With nothing stored, the time is set to 12:00, so picking only a date lands on
                // noon of that day. Seconds and milliseconds still come from the current clock.
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
            }
            c.set(Calendar.YEAR, year);
            // The month from the picker is zero-based, like Calendar.MONTH, so it is stored
            // unchanged.
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);

            Prefs.sharedInstance().setDebugDatetime(c.getTime());

            if (mDismissHandler != null) {
                // As with the time picker, this relabels the buttons synchronously and is skipped
                // if no handler was assigned.
                mDismissHandler.dispatchMessage(new Message());
            }
        }
    }

}
