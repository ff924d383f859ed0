/*
 * Parses a JSON region description into a name, a north-east/south-west bounding box and two pairs
 * of zoom thresholds, then decides when the map should switch between the Google map and the deep
 * map. All parsing happens once in the constructor, and later calls only read the resulting
 * fields. On the Google map, a switch is wanted when zoom exceeds gMapIn and the point lies inside
 * the box. On the deep map, a switch is wanted when zoom is positive but below deepMapOut.
 */
package com.selbero.azimov.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selbero.azimov.interfaces.InterfaceRegion;
import com.selbero.azimov.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepMapRegion
        implements com.selbero.azimov.interfaces.InterfaceRegion {
    private static final String TAG = DeepMapRegion.class.toString();
  /**
   * Raw JSON kept only so the init methods called from the constructor can read it.
   */
  private JSONObject region;
  private static final String NAME = "name";
  private static final String NE = "ne";
  private static final String SW = "sw";
  private static final String LATITUDE = "latitude";
  private static final String LONGITUDE = "longitude";
  private static final String IN = "in";
  private static final String OUT = "out";
  private static final String SCALE = "android_scale";
  private static final String ZOOM = "zoom";
  private String name;
  private LatLng northEast;
  private LatLng southWest;
  /**
   * Deep-map thresholds come from the "android_scale" object and Google-map thresholds from
   * "zoom"; any that fail to parse stay at 0.
   */
  private float deepMapIn;
  private float deepMapOut;
  private float gMapIn;
  private float gMapOut;

  public DeepMapRegion(JSONObject json) {
    this.region = json;
    initRegion ();
  }

  private void initRegion() {
    this.name = region.optString (NAME);
    initPoints ();
    initScaleRatio ();
  }

  @Override
  public boolean shouldSwitch(MapType mapType, double zoomLevel, LatLng point) {

    // Only the Google-map direction looks at the point; leaving the deep map depends on zoom
    // alone.
    return mapType == MapType.gmap ? shouldSwitchToDeep (zoomLevel, point)
           : shouldSwitchToNormal (zoomLevel);
  }

  @Override
  public float zoomInLevel(MapType mapType) {
    return MapType.gmap == mapType ? gMapIn : deepMapIn;
  }

  @Override
  public float zoomOutLevel(MapType mapType) {
    return MapType.gmap == mapType ? gMapOut : deepMapOut;
  }

  @Override
  public MapType startMap() {
    return MapType.gmap;
  }

  @Override
  public boolean canSwitch() {
    // Switching is always OK
    return true;
  }

  private boolean shouldSwitchToNormal(double zoomLevel) {
    // A zoom of 0 or below never switches back; with deepMapOut 2.0, zoom 1.5 switches and zoom
    // 2.0 does not.
    return zoomLevel > 0 && zoomLevel < this.deepMapOut;
  }

  private boolean shouldSwitchToDeep(double zoom, LatLng tapPoint) {
    boolean switchToDeep = false;
    // The comparison is strict, so a zoom exactly equal to gMapIn stays on the Google map.
    if (zoom > this.gMapIn) {
      switchToDeep = checkGpsCoords (tapPoint);
    }
    return switchToDeep;
  }

  private boolean checkGpsCoords(LatLng point) {
    // LatLngBounds throws IllegalArgumentException when the south-west latitude is above the
    // north-east latitude.
    LatLngBounds latLngBounds = new LatLngBounds(this.southWest, this.northEast);
    return latLngBounds.contains(point);
  }


  private void initScaleRatio() {
    initDeepMapScale ();
    initGMAPScale ();
  }

  private void initGMAPScale() {
    // If "zoom" or either key is missing, the error is logged and any threshold not yet read stays
    // 0. With gMapIn at 0, any positive zoom passes the zoom check.
    try {
      JSONObject scaleJson = region.getJSONObject(ZOOM);

      this.gMapIn  = (float) scaleJson.getDouble (IN);
      this.gMapOut = (float) scaleJson.getDouble (OUT);
    } catch (JSONException e) {
    Log.e (TAG, "initGMAPScale", e);
    }
  }

  private void initDeepMapScale() {

    try {

      JSONObject scaleJson = region.getJSONObject (SCALE);

      this.deepMapIn  = (float) scaleJson.getDouble (IN);
      this.deepMapOut = (float) scaleJson.getDouble (OUT);

    } catch (JSONException e) {

    Log.e (TAG, "initDeepMapScale", e);
    }
  }

  private void initPoints() {
    this.northEast = getPoint (region.optJSONObject (NE));
    this.southWest = getPoint (region.optJSONObject (SW));
  }

  private LatLng getPoint(JSONObject jsonObject) {

    double latitude = 0;
    double longitude = 0;

    // A missing "ne" or "sw" object yields the point (0, 0); a missing key inside an object comes
    // back from optDouble as NaN.
    if (jsonObject != null) {

      latitude = jsonObject.optDouble (LATITUDE);
      longitude = jsonObject.optDouble (LONGITUDE);
    }

    return new LatLng(latitude, longitude);
  }
}
