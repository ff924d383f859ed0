package com.selbero.azimov.networking;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selbero.azimov.AppTestCase;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.AttendeeList_Activity_Fragment;
import com.selbero.azimov.fragments.AttendeeList_F;
import com.selbero.azimov.services.AttendeeApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The attendee directory and networking: the list asks the user to log in, the login dialog signs in on the
 * stand-in server and the attendee database is downloaded and attached.
 */
public class NetworkingTest extends LoggedInTestCase {

    @Test
    public void attendeeDirectoryAsksForLoginThenListsTheAttendees() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/attendees");
        assertTrue(String.valueOf(shown), shown instanceof AttendeeList_Activity_Fragment);
        final AttendeeList_F list = (AttendeeList_F) shown.getChildFragmentManager().getFragments().get(0);
        View login = list.getView().findViewById(R.id.login_btn);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        fillLoginDialog(activity, "ada@example.org", "engine");
        ListView rows = waitFor(new Callable<ListView>() {
            @Override
            public ListView call() {
                ListView lv = list.getListView();
                return lv.getAdapter() != null && lv.getAdapter().getCount() >= 2 ? lv : null;
            }
        });
        assertTrue(AttendeeApi.getInstance().isLoggedIn(RuntimeEnvironment.getApplication()));
        assertTrue(rows != null);
    }
}
