package com.selbero.azimov;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Loader downloads the chosen event's database from the stand-in server and opens the main
 * screen, whose side menu comes from the database's navigation table.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = StandInServer.start(new File("examples/event"), 8089);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Runs the main looper until an activity is started, as the app's background threads report. */
    static Intent waitForStartedActivity() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void loaderDownloadsTheEventAndShowsTheMenu() throws Exception {
        // the device's free space, and the event picked in the multi-event picker
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        Model.setPid("azimov_demo");

        Activity loader = Robolectric.buildActivity(Loader.class).setup().get();
        Intent main = waitForStartedActivity();
        assertNotNull(main);
        assertEquals(DualPanelActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(loader.isFinishing());

        DualPanelActivity activity = Robolectric.buildActivity(DualPanelActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.navigation_items_layout);
        assertTrue(menu.getChildCount() > 0);
    }
}
