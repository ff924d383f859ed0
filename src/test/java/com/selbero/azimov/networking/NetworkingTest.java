package com.selbero.azimov.networking;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Views;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.AttendeeList_Activity_Fragment;
import com.selbero.azimov.fragments.AttendeeList_F;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.DirectMessageConversation_Fragment;
import com.selbero.azimov.fragments.Matches_Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The attendee directory and networking: the list asks the user to log in, the login dialog signs in on the
 * stand-in server and the attendee database is downloaded and attached; an attendee's page shows their fields
 * and the attendee can be contacted; the matches are the attendees who starred the same sessions.
 */
public class NetworkingTest extends LoggedInTestCase {

    /** The ListView of the fragment once it shows at least n rows. */
    static ListView rows(final View root, final int id, final int n) throws Exception {
        return waitFor(new Callable<ListView>() {
            @Override
            public ListView call() {
                ListView list = (ListView) root.findViewById(id);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= n ? list : null;
            }
        });
    }

    @Test
    public void attendeeDirectoryAsksForLoginThenListsTheAttendees() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/attendees");
        assertTrue(String.valueOf(shown), shown instanceof AttendeeList_Activity_Fragment);
        AttendeeList_F list = (AttendeeList_F) shown.getChildFragmentManager().getFragments().get(0);
        View login = list.getView().findViewById(R.id.login_btn);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        fillLoginDialog(activity, "ada@example.org", "engine");
        ListView rows = rows(list.getView(), android.R.id.list, 2);
        clickText(row(rows, "Charles Babbage"), "Charles Babbage");
        Fragment details = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(details), details instanceof DetailsView_Fragment);
        assertNotNull(findText(details.getView(), "Difference Engines"));
    }

    @Test
    public void directMessageButtonOfAnAttendeeOpensTheConversation() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment details = open(activity, "azimov://guide/attendee?serial=2");
        clickText(details.getView(), activity.getString(R.string.bottom_direct_message));
        assertTrue(String.valueOf(activity.getFragmentBySide(Side.right)),
                activity.getFragmentBySide(Side.right) instanceof DirectMessageConversation_Fragment);
    }

    /** The star tapped on a session reaches the server at once (CONFIG_favorite_sync_on_click). */
    @Test
    public void matchesListTheAttendeesWhoStarredTheSameSession() throws Exception {
        JSONObject starred = new JSONObject().put("favorites", new JSONObject().put("schedule_list", new JSONArray()
                .put(new JSONObject().put("object_id", 3).put("value", 1).put("timestamp", "2027-01-01T00:00:00Z"))));
        api("v1/favorite/sync", apiLogin("charles@example.org", "difference"), starred);
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment sessions = open(activity, "azimov://guide/events_az");
        row(Views.ofClass(sessions.getView(), ListView.class), "Compiler workshop").findViewById(R.id.favorite).performClick();
        settle();
        Fragment matches = open(activity, "azimov://guide/matches");
        assertTrue(String.valueOf(matches), matches instanceof Matches_Fragment);
        ListView rows = rows(matches.getView(), R.id.lv_matches, 1);
        assertNotNull(rows);
        assertNotNull(row(rows, "Charles Babbage"));
        assertEquals(null, row(rows, "Ada Lovelace"));
    }
}
