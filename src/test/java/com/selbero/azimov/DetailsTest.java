package com.selbero.azimov;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.ReminderDialog_F;
import com.selbero.azimov.fragments.WebView_Fragment;
import com.selbero.azimov.model.userData.EventFavorites;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Details screens built from the details_display rows, their data extensions (shown, or acted on when tapped),
 * reminders and sharing.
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
    public void sessionWebRowOpensItsPageAndEmailRowComposes() throws Exception {
        DualPanelActivity activity = launch(null);
        final View talk = open(activity, "azimov://guide/event?serial=2").getView();
        Views.click(waitFor(() -> Views.withText(talk, "Email")));
        Intent chooser = waitForStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"turing@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Views.click(Views.withText(talk, "Talk page"));
        settle();
        Fragment page = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(page), page instanceof WebView_Fragment);
        assertEquals("https://machines-that-think.example.org/", shadowOf(Views.ofClass(page.getView(), WebView.class)).getLastLoadedUrl());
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

    @Test
    public void shareOfASessionFillsSubjectAndTextFromTheSession() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.nonLocalizedLabel = "Mail";
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        DualPanelActivity activity = launch(null);
        open(activity, "azimov://guide/event?serial=2");
        ActionMenuItemView share = (ActionMenuItemView) Views.menuButton(activity.getWindow().getDecorView(),
                activity.getString(R.string.Share));
        share.performClick();
        MenuBuilder targets = (MenuBuilder) share.getItemData().getSubMenu();
        targets.performItemAction(targets.getItem(0), 0);
        Intent sent = waitForStartedActivity();
        assertEquals("Machines that think at Azimov Demo Conference", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Machines that think: Can machines think, and how would we know?", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
