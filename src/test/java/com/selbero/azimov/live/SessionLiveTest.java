package com.selbero.azimov.live;

import com.selbero.azimov.ViewTexts;
import com.selbero.azimov.Views;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.SessionLivePolls_F;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.SessionLiveStreamComposer_F;
import com.selbero.azimov.fragments.SessionLiveStream_F;
import com.selbero.azimov.fragments.SessionLiveTwitter_F;
import com.selbero.azimov.messaging.OtherUser;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.networking.LoggedInTestCase;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.view.SwipeRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live pages of the talk "Machines that think" (event 2), opened from the rows of the talk's page.
 */
public class SessionLiveTest extends LoggedInTestCase {

    private static final String SESSION = "event:::2";

    private DualPanelActivity mActivity;

    /** Opens the talk's page; answers its view. */
    private View talk() throws Exception {
        return open(mActivity, "azimov://guide/event?serial=2").getView();
    }

    /** Taps the row of the talk's page that opens a live page; answers the page. */
    private Fragment show(String row) throws Exception {
        Views.click(Views.withText(talk(), row));
        settle();
        return mActivity.getFragmentBySide(Side.right);
    }

    private void loggedIn() throws Exception {
        mActivity = launch(null);
        login(mActivity, "ada@example.org", "engine");
    }

    @Test
    public void streamShowsOthersQuestionsAndSendsOurs() throws Exception {
        loggedIn();
        OtherUser charles = new OtherUser("charles@example.org", "difference");
        charles.call("v1/stream/sync", new JSONObject().put("stream_id", SESSION).put("messages", new JSONArray()
                .put(new JSONObject().put("uuid", "q-1").put("stream_type", "m").put("message", "Is a compiler a thinking machine?").put("timestamp", "2027-03-15T10:40:00Z"))));
        SessionLiveStream_F stream = (SessionLiveStream_F) show("Live questions");
        ListView list = stream.mSwipeRefreshListView.getListView();
        assertTrue(waitFor(() -> Views.row(list, "Is a compiler a thinking machine?")) != null);

        ((android.view.ViewGroup) stream.getView().findViewById(R.id.lin_bottom_bar)).getChildAt(0).performClick();
        settle();
        Fragment composer = mActivity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(composer), composer instanceof SessionLiveStreamComposer_F);
        ((TextView) composer.getView().findViewById(R.id.txt_submit)).setText("What about Babbage's engine?");
        composer.onOptionsItemSelected(new RoboMenuItem(1));
        JSONArray messages = waitFor(() -> {
            JSONArray all = new JSONObject(charles.call("v1/stream/sync", new JSONObject().put("stream_id", SESSION))).getJSONArray("messages");
            return all.length() == 2 ? all : null;
        });
        assertEquals("What about Babbage's engine?", messages.getJSONObject(1).getString("message"));
        assertEquals(1, messages.getJSONObject(1).getLong("sender_id"));
    }

    @Test
    public void streamOpensBeforeASessionUnderWay() throws Exception {
        loggedIn();
        // the stream opens a quarter of an hour before the talk starts; the talk began yesterday and ends tomorrow
        Database.getDB().execSQL("INSERT INTO settings_kv (key, value) VALUES ('CONFIG_session_live', '{\"session_live_start\": 900}')");
        Database.getDB().execSQL("UPDATE event SET time_start = datetime('now', '-1 day'), time_stop = datetime('now', '+1 day') WHERE serial = 2");
        mActivity = launch(null); // the settings are read from the database opened at the start
        Fragment stream = show("Live questions");
        assertTrue(String.valueOf(stream), stream instanceof SessionLiveStream_F);
        String screen = ViewTexts.of(stream.getView());
        assertFalse(screen, screen.contains(mActivity.getString(R.string.session_live_stream_not_opened_yet_title)));
    }

    @Test
    public void pollIsAnsweredAndItsResultsShown() throws Exception {
        loggedIn();
        Fragment polls = show("Live polls");
        assertTrue(String.valueOf(polls), polls instanceof SessionLivePolls_F);
        ListView list = ((SwipeRefreshListView) polls.getView().findViewById(R.id.pull_to_refresh_list)).getListView();
        View row = waitFor(() -> Views.row(list, "Can machines think?"));
        Views.clickRow(row);
        settle();
        View poll = Views.row(list, "Can machines think?");
        View yes = find(poll, "Yes");
        ((CompoundButton) yes).setChecked(true);
        find(poll, mActivity.getString(R.string.submit)).performClick();
        assertTrue(waitFor(() -> Views.row(list, "\u2713 Yes - 100%")) != null);
    }

    @Test
    public void twitterWallSearchesTheSessionHashtag() throws Exception {
        loggedIn();
        Fragment twitter = show("Twitter wall");
        assertTrue(String.valueOf(twitter), twitter instanceof SessionLiveTwitter_F);
        WebView web = (WebView) twitter.getView().findViewById(R.id.web_view);
        assertEquals("https://mobile.twitter.com/search?src=hash&q=%23MachinesThink", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void joiningTheSessionShowsUsHere() throws Exception {
        loggedIn();
        View talk = talk();
        Views.click(Views.withText(talk, mActivity.getString(R.string.session_live_join)));
        assertTrue(waitFor(() -> Views.withText(talk, "Ada Lovelace")) != null);
        assertTrue(SessionLiveApi.getInstance().hasJoinedSession(new Event(2)));
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
