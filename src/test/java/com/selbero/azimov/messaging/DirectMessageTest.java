package com.selbero.azimov.messaging;

import com.selbero.azimov.Views;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.fragments.DirectMessageConversation_Fragment;
import com.selbero.azimov.fragments.DirectMessageInbox_Fragment;
import com.selbero.azimov.networking.LoggedInTestCase;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Ada reads in her inbox the message Charles sent from his device, opens the conversation and answers.
 */
public class DirectMessageTest extends LoggedInTestCase {

    @Test
    public void inboxShowsTheMessageAndTheConversationAnswers() throws Exception {
        DualPanelActivity activity = launch(null);
        login(activity, "ada@example.org", "engine");
        OtherUser charles = new OtherUser("charles@example.org", "difference");
        charles.sync(1, "See you at the keynote?");

        Fragment inbox = open(activity, "azimov://guide/inbox");
        assertTrue(String.valueOf(inbox), inbox instanceof DirectMessageInbox_Fragment);
        final ListView list = ((DirectMessageInbox_Fragment) inbox).getListView();
        View row = waitFor(() -> Views.row(list, "See you at the keynote?"));
        assertTrue(row != null);
        Views.clickRow(row);
        settle();
        Fragment conversation = activity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(conversation), conversation instanceof DirectMessageConversation_Fragment);
        View view = conversation.getView();
        assertEquals("Charles Babbage", ((TextView) view.findViewById(R.id.other_attendee_name)).getText().toString());
        ((TextView) view.findViewById(R.id.txt_submit)).setText("Yes, front row.");
        view.findViewById(R.id.btn_submit).performClick();
        JSONArray seen = waitFor(() -> {
            JSONArray messages = charles.sync(1, null);
            return messages.length() == 2 ? messages : null;
        });
        assertTrue(seen != null);
        assertEquals("Yes, front row.", seen.getJSONObject(1).getString("message"));
    }
}
