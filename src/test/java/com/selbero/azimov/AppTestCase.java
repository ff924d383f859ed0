package com.selbero.azimov;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.pojo.Nav;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its launcher does, on the example event served by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String PID = "azimov_demo";
    public static final int PORT = 8089;

    protected StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = serve(new File("examples/event"));
        // the device has room for the event data
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The app's process ends: singletons holding the test's Application (its preferences, receivers) go with it. */
    @After
    public void endProcess() throws Exception {
        for (Class<?> singleton : new Class<?>[]{com.selbero.azimov.model.PrefsGlobal.class, com.selbero.azimov.model.Prefs.class,
                com.selbero.azimov.model.PrefsCache.class, com.pritelor.core.service.NetworkService.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // the user database and the event database opened for the test's event close with it
        java.lang.reflect.Field userData = com.selbero.azimov.model.userData.UserData.class.getDeclaredField("sInstance");
        userData.setAccessible(true);
        if (userData.get(null) != null) {
            ((com.selbero.azimov.model.userData.UserData) userData.get(null)).close();
            userData.set(null, null);
        }
        java.lang.reflect.Field eventDb = com.selbero.azimov.model.Database.class.getDeclaredField("DB");
        eventDb.setAccessible(true);
        if (eventDb.get(null) != null) {
            ((com.selbero.azimov.util.SqliteDB) eventDb.get(null)).close();
        }
        // the bus forgets the test's subscribers (controllers of activities a test left open)
        for (String map : new String[]{"handlersByType", "producersByType"}) {
            java.lang.reflect.Field handlers = com.squareup.otto.Bus.class.getDeclaredField(map);
            handlers.setAccessible(true);
            ((java.util.Map<?, ?>) handlers.get(com.selbero.azimov.model.otto.BusProvider.getInstance())).clear();
        }
    }

    /** Serves the data folder on PORT, waiting while another test run holds the port. */
    public static StandInServer serve(File dataFolder) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return StandInServer.start(dataFolder, PORT);
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Runs the main looper, letting the app's background threads report, until the condition holds. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Lets queued work and short background tasks finish. */
    public static void settle() throws Exception {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent waitForStartedActivity() throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        });
    }

    /**
     * Starts Loader on the event picked in the picker and returns the main screen it opens.
     *
     * @param launchIntent the launcher intent, with an app link or a notification's extras, or null
     */
    protected DualPanelActivity launch(Intent launchIntent) throws Exception {
        Model.setPid(PID);
        // the event was chosen on this version of the app
        com.selbero.azimov.model.Database.saveNewVersion();
        Robolectric.buildActivity(Loader.class, launchIntent).setup();
        Intent main = waitForStartedActivity();
        mMain = Robolectric.buildActivity(DualPanelActivity.class, main).setup();
        settle();
        return mMain.get();
    }

    private org.robolectric.android.controller.ActivityController<DualPanelActivity> mMain;

    /** The main activity ends with the test, leaving the bus and the controllers it registered. */
    @After
    public void closeMain() {
        if (mMain != null && !mMain.get().isDestroyed()) {
            mMain.pause().stop().destroy();
        }
    }

    /** Opens the app URL's screen in the main activity, as a menu row or a link does. */
    protected Fragment open(DualPanelActivity activity, String url) throws Exception {
        Controller.sharedInstance().handleNav(new Nav(android.net.Uri.parse(url)));
        settle();
        return activity.getFragmentBySide(Side.right);
    }
}
