package com.selbero.azimov.live;

import com.selbero.azimov.Views;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.fragments.FeedbackList_Activity_Fragment;
import com.selbero.azimov.fragments.FeedbackList_F;
import com.selbero.azimov.messaging.OtherUser;
import com.selbero.azimov.networking.LoggedInTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * G1: the organiser asks Ada for feedback on the talk "Machines that think" (a required-feedback entry on the
 * server, set from the organiser's side); the feedback screen syncs and lists the talk under Pending.
 */
public class FeedbackTest extends LoggedInTestCase {

    @Test
    public void requiredFeedbackIsListedAsPending() throws Exception {
        new OtherUser("ada@example.org", "engine").call("v2/feedback/sync", new JSONObject().put("feedback", new JSONArray()
                .put(new JSONObject().put("object_id", "2").put("type", "event").put("question_set_id", 1).put("question_id", -1)
                        .put("values", new JSONArray().put("0")).put("timestamp", "2026-01-01T00:00:00Z"))));
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");

        Fragment shown = open(activity, "azimov://guide/feedback");
        assertTrue(String.valueOf(shown), shown instanceof FeedbackList_Activity_Fragment);
        FeedbackList_F pending = (FeedbackList_F) shown.getChildFragmentManager().getFragments().get(0);
        ListView list = pending.getListView();
        View row = waitFor(() -> Views.row(list, "Machines that think"));
        assertTrue(row != null);
    }
}
