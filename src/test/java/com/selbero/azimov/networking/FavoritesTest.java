package com.selbero.azimov.networking;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Views;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.AttendeeList_F;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.Favorites_Activity_Fragment;
import com.selbero.azimov.fragments.Favorites_AttendeesList_F;
import com.selbero.azimov.fragments.Favorites_NotesList_F;
import com.selbero.azimov.fragments.MeetingsEventsList_Fragment;
import com.selbero.azimov.fragments.Notes_Activity_Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * My favourites and notes: a star in the attendee directory is synced to the server and listed on the
 * favourites' attendees tab; the attendee's meetings come down with the favourites and open from their tab;
 * notes kept on the server come down at login and show in the notes list; a note typed on a session's page is
 * saved when the page is left and synced to the server.
 */
public class FavoritesTest extends LoggedInTestCase {

    /** The list of the page of the tabbed fragment showing a fragment of this class. */
    static ListView page(Fragment tabs, int position, Class<?> pageClass) throws Exception {
        ((ViewPager) tabs.getView().findViewById(R.id.view_pager)).setCurrentItem(position);
        settle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (pageClass.isInstance(f) && f.isResumed()) {
                return ((ListFragment) f).getListView();
            }
        }
        return null;
    }

    @Test
    public void starredAttendeeIsSyncedAndListedUnderFavourites() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment directory = open(activity, "azimov://guide/attendees");
        ListView attendees = page(directory, 0, AttendeeList_F.class);
        View charles = row(attendees, "Charles Babbage");
        charles.findViewById(R.id.favorite).performClick();
        settle();
        Fragment favorites = open(activity, "azimov://guide/favorites");
        assertTrue(String.valueOf(favorites), favorites instanceof Favorites_Activity_Fragment);
        ListView starred = NetworkingTest.rows(page(favorites, 2, Favorites_AttendeesList_F.class), android.R.id.list, 1);
        assertNotNull(row(starred, "Charles Babbage"));
        JSONArray onServer = api("v1/favorite/sync", apiLogin("ada@example.org", "engine"), null)
                .getJSONObject("favorites").getJSONArray("attendee_list");
        assertEquals(2, onServer.getJSONObject(0).getInt("object_id"));
        assertEquals(1, onServer.getJSONObject(0).getInt("value"));
    }

    @Test
    public void meetingsComeDownWithTheFavouritesAndOpenFromTheirTab() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment favorites = open(activity, "azimov://guide/favorites");
        final ListView sessions = page(favorites, 0, MeetingsEventsList_Fragment.class);
        // the meetings' rows stand in the list's header, filled when the meetings come down
        View meetings = waitFor(new Callable<View>() {
            @Override
            public View call() throws Exception {
                View header = sessions.getAdapter().getView(0, null, sessions);
                return findText(header, "Lunch with the speakers") != null ? header : null;
            }
        });
        clickText(meetings, "Lunch with the speakers");
        Fragment meeting = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(meeting), meeting instanceof DetailsView_Fragment);
        assertNotNull(Views.withText(meeting.getView(), "Lunch with the speakers"));
        assertNotNull(Views.withText(meeting.getView(), "Mar 15"));
    }

    @Test
    public void notesOnTheServerComeDownAndShowInTheNotesList() throws Exception {
        api("v1/note/sync", apiLogin("ada@example.org", "engine"), new JSONObject().put("notes", new JSONObject()
                .put("schedule_list", new JSONArray().put(new JSONObject().put("object_id", 3)
                        .put("note", "Bring a laptop").put("timestamp", "2027-01-01T00:00:00Z").put("active", 1)))));
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment notes = open(activity, "azimov://guide/notes");
        assertTrue(String.valueOf(notes), notes instanceof Notes_Activity_Fragment);
        ListView list = NetworkingTest.rows(page(notes, 0, Favorites_NotesList_F.class), android.R.id.list, 1);
        assertNotNull(row(list, "Compiler workshop"));
    }

    @Test
    public void noteTypedOnASessionIsSyncedToTheServer() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment session = open(activity, "azimov://guide/event?serial=2");
        ((EditText) session.getView().findViewById(R.id.notesEditText)).setText("Ask about the imitation game");
        open(activity, "azimov://guide/notes");
        final String token = apiLogin("ada@example.org", "engine");
        JSONObject note = waitFor(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                JSONArray notes = api("v1/note/sync", token, null).getJSONObject("notes").optJSONArray("schedule_list");
                return notes == null ? null : notes.getJSONObject(0);
            }
        });
        assertEquals(2, note.getInt("object_id"));
        assertEquals("Ask about the imitation game", note.getString("note"));
    }
}
