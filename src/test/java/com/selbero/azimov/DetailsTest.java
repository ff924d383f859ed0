package com.selbero.azimov;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.model.userData.EventFavorites;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Details screens built from the details_display rows, their data extensions, and reminders (B4, B6, B8).
 */
public class DetailsTest extends AppTestCase {

    @Test
    public void sessionAndSpeakerDetailsShowTheirHeaderAndSections() throws Exception {
        DualPanelActivity activity = launch(null);
        // an app link with the serial in its path
        Fragment session = open(activity, "azimov://guide/event/2");
        assertTrue(String.valueOf(session), session instanceof DetailsView_Fragment);
        assertNotNull(Views.withText(session.getView(), "Machines that think"));
        assertNotNull(Views.withText(session.getView(), "Reminder"));
        assertNotNull(Views.withText(session.getView(), "Alan Turing"));
        Fragment speaker = open(activity, "azimov://guide/event_type?serial=3");
        assertNotNull(Views.withText(speaker.getView(), "Katherine Johnson"));
        assertNotNull(Views.withText(speaker.getView(), "Orbital mechanics"));
    }

    @Test
    public void detailsShowTheObjectsDataExtension() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment speaker = open(activity, "azimov://guide/index?serial=1");
        assertNotNull(Views.withText(speaker.getView(), "Rear admiral and computer scientist."));
    }

    @Test
    public void reminderChosenOnTheSessionSetsAnAlarm() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment session = open(activity, "azimov://guide/event?serial=4");
        Views.click(Views.withText(session.getView(), "ADD REMINDER"));
        final FragmentManager fragments = activity.getSupportFragmentManager();
        ReminderDialog_F dialog = (ReminderDialog_F) waitFor(new Callable<Fragment>() {
            @Override
            public Fragment call() {
                return fragments.findFragmentByTag("dialog");
            }
        });
        ListView choices = dialog.getListView();
        Views.click(Views.withText(Views.row(choices, "15 minutes before"), "15 minutes before"));
        AlertDialog applyTo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        applyTo.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(15, EventFavorites.getReminder(activity, 4));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
