package com.selbero.azimov;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pritelor.core.fragment.TestFavorites_Fragment;
import com.pritelor.core.fragment.TestSchedule_Fragment;
import com.pritelor.core.model.EventbaseDB;
import com.selbero.azimov.model.Database;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The com.pritelor.core layer on the event database: its schedule list (Schedule.helper().listForFilters), a row's
 * star going through the Auth/Authority action queue, and the favorites list that shows the starred event.
 * The core's own updater (EventbaseDBUpdater) fetches from the Eventbase host, which can't be had and which the
 * core skips under tests, so the test puts the database the app downloaded where the updater stores revision 0.
 */
public class CoreLayerTest extends AppTestCase {

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void starredScheduleRowShowsInTheCoreFavorites() throws Exception {
        DualPanelActivity activity = launch(null);
        Context context = RuntimeEnvironment.getApplication();
        File revision0 = EventbaseDB.pathForTypePidAndRevision(context, EventbaseDB.Type.SCHEDULE, PID, 0);
        Files.copy(Database.getDatabasePathFile(context).toPath(), revision0.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertTrue(com.pritelor.core.model.Model.sharedInstance().selectPid(PID));

        Fragment schedule = open(activity, "azimov://guide/test_schedule");
        assertTrue(String.valueOf(schedule), schedule instanceof TestSchedule_Fragment);
        ListView list = findList(schedule.getView());
        assertEquals(Database.getDB().getString("SELECT count(*) FROM event"), String.valueOf(list.getAdapter().getCount()));
        View row = list.getAdapter().getView(0, null, list);
        assertNotNull(Views.withText(row, "Opening keynote"));
        row.findViewById(R.id.favorite).performClick();
        settle();

        Fragment favorites = open(activity, "azimov://guide/test_favorites");
        assertTrue(String.valueOf(favorites), favorites instanceof TestFavorites_Fragment);
        assertEquals(1, findList(favorites.getView()).getAdapter().getCount());
        assertEquals(list.getAdapter().getItem(0), findList(favorites.getView()).getAdapter().getItem(0));
    }
}
