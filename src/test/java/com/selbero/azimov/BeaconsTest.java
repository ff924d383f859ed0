package com.selbero.azimov;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.CompoundButton;

import com.ralrelix.android.Beacon;
import com.ralrelix.android.BeaconManager;
import com.ralrelix.android.BeaconSighting;
import com.ralrelix.android.Place;
import com.ralrelix.android.PlaceManager;
import com.ralrelix.android.Visit;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.beacons.gimbal.GimbalBeaconsService;
import com.selbero.azimov.fragments.AroundMe_Fragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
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
        System.out.println("PROBE feature=" + BeaconService.isFeatureEnabled() + " user=" + BeaconService.isUserEnabled() + " bt=" + com.selbero.azimov.util.Util.isBluetoothEnabled() + " checked=" + toggle.isChecked());
        // Android starts the services the app asks for
        assertEquals(BeaconService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        mBeacons = Robolectric.buildService(BeaconService.class).create();
        mGimbal = Robolectric.buildService(GimbalBeaconsService.class).create();
        return aroundMe;
    }

    @After
    public void stopServices() {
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        switchBeaconsOn();
        arrive("Beacon 1001");
        String screen = ViewTexts.of(mActivity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Welcome to the Main Hall"));
    }
}
