package com.selbero.azimov.multievent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.AppTestCase;
import com.selbero.azimov.DualPanelActivity;
import com.selbero.azimov.Loader;
import com.selbero.azimov.MultiEventPickerCategory_Activity;
import com.selbero.azimov.MultiEventPickerMain_Activity;
import com.selbero.azimov.MultiEventPickerSearch_Activity;
import com.selbero.azimov.PidDetails_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Views;
import com.selbero.azimov.model.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The multi-event picker: the catalogue from the stand-in server, its search, an event's details and
 * "launch guide", which switches the app to that event.
 */
@Config(qualifiers = "h1000dp")
public class PickerTest extends AppTestCase {

    /** Starts the app with no event chosen yet: Loader opens the picker. */
    private MultiEventPickerMain_Activity openPicker() throws Exception {
        Model.clearCurrentPid();
        Robolectric.buildActivity(Loader.class, null).setup();
        Intent picker = waitForStartedActivity();
        assertEquals(MultiEventPickerMain_Activity.class.getName(), picker.getComponent().getClassName());
        return Robolectric.buildActivity(MultiEventPickerMain_Activity.class, picker).setup().get();
    }

    private static <T extends Activity> T start(Class<T> type) throws Exception {
        Intent intent = waitForStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until a shown text view under the activity holds the text; returns it. */
    static TextView waitForText(final Activity activity, final String text) throws Exception {
        return waitFor(new Callable<TextView>() {
            @Override
            public TextView call() {
                return find(activity.getWindow().getDecorView(), text, true);
            }
        });
    }

    private static TextView find(View view, String text, boolean shownOnly) {
        if (shownOnly && !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text, shownOnly);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the picker's search button. */
    private static MultiEventPickerSearch_Activity openSearch(Activity picker) throws Exception {
        waitForText(picker, "Azimov Demo Conference");
        Views.menuButton(picker.getWindow().getDecorView(), "Search").performClick();
        return start(MultiEventPickerSearch_Activity.class);
    }

    /** The drawer's row holding the text (the drawer is closed: its rows are not shown). */
    static TextView menuRow(Activity activity, String text) {
        return find(activity.findViewById(R.id.left_drawer), text, false);
    }

    /** Clicks the row holding the view, as a finger on it would. */
    static void clickRow(View view) throws Exception {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    @Test
    public void catalogueListsTheServersEventsAndCategories() throws Exception {
        MultiEventPickerMain_Activity picker = openPicker();
        assertNotNull(waitForText(picker, "Azimov Demo Conference"));
        assertNotNull(waitForText(picker, "Conferences (1)"));
    }

    @Test
    public void categoryListsItsEventsInTheOrderOfEachTab() throws Exception {
        MultiEventPickerMain_Activity picker = openPicker();
        clickRow(waitForText(picker, "Trade fairs (1)"));
        MultiEventPickerCategory_Activity category = start(MultiEventPickerCategory_Activity.class);
        assertNotNull(waitForText(category, "Azimov Trade Fair"));
        assertNull(find(category.getWindow().getDecorView(), "Azimov Demo Conference", true));

        // "view all" seen from Porto: the tab Date lists the conference first, the tab Distance the fair
        LocationManager locations = (LocationManager) picker.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location porto = new Location(LocationManager.GPS_PROVIDER);
        porto.setLatitude(41.15);
        porto.setLongitude(-8.61);
        porto.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, porto);
        clickRow(waitForText(picker, "View all events"));
        ViewPager pager = (ViewPager) start(MultiEventPickerCategory_Activity.class).findViewById(R.id.view_pager);
        assertEquals("[Azimov Demo Conference, Azimov Trade Fair]", titles(pager, 0));
        assertEquals("[Azimov Trade Fair, Azimov Demo Conference]", titles(pager, 1));
    }

    /** The titles of the events that the pager's page lists. */
    private static String titles(ViewPager pager, int page) throws Exception {
        pager.setCurrentItem(page);
        settle();
        ListFragment list = (ListFragment) pager.getAdapter().instantiateItem(pager, page);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            Cursor pid = (Cursor) list.getListAdapter().getItem(i);
            titles.add(pid.getString(pid.getColumnIndex("title")));
        }
        return titles.toString();
    }

    @Test
    public void launchingAnEventSwitchesTheAppToIt() throws Exception {
        DualPanelActivity demo = launch(null);
        assertNotNull(menuRow(demo, "Speakers"));

        // the drawer's event row leads back to the picker, where another event is picked
        clickRow(demo.findViewById(R.id.menudrawer_pid));
        MultiEventPickerMain_Activity picker = start(MultiEventPickerMain_Activity.class);
        MultiEventPickerSearch_Activity search = openSearch(picker);
        ((EditText) search.findViewById(R.id.txt_search)).setText("fair");
        clickRow(waitForText(search, "Azimov Trade Fair"));
        PidDetails_Activity details = start(PidDetails_Activity.class);
        assertNotNull(waitForText(details, "Azimov Trade Fair"));
        clickRow(waitForText(details, "Launch guide"));

        assertEquals("azimov_fair", Model.getPid());
        start(Loader.class);
        DualPanelActivity fair = start(DualPanelActivity.class);
        assertNotNull(menuRow(fair, "Halls"));
        assertNull(menuRow(fair, "Speakers"));
    }

    @Test
    public void searchFindsEventsByCity() throws Exception {
        MultiEventPickerSearch_Activity search = openSearch(openPicker());
        ((EditText) search.findViewById(R.id.txt_search)).setText("porto");
        assertNotNull(waitForText(search, "Azimov Trade Fair"));
        assertNull(find(search.getWindow().getDecorView(), "Azimov Demo Conference", true));
    }
}
