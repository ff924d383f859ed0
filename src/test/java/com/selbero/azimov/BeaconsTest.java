package com.selbero.azimov;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.CompoundButton;

import com.ralrelix.android.Beacon;
import com.ralrelix.android.BeaconManager;
import com.ralrelix.android.BeaconSighting;
import com.ralrelix.android.Place;
import com.ralrelix.android.PlaceManager;
import com.ralrelix.android.Visit;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.beacons.gimbal.GimbalBeaconsService;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.AroundMe_Fragment;
import com.selbero.azimov.fragments.VenueList_Fragment;
import com.selbero.azimov.pojo.Nav;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selbero.azimov.beacons.BeaconDebug_Fragment;
import com.selbero.azimov.beacons.BeaconVisit;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.info.AlertInfo;
import com.selbero.azimov.model.userData.FootFallTracking;
import com.squareup.otto.Subscribe;

import net.sqlcipher.Cursor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Beacons: the Around Me switch turns beacon monitoring on; the Gimbal stand-in's visits and sightings of the
 * example event's beacons trigger in-app alerts, fill Around Me, and record footfall uploaded to the stand-in.
 */
public class BeaconsTest extends AppTestCase {

    private DualPanelActivity mActivity;
    private ServiceController<BeaconService> mBeacons;
    private ServiceController<GimbalBeaconsService> mGimbal;

    /** Launches the app on a Bluetooth LE device and turns beacons on from the Around Me switch. */
    private Fragment switchBeaconsOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // a device model and Android release the beacon feature supports
        ShadowBuild.setModel("Nexus 5");
        ShadowBuild.setVersionRelease("5.0.1");
        mActivity = launch(null);
        Fragment aroundMe = open(mActivity, "azimov://guide/around_me");
        assertTrue(String.valueOf(aroundMe), aroundMe instanceof AroundMe_Fragment);
        CompoundButton toggle = (CompoundButton) aroundMe.getView().findViewById(R.id.beacon_switch);
        toggle.performClick();
        // Android starts the services the app asks for
        assertEquals(BeaconService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        mBeacons = Robolectric.buildService(BeaconService.class).create();
        mGimbal = Robolectric.buildService(GimbalBeaconsService.class).create();
        return aroundMe;
    }

    @After
    public void stopServices() {
        // the service's state is kept in static fields: the debug screen's clear actions and departures empty it
        BusProvider.post(new BeaconService.OnDebugClearTriggeredActionIds());
        BusProvider.post(new BeaconService.OnDebugClearTriggerTimes());
        for (String major : new String[]{"1001", "1002"}) {
            BusProvider.post(new BeaconService.OnDeparture(new BeaconVisit(major, null, null, 0L)));
        }
        if (mGimbal != null) {
            mGimbal.destroy();
        }
        if (mBeacons != null) {
            mBeacons.destroy();
        }
    }

    private static void arrive(String placeName) throws Exception {
        PlaceManager.getInstance().deliverVisitStart(new Visit(new Place(placeName), System.currentTimeMillis(), 0));
        settle();
    }

