package com.selbero.azimov.messaging;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.selbero.azimov.AppTestCase;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AlarmReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A session reminder: the alarm util.Notifications prepares goes off, the reminder notification shows the
 * session, and tapping it starts Loader, which opens the session's details.
 */
public class ReminderNotificationTest extends AppTestCase {

    @Test
    public void reminderNotificationOpensTheSession() throws Exception {
        launch(null);
        Context app = RuntimeEnvironment.getApplication();
        Event talk = new Event(2);
        EventFavorites.addAlarm(talk, System.currentTimeMillis() + 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Machines that think", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Loader.class.getName(), tap.getComponent().getClassName());

        closeMain();
        DualPanelActivity shown = launch(tap);
        Fragment details = shown.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(details), details instanceof DetailsView_Fragment);
        Nav nav = ((DetailsView_Fragment) details).getNav();
        assertEquals("/event", nav.getPath());
        assertEquals("2", nav.getSerial());
    }
}
