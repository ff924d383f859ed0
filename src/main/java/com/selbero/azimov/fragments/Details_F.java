/*
 * Shows a venue's location on a details screen, either as an embedded Google Map or as a deep map
 * view obtained by reflection, and is the base for concrete details fragments. On the Google Map
 * path, createMapView inflates the layout and setupMapView then creates the map with gestures off.
 * A tap grows the map to the scroll view's height and turns gestures on, until the full-screen
 * button shrinks it back. prepareMap fills the shared center and zoom fields from the venue, its
 * map region row and settings, and showMap then moves the camera and adds overlay and markers. On
 * the deep map path, createDeepMapView must run before setupDeepMapView, which registers a ready
 * callback that hides the spinner, selects the venue and wires the click overlay.
 */
package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.MapMode;
import com.selbero.azimov.map.NestedScrollMap;
import com.selbero.azimov.model.MapRegion;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>
 * Generic Details Fragment<br/>
 * <br/>
 * This fragment includes a {@link GoogleMap} or a deep map and is the superclass of the <i>details</i> fragments.
 */
public abstract class Details_F extends GenericMap_F {

  /**
   * Default zoom level of Google Map when the map region gives no zoom level
   */
  public static final int DEFAULT_ZOOM_LEVEL = 15;
  /**
   * Center coordinates; a null value or both being 0.0 counts as invalid in isMapValidLatLon and
   * triggers the fallbacks in prepareMap.
   */
  protected Double mMapCenterLat;
  protected Double mMapCenterLon;
  /**
   * prepareMap replaces a computed zoom of 0 with DEFAULT_ZOOM_LEVEL.
   */
  protected int mMapZoomLevel = DEFAULT_ZOOM_LEVEL;
  /**
   * Region min and max zoom plus their settings offsets, or null when the region column is empty.
   */
  protected Integer mMapZoomMin;
  protected Integer mMapZoomMax;

  /**
   * @return layout {@link View} of Google Map
   */
  protected View createMapView() {
    // The scroll view comes from the activity, not the inflated layout; the tap handler later uses
    // it to size the expanded map and to scroll to it.
    mScrollView = (ScrollView) getActivity().findViewById(R.id.scrollView);
    mMapLayout = (ViewGroup) View.inflate(getActivity(), R.layout.details_map, null);
    mMapView = (NestedScrollMap) mMapLayout.findViewById(R.id.mapView);
    return mMapLayout;
  }

  /**
   * Returned by getMapLayout; isFullScreenMap and hideFullScreenMap return early while it is null.
   */
  protected ViewGroup mMapLayout;
  private NestedScrollMap mMapView;
  private ScrollView mScrollView;
  /**
   * Kept so hideFullScreenMap can reattach it after the tap handler has removed it.
   */
  private GoogleMap.OnMapClickListener onMapClickListener;
  /**
   * Vertical position of the map layout captured at tap time, used as the scroll target.
   */
  private int mapTopPadding;

  /**********************************************************
   * DeepMaps
   */
  protected ViewGroup deepMapLayout;
  /**
   * Shared instance returned by a static getInstance(MapMode) on a class loaded by name; every
   * call on it goes through reflection, and it is cast to View to be placed in the holder.
   */
  private Object deepMapView;
  private FrameLayout detailsMapHolder;
  private TextView txtDirections;
  private View pbSpinner;
  /**
   * Shown while the deep map is small; once the map is ready its click opens a separate deep map
   * fragment.
   */
  private View mDeepMapClickOverlay;

