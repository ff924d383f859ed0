/*
 * Shows the map for the current map region and keeps its header, tile overlay and venue pins in
 * step with that region. A refresh sets the header title, lays the region's overlay and restarts a
 * cursor loader, and the loaded cursor becomes map pins. While the fragment is resumed, a download
 * listener rewrites the header with download or unzip progress for the overlay URL held in
 * mTileOverlayUrl, and it does the view work on the UI thread. An OnMapRefresh event on the bus
 * clears that URL and refreshes the map when it names the current region's overlay. The saved
 * state captured in onViewCreated decides whether deep map is attached.
 */
package com.selbero.azimov.fragments;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.MapTileDownloader;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.TopBarUtil;
import com.selbero.azimov.util.Util;

/**
 * The main map fragment/activity.
 */
public class Places_F extends MapExtended_F implements LoaderManager.LoaderCallbacks<Cursor>, VenueFilter_F.VenueFilterSubscriber {

    /**
     * Bus event carrying an overlay URL; onMapRefresh acts on it only when the URL equals the
     * current region's overlay URL.
     */
    public static class OnMapRefresh {
        public String overlayUrl;

        public OnMapRefresh(String overlayUrl) {
            this.overlayUrl = overlayUrl;
        }
    }

    // loaders
    private static final int LOADER_PINS = 1;

    /**
     * Puts overlay progress into the header title. Each callback changes views only inside a
     * Runnable passed to Util.runOnUiThread.
     */
    protected MapTileDownloader.MapOverlayDownloadListener mTileDownloadListener = new MapTileDownloader.MapOverlayDownloadListener() {
        // Highest percentages shown so far, kept for the life of this listener object and not per
        // URL; only a strictly larger value repaints, so repeated or falling reports are skipped.
        int previousDownloadProgress = 0;
        int previousUnzipProgress = 0;

        @Override
        public void onDownloadProgress(String overlayUrl, final int progress) {

            // Reports for any other overlay are ignored, and a null mTileOverlayUrl matches
            // nothing. Example: progress 40 after 35 gives "<subtitle> - <downloading text>
            // (40%)", while a second report of 40 changes nothing.
            if (mTileOverlayUrl != null && mTileOverlayUrl.equals(overlayUrl)) {

                if (progress > previousDownloadProgress) {

                    previousDownloadProgress = progress;

                    Util.runOnUiThread(getActivity(), new Runnable(){
                        @Override
                        public void run() {

                            // show message
                            if (getView() != null) {
                                // getView is checked inside the Runnable because the view can be
                                // gone by the time the posted work runs; a null subtitle (no
                                // regions) leaves the header untouched.
                                String headerTitle = getMapRegionHeaderTitle();
                                if (headerTitle != null) {
                                    TextView headerTitleTV = (TextView)getView().findViewById(R.id.map_header_title);
                                    headerTitleTV.setText(headerTitle + " - " +
                                            Settings.getString("SEMANTICS_map_download_text", R.string.map_overlay_downloading) +
                                            " (" + progress + "%)");
                                }
                            }
                        }
                    });

                }
            }
        }

        @Override
        public void onUpdate(final int inProgress, final int inQueue) {

            Util.runOnUiThread(Places_F.this, new Runnable(){
                @Override
                public void run() {

                    // Zero running plus zero queued means no download work is left, so the plain
                    // header is restored through setMapRegionHeaderTitle; otherwise the generic
                    // downloading text ends in "..." because this callback gives counts, not a
                    // percentage for one URL.
                    if (inProgress +  inQueue == 0) {
                        setMapRegionHeaderTitle(null);
                    } else {
                        TextView headerTitleTV = (TextView)getView().findViewById(R.id.map_header_title);
                        headerTitleTV.setText(getMapRegionHeaderTitle() + " - " +
                                Settings.getString("SEMANTICS_map_download_text", R.string.map_overlay_downloading) +
                                "...");

                    }
                }
            });

        }

        @Override
        public void onUnzipProgress(String overlayUrl, final int progress) {

            // Same URL filter and strictly rising rule as download progress, but with a separate
            // counter and the install text, so unzip percentages start from 0 again after the
            // download reaches its peak.
            if (mTileOverlayUrl != null && mTileOverlayUrl.equals(overlayUrl)) {

                if (progress > previousUnzipProgress) {

                    previousUnzipProgress = progress;

                    Util.runOnUiThread(Places_F.this, new Runnable(){
                        @Override
                        public void run() {

                            // show message
                            String headerTitle = getMapRegionHeaderTitle();
                            if (headerTitle != null && getView() != null) {
                                TextView headerTitleTV = (TextView)getView().findViewById(R.id.map_header_title);
                                headerTitleTV.setText(headerTitle + " - " +
                                        Settings.getString("SEMANTICS_map_install_text",
                                                R.string.map_overlay_initialising) +
                                        " (" + progress + "%)");
                            }
                        }
                    });

                }

            }

        }
    };

