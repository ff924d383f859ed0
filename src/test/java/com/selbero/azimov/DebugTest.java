package com.selbero.azimov;

import android.support.v4.app.Fragment;

import com.pritelor.core.fragment.Debug_Fragment;
import com.pritelor.core.fragment.ReportBug_Fragment;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The diagnostics panel and its report-bug button (the core data layer's test lists: CoreLayerTest).
 */
public class DebugTest extends AppTestCase {

    @Test
    public void diagnosticsPanelShowsTheEventAndOpensReportBug() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment debug = open(activity, "azimov://guide/xomo_debug");
        assertTrue(String.valueOf(debug), debug instanceof Debug_Fragment);
        String screen = ViewTexts.of(debug.getView());
        assertTrue(screen, screen.contains(PID) && screen.contains("App Version: 1.0.1"));
        Views.withText(debug.getView(), "Report Bug").performClick();
        settle();
        Fragment shown = activity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(shown), shown instanceof ReportBug_Fragment);
    }

    @Test
    public void diagnosticsPanelMarksTheDebugBuildsDatabaseAsStaging() throws Exception {
        DualPanelActivity activity = launch(null);
        String screen = ViewTexts.of(open(activity, "azimov://guide/xomo_debug").getView());
        assertTrue(screen, screen.contains("Schedule DB Version: S "));
    }
}
