package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;

/**
 * A {@link Map_F} with the map region features: a top bar with the region name and a button
 * to change region, the tiled floor-plan overlay of the region (downloaded when missing),
 * the region's center and zoom limits, and an optional deep map.
 */
public abstract class MapExtended_F extends Map_F {

    private static final String TAG = MapExtended_F.class.getSimpleName();

    /**
     * Url of the tiles package shown as overlay, null if none
     */
    protected String mTileOverlayUrl;

    private TileOverlay mTileOverlay;

    private TileOverlay mBackgroundOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_extended, container, false);
    }

    @Override
    public void onMapFragmentAttached() {
        super.onMapFragmentAttached();

        if (shouldAttachDeepMap()) {
            ReplaceInfoUtil.post(new Nav(Nav.PATH_DEEP_MAP));
        }
    }

    /**
     * @return true when the deep (indoor) map should be opened over this map
     */
    protected boolean shouldAttachDeepMap() {
        return false;
    }

    /**
     * @return true when the back key first goes back inside this map
     */
    protected boolean hasBackPress() {
        return true;
    }

    @Override
    public boolean onBackPress() {
        if (hasBackPress() && getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return super.onBackPress();
    }

    /**
     * Shows the top bar (region name and change button) when there are map regions
     */
    protected void displaySplitActionBar() {
        if (getView() != null) {
            View topBar = getView().findViewById(R.id.rel_top_bar);
            if (topBar != null) {
                topBar.setVisibility(MapRegion.getCount(getActivity()) > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Removes everything from the map, then centers it on the region and shows its content again
     */
    public void cleanMapAndShow() {
        if (mMap == null) {
            return;
        }
        mMap.clear();
        clearMarkersCache();
        mTileOverlay = null;
        mBackgroundOverlay = null;
        mTileOverlayUrl = null;

        setMapCenterAndZoom();
        refreshMap();
    }

    /**
     * Opens the list of map regions to choose another one
     */
    protected void launchMapsList() {
        MapRegionsList_F mapsList = new MapRegionsList_F();
        mapsList.show(getChildFragmentManager(), MapRegionsList_F.class.getSimpleName());
    }

    public void onVenueFilterUpdated(VenueFilter_F.VenueFilterSubscriber.VenueFilterUpdated venueFilterUpdated) {
        refreshMap();
    }

    /**
     * Moves the camera to the center and zoom of the map region (saved zoom limits are used
     * by {@link Map_F#onCameraChange}), or to the default position
     */
    protected void setMapCenterAndZoom() {
        if (mMap == null) {
            return;
        }

        long mapRegionSerial = getMapRegionSerial();
        double lat = getDefaultMapCenterLatitude();
        double lng = getDefaultMapCenterLongitude();
        float zoom = getDefaultMapZoom();

        Cursor cursor = MapRegion.getMapRegionCursor(getActivity(), mapRegionSerial);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(MapRegion.GPS_LAT_INDEX) && !cursor.isNull(MapRegion.GPS_LNG_INDEX)) {
                    lat = cursor.getDouble(MapRegion.GPS_LAT_INDEX);
                    lng = cursor.getDouble(MapRegion.GPS_LNG_INDEX);
                }
                if (!cursor.isNull(MapRegion.GPS_ZOOM_LEVEL)) {
                    zoom = cursor.getFloat(MapRegion.GPS_ZOOM_LEVEL);
                }
                if (!cursor.isNull(MapRegion.GPS_ZOOM_MIN)) {
                    Prefs.getInstance().put(PREF_SAVED_ZOOM_MIN + mapRegionSerial, cursor.getFloat(MapRegion.GPS_ZOOM_MIN));
                }
                if (!cursor.isNull(MapRegion.GPS_ZOOM_MAX)) {
                    Prefs.getInstance().put(PREF_SAVED_ZOOM_MAX + mapRegionSerial, cursor.getFloat(MapRegion.GPS_ZOOM_MAX));
                }
            }
            cursor.close();
        }

        Prefs.getInstance().put(PREF_SAVED_LAT + mapRegionSerial, lat);
        Prefs.getInstance().put(PREF_SAVED_LON + mapRegionSerial, lng);
        Prefs.getInstance().put(PREF_SAVED_ZOOM_LEVEL + mapRegionSerial, zoom);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }

    /**
     * Shows the tiles of overlayUrl over the map, downloading them first if needed
     *
     * @param overlayUrl      url of the tiles package, may be empty
     * @param mapRegionSerial the map region of the overlay
     */
    protected void populateOverlayFromMapRegionSerial(final String overlayUrl, long mapRegionSerial) {
        if (mMap == null || TextUtils.equals(overlayUrl, mTileOverlayUrl)) {
            return;
        }

        removeOverlays();
        mTileOverlayUrl = overlayUrl;

        if (MapRegion.isMapRegionInOcean(getActivity(), mapRegionSerial)) {
            // the region has no world map under it
            mBackgroundOverlay = MapOverlaysUtils.setTileOverlayBackground(mMap);
        }

        if (TextUtils.isEmpty(overlayUrl)) {
            return;
        }

        MapTileDownloader.downloadTilePackage(getApplicationContext(), overlayUrl, new OnStringListener() {
            @Override
            public void onStringReady(final boolean success, final String tilesFolder, boolean onNewThread) {
                Util.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!success || TextUtils.isEmpty(tilesFolder)) {
                            Log.e(TAG, "tiles not available for " + overlayUrl);
                            return;
                        }
                        // still the overlay to show?
                        if (mMap != null && getView() != null && TextUtils.equals(overlayUrl, mTileOverlayUrl)) {
                            if (mTileOverlay != null) {
                                mTileOverlay.remove();
                            }
                            mTileOverlay = MapOverlaysUtils.setTileOverlay(mMap, tilesFolder);
                        }
                    }
                });
            }
        });
    }

    private void removeOverlays() {
        if (mTileOverlay != null) {
            mTileOverlay.remove();
            mTileOverlay = null;
        }
        if (mBackgroundOverlay != null) {
            mBackgroundOverlay.remove();
            mBackgroundOverlay = null;
        }
    }
}
