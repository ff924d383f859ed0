package com.selbero.azimov.networking;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.Views;
import com.selbero.azimov.fragments.AddTags_Fragment;
import com.selbero.azimov.fragments.TagList_Fragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Interest tags: the user picks tags for the profile, which are sent to the server; a tag lists the
 * attendees carrying it.
 */
public class TagsTest extends LoggedInTestCase {

    @Test
    public void pickedTagIsAddedAndSavedToTheProfile() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment tags = open(activity, "azimov://guide/tags_selection?serial=1");
        assertTrue(String.valueOf(tags), tags instanceof AddTags_Fragment);
        ViewGroup chosen = (ViewGroup) tags.getView().findViewById(R.id.layout_tags_holder);
        assertEquals(1, chosen.getChildCount());
        ((EditText) tags.getView().findViewById(R.id.txt_search_tags)).setText("space");
        // the search replaces the list of all tags once its loader answers
        ListView found = (ListView) tags.getView().findViewById(R.id.list_auto_complete);
        assertEquals(Integer.valueOf(1), waitFor(() -> found.getAdapter().getCount() == 1 ? 1 : null));
        View spaceFlight = found.getAdapter().getView(0, null, found);
        assertNotNull(Views.withText(spaceFlight, "Space flight"));
        found.performItemClick(spaceFlight, 0, 0);
        assertEquals(2, chosen.getChildCount());
        assertNotNull(Views.withText(chosen, "Compilers"));
        assertNotNull(Views.withText(chosen, "Space flight"));
        tags.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        JSONArray saved = waitFor(() -> apiProfile().optJSONArray("tags"));
        assertEquals("[1,2]", String.valueOf(saved).replace("\"", ""));
    }

    @Test
    public void tagListsTheAttendeesCarryingIt() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        Fragment list = open(activity, "azimov://guide/tags_list?serial=2");
        assertTrue(String.valueOf(list), list instanceof TagList_Fragment);
        ListView rows = NetworkingTest.rows(list.getView(), R.id.lv_matches, 1);
        assertNotNull(row(rows, "Charles Babbage"));
        assertEquals(null, row(rows, "Ada Lovelace"));
    }

    private static org.json.JSONObject apiProfile() throws Exception {
        return api("v1/live/authenticate", null, new org.json.JSONObject().put("user", "ada@example.org")
                .put("pass", "engine").put("pid", PID)).getJSONObject("user").getJSONObject("profile").getJSONObject("data");
    }
}
