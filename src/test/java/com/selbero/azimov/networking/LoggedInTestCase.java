package com.selbero.azimov.networking;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.selbero.azimov.AppTestCase;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.concurrent.Callable;

/**
 * App tests of a signed-in attendee: the login dialog of the app signs in a user of examples/event/users.json.
 */
public abstract class LoggedInTestCase extends AppTestCase {

    /** Starts the stand-in server, waiting while another test run holds the shared port. */
    @Before
    @Override
    public void startServer() throws Exception {
        for (int i = 0; mServer == null; i++) {
            try {
                super.startServer();
            } catch (BindException e) {
                if (i > 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Fills and sends the login dialog the app shows (the dialog must be showing). */
    protected static void fillLoginDialog(DualPanelActivity activity, String user, String pass) throws Exception {
        settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
        View form = dialog.getDialog().findViewById(R.id.login).getRootView();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(pass);
        form.findViewById(R.id.login).performClick();
    }

    /** Logs in through AttendeeApi's login dialog and waits for the attendee database. */
    protected static void login(DualPanelActivity activity, String user, String pass) throws Exception {
        AttendeeApi.getInstance().login(activity, null);
        fillLoginDialog(activity, user, pass);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AttendeeApi.getInstance().isDBPresent(RuntimeEnvironment.getApplication());
            }
        });
        settle();
    }
}