  protected View createDeepMapView() {
    deepMapLayout = (ViewGroup) View.inflate(getActivity(), R.layout.details_deep_map, null);
    mScrollView = (ScrollView) getActivity().findViewById(R.id.scrollView);

    mDeepMapClickOverlay = deepMapLayout.findViewById(R.id.deepMapClickOverlay);
    detailsMapHolder = (FrameLayout) deepMapLayout.findViewById(R.id.deepMapView);
    txtDirections = (TextView)deepMapLayout.findViewById(R.id.txt_directions);
    // The directions text is made visible only when routing is enabled; otherwise it keeps the
    // visibility set in the layout.
    if (DeepMapSettings.getInstance().isRoutingEnable()) {
      txtDirections.setVisibility(View.VISIBLE);
    }
    try {
      // Reflection failures are only printed, so deepMapView then keeps its previous value.
      Class<?> mapViewClass = Class.forName("com.pritelor.deepmaps.MapView");
      Method getInstance = mapViewClass.getMethod("getInstance", MapMode.class);
      deepMapView = getInstance.invoke(null, MapMode.details);

    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    pbSpinner = deepMapLayout.findViewById(R.id.pb_loading);
    if (detailsMapHolder != null) {
      // The instance can already sit in another parent, and addView throws IllegalStateException
      // for a view that still has one, so it is detached first.
      ViewGroup parent = (ViewGroup) ((View) deepMapView).getParent();
      if (parent != null) {
        parent.removeView((View) deepMapView);
      }
      detailsMapHolder.addView((View) deepMapView);
    }

    deepMapLayout.setBackgroundColor(getResources().getColor(R.color.white));

    return deepMapLayout;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * Sets up {@link NestedScrollMap}
   */
  protected void setupMapView() {

    // Initialization is attempted only while mMap is null; a failure is logged and setup
    // continues.
    if (mMap == null) {
      try {
        MapsInitializer.initialize(getActivity());
      } catch (Exception e) {
        Log.e("Details_F", "Map didn't initialize", e);
      }
    }

    // No saved state is passed to the map view; if getMap returns null, none of the setup below
    // runs.
    mMapView.onCreate(null);
    mMap = mMapView.getMap();
    if (mMap != null) {
      setUpMap();

      // Disable map gestures.
      mMap.getUiSettings().setAllGesturesEnabled(false);
      mMap.getUiSettings().setZoomControlsEnabled(false);

      // The button is looked up in getMapLayout, so createMapView must have run before this
      // method.
      final View fullScreenButton = getMapLayout().findViewById(R.id.map_btn_full_screen);
      // When a map is touched, resize and clear listener so that next touch
      // falls through.
      onMapClickListener = new GoogleMap.OnMapClickListener() {

        @Override
        public void onMapClick(LatLng point) {
          // View.getY is unavailable below API 11, so getTop is used there; either value lets the
          // scroll put the map's top at the top of the scroll view.
          if (Build.VERSION.SDK_INT < 11) {
            mapTopPadding = getMapLayout().getTop();
          } else {
            mapTopPadding = (int) getMapLayout().getY();
          }
          // hideFullScreenMap sets this listener again, so each shrink re-arms tap-to-expand.
          mMap.setOnMapClickListener(null);
          // The flag defaults to true; the animated path resizes over 600 ms and scrolls both at
          // the start and the end so the scroll target holds while the height changes.
          if (Settings.getBoolean("CONFIG_details_map_use_animation_resize", true)) {
            ResizeHeightAnimation resizeAnimation =
                new ResizeHeightAnimation(mMapView, mScrollView.getHeight());
            resizeAnimation.setDuration(600);
            resizeAnimation.setAnimationListener(new Animation.AnimationListener() {

              public void onAnimationStart(Animation animation) {
                mScrollView.smoothScrollTo(0, mapTopPadding);
              }

              public void onAnimationRepeat(Animation animation) {}

              public void onAnimationEnd(Animation animation) {
                mScrollView.smoothScrollTo(0, mapTopPadding);
              }
            });
            mMapView.startAnimation(resizeAnimation);
          } else {
            // The new size applies only after layout, so the scroll waits for the size-change
            // runnable, which clears itself so it runs once.
            mMapView.setLayoutParams(new RelativeLayout.LayoutParams(mScrollView.getWidth(), mScrollView.getHeight()));
            mMapView.setOnSizeChangedRunnable(new Runnable() {
              public void run() {
                mScrollView.scrollTo(0, mapTopPadding);
                mMapView.setOnSizeChangedRunnable(null);
              }
            });
          }
          // isFullScreenMap reports full screen by reading this button's visibility, so the button
          // doubles as the state flag.
          mMapView.setScrollEnabled(true);
          mMap.getUiSettings().setAllGesturesEnabled(true);
          mMap.getUiSettings().setZoomControlsEnabled(true);
          fullScreenButton.setVisibility(View.VISIBLE);
        }
      };
      mMap.setOnMapClickListener(onMapClickListener);

      fullScreenButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideFullScreenMap();
        }
      });

      // Order matters: the map view resumes, prepareMap sets the center and zoom and moves the
      // camera, and only then is the subclass hook called.
      mMapView.onResume();
      prepareMap();
      showSmoothMap();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Calls setPanEnabled(boolean) on the deep map by reflection; failures are printed and otherwise
   * ignored.
   */
  private void enableDeepMapPan(boolean enabled) {
    Method setPanEnabled;
    try {
      setPanEnabled = deepMapView.getClass().getMethod("setPanEnabled", boolean.class);
      setPanEnabled.invoke(deepMapView, enabled);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  protected void setupDeepMapView() {
    // With pan off and the overlay shown, taps on the small deep map reach the overlay instead of
    // moving the map; this uses fields set by createDeepMapView.
    enableDeepMapPan(false);
    mDeepMapClickOverlay.setVisibility(View.VISIBLE);

    txtDirections.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Makes the venue's map region the current one, then opens the map fragment starting at
        // the venue's geo id with search enabled.
        long regionSerial = MapRegion.getMapRegionSerialFromVenueSerial(getActivity(), mVenue.serial());
        MapRegion.setCurrentMapRegionSerial(getApplicationContext(), regionSerial);
        Places_GMap_Activity_Fragment mapFrag = new Places_GMap_Activity_Fragment();
        Bundle args = new Bundle();
        args.putInt("start_id", mVenue.getGeoId());
        args.putBoolean("start_search", true);
        mapFrag.setArguments(args);
        Navigation_Activity.addFragment(mapFrag);
      }
    });


    // The full-screen button is wired only outside dialog mode.
    if (!isDialog()) {
      View fullScreenButton = deepMapLayout.findViewById(R.id.map_btn_full_screen);
      fullScreenButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hideFullScreenDeepMap();
        }
      });
    }

    // Set the callback from here
    setReadDelegate();
  }

  /**
   * Builds the overlay's click action, then hands a runnable to the deep map's
   * setReadyDelegateOrRun, so onMapReady is invoked by the deep map rather than directly here.
   */
  private void setReadDelegate() {
    final View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Class.newInstance calls the no-argument constructor; the fragment receives the venue's
          // geo id as geo_id.
          Object basicDeepMapObject = Class.forName("com.pritelor.deepmaps.BasicDeepMapFragment").newInstance();
          Fragment basicDeepMap = (Fragment)basicDeepMapObject;

          Bundle args = new Bundle();
          args.putInt("geo_id", mVenue.getGeoId());
          basicDeepMap.setArguments(args);

          Navigation_Activity.addFragment(basicDeepMap);

        } catch (java.lang.InstantiationException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    };

    try {
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          onMapReady(onClickListener);
        }
      };

      Method setReadyDelegateOrRun = deepMapView.getClass().getMethod("setReadyDelegateOrRun", Runnable.class);
      setReadyDelegateOrRun.invoke(deepMapView, runnable);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }


  /**
   * Hides the spinner and selects the venue; the overlay gets its click action only outside
   * dialogs, so in a dialog it has none.
   */
  private void onMapReady(View.OnClickListener onClickListener) {
    pbSpinner.setVisibility(View.GONE);
    moveToAndSelect();
    if (!isDialog()) {
      mDeepMapClickOverlay.setOnClickListener(onClickListener);
    }
  }

  /**
   * Invokes moveToAndSelect(int) on the deep map with the venue's geo id by reflection; failures
   * are printed.
   */
  private void moveToAndSelect() {
    int geoId = mVenue.getGeoId();
    try {
      Method moveToAndSelect = deepMapView.getClass().getMethod("moveToAndSelect", int.class);
      moveToAndSelect.invoke(deepMapView, geoId);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }

  /**
   * @return True if map is tapped and is full screen, false otherwise
   */
  public boolean isFullScreenMap() {
    // Returns false when the layout or button is missing; otherwise true exactly when the button
    // is visible, which only the tap handler sets.
    ViewGroup mapLayout = getMapLayout();
    if (mapLayout == null) {
      return false;
    }

    View fullScreenButton = mapLayout.findViewById(R.id.map_btn_full_screen);
    if (fullScreenButton == null) {
      return false;
    }

    return (fullScreenButton.getVisibility() == View.VISIBLE);
  }

  /**
   * Reduces map size from full screen to small
   */
  public void hideFullScreenMap() {
    // Reverses the tap handler: hides the button, shrinks the map to details_map_height, turns
    // gestures, zoom controls and scrolling off, and reattaches the tap listener; it expects
    // setupMapView to have created mMap.
    ViewGroup mapLayout = getMapLayout();
    if (mapLayout == null) {
      return;
    }

    View mOverlayImage = mapLayout.findViewById(R.id.map_btn_full_screen);
    mOverlayImage.setVisibility(View.GONE);

    if (Settings.getBoolean("CONFIG_details_map_use_animation_resize", true)) {
      ResizeHeightAnimation resizeAnimation =
          new ResizeHeightAnimation(mMapView, getResources().getDimensionPixelSize(R.dimen.details_map_height));
      resizeAnimation.setDuration(600);
      mMapView.startAnimation(resizeAnimation);
    } else {
      mMapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
          R.dimen.details_map_height)));
    }

    mMap.getUiSettings().setAllGesturesEnabled(false);
    mMap.getUiSettings().setZoomControlsEnabled(false);
    mMapView.setScrollEnabled(false);
    mMap.setOnMapClickListener(onMapClickListener);
  }

  /**
   * Returns false when no deep map layout was created; otherwise restores the small height, hides
   * the button, shows the directions text and overlay, and turns panning off.
   */
  public boolean hideFullScreenDeepMap() {
    if (deepMapLayout == null) {
      return false;
    }

    detailsMapHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources()
        .getDimensionPixelSize(R.dimen.details_map_height)));
    detailsMapHolder.invalidate();

    deepMapLayout.findViewById(R.id.map_btn_full_screen).setVisibility(View.GONE);
    txtDirections.setVisibility(View.VISIBLE);
    mDeepMapClickOverlay.setVisibility(View.VISIBLE);
    enableDeepMapPan(false);

    // Posting delays the selection until the holder has been laid out with its new height, so the
    // venue is centered in the resized view.
    detailsMapHolder.post(new Runnable() {
      @Override
      public void run() {
        moveToAndSelect();
      }
    });
    return true;
  }

  /**
   * Common code for map handling.
   *
   * Takes the center and zoom levels from the venue and its map region, falls back to the default location and zoom,
   * then shows the map.
   */
  protected void prepareMap() {
    // Example: a region zoom of 14 with CONFIG_map_zoom_offset 1 gives 15; venue coordinates of
    // 0,0 fall back to the region center, then to the INFO_gps settings. Without a region row the
    // zoom keeps its current value.
    mMapCenterLat = mVenue.gpsLat();
    mMapCenterLon = mVenue.gpsLong();

    Cursor mapRegionCursor = MapRegion.getMapRegionCursorFromVenueSerial(getActivity(), mVenue.serial());

    if (mapRegionCursor != null) {
      if (mapRegionCursor.moveToFirst()) {

        // Columns are read by their index in the region projection, found by qualified name.
        mMapZoomLevel = mapRegionCursor.getInt(MapRegion.PROJECTION_MAP_REGION_LIST.index(//
            "map_region.zoom_level")) + Settings.getInt("CONFIG_map_zoom_offset", 0);

        // The region center is used only when the venue's own coordinates are invalid.
        if (!isMapValidLatLon()) {
          mMapCenterLat =
              mapRegionCursor.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.gps_lat"));

          mMapCenterLon =
              mapRegionCursor.getDouble(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.gps_long"));

        }

        String zoomMin =
            mapRegionCursor.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.min_zoom"));
        // An empty string gives null; "10" with a min offset of -1 gives 9. A non-numeric string
        // makes parseInt throw NumberFormatException.
        mMapZoomMin =
            TextUtils.isEmpty(zoomMin) ? null : Integer.valueOf(Integer.parseInt(zoomMin)
                + Settings.getInt("CONFIG_map_zoom_min_offset", 0));

        String zoomMax =
            mapRegionCursor.getString(MapRegion.PROJECTION_MAP_REGION_LIST.index("map_region.max_zoom"));
        mMapZoomMax =
            TextUtils.isEmpty(zoomMax) ? null : Integer.valueOf(Integer.parseInt(zoomMax)
                + Settings.getInt("CONFIG_map_zoom_max_offset", 0));
      }

      // The cursor is closed whether or not it had a row.
      mapRegionCursor.close();
    }

    // get default lat/lng if this venue does not have any map nor lat/lng
    if (!isMapValidLatLon()) {
      mMapCenterLat = Settings.getDouble("INFO_gps_lat", 0.0);
      mMapCenterLon = Settings.getDouble("INFO_gps_long", 0.0);
    }

    // For example, a region zoom of 0 with offset 0 becomes the default 15.
    if (mMapZoomLevel == 0) {
      mMapZoomLevel = DEFAULT_ZOOM_LEVEL;
    }

    showMap();
  }

  /**
   * Code related to showing map for fragment extending this class.
   */
  protected void showMap() {
    // Does nothing when the center is invalid or the map is missing; settings defaults of 0.0, 0.0
    // stay invalid, so the camera is not moved.
    if (isMapValidLatLon() && mMap != null) {
      mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mMapCenterLat, mMapCenterLon), mMapZoomLevel));

      String mapOverlayUrl = MapRegion.getOverlayUrlFromVenueSerial(getActivity(), mVenue.serial());
      populateOverlayFromVenueSerial(mapOverlayUrl, mVenue.serial());
      populateVenueMapMarkers();
    }
  }



  @Override
  protected long getMapRegionSerial() {
    // Returns 0 here and refreshMap is empty; subclasses may override both.
    return 0;
  }

  @Override
  protected void refreshMap() {}

  /**
   * Hook returning the Google Map layout; subclasses can override it.
   */
  protected ViewGroup getMapLayout() {
    return mMapLayout;
  }

  /**
   * Empty hook for subclasses, called last in setupMapView.
   */
  protected void showSmoothMap() {}

  /**
   * @return true if lat or long is non 0, else false.
   */
  private boolean isMapValidLatLon() {
    // Exact comparison with zero: (0.0, 12.5) is valid, (0.0, 0.0) is not.
    return (mMapCenterLat != null) && (mMapCenterLon != null)
        && ((mMapCenterLat != 0.0000) || (mMapCenterLon != 0.0000));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Lifecycle calls reach the map view only after createMapView has set it, so deep-map-only
    // fragments skip them.
    if (mMapView != null) {
      mMapView.onResume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (mMapView != null) {
      mMapView.onPause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mMapView != null) {
      mMapView.onDestroy();
    }
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    if (mMapView != null) {
      mMapView.onLowMemory();
    }
  }
  
  /**
   * An animation that resizes a view to a new height
   */
  public class ResizeHeightAnimation extends Animation {
    /**
     * The start height is read in the constructor, so the animation should be created just before
     * it is started.
     */
    final int startHeight;
    final int targetHeight;
    View view;

    public ResizeHeightAnimation(View view, int targetHeight) {
      this.view = view;
      this.targetHeight = targetHeight;
      this.startHeight = view.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // Linear interpolation: start 300, target 1200, interpolated time 0.5 gives 750; each frame
      // writes the height into the layout params and requests layout.
      int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
      view.getLayoutParams().height = newHeight;
      view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
      return true;
    }

  }


}
