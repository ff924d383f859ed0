/*
 * Prepares map data for one venue's detail map. Two loaders fetch the venue's map region and its
 * sub venues, and the results go back through an OnMapDataReadyListener. The region result sets
 * the start center and zoom returned by getMapPosition and getZoomLevel, then signals onDataReady.
 * The sub venue result produces marker options that are passed one by one to onPinReady.
 * setOverlay separately downloads a tile package for the venue's overlay and applies it on the UI
 * thread.
 */
package com.selbero.azimov.controllers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.Controller;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Map_F;
import com.selbero.azimov.interfaces.MapController;
import com.selbero.azimov.interfaces.OnMapDataReadyListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.MapOverlaysUtils;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;
import com.selbero.azimov.util.SupportUtil;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Map controller that shows a venue on a map, together with the pins of its sub venues.
 */
public class DetailMapController implements MapController, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id for the region query. SUBVENUES_CURSOR is the next integer, and both
     * onCreateLoader and onLoadFinished switch on these two ids.
     */
    private static final int REGION_CURSOR = 1235233;

    private static final int SUBVENUES_CURSOR = REGION_CURSOR + 1;

    private Venue mMainVenue;

    /**
     * Venues to pin. When the main venue exists it is the first entry, which onCreateLoader relies
     * on for the sub venue query.
     */
    private List<Venue> mVenues = new ArrayList<Venue>();

    private OnMapDataReadyListener mReadyListener;

    /**
     * Defaults returned until region data is parsed: center (0, 0) and zoom -1.
     */
    private LatLng mStartCenter = new LatLng(0, 0);

    private float mStartZoomLevel = -1;

    private final Context mContext;

    /**
     * The venue is kept only when it is non-null and exist() is true. Otherwise mMainVenue stays
     * null, and initMaps and setOverlay do nothing.
     */
    public DetailMapController(Venue dataObjectVenue, OnMapDataReadyListener readyListener) {
        mContext = Controller.getContext();

        if ((dataObjectVenue != null) && (dataObjectVenue.exist())) {
            mMainVenue = dataObjectVenue;
            mVenues.add(mMainVenue);
        }

        mReadyListener = readyListener;

    }

    @Override
    public LatLng getMapPosition() {
        return mStartCenter;
    }

    @Override
    public float getZoomLevel() {
        return mStartZoomLevel;
    }

    @Override
    public void initMaps(Activity activity) {
        if (mMainVenue != null) {
            // restartLoader drops any earlier results for these ids, so each call reloads both the
            // region and the sub venues.
            SupportUtil.getSupportLoader(activity).restartLoader(REGION_CURSOR, null, this);
            SupportUtil.getSupportLoader(activity).restartLoader(SUBVENUES_CURSOR, null, this);
        }
    }

    /**
     * The tile template is applied whenever it is non-null, regardless of the success flags.
     */
    @Override
    public void setOverlay(final GoogleMap googleMap) {
        if (mMainVenue != null) {

            String overlayUrl = getOverlayUrl();
            MapTileDownloader
                    .downloadTilePackage(mContext, overlayUrl, new OnStringListener() {

                        @Override
                        public void onStringReady(boolean isSuccessful, final String tileTemplate,
                                boolean isPartialSuccess) {
                            if (tileTemplate != null) {
                                // The download callback may arrive off the main thread, so the
                                // overlay is set through Util.runOnUiThread.
                                Util.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        MapOverlaysUtils.setTileOverlay(googleMap, tileTemplate);
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Overlay URL looked up by the main venue's serial; called only when mMainVenue is set.
     */
    private String getOverlayUrl() {
        return MapRegion.getOverlayUrlFromVenueSerial(mContext, mMainVenue.serial());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Unknown ids yield null. The sub venue loader is built from mVenues.get(0), which is the main
     * venue, because initMaps starts loaders only when the constructor stored one.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case REGION_CURSOR:
                SqlQuery selection = new SqlQuery();
                selection.sqlAppend(MapRegion.getMapRegionDataFromSerial(mMainVenue.serial()));
                loader = new SqlCursorLoader(Controller.getInstance(), selection);
                break;
            case SUBVENUES_CURSOR:
                loader = mVenues.get(0).subvenuesCursorLoader(Controller.getContext());
                break;
            default:
                break;
        }
        return loader;
    }

    /**
     * Region data is parsed before onDataReady so the listener reads the new center and zoom. Sub
     * venue results go straight to pin creation.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case REGION_CURSOR:
                parseRegionData(data);
                mReadyListener.onDataReady();
                break;
            case SUBVENUES_CURSOR:
                initPins(data);
                break;
            default:
                break;
        }

    }

    /**
     * Appends one venue per row, taking its id from column 0, to the list that already holds the
     * main venue. It then requests pins for the whole list.
     */
    private void initPins(Cursor data) {
        while (data.moveToNext()) {
            Venue v = new Venue(data.getLong(0));
            mVenues.add(v);
        }
        if (mVenues.isEmpty()) {
            mVenues.add(mMainVenue);
        }
        addPins();
    }

    /**
     * Skips venues without a name or location. A venue with a pin picture URL, its own or its
     * category's, gets a web-loaded icon; the rest get the default marker.
     */
    private void addPins() {
        for (final Venue v : mVenues) {
            String name = v.name();
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            final String markerUrl = getMarkerUrl(v);
            if (v.latLng() == null) {
                continue;
            }
            if (!TextUtils.isEmpty(markerUrl)) {
                loadMarkerFromWeb(markerUrl, v);
            } else {
                addMarker(v, null);
            }
        }
    }

    /**
     * Builds the marker at the venue's position with its name as title and a typed snippet. A null
     * bitmap gives the default icon.
     */
    private void addMarker(final Venue v, @Nullable Bitmap pin) {
        MarkerOptions markerOptions = new MarkerOptions().position(v.latLng()).title(v.name())
                .snippet(makeVenueMarkerSnippet(v.serial()));
        if (pin != null) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(pin));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
        }
        mReadyListener.onPinReady(markerOptions, v.serial());
    }

    /**
     * Snippet of the form TYPE-serial- with a trailing space; for serial 42 it gives "VENUE-42- ".
     */
    private String makeVenueMarkerSnippet(long serial) {
        return Map_F.MarkerObject.TYPE.VENUE.name() + "-" + serial + "- ";
    }

    /**
     * Adds a marker at once with the bitmap returned by the first call, which may be null and then
     * gives the default icon. When the loader later reports a file for the same URL, the bitmap is
     * read again and a second marker is passed for the same venue. The listener can therefore
     * receive two pins for one serial.
     */
    private void loadMarkerFromWeb(final String markerUrl, final Venue v) {
        Bitmap markerFromWeb = ImageUtil.loadBitmapMapMarkerFromUrl(mContext, markerUrl,
                new FileCache.Listener() {

                    @Override
                    public void resourceLoaded(String urlLoaded, File fileDownloaded,
                            String errorMessage, boolean partialSuccess) {

                        if (urlLoaded.equals(markerUrl)) {
                            Bitmap pin = ImageUtil.loadBitmapMapMarkerFromUrl(mContext, urlLoaded,
                                    null);
                            addMarker(v, pin);
                        }

                    }
                });
        addMarker(v, markerFromWeb);
    }

    /**
     * Prefers the venue's own pin picture and falls back to its category's. An empty result means
     * the default marker.
     */
    private String getMarkerUrl(Venue v) {
        String pinPhotoUrl = v.pinPictureUrl();
        if (TextUtils.isEmpty(pinPhotoUrl)) {
            VenueCategory category = new VenueCategory(v.venueCategoryRef());
            pinPhotoUrl = category.pinPictureUrl();
        }
        return pinPhotoUrl;

    }

    /**
     * The center comes from the venue's location, or from cursor columns 3 and 4 when it has none.
     * The zoom is column 5 plus the CONFIG_map_zoom_offset setting; for example, 14 plus an offset
     * of 2 gives 16. With an empty cursor the zoom stays -1 and the center is the venue's
     * location, which may be null.
     */
    private void parseRegionData(Cursor data) {
        mStartCenter = mMainVenue.latLng();
        if (data.moveToFirst()) {
            // If the venue doesn't have lat/lng, use the region center:
            if (mStartCenter == null) {
                mStartCenter = new LatLng(data.getDouble(3), data.getDouble(4));
            }
            mStartZoomLevel = data.getFloat(5)
                    + Settings.getInt("CONFIG_map_zoom_offset", 0);
        }
    }
}
