package com.selbero.azimov;

import android.support.v4.app.Fragment;

import com.pritelor.core.fragment.Debug_Fragment;
import com.pritelor.core.fragment.ReportBug_Fragment;
import com.pritelor.core.fragment.TestFavorites_Fragment;
import com.pritelor.core.fragment.TestSchedule_Fragment;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Debug screens: the diagnostics panel and its report-bug button, the core data layer's test lists.
 */
public class DebugTest extends AppTestCase {

    @Test
    public void diagnosticsPanelShowsTheEventAndOpensReportBug() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment debug = open(activity, "azimov://guide/xomo_debug");
        assertTrue(String.valueOf(debug), debug instanceof Debug_Fragment);
        String screen = ViewTexts.of(debug.getView());
        assertTrue(screen, screen.contains(PID));
        ViewTexts.find(debug.getView(), "Report Bug").performClick();
        settle();
        Fragment shown = activity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(shown), shown instanceof ReportBug_Fragment);
    }

    @Test
    public void coreDataLayerTestListsOpen() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment schedule = open(activity, "azimov://guide/test_schedule");
        assertTrue(String.valueOf(schedule), schedule instanceof TestSchedule_Fragment);
        Fragment favorites = open(activity, "azimov://guide/test_favorites");
        assertTrue(String.valueOf(favorites), favorites instanceof TestFavorites_Fragment);
    }
}
