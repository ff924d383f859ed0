package com.selbero.azimov.messaging;

import com.selbero.azimov.Views;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.selbero.azimov.AppTestCase;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.R;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.PushMessageList_Fragment;
import com.selbero.azimov.fragments.RichPushMessage_Fragment;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.services.PushServiceAdapter;
import com.urbanairship.UAirship;
import com.urbanairship.richpush.RichPushMessage;

import org.junit.Test;

import java.util.Date;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications on the Urban Airship stand-in: opting in with the Settings switch starts the service with the device's tags and
 * a favourite adds its session's tag; a rich push message is listed in the push inbox and opens.
 */
public class PushTest extends AppTestCase {

    @Test
    public void optingInTagsTheDeviceAndTheFavourites() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment settings = open(activity, "azimov://guide/settings");
        Views.withText(settings.getView(), activity.getString(R.string.settings_push_opt_in)).performClick();
        PushServiceAdapter push = PushServiceAdapter.getInstance();
        assertTrue(push.isStarted() && push.isPushEnabled());
        EventFavorites.addEvent(new Event(2), 0, activity);
        Set<String> tags = push.getTags();
        assertTrue(String.valueOf(tags), tags.contains("xomo_pid/" + PID) && tags.contains("device/android"));
        assertTrue(String.valueOf(tags), tags.contains("events/2") && tags.contains("events/Machines that think"));

        push.optInPushNotifications(false);
        assertFalse(push.isPushEnabled());
    }

    @Test
    public void richPushMessageIsListedAndOpens() throws Exception {
        DualPanelActivity activity = launch(null);
        PushServiceAdapter.getInstance().optInPushNotifications(true);
        RichPushMessage welcome = new RichPushMessage("m-1", "Welcome to Azimov", new Date(), "http://127.0.0.1:" + PORT + "/welcome.html");
        UAirship.shared().getRichPushManager().getRichPushInbox().addMessage(welcome);

        Fragment inbox = open(activity, "azimov://guide/richpush");
        assertTrue(String.valueOf(inbox), inbox instanceof PushMessageList_Fragment);
        ListView list = ((PushMessageList_Fragment) inbox).getListView();
        View row = Views.row(list, "Welcome to Azimov");
        assertTrue(row != null);
        int position = 0;
        while (list.getAdapter().getItem(position) != welcome) {
            position++;
        }
        list.performItemClick(row, position, position);
        settle();
        assertTrue(welcome.isRead());
        Fragment message = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(message), message instanceof RichPushMessage_Fragment);
        WebView web = findWebView(message.getView());
        assertEquals(welcome.getMessageBodyUrl(), shadowOf(web).getLastLoadedUrl());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
