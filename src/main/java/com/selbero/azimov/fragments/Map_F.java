/*
 * Shows venues as pins on a map hosted in a child map fragment, and keeps the camera within
 * per-region zoom limits stored in preferences. On each resume, setUpMapIfNeeded adds or
 * reconnects the child fragment. Once it reports attachment, the GoogleMap is set up with this
 * class as its camera, drag and info-window listener. populateMapPins turns a cursor or a list of
 * venue serials into markers on background threads, encoding type and serial in each marker's
 * snippet. It keeps the markers in a serial-keyed cache that is changed only on the UI thread.
 * Subclasses supply the region serial and refreshMap, which camera moves trigger.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.map.AzimovSupportMapFragment;
import com.selbero.azimov.map.ShareMarkerUtil;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for gmap fragment.
 */
public abstract class Map_F extends AzimovDialog_F implements
        GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerDragListener,
        GoogleMap.OnInfoWindowClickListener,
        AzimovSupportMapFragment.OnMapFragmentAttachedListener {
    //preference name containing the zoom level for the current location (location.serial)
    public static final String PREF_SAVED_ZOOM_LEVEL = "PREF_SAVED_ZOOM_LEVEL";

    /**
     * Prefix of the preference key for the largest allowed zoom. onCameraChange appends
     * getMapRegionSerial() to it, so each region keeps its own limit.
     */
    public static final String PREF_SAVED_ZOOM_MAX = "PREF_SAVED_ZOOM_MAX";

    /**
     * Prefix of the per-region key for the smallest allowed zoom. The map's own minimum is used
     * when nothing is stored for the region.
     */
    public static final String PREF_SAVED_ZOOM_MIN = "PREF_SAVED_ZOOM_MIN";

    /**
     * Prefix of the per-region key for the centre latitude that the camera returns to when zoomed
     * out below the minimum.
     */
    public static final String PREF_SAVED_LAT = "PREF_SAVED_LAT";

    /**
     * Longitude counterpart of PREF_SAVED_LAT, with the region serial appended the same way.
     */
    public static final String PREF_SAVED_LON = "PREF_SAVED_LON";

    public static final String EXTRA_MAP_REGION_SERIAL = "EXTRA_MAP_REGION_SERIAL";

    /**
     * Null until the child fragment is attached and getMap returns a map, and set back to null in
     * onDestroyView. addMarker checks it before touching the map.
     */
    protected GoogleMap mMap;

    /**
     * Markers currently on the map, keyed by venue serial. addMarker skips a serial already
     * present, so each venue has at most one cached marker, and entries are added and removed only
     * inside UI-thread runnables.
     */
    private LongSparseArray<Marker> mMapMarkers = new LongSparseArray<Marker>(); 

    /**
     * Consumed by showMarkerInfoWindow at the end of the next populateMapPins pass, and reset to
     * -1 even when no marker with that serial exists.
     */
    private long mMarkerInfoWindowToOpenSerial = -1; //if not -1, this will be the next marker for which we're opening the info window 

    /**
     * Whole-number part of the zoom that last triggered refreshMap when there is no bounding box.
     * Starting at -1 makes the first in-range camera change always refresh.
     */
    private int mOldZoomLevel = -1; 

    public static final String EXTRA_IS_DEEP_MAP = "extra_is_deep_map";
    
    public static final String EXTRA_DEEP_MAP_CENTER = "extra_deep_map_center";

    /**
     * Will return the current map region serial
     */
    protected abstract long getMapRegionSerial();

    /**
     * Refresh the content of the map
     */
    protected abstract void refreshMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout provides the R.id.mapfragment_layout container that receives the
        // child map fragment.
        return inflater.inflate(R.layout.fragment_gmap, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; setUpMapIfNeeded does nothing once mMap is set, so the map is
        // configured only once per view.
        initMapFragment();
    }

    /**
     * Protected hook, so a subclass can change how or when the map gets set up.
     */
    protected void initMapFragment() {
        setUpMapIfNeeded();
    }

    /**
     * Sets up the map if it is possible to do so (i.e., OpenGL ES 2 is available and Google Maps
     * is installed) and the map has not already been instantiated. If Google Maps is missing,
     * a dialog offers to install it.
     */
    private void setUpMapIfNeeded() {
        // Without OpenGL ES 2 support nothing happens and mMap stays null, so marker and camera
        // calls that need the map never get one.
        if (mMap==null && Util.isOpenGlV2Ready(getActivity())) {
            if (Util.isGoogleMapsV2Installed(getActivity())) {
                Fragment f = getChildFragmentManager().findFragmentById(R.id.mapfragment_layout);
                // A new child fragment calls back through onMapFragmentAttached once attached,
                // because its map is available only then.
                if (f==null || !(f instanceof AzimovSupportMapFragment)) {
                    AzimovSupportMapFragment mapFragment = new AzimovSupportMapFragment();
                    mapFragment.setMapFragmentAttachedListener(this);
                    getChildFragmentManager().beginTransaction()
                    .add(R.id.mapfragment_layout, mapFragment)
                    .commit();
                } else {
                    // map fragment restored by the child manager: hook it up again
                    ((AzimovSupportMapFragment) f).setMapFragmentAttachedListener(this);
                    // A fragment restored by the child manager is already attached, so the
                    // callback is invoked directly instead of waiting for one that won't come.
                    onMapFragmentAttached();
                }
            }else {
                // Both buttons finish the host activity, so the screen never continues without the
                // maps app.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage("This app won't run without Google Maps, which is missing from your device.");
                alert.setPositiveButton("Get Google Maps", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i =  new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ "com.google.android.apps.maps"));
                        startActivity(i);
                        getActivity().finish();
                    }
                });
                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                final AlertDialog alertDialog = alert.create();
                alertDialog.show();
            }
        }
    }

    @Override 
    public void onMapFragmentAttached() {
        // Looks the fragment up again by container id, so both the new and the restored paths end
        // here.
        Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.mapfragment_layout); 

        if (mapFragment!=null && mapFragment instanceof AzimovSupportMapFragment) {
            AzimovSupportMapFragment socialMapFragment = (AzimovSupportMapFragment)mapFragment; 

            // If this returns null, setUpMap is skipped and mMap stays null, so the next resume
            // tries the setup again.
            mMap = socialMapFragment.getMap(); 

            if (mMap!=null) {
                setUpMap();
            }
        }
    }

    /**
     * Needs mMap set and the fragment view created. It runs once for each map obtained in
     * onMapFragmentAttached.
     */
    protected void setUpMap() {
        ((ViewGroup)getView()).requestTransparentRegion(getView());
        // The map type is read from settings only here, so changing the setting takes effect the
        // next time the map is set up.
        int mapType = Settings.getBoolean("CONFIG_satellite_map_view", false) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL;
        mMap.setMapType(mapType);
        mMap.setOnCameraChangeListener(this);
        mMap.setOnMarkerDragListener(this);
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Fills the contents of the default info-window frame: getInfoWindow returns null, so the map
     * keeps its own frame around the view from getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Set to false after the first asynchronous icon load re-shows a window and never set back
         * to true. Only that first completed download reopens an info window during this adapter's
         * lifetime.
         */
        private boolean currentMarkerInfoWindowIconToUpdate = true;

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        /**
         * Inflated once, when the adapter is created in setUpMap, and reused for every marker's
         * info window.
         */
        private final View mContents = getActivity().getLayoutInflater()
                .inflate(R.layout.marker_info_window, null);

        private void render(final Marker marker, View view) {
            ImageView ivImage = (ImageView) view.findViewById(R.id.marker_info_window_image);
            TextView tvTitle = (TextView) view.findViewById(R.id.marker_info_window_title);
            TextView tvSubtitle = (TextView) view.findViewById(R.id.marker_info_window_subtitle);

            // The marker type decoded from the snippet decides which layout is filled.
            final MarkerObject obj = getMarkerObject(marker);
            if (obj != null && obj.markerType == MarkerObject.TYPE.VENUE) {
                //venue-specific stuff
                final Venue markerVenue = new Venue(obj.markerSerial);

                final String iconUrl = markerVenue.picture_url();

                if (!TextUtils.isEmpty(iconUrl)) {
                    // When the icon is not cached yet, a placeholder is shown and the image loads
                    // in the background. On completion the window is shown again, because the map
                    // draws info-window contents as a snapshot, and the loaded image appears only
                    // after it is re-shown.
                    if (!FileCache.getInstance().fileExists(iconUrl)) {
                        ImageUtil.PopulateImageView.with(getApplicationContext(), ivImage, iconUrl)
                                .placeholder(ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE))
                                .onNewThreadListener(new OnFinishListener() {
                                    @Override
                                    public void onFinish(Boolean success) {
                                        if (currentMarkerInfoWindowIconToUpdate) {
                                            //if we're still waiting for the marker icon
                                            currentMarkerInfoWindowIconToUpdate = false;
                                            marker.showInfoWindow();
                                        }
                                    }
                                }).run();
                    } else {
                        // The cached file is decoded right away. If decoding yields null, the
                        // image view keeps whatever it last showed.
                        Bitmap bmp = ImageUtil.getBitmapFromUrl(getActivity(), iconUrl, null);
                        if (bmp != null) ivImage.setImageBitmap(bmp);
                    }
                } else {
                    ivImage.setImageDrawable(ViewUtil.getPlaceholderDrawable(getApplicationContext(), ViewUtil.PLACEHOLDER_TYPE.VENUE));
                }

                tvTitle.setText(marker.getTitle());
                // The event count takes priority over the venue subtitle. For example, 3 events
                // shows the plural label for 3. With 0 events the subtitle is shown, or the line
                // is hidden when the subtitle is empty.
                int nbEvents = markerVenue.nb_events(getActivity());

                if (nbEvents > 0) {
                    String eventLabelExtension = getResources().getQuantityString(R.plurals.x_events, nbEvents, nbEvents);
                    tvSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setText(eventLabelExtension);
                } else {
                    String subtitle = markerVenue.subtitle();
                    if (!TextUtils.isEmpty(subtitle)) {
                        tvSubtitle.setVisibility(View.VISIBLE);
                        tvSubtitle.setText(subtitle);
                    } else {
                        tvSubtitle.setVisibility(View.GONE);
                    }
                }
            } else if (obj != null && obj.markerType == MarkerObject.TYPE.USER_PIN) {
                // User pins always show the app icon and no subtitle.
                ivImage.setImageDrawable(getResources().getDrawable(R.drawable.app_icon));
                tvTitle.setText(marker.getTitle());
                tvSubtitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Snippets have the form TYPE-serial-icon. For example, "VENUE-42- " splits into three parts,
     * giving a VENUE object with serial 42 and icon " ". Any other number of parts yields null,
     * which callers treat as a marker with no object.
     */
    protected MarkerObject getMarkerObject(Marker marker) {
        String snippet = marker.getSnippet();
        MarkerObject res = null;
        String[] values = snippet.split("-");
        if (values.length == 3) {
            res = new MarkerObject(values[0], values[1], values[2]);
        }
        return res;
    }

    public static class MarkerObject {
        public static enum TYPE { VENUE, USER_PIN }

        public TYPE markerType;

        public long markerSerial;

        public String markerIcon;

        /**
         * An unrecognised type leaves markerType null. A serial that is not a valid int becomes 0.
         */
        MarkerObject(String type, String serial) {
            if (type.equals(TYPE.VENUE.name())) {
                markerType = TYPE.VENUE;
            } else if (type.equals(TYPE.USER_PIN.name())) {
                markerType = TYPE.USER_PIN;
            }
            int parsedSerial = 0;
            try {
                parsedSerial = Integer.parseInt(serial);
            } catch (NumberFormatException e) {
                //ignore
            }
            markerSerial = parsedSerial;
        }

        MarkerObject(String type, String serial, String icon) {
            this(type, serial);
            markerIcon = icon;
        }
    }

    /**
     * The trailing "- " makes the third part a space. String.split drops trailing empty strings,
     * so "VENUE-42-" would give only two parts and getMarkerObject would return null.
     */
    private String makeVenueMarkerSnippet(long serial) {
        return MarkerObject.TYPE.VENUE.name() + "-" + serial + "- ";
    }

    private int getMarkerVenueSerial(Marker marker) {
        int serial = 0;
        try {
            serial = Integer.parseInt(marker.getSnippet());
        } catch (NumberFormatException e) {
            Log.e(this, "getMarkerVenueSerial", e);
        }
        return serial;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        //user has clicked a marker's "balloon"...

        //check if we're dealing with venue or user pin markers
        MarkerObject obj = getMarkerObject(marker);
        // Venue markers open the venue's details, and user-pin markers open the share dialog with
        // the pin's serial. Markers whose snippet doesn't decode are ignored.
        if (obj != null) {
            if (obj.markerType == MarkerObject.TYPE.VENUE) {
                long venueSerial = obj.markerSerial;
                //user has clicked a location's marker
                Venue venueLocation = new Venue(venueSerial);
                venueLocation.openDetails();
            } else if (obj.markerType == MarkerObject.TYPE.USER_PIN) {
                ShareMarkerUtil.showShareMarkerDialog(getActivity(), marker, obj.markerSerial, mMap);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Limits are read per region and default to the map's own range. For example, with a
        // stored min of 10 and max of 16: at zoom 8 the camera animates to the saved centre at 10,
        // at 18 it animates to the current target at 16, and at 12 the refresh path runs.
        float ZOOM_LEVEL = cameraPosition.zoom;

        //check if this map is allowed to be at zoom level < MINIMUM_ALLOWED_ZOOM_LEVEL
        float MINIMUM_ALLOWED_ZOOM_LEVEL = Prefs.getInstance().get(PREF_SAVED_ZOOM_MIN + getMapRegionSerial(), mMap.getMinZoomLevel());
        float MAXIMUM_ALLOWED_ZOOM_LEVEL = Prefs.getInstance().get(PREF_SAVED_ZOOM_MAX + getMapRegionSerial(), mMap.getMaxZoomLevel());

        // Zooming out too far recentres on the region's saved centre, or on the configured GPS
        // position when no centre is saved.
        if (ZOOM_LEVEL < MINIMUM_ALLOWED_ZOOM_LEVEL) {
            //jump to minimum allowed zoom level
            double center_latitude = Prefs.getInstance().get(PREF_SAVED_LAT + getMapRegionSerial(), getDefaultMapCenterLatitude());
            double center_longitude = Prefs.getInstance().get(PREF_SAVED_LON + getMapRegionSerial(), getDefaultMapCenterLongitude());
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center_latitude, center_longitude), MINIMUM_ALLOWED_ZOOM_LEVEL));
        } else if (ZOOM_LEVEL > MAXIMUM_ALLOWED_ZOOM_LEVEL && MINIMUM_ALLOWED_ZOOM_LEVEL <= MAXIMUM_ALLOWED_ZOOM_LEVEL) {
            //jump to maximum allowed zoom level
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, MAXIMUM_ALLOWED_ZOOM_LEVEL));
        } else if (isVisible()&&getView()!=null) {
            //map is visible and zoom level is within allowed range
            if (Settings.getBoolean("CONFIG_map_enable_bounding_box", false)) {
                //there is a bounding box. refresh map data everytime the camera moves
                refreshMap();
            } else {
                //otherwise only refresh the data if the zoom level actually changed
                if (mOldZoomLevel != (int) ZOOM_LEVEL) {
                    // The cast truncates, so moving within one whole level, such as from 12.2 to
                    // 12.8, does not refresh.
                    mOldZoomLevel = (int) ZOOM_LEVEL;
                    refreshMap();
                }
            }
        }
    }

    /**
     * The drag callbacks are required by the listener interface and do nothing here.
     */
    @Override
    public void onMarkerDragStart(Marker marker) { }

    @Override
    public void onMarkerDrag(Marker marker) {}

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    protected float getMapZoom() {
        // This and the two centre getters read the live camera, so they need mMap to be set.
        return mMap.getCameraPosition().zoom;
    }

    protected double getMapCenterLatitude() {
        return mMap.getCameraPosition().target.latitude;
    }

    protected double getMapCenterLongitude() {
        return mMap.getCameraPosition().target.longitude;
    }

    /**
     * Fallback centre used by onCameraChange when the region has no saved centre. It is 0.0 when
     * the setting is absent.
     */
    protected double getDefaultMapCenterLatitude() {
        return Settings.getDouble("INFO_gps_lat", 0.0);
    }

    protected double getDefaultMapCenterLongitude() {
        return Settings.getDouble("INFO_gps_long", 0.0);
    }

    protected float getDefaultMapZoom() {
        return 15f;
    }
    
    @Override
    public void onDestroyView() {
        if (mMap!=null) {
            // Clearing removes every marker from the map, and setting mMap to null lets the next
            // resume set the map up again. It also makes addMarker ignore work still running in
            // the background.
            mMap.clear();
            mMap = null;
        }
        // Emptied as well, so Marker objects from the destroyed map aren't treated as still
        // present.
        clearMarkersCache();
        super.onDestroyView();
    }

    /**
     * Will show pins on map for the venue serials given by the cursor
     * @param cursor a cursor whose column 0 holds the VENUE ID
     */
    protected void populateMapPins(final Cursor cursor) {
        // Column 0 of each row is read as a venue serial. Rows at position CONFIG_map_max_pins
        // (default 150) or beyond are still iterated but skipped. For example, 200 rows with the
        // default yield the serials of rows 0 to 149.
        if (cursor != null) {
            //cursor may be large, so it's better to parse its validity in a background thread before updating the UI
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<Long> venues = new ArrayList<Long>();
                    try {
                        //avoid too much pins on map
                        while (cursor.moveToNext()) {
                            if (cursor.getPosition() < Settings.getInt("CONFIG_map_max_pins", 150)) {
                                venues.add(cursor.getLong(0));
                            }
                        }
                        // Rewinds to before the first row, so the cursor can be iterated again
                        // from the start.
                        cursor.moveToPosition(-1);
                    } catch (Exception e) {
                        // Any read failure drops the whole batch and leaves the existing markers
                        // as they are.
                        return;
                    }

                    // The fragment may have been detached while the thread ran; in that case
                    // nothing is posted.
                    if (getActivity() != null) {
                        Util.runOnUiThread(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                // Hands the serials to the list overload, which does the slower
                                // venue loading on its own thread.
                                populateMapPins(venues);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Reconciles the map with the list. Each serial becomes a Venue and a marker off the UI
     * thread, then markers whose serial is absent from the list are removed. The activity
     * indicator shown here is hidden only at the end of that UI pass.
     */
    protected void populateMapPins(final List<Long> venueSerials) {
        if (venueSerials != null) {
            showActivityIndicator();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Venue lookups and icon loading happen here, off the UI thread.
                    // addVenueToOverlay posts the actual marker insertion.
                    for (Long venueId : venueSerials) {
                        Venue venue = new Venue(venueId);
                        addVenueToOverlay(venue);
                    }

                    // The pruning runs on the UI thread because it reads the marker cache, which
                    // is changed only there.
                    Util.runOnUiThread(Map_F.this, new Runnable() {
                        @Override
                        public void run() {
                            //delete any marker that's on the map but shouldn't be anymore according to the list that was send here
                            ArrayList<Long> markersSerialsToDelete = new ArrayList<Long>();

                            for (int i = 0; i < mMapMarkers.size(); i++) {
                                long markerSerial = mMapMarkers.keyAt(i);
                                // For example, with cached markers 1, 2 and 3 and the list [2, 3,
                                // 4], only marker 1 is removed.
                                if (!venueSerials.contains(markerSerial)) {
                                    //this marker should be deleted!
                                    markersSerialsToDelete.add(markerSerial);
                                }
                            }

                            // Serials are collected first and removed afterwards, because removing
                            // entries while indexing the sparse array would shift the keys being
                            // read.
                            for (Long serial : markersSerialsToDelete) {
                                removeMarker(serial);
                            }

                            // Opens the info window requested through setMarkerInfoWindowToOpen,
                            // now that this pass's markers have been handled.
                            showMarkerInfoWindow();

                            hideActivityIndicator();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Venues without a position or name get no marker. The icon is the venue's own pin URL, or its
     * category's pin when that is empty. The marker may first be added with the default icon and
     * replaced when the listener delivers the bitmap.
     */
    protected void addVenueToOverlay(Venue venue) {
        final Activity activity = getActivity();
        if (activity==null||activity.isFinishing()) {
            return;
        }

        final LatLng latLng = venue.latLng();
        final String venueName = venue.name();
        if (latLng == null || TextUtils.isEmpty(venueName)) {
            return;
        }

        final int venueSerial = venue.serial();

        Bitmap iconBitmap = null;

        final String markerPinUrl = venue.pinPictureUrl();
        final String markerIcon = TextUtils.isEmpty(markerPinUrl) ?
                new VenueCategory(venue.venueCategoryRef()).pinPictureUrl() : markerPinUrl;

        if (!TextUtils.isEmpty(markerIcon)) {
            // Whatever bitmap this returns now, possibly null, is used for the first marker. The
            // listener may supply the bitmap later.
            iconBitmap = ImageUtil.loadBitmapMapMarkerFromUrl(activity, markerIcon, new FileCache.Listener() {
                @Override
                public void resourceLoaded(String resourceUrl, File downloadedFile, String error, boolean wasNewThread) {
                    // Ignores results for other URLs and results that arrive after the fragment is
                    // detached.
                    if (resourceUrl.equals(markerIcon) && getActivity() != null) {
                        //icon was just downloaded, update icon
                        Bitmap iconBitmap = ImageUtil.loadBitmapMapMarkerFromUrl(getActivity(), resourceUrl, null);
                        if (iconBitmap != null) {
                            //remove current marker and re-add it with correct icon
                            removeMarker(venueSerial);
                            prepareAndAddMarker(getActivity(), latLng, venueName, venueSerial, iconBitmap);
                        }
                    }
                }
            });
        }
        // Added with the bitmap at hand. A null bitmap leaves the map's default pin.
        prepareAndAddMarker(activity, latLng, venueName, venueSerial, iconBitmap);
    }

    /**
     * Looks the marker up on the calling thread but removes it from the map and from the cache on
     * the UI thread. Unknown serials are ignored.
     */
    private void removeMarker(final long serial) {
        final Marker marker = mMapMarkers.get(serial);
        if (marker != null) {
            Util.runOnUiThread(getActivity(), new Runnable() {
                @Override
                public void run() {
                    marker.remove();
                    mMapMarkers.remove(serial);
                }
            });
        }
    }

    /**
     * Builds the options on the calling thread and passes insertion to addMarker on the UI thread.
     * The snippet carries the VENUE type and serial that getMarkerObject decodes.
     */
    private void prepareAndAddMarker(Activity activity, LatLng latLng, String venueName,
                                     final long venueSerial, final Bitmap iconBitmap) {
        final MarkerOptions marker = new MarkerOptions()
                .position(latLng)
                .title(venueName)
                .snippet(makeVenueMarkerSnippet(venueSerial));
        if (iconBitmap != null) {
            marker.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
        }
        Util.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                addMarker(venueSerial, marker);
            }
        });
    }

    /**
     * Does nothing after onDestroyView has set mMap to null. It keeps an existing marker for a
     * serial rather than adding a second one.
     */
    private void addMarker(long serial, MarkerOptions options) {
        if (mMap == null) {
            return;
        }
        Marker currentMarker = mMapMarkers.get(serial);
        if (currentMarker == null) {
            //no marker with this serial was added yet
            Marker newMarker = mMap.addMarker(options);
            mMapMarkers.put(serial, newMarker);
        }
    }

    /**
     * Only forgets the cached Marker objects; it does not remove them from the map.
     */
    protected void clearMarkersCache() {
        mMapMarkers.clear();
    }
    
    /**
     * The stored serial's info window opens at the end of the next populateMapPins pass, if a
     * marker for that serial exists by then.
     */
    protected void setMarkerInfoWindowToOpen(long venueSerial) {
        mMarkerInfoWindowToOpenSerial = venueSerial;
    }

    private void showMarkerInfoWindow() {
        if (mMarkerInfoWindowToOpenSerial!=-1) {
            final Marker marker = mMapMarkers.get(mMarkerInfoWindowToOpenSerial);
            if (marker!=null) {
                Util.runOnUiThread(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        marker.showInfoWindow();
                    }
                });
            }
            // The request is dropped even when the marker is absent, so it applies to one pass
            // only.
            mMarkerInfoWindowToOpenSerial = -1;
        }
    }
}
