package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.util.LongSparseArray;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pritelor.core.service.DeepMapsService;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.fragments.Map_F;
import com.selbero.azimov.fragments.Places_GMap_Activity_Fragment;
import com.selbero.azimov.fragments.VenueCategoryList_Fragment;
import com.selbero.azimov.fragments.VenueList_Fragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Maps and venues: the venue map on the Google Maps stand-in, the venue list and categories, the absent
 * DeepMaps library.
 */
public class MapsTest extends AppTestCase {

    /** The map fragment shown inside the fragment, or null. */
    private static Map_F findMap(Fragment fragment) {
        if (fragment instanceof Map_F) {
            return (Map_F) fragment;
        }
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            Map_F map = child == null ? null : findMap(child);
            if (map != null) {
                return map;
            }
        }
        return null;
    }

    private static GoogleMap googleMap(Map_F mapFragment) throws Exception {
        Field map = Map_F.class.getDeclaredField("mMap");
        map.setAccessible(true);
        return (GoogleMap) map.get(mapFragment);
    }

    /** A device with OpenGL ES 2, and the Google Maps app when asked. */
    private DualPanelActivity openMap(boolean withGoogleMaps) throws Exception {
        FeatureInfo openGl = new FeatureInfo();
        openGl.reqGlEsVersion = 0x20000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(openGl);
        if (withGoogleMaps) {
            PackageInfo maps = new PackageInfo();
            maps.packageName = "com.google.android.apps.maps";
            maps.applicationInfo = new ApplicationInfo();
            maps.applicationInfo.packageName = maps.packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        }
        DualPanelActivity activity = launch(null);
        open(activity, "azimov://guide/map");
        return activity;
    }

    @Test
    public void venueMapShowsTheEventsMapRegion() throws Exception {
        Fragment shown = openMap(true).getFragmentBySide(Side.right);
        assertTrue(String.valueOf(shown), shown instanceof Places_GMap_Activity_Fragment);
        final Map_F map = findMap(shown);
        assertTrue(map != null);
        // the Google map is set up and shows the event's map region
        LatLng target = waitFor(new Callable<LatLng>() {
            @Override
            public LatLng call() throws Exception {
                GoogleMap google = googleMap(map);
                LatLng target = google == null ? null : google.getCameraPosition().target;
                return target != null && Math.abs(target.latitude - 38.7223) < 0.01 ? target : null;
            }
        });
        assertTrue(target != null && Math.abs(target.longitude + 9.1393) < 0.01);
        // at the region's zoom, which lies between its min and max zoom
        settle();
        assertEquals(17f, googleMap(map).getCameraPosition().zoom, 0f);
        // one marker per venue of the region
        Field markers = Map_F.class.getDeclaredField("mMapMarkers");
        markers.setAccessible(true);
        final LongSparseArray<?> venueMarkers = (LongSparseArray<?>) markers.get(map);
        waitFor(() -> venueMarkers.size() >= 3);
        assertEquals(3, venueMarkers.size());
    }

    @Test
    public void withoutGoogleMapsTheMapOffersToInstallIt() throws Exception {
        DualPanelActivity activity = openMap(false);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ViewTexts.of(prompt.getWindow().getDecorView()).contains("Google Maps, which is missing"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.apps.maps", store.getDataString());
    }

    @Test
    public void venueListAndCategories() throws Exception {
        DualPanelActivity activity = launch(null);
        Fragment venues = open(activity, "azimov://guide/venues");
        assertTrue(String.valueOf(venues), venues instanceof VenueList_Fragment);
        assertEquals("Main Hall\nRoom Tejo\nGarden Terrace\n",
                ViewTexts.listed(((ListFragment) venues).getListView(), "name"));
        Fragment categories = open(activity, "azimov://guide/venue_categories");
        assertTrue(String.valueOf(categories), categories instanceof VenueCategoryList_Fragment);
        ListView rows = (ListView) categories.getView().findViewById(R.id.list);
        Views.click(Views.withText(Views.row(rows, "Indoors"), "Indoors"));
        settle();
        Fragment category = activity.getFragmentBySide(Side.right);
        assertEquals("Main Hall\nRoom Tejo\n", ViewTexts.listed(((ListFragment) category).getListView(), "name"));
    }

    @Test
    public void deepMapLinkWithoutTheLibraryKeepsTheScreen() throws Exception {
        DualPanelActivity activity = launch(null);
        assertFalse(DeepMapsService.sharedInstance().isEnabled());
        Fragment before = activity.getFragmentBySide(Side.right);
        assertSame(before, open(activity, "azimov://guide/deepmap"));
    }
}
