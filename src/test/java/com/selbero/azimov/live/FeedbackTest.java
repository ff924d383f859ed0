package com.selbero.azimov.live;

import com.selbero.azimov.Views;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.ViewTexts;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.FeedbackList_Activity_Fragment;
import com.selbero.azimov.fragments.FeedbackList_F;
import com.selbero.azimov.messaging.OtherUser;
import com.selbero.azimov.model.userData.FeedbackAnswer;
import com.selbero.azimov.model.userData.FeedbackAnswers;
import com.selbero.azimov.networking.LoggedInTestCase;
import com.selbero.azimov.services.FeedbackSyncApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The organiser asks Ada for feedback on the talk "Machines that think" (a required-feedback entry on the
 * server, set from the organiser's side); the feedback screen syncs and lists the talk under Pending. Tapping it
 * opens the talk with its feedback form only; the form refuses the required question left empty, and the answered
 * set reaches the server and moves the talk to Completed. An answer saved while a sync is under way is kept to send.
 */
public class FeedbackTest extends LoggedInTestCase {

    @Test
    public void requiredFeedbackIsAnsweredFromThePendingList() throws Exception {
        OtherUser ada = new OtherUser("ada@example.org", "engine");
        ada.call("v2/feedback/sync", new JSONObject().put("feedback", new JSONArray()
                .put(new JSONObject().put("object_id", "2").put("type", "event").put("question_set_id", 1).put("question_id", -1)
                        .put("values", new JSONArray().put("0")).put("timestamp", "2026-01-01T00:00:00Z"))));
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");

        Fragment feedback = open(activity, "azimov://guide/feedback");
        assertTrue(String.valueOf(feedback), feedback instanceof FeedbackList_Activity_Fragment);
        Views.clickRow(waitFor(() -> Views.row(list(feedback, 0), "Machines that think")));
        settle();
        Fragment talk = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(talk), talk instanceof DetailsView_Fragment);
        View page = talk.getView();
        assertNotNull(Views.withText(page, "Would you recommend this talk? *"));
        assertNull(Views.withText(page, "Live questions"));

        View submit = Views.withText(page, activity.getString(R.string.submit_feedback));
        submit.performClick();
        settle();
        assertTrue(ViewTexts.of(activity.getWindow().getDecorView()).contains(activity.getString(R.string.feedback_answer_missing)));

        ((CompoundButton) page.findViewById(R.id.feedback_yes)).setChecked(true);
        // the answer's auto-sync is over (on the server, and its reply applied by the app) before the submit
        assertNotNull(waitFor(() -> "[\"1\"]".equals(serverAnswer(ada, 1)) && unsynchronizedAnswers() == 0));
        submit.performClick();
        assertNotNull(waitFor(() -> "[\"1\"]".equals(serverAnswer(ada, -1))));

        Fragment feedbackAgain = open(activity, "azimov://guide/feedback");
        ((ViewPager) feedbackAgain.getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        assertNotNull(waitFor(() -> Views.row(list(feedbackAgain, 1), "Machines that think")));
    }

    @Test
    public void answerSavedWhileASyncIsUnderWayStaysToSend() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        FeedbackAnswer recommend = new FeedbackAnswer("2", "e", 1, 1);
        recommend.setAnswer("1");
        recommend.saveToDb();
        FeedbackSyncApi.getInstance().sync(activity, null);
        // the second answer is saved before the sync's reply is applied
        FeedbackAnswer suggestion = new FeedbackAnswer("2", "e", 1, 2);
        suggestion.setAnswer("More on Babbage");
        suggestion.saveToDb();
        assertNotNull(waitFor(() -> unsynchronizedAnswers() < 2));
        assertEquals(1, unsynchronizedAnswers());
        assertFalse(suggestion.isSynchronized());
    }

    /** The values of Ada's answer to the question of the talk that the server holds, or null. */
    private static String serverAnswer(OtherUser ada, int question) throws Exception {
        JSONArray all = new JSONObject(ada.call("v2/feedback/sync", new JSONObject())).getJSONArray("feedback");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("question_id") == question) {
                return all.getJSONObject(i).getJSONArray("values").toString();
            }
        }
        return null;
    }

    /** How many answers the app holds that the server has not had. */
    private static int unsynchronizedAnswers() {
        Cursor answers = FeedbackAnswers.getUnSynchronizedItemsCursor();
        try {
            return answers.getCount();
        } finally {
            answers.close();
        }
    }

    /** The list of the feedback screen's tab (0 pending, 1 completed). */
    private static ListView list(Fragment feedback, int tab) {
        return ((FeedbackList_F) feedback.getChildFragmentManager().getFragments().get(tab)).getListView();
    }
}
