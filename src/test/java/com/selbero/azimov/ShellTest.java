package com.selbero.azimov;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.dialogs.RatingDialogFragment;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.ActionLinks_Fragment;
import com.selbero.azimov.fragments.DataExtensionCategoryList_Activity_Fragment;
import com.selbero.azimov.fragments.IndexList_Fragment;
import com.selbero.azimov.fragments.IntroPager_F;
import com.selbero.azimov.fragments.Settings_Activity_Fragment;
import com.selbero.azimov.fragments.VenueList_Fragment;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.Nav;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's shell: startup intro pages, the side menu, notification links, the rate prompt and the
 * geofenced welcome video.
 */
public class ShellTest extends AppTestCase {

    private static TextView row(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void menuRowOpensItsScreenWithItsTitle() throws Exception {
        DualPanelActivity activity = launch(null);
        View venues = row(activity.findViewById(R.id.navigation_items_layout), "Venues");
        while (!venues.hasOnClickListeners()) {
            venues = (View) venues.getParent();
        }
        venues.performClick();
        settle();
        Fragment shown = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(shown), shown instanceof VenueList_Fragment);
        assertEquals("Venues", String.valueOf(activity.getAzimovTitle()));
    }

    /** Clicks the row holding the text in the screen shown. */
    private static Fragment tap(DualPanelActivity activity, String text) throws Exception {
        View view = row(activity.getFragmentBySide(Side.right).getView(), text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
        return activity.getFragmentBySide(Side.right);
    }

    @Test
    public void actionTilesOpenTheirSubGroupAndScreen() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment tiles = open(activity, "azimov://guide/action_tiles");
        assertTrue(String.valueOf(tiles), tiles instanceof ActionLinks_Fragment);
        assertNotNull(row(tiles.getView(), "About the event"));
        Fragment group = tap(activity, "More");
        assertTrue(group instanceof ActionLinks_Fragment && group != tiles);
        assertTrue(String.valueOf(activity.getFragmentBySide(Side.right)),
                tap(activity, "App settings") instanceof Settings_Activity_Fragment);
    }

    @Test
    public void documentsTileListsItsDocumentsByGroup() throws Exception {
        DualPanelActivity activity = launch(null);
        open(activity, "azimov://guide/action_tiles");
        Fragment groups = tap(activity, "Documents");
        assertTrue(String.valueOf(groups), groups instanceof DataExtensionCategoryList_Activity_Fragment);
        assertNotNull(row(groups.getView(), "All (2)"));
        assertNotNull(row(tap(activity, "Workshops (1)").getView(), "Compiler notes.pdf"));
    }

    @Test
    public void notificationTapOpensItsScreen() throws Exception {
        Nav nav = new Nav(Uri.parse("azimov://guide/venues"));
        PendingIntent tap = nav.toPendingIntent(7);
        DualPanelActivity activity = launch(shadowOf(tap).getSavedIntent());
        assertTrue(activity.getFragmentBySide(Side.right) instanceof VenueList_Fragment);
    }

    @Test
    public void eventTypesLinkOpensTheIndexList() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/event_types");
        assertTrue(String.valueOf(shown), shown instanceof IndexList_Fragment);
    }

    @Test
    public void guideWithoutMenuRowsStillStarts() throws Exception {
        launch(null);
        Database.getDB().execSQL("DELETE FROM navigation");
        DualPanelActivity activity = launch(null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startupIntroPagesShowBeforeTheGuide() throws Exception {
        launch(null);
        Database.getDB().execSQL("INSERT INTO intro (serial, type, title, \"desc\", page, sort_order)"
                + " VALUES (1, 'plain', 'Welcome to Azimov', 'Swipe to start', 'startup', 1)");
        Robolectric.buildActivity(Loader.class, null).setup();
        Intent intro = waitForStartedActivity();
        assertEquals(LoaderIntro_Activity.class.getName(), intro.getComponent().getClassName());
        LoaderIntro_Activity activity = Robolectric.buildActivity(LoaderIntro_Activity.class, intro).setup().get();
        settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout) instanceof IntroPager_F);
        assertNotNull(row(activity.getWindow().getDecorView(), "Welcome to Azimov"));
    }

    @Test
    public void ratePromptShowsDaysAfterInstall() throws Exception {
        DualPanelActivity first = launch(null);
        assertEquals(null, first.getSupportFragmentManager().findFragmentByTag("rating"));
        Prefs.getInstance().put("rate_app_install_time", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
        closeMain();
        DualPanelActivity activity = launch(null);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("rating") instanceof RatingDialogFragment);
    }
}
