package com.selbero.azimov.live;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.AppTestCase;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.QuizDetails_Activity_Fragment;
import com.selbero.azimov.fragments.QuizFinish_F;
import com.selbero.azimov.fragments.QuizStart_F;
import com.selbero.azimov.fragments.QuizSubmission_F;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The quiz menu row opens the example event's only quiz; the user answers, submits to the server, sees the score.
 */
public class QuizTest extends AppTestCase {

    private Fragment page(Fragment details) {
        return details.getChildFragmentManager().findFragmentById(R.id.layout);
    }

    @Test
    public void quizIsAnsweredAndSubmitted() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/quizzes");
        assertTrue(String.valueOf(shown), shown instanceof QuizDetails_Activity_Fragment);
        assertEquals("Quiz", String.valueOf(activity.getAzimovTitle()));
        Fragment start = page(shown);
        assertTrue(String.valueOf(start), start instanceof QuizStart_F);
        assertEquals("Computing history", ((TextView) start.getView().findViewById(R.id.header_name)).getText().toString());
        start.getView().findViewById(R.id.btn_start).performClick();
        for (int q = 0; q < 2; q++) {
            settle();
            View view = page(shown).getView();
            ListView answers = (ListView) view.findViewById(R.id.answers_list_view);
            answers.getAdapter().getView(0, null, answers).performClick();
            view.findViewById(R.id.btn_next).performClick();
        }
        settle();
        Fragment submission = page(shown);
        assertTrue(String.valueOf(submission), submission instanceof QuizSubmission_F);
        ((TextView) submission.getView().findViewById(R.id.name)).setText("Ada Lovelace");
        ((TextView) submission.getView().findViewById(R.id.email)).setText("ada@example.org");
        submission.getView().findViewById(R.id.btn_next).performClick();
        Fragment finish = waitFor(() -> page(shown) instanceof QuizFinish_F ? page(shown) : null);
        assertTrue(String.valueOf(page(shown)), finish != null);
        // both answers right; the server took the submission, so it can't be sent again
        assertEquals("100%", ((TextView) finish.getView().findViewById(R.id.final_score)).getText().toString());
        assertEquals("A true historian!", ((TextView) finish.getView().findViewById(R.id.score_message)).getText().toString());
        assertFalse(finish.getView().findViewById(R.id.btn_submit_score).isEnabled());
    }
}
