package com.selbero.azimov;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.EventCategoryList_Fragment;
import com.selbero.azimov.fragments.EventList_Activity_Fragment;
import com.selbero.azimov.fragments.ScheduleFilter_F;
import com.selbero.azimov.fragments.Schedule_Pager_Fragment;
import com.selbero.azimov.view.DaySlidingTabStrip;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The schedule by day with its filter drawer, and the event lists A-Z and by category.
 */
public class ScheduleTest extends AppTestCase {

    @Test
    public void scheduleShowsOneTabPerDayAndThatDaysSessions() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/schedule");
        assertTrue(String.valueOf(shown), shown instanceof Schedule_Pager_Fragment);
        DaySlidingTabStrip days = Views.ofClass(shown.getView(), DaySlidingTabStrip.class);
        assertNotNull(Views.withText(days, "MON 15"));
        assertNotNull(Views.withText(days, "WED 17"));
        ViewPager pager = Views.ofClass(shown.getView(), ViewPager.class);
        ListView firstDay = (ListView) pager.getChildAt(0);
        assertNotNull(Views.row(firstDay, "Opening keynote"));
        assertNotNull(Views.row(firstDay, "Compiler workshop"));
    }

    @Test
    public void scheduleFiltersOpenInTheRightDrawerWithTheCategories() throws Exception {
        DualPanelActivity activity = launch(null);
        open(activity, "azimov://guide/schedule");
        Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer);
        assertTrue(String.valueOf(drawer), drawer instanceof ScheduleFilter_F);
        assertNotNull(Views.withText(drawer.getView(), "Workshops"));
    }

    @Test
    public void eventListRowOpensTheSessionsDetails() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/events_az");
        assertTrue(String.valueOf(shown), shown instanceof EventList_Activity_Fragment);
        ListView list = Views.ofClass(shown.getView(), ListView.class);
        Views.click(Views.withText(Views.row(list, "Sunset reception"), "Sunset reception"));
        settle();
        Fragment details = activity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(details), details instanceof DetailsView_Fragment);
        assertNotNull(Views.withText(details.getView(), "Sunset reception"));
    }

    @Test
    public void eventCategoriesListTheCategoriesAndOpenTheirEvents() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment shown = open(activity, "azimov://guide/event_categories");
        assertTrue(String.valueOf(shown), shown instanceof EventCategoryList_Fragment);
        ListView list = Views.ofClass(shown.getView(), ListView.class);
        Views.click(Views.withText(Views.row(list, "Workshops"), "Workshops"));
        settle();
        Fragment events = activity.getFragmentBySide(Side.right);
        ListView eventList = Views.ofClass(events.getView(), ListView.class);
        assertNotNull(Views.row(eventList, "Trajectories by hand"));
        assertEquals(null, Views.row(eventList, "Sunset reception"));
    }

    @Test
    public void categoryChosenInTheFiltersNarrowsTheSchedule() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment schedule = open(activity, "azimov://guide/schedule");
        Fragment drawer = activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer);
        ListView filters = Views.ofClass(drawer.getView(), ListView.class);
        try {
            Views.click(Views.withText(Views.row(filters, "Workshops"), "Workshops"));
            settle();
            ListView firstDay = (ListView) Views.ofClass(schedule.getView(), ViewPager.class).getChildAt(0);
            assertNotNull(Views.row(firstDay, "Compiler workshop"));
            assertEquals(null, Views.row(firstDay, "Opening keynote"));
        } finally {
            ScheduleFilter_F.getScheduleFilters().removeCategoryFilter(2);
        }
    }
}