    /**
     * Restored state from onViewCreated; non-null means the fragment is being re-created, which
     * stops shouldAttachDeepMap from attaching deep map.
     */
    private Bundle mSavedInstanceState;

    public Places_F() {
        super();
    }

    @Override
    public void onMapFragmentAttached() {

        super.onMapFragmentAttached();

        // Runs only once the map object exists: loads the dataset with no arguments, then clears
        // and redraws. cleanMapAndShow calls displaySplitActionBar too, so it runs twice on this
        // path.
        if (mMap != null) {
            initDataset(null);
            displaySplitActionBar();
            cleanMapAndShow();
        }
    }

    @Override
    protected boolean shouldAttachDeepMap() {
        // True only when DeepMapSettings enables it and the fragment is new rather than restored.
        return DeepMapSettings.getInstance().isEnabled() && mSavedInstanceState == null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Stored before super.onViewCreated so the value is already set for any use during the
        // superclass call.
        mSavedInstanceState = savedInstanceState;

        super.onViewCreated(view, savedInstanceState);

        if (getView() != null) {


            RelativeLayout topBar = (RelativeLayout) getView().findViewById(R.id.rel_top_bar);
            TopBarUtil.styleTopBar(topBar);


            // style icon
            Drawable icon = Theme.DrawableBuilder.with(getApplicationContext()).
                    res(R.drawable.ic_map_selector).build();

            // The map icon is tinted to the top bar text colour so it matches the themed bar
            // styled just above.
            Theme.tintDrawableWithColor(getApplicationContext(), icon, R.color.topbar_textColor);

            ((ImageView) getView().findViewById(R.id.icon)).setImageDrawable(icon);

            TextView txtChangeTV = (TextView) getView().findViewById(R.id.map_header_change);
            txtChangeTV.setTextColor(Theme.GetColor.with(getApplicationContext()).res(R.color.topbar_select_btn_textColor).getColor());

            // change text
            String labelFromDb = Settings.getString("SEMANTICS_mapregion_button_name_multiple_maps");
            // A non-empty label from Settings replaces the layout's own text for the change
            // button; an empty or missing label keeps the default.
            if (!TextUtils.isEmpty(labelFromDb)) {
                txtChangeTV.setText(labelFromDb);
            }

            // change "change" btn visibility
            final boolean isChangeButtonVisible = MapRegion.getCount(getActivity()) > 1;

            // The change button, which opens the maps list, is hidden unless there are at least
            // two map regions. With one region or none it is gone, though its click listener is
            // still set.
            if (!isChangeButtonVisible) {
                txtChangeTV.setVisibility(View.GONE);
            }

            txtChangeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchMapsList();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {

        // The bus registration is owned by the base class (see
        // registerBusProviderOnCreateOnDestroy). Otto throws IllegalArgumentException when the
        // object is not registered, so that case is logged and view teardown still goes on.
        try {
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException e) {
        	Log.e(this, "onDestroyView", e);
        }

        super.onDestroyView();
    }

    @Override
    public boolean registerBusProviderOnCreateOnDestroy() {
        // Returning true has the base class register this fragment on the bus during create and
        // destroy, which @Subscribe handlers such as onMapRefresh need.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added only while resumed, and onPause removes the same instance, so a
        // paused fragment's header gets no progress updates.
        MapTileDownloader.getInstance().addListener(mTileDownloadListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        MapTileDownloader.getInstance().removeListener(mTileDownloadListener);
    }

    @Subscribe
    public void onMapRefresh(OnMapRefresh onMapRefresh) {

        // refresh map if the refreshed overlay is the current one

        if (onMapRefresh.overlayUrl != null &&
                onMapRefresh.overlayUrl.equals(MapRegion.getCurrentOverlayUrl(getActivity()))) {
            // The remembered overlay URL is cleared before refreshMap. Events with a null URL or
            // for another region's overlay are ignored.
            mTileOverlayUrl = null;
            refreshMap();
        }
    }

    @Override
    public void cleanMapAndShow() {
        // The split action bar is shown before the base class clears and redraws the map.
        displaySplitActionBar();
        super.cleanMapAndShow();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // The split action bar is shown again after a configuration change such as rotation.
        displaySplitActionBar();
    }


    @Override
    protected long getMapRegionSerial() {
        // Gives the base class the serial of the region that is current now, read fresh on each
        // call.
        return MapRegion.getCurrentMapRegionSerial(getActivity());
    }

    @Override
    protected void refreshMap(){

        // Does nothing until the map exists. The order is header, then overlay, then pins, and the
        // pin loader reads mMap, so it must not run before this check passes.
        if (mMap != null) {

            String currentOverlayUrl = MapRegion.getCurrentOverlayUrl(getActivity());

            setMapRegionHeaderTitle(currentOverlayUrl);

            // add overlay and pins
            populateOverlay(currentOverlayUrl);
            launchMapPinsLoader();
        }
    }

    /**
     * Header shows the region subtitle, with the install text and "..." added when overlay files
     * are being copied for this packaged region or the overlay is being downloaded, e.g.
     * "<subtitle> - <install text>...". A null or empty subtitle hides the header.
     */
    private void setMapRegionHeaderTitle(String currentOverlayUrl) {

        if (getView() != null) {

            String currentMapRegionNameHeader = getMapRegionHeaderTitle();

            if (!TextUtils.isEmpty(currentMapRegionNameHeader)) {

                // if tile is being managed, add semantic
                if ((PrefsGlobal.getInstance().get("com.selbero.azimov.model.Model.PREF_OVERLAY_FILES_COPYING", false) &&
                        MapRegion.isMapRegionPackaged(getActivity(), currentOverlayUrl)) ||
                        MapTileDownloader.isOverlayBeingDownloaded(currentOverlayUrl)) {
                    currentMapRegionNameHeader += " - " + Settings.getString("SEMANTICS_map_install_text",
                            R.string.map_overlay_initialising) + "...";
                }

                TextView headerTitle = (TextView)getView().findViewById(R.id.map_header_title);
                headerTitle.setVisibility(View.VISIBLE);
                headerTitle.setText(currentMapRegionNameHeader);
                // set theme color
                headerTitle.setTextColor(Theme.GetColor.with(Controller.getInstance()).res(R.color.topbar_textColor).getColor());

            } else {
                TextView headerTitle = (TextView)getView().findViewById(R.id.map_header_title);
                headerTitle.setVisibility(View.GONE);
            }

        }
    }

    private String getMapRegionHeaderTitle() {
        String currentMapRegionNameHeader = null;

        // Null when there are no map regions, which callers treat as no header; otherwise the
        // current region's subtitle.
        if (MapRegion.getCount(getActivity()) > 0) {
            currentMapRegionNameHeader = MapRegion.getCurrentMapRegionNameSubtitle(getActivity());
        }

        return currentMapRegionNameHeader;
    }

    private void populateOverlay(final String currentOverlayUrl) {

        // The overlay is keyed by the current region's serial, read again here rather than passed
        // in, and sent on with the URL.
        long mapRegionSerial = MapRegion.getCurrentMapRegionSerial(getActivity());

        populateOverlayFromMapRegionSerial(currentOverlayUrl, mapRegionSerial);
    }

    private void launchMapPinsLoader() {

        // destroy previous loader
        getLoaderManager().restartLoader(LOADER_PINS, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        SqlCursorLoader loader = null;

        switch (id) {
            // Relies on mMap being non-null, which holds because this loader is only started from
            // refreshMap after its null check.
            case LOADER_PINS:

                // If allowed, retrieve the visible map region, otherwise show all venues

                CameraPosition cameraPosition = mMap.getCameraPosition();
                float zoomLevel = cameraPosition.zoom;
                LatLngBounds latLngBounds = null;

                // With the bounding box setting off, bounds stay null and the loader is asked for
                // venues without a visible-area limit; the zoom is always passed.
                if (Settings.getBoolean("CONFIG_map_enable_bounding_box", false)) {
                    latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                }

                long currentMapRegionSerial = MapRegion.getCurrentMapRegionSerial(getActivity());

                loader = Venue.placesCursorLoader(getActivity(), null, currentMapRegionSerial, zoomLevel, latLngBounds);
                break;
        }

        if (loader == null) {
            loader = null;
        }

        // Any id other than LOADER_PINS returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // The activity indicator is hidden whenever a load finishes, before the pins are drawn.
        hideActivityIndicator();

        switch (cursorLoader.getId()) {

            case LOADER_PINS:
                populateMapPins(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    @Subscribe
    public void onVenueFilterUpdated(final VenueFilterUpdated msg) {
        super.onVenueFilterUpdated(msg);
    }

}