    @Test
    public void arrivingAtABeaconShowsItsAlert() throws Exception {
        switchBeaconsOn();
        arrive("Beacon 1001");
        String screen = ViewTexts.of(mActivity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Welcome to the Main Hall"));
    }

    @Test
    public void alertsCancelButtonOpensItsOwnLink() throws Exception {
        mActivity = launch(null);
        Nav alert = new Nav(URI.create("azimov://guide/venue?serial=1"));
        alert.setAlertMessage("Workshops start soon");
        alert.setAlertNav("azimov://guide/venue?serial=1");
        alert.setAlertOk("Go");
        alert.setAlertCancel("All venues");
        alert.setAlertCancelUrl("azimov://guide/venues");
        BusProvider.post(new AlertInfo(alert));
        settle();
        Views.click(Views.withText(mActivity.getWindow().getDecorView(), "All venues"));
        settle();
        Fragment shown = mActivity.getFragmentBySide(Side.right);
        assertTrue(String.valueOf(shown), shown instanceof VenueList_Fragment);
    }

    @Test
    public void anActionAlertsOnceOnly() throws Exception {
        switchBeaconsOn();
        final List<AlertInfo> alerts = new ArrayList<AlertInfo>();
        Object listener = new Object() {
            @Subscribe
            public void onAlert(AlertInfo alert) {
                alerts.add(alert);
            }
        };
        BusProvider.register(listener);
        arrive("Beacon 1001");
        PlaceManager.getInstance().deliverVisitEnd(new Visit(new Place("Beacon 1001"), 0, System.currentTimeMillis()));
        arrive("Beacon 1001");
        BusProvider.unregister(listener);
        assertEquals(1, alerts.size());
        assertEquals("Welcome to the Main Hall", alerts.get(0).getNav().getAlertMessage());
    }

    @Test
    public void aroundMeListsTheVenuesOfBeaconsInRange() throws Exception {
        Fragment aroundMe = switchBeaconsOn();
        arrive("Beacon 1002");
        String screen = ViewTexts.listed(((ListFragment) aroundMe).getListView(), "name");
        assertTrue(screen, screen.contains("Room Tejo"));
        assertFalse(screen, screen.contains("Main Hall"));
    }

    @Test
    public void sightingsOfKnownBeaconsAreRateLimitedAndTrackFootfallUploadedOnReturn() throws Exception {
        switchBeaconsOn();
        final List<BeaconVisit> sightings = new ArrayList<BeaconVisit>();
        Object listener = new Object() {
            @Subscribe
            public void onSighting(BeaconService.OnReceivedSighting event) {
                sightings.add(event.visit);
            }
        };
        BusProvider.register(listener);
        long now = System.currentTimeMillis();
        BeaconManager.deliverSighting(new BeaconSighting(new Beacon("Beacon 9999"), -50, now));
        BeaconManager.deliverSighting(new BeaconSighting(new Beacon("Beacon 1001"), -60, now + 100));
        BeaconManager.deliverSighting(new BeaconSighting(new Beacon("Beacon 1001"), -40, now + 600));
        settle();
        BusProvider.unregister(listener);
        assertEquals(1, sightings.size());
        assertEquals("1001", sightings.get(0).getIdentifier());
        // the dwell position of beacon 1001's footfall action is saved, and uploaded when the app comes back
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FootFallTracking.findBest(0, 60) != null;
            }
        }));
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(mActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(mActivity);
        assertTrue(waitFor(BeaconsTest::footfallUploaded));
    }

    private static Boolean footfallUploaded() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StandInServer")) {
            if (item.msg.equals("POST /indoor/track -> 200")) {
                return true;
            }
        }
        return false;
    }

    private static int footfallRows() {
        Cursor rows = FootFallTracking.getDb().rawQuery("SELECT COUNT(*) FROM FootFallTracking", null);
        rows.moveToFirst();
        int count = rows.getInt(0);
        rows.close();
        return count;
    }

    @Test
    public void footfallTrackedWhileAnUploadIsUnderWayIsKept() throws Exception {
        mActivity = launch(null);
        long now = System.currentTimeMillis();
        new FootFallTracking(38.7223, -9.1393, 0, -60, "1001", now - 60000).save();
        waitFor(() -> footfallRows() == 1 ? true : null);
        // the app comes back and uploads the tracked position; six more are tracked before the reply is applied
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(mActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(mActivity);
        for (int i = 1; i <= 6; i++) {
            new FootFallTracking(38.7223, -9.1393, 0, -60, "1001", now + i * 1000).save();
        }
        for (int i = 0; i < 500 && footfallRows() < 7; i++) {
            Thread.sleep(10); // the saves' own threads; the main looper, which applies the reply, waits
        }
        assertEquals(7, footfallRows());
        assertTrue(waitFor(BeaconsTest::footfallUploaded));
        settle();
        assertEquals(6, footfallRows());
    }

    @Test
    public void beaconDebugScreenFakesAVisitAndClearsTriggeredActions() throws Exception {
        switchBeaconsOn();
        Fragment debug = open(mActivity, "azimov://guide/beacon_debug");
        assertTrue(String.valueOf(debug), debug instanceof BeaconDebug_Fragment);
        View screen = debug.getView();
        ((TextView) screen.findViewById(R.id.tv_beacon_major_id)).setText("1002");
        ((RadioButton) screen.findViewById(R.id.rb_arrival)).setChecked(true);
        screen.findViewById(R.id.bn_trigger_beacon).performClick();
        settle();
        assertTrue(ViewTexts.of(screen), ViewTexts.of(screen).contains("OnArrival:"));
        String triggered = debug.getString(R.string.beacon_debug_triggered_action_ids_header) + "\n";
        assertTrue(ViewTexts.of(screen), ViewTexts.of(screen).contains(triggered + "2\n"));
        Views.withText(screen, debug.getString(R.string.beacon_debug_triggered_action_ids_clear)).performClick();
        settle();
        assertTrue(ViewTexts.of(screen), ViewTexts.of(screen).contains(triggered + "\n"));
    }
}
