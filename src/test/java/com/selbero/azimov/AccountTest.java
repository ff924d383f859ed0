package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.pritelor.core.fragment.ReportBug_Fragment;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.About_Activity_Fragment;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.Login_Fragment;
import com.selbero.azimov.fragments.MyProfile_Fragment;
import com.selbero.azimov.fragments.Settings_Activity_Fragment;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.io.File;
import com.selbero.azimov.services.AttendeeApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's account: log in and out, the profile hub and its editing, settings, about,
 * bug report, crash reporting and location settings.
 */
public class AccountTest extends AppTestCase {

    /** The first view of this type under the root showing this text, or null. */
    static View findText(View root, String text, Class<? extends TextView> type) {
        if (type.isInstance(root) && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean loggedIn() {
        return AttendeeApi.getInstance().isLoggedIn(RuntimeEnvironment.getApplication());
    }

    /** Logs in on the login screen with the stand-in's user, as the user does; returns the login screen. */
    static Fragment logIn(AppTestCase test, final DualPanelActivity activity, String user, String pass) throws Exception {
        Fragment login = test.open(activity, "azimov://guide/login");
        findText(login.getView(), activity.getString(R.string.login), Button.class).performClick();
        final DialogFragment dialog = waitFor(new Callable<DialogFragment>() {
            @Override
            public DialogFragment call() {
                return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
            }
        });
        View form = dialog.getDialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(pass);
        form.findViewById(R.id.login).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loggedIn();
            }
        });
        settle();
        return login;
    }

    @Test
    public void logInWithTheStandInsUser() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment login = logIn(this, activity, "ada@example.org", "engine");
        assertTrue(login instanceof Login_Fragment);
        assertTrue(loggedIn());
        assertEquals("Ada Lovelace", AttendeeApi.getInstance().getProfile().getFullName());
    }

    @Test
    public void wrongPasswordKeepsTheUserOut() throws Exception {
        DualPanelActivity activity = launch(null);
        logIn(this, activity, "ada@example.org", "wrong");
        assertFalse(loggedIn());
    }

    @Test
    public void logOutConfirmedLeavesTheEvent() throws Exception {
        final DualPanelActivity activity = launch(null);
        logIn(this, activity, "ada@example.org", "engine");
        open(activity, "azimov://guide/logout");
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("logout");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(loggedIn());
        Intent picker = waitForStartedActivity();
        assertNotNull(picker);
        assertTrue(activity.isFinishing());
    }

    /** Clicks the view showing this text, or its nearest ancestor taking clicks. */
    static void click(View root, String text) {
        View view = findText(root, text, TextView.class);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    @Test
    public void myProfileShowsTheUserAndOpensTheSettings() throws Exception {
        DualPanelActivity activity = launch(null);
        logIn(this, activity, "ada@example.org", "engine");
        Fragment profile = open(activity, "azimov://guide/my_profile");
        assertTrue(String.valueOf(profile), profile instanceof MyProfile_Fragment);
        assertNotNull(findText(profile.getView(), "Ada Lovelace", TextView.class));
        click(profile.getView(), activity.getString(R.string.attendee_my_profile_settings));
        settle();
        Fragment settings = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(settings), settings instanceof Settings_Activity_Fragment);
    }

    @Test
    public void settingsOptOutOfTheAttendeeListReachesTheServer() throws Exception {
        DualPanelActivity activity = launch(null);
        logIn(this, activity, "ada@example.org", "engine");
        Fragment settings = open(activity, "azimov://guide/settings");
        assertTrue(String.valueOf(settings), settings instanceof Settings_Activity_Fragment);
        CompoundButton listed = (CompoundButton) findText(settings.getView(),
                activity.getString(R.string.settings_attendee_list_opt_in), CompoundButton.class);
        assertTrue(listed.isChecked());
        listed.setChecked(false);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AttendeeApi.getInstance().hasAttendeeListOptOut(RuntimeEnvironment.getApplication());
            }
        }));
        assertEquals("0", mServer.user(1).getJSONObject("profile").getString("profile_visible"));
    }

    @Test
    public void aboutSendsFeedbackByEmail() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment about = open(activity, "azimov://guide/about");
        assertTrue(String.valueOf(about), about instanceof About_Activity_Fragment);
        ListView rows = (ListView) about.getView().findViewById(android.R.id.list);
        TextView text = (TextView) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        assertTrue(String.valueOf(text.getText()), text.getText().toString()
                .startsWith("Azimov Demo Conference: three days of talks and workshops on the pioneers of computing."));
        click(Views.row(rows, activity.getString(R.string.send_feedback)), activity.getString(R.string.send_feedback));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@azimov-demo.example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback on the Azimov Demo Conference app", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void bugReportGoesOutByEmail() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment report = open(activity, "azimov://guide/report_bug");
        assertTrue(String.valueOf(report), report instanceof ReportBug_Fragment);
        ((EditText) findText(report.getView(), "", EditText.class)).setText("Map is empty");
        click(report.getView(), "Send Bug Report");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[Bug] Map is empty", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aFailingQueryWritesACrashLog() throws Exception {
        launch(null);
        Context context = RuntimeEnvironment.getApplication();
        SqlQuery query = new SqlQuery();
        query.sqlAppend("SELECT * FROM no_such_table");
        assertEquals(null, new SqlCursorLoader(context, query).loadInBackground());
        File[] logs = context.getFilesDir().listFiles();
        String log = "";
        for (File file : logs) {
            if (file.getName().endsWith(".stacktrace")) {
                log = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
            }
        }
        assertTrue(log, log.contains("no such table"));
    }

    @Test
    public void locationSettingsHaveNoScreen() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment before = activity.getFragmentBySide(Side.right);
        assertEquals(before, open(activity, "azimov://guide/location_settings"));
    }

    @Test
    public void editedProfileIsSavedOnTheServer() throws Exception {
        final DualPanelActivity activity = launch(null);
        logIn(this, activity, "ada@example.org", "engine");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AttendeeApi.getInstance().isDBPresent(RuntimeEnvironment.getApplication());
            }
        });
        Fragment edit = open(activity, "azimov://guide/attendee?serial=1&editing=1");
        assertTrue(String.valueOf(edit), edit instanceof DetailsView_Fragment);
        ((EditText) findText(edit.getView(), "Analytical Engines", EditText.class)).setText("Babbage & Lovelace");
        Views.menuButton(activity.getWindow().getDecorView(), activity.getString(R.string.save)).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "Babbage & Lovelace".equals(mServer.user(1).getJSONObject("profile").optString("company"));
            }
        }));
    }
}
