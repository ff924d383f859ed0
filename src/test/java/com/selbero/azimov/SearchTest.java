package com.selbero.azimov;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.selbero.azimov.fragments.Search_Activity_Fragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Global search over sessions, speakers and venues.
 */
public class SearchTest extends AppTestCase {

    @Test
    public void typedTextFindsTheMatchingSessionAndSpeaker() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/search");
        assertTrue(String.valueOf(shown), shown instanceof Search_Activity_Fragment);
        assertEquals("Search", String.valueOf(activity.getAzimovTitle()));
        ((EditText) shown.getView().findViewById(R.id.txt_search)).setText("Turing");
        settle();
        ListView results = (ListView) shown.getView().findViewById(android.R.id.list);
        assertNotNull(Views.row(results, "Alan Turing"));
        assertEquals(null, Views.row(results, "Grace Hopper"));
    }
}
