package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.RectF;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.LocationService;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Static helpers for coordinates, bounding boxes and locale-dependent distance formatting.
 */
public final class LocationUtil {

	/**
	 * LocationService that is used for retrieving location and checking if a
	 * location is available. The location will be stale based on the settings!!
	 * 
	 * This is used for non-highly-accuracte location use cases, or as an intial
	 * view of location if another service requires elaborate setup.
	 */
	@Deprecated
	public static LocationService LOCATION_SERVICE;

	/**
	 * Returns true if a location is available, the location is stale based on
	 * the settings!!
	 */
	public static boolean has_location()
	{
		return LOCATION_SERVICE.has_location();
	}

	/**
	 * Returns the location, the location is stale based on the settings!!
	 */
	public static Location location()
	{
		return LOCATION_SERVICE.location();
	}

	/**
	 * Feet per meter, so 1 m is about 3.28 ft.
	 */
	public static final double FEET_METERS_RATIO = 3.28083990;
	/**
	 * Meters per mile, so a tenth of a mile is 160.9344 m.
	 */
	public static final double MILES_METERS_RATIO = 1609.344; // Meters

	/**
	 * calculate earth radius for a given latitude radianLat
	 * 
	 * @param radianLat
	 * @return double
	 */
	public static double WGS84EarthRadius(double radianLat) {

		double a = WGS84_MAJOR; // Radius at equator in m: WGS 84

		double b = WGS84_MINOR; // Radius at poles: WGS 84

		double an = a * b * Math.cos(radianLat);

		double bn = a * b * Math.sin(radianLat);

		double ad = a * Math.cos(radianLat);
		double bd = a * Math.sin(radianLat);

		return Math.sqrt((an * an + bn * bn) / (ad * ad + bd * bd));
	}

	public static final double WGS84_MAJOR = 6378137;
	public static final double WGS84_MINOR = 6356752.3;

	/**
	 * calculates the boundingbox where sw = bottomleft and ne= topright top
	 * right is RectF.bottom lefttop is RectF.top rigth is RectF.right leftis
	 * RectF.left the bounding box is calculated without the panning or zoom
	 * level.
	 * 
	 * @return RectF
	 */
	public static RectF boundingBoxFromMapView(int PanLatitudeE6,
			int PanLongitudeE6, int SpanLatitudeE6, int SpanLongitudeE6,
			float annoticaMarginRatio) {
		float bottom = (float) ((PanLatitudeE6 - SpanLatitudeE6
				/ annoticaMarginRatio) / 1e6);
		float top = (float) ((PanLatitudeE6 + SpanLatitudeE6
				/ annoticaMarginRatio) / 1e6);
		float right = (float) ((PanLongitudeE6 + SpanLongitudeE6
				/ annoticaMarginRatio) / 1e6);
		float left = (float) ((PanLongitudeE6 - SpanLongitudeE6
				/ annoticaMarginRatio) / 1e6);
		RectF rect = new RectF();
		// Edges are ordered with min and max, so top is always the larger latitude and right the
		// larger longitude, whatever the signs.
		rect.bottom = bottom < top ? bottom : top;
		rect.top = bottom < top ? top : bottom;
		rect.left = left < right ? left : right;
		rect.right = left < right ? right : left;
		return rect;

	}

	/**
	 * calculates the boundingbox where sw = bottomleft and ne= topright top
	 * right is RectF.bottom lefttop is RectF.top rigth is RectF.right leftis
	 * RectF.left
	 * 
	 * @param centerPoint
	 * @param radiusKM
	 * @return RectF
	 */
	public static RectF boundingBoxForLocation(Location centerPoint,
			double radiusKM) {

		double latRadian = Math.toRadians(centerPoint.getLatitude());

		double longRadian = Math.toRadians(centerPoint.getLongitude());

		double radiusInMeters = radiusKM * 1000.0;

		double earthRadius = WGS84EarthRadius(latRadian);

		// Radius of the circle of latitude through the center point
		double parallelRadius = earthRadius * Math.cos(latRadian);

		RectF bbox = new RectF();

		// In this method top receives the smaller latitude and bottom the larger one. Callers must
		// read the edges accordingly.
		bbox.top = (float) Math.toDegrees(latRadian - radiusInMeters / earthRadius);
		bbox.bottom = (float) Math.toDegrees(radiusInMeters / earthRadius + latRadian);
		bbox.left = (float) Math.toDegrees(longRadian - radiusInMeters / parallelRadius);
		bbox.right = (float) Math.toDegrees(radiusInMeters / parallelRadius + longRadian);

		return bbox;

	}

	public static RectF boundingBoxForLocation2(Location centerPoint,
			float radiusKm) {

		// This uses a fixed spherical radius. For example, 10 km gives about 0.09 degrees of
		// latitude, and about 0.18 degrees of longitude at 60 degrees latitude. Here top is the
		// larger latitude.
		double EarthRadiusKm = 6367.5;

		RectF bbox = new RectF();

		bbox.left = (float) (centerPoint.getLongitude() - Math.toDegrees(radiusKm/EarthRadiusKm/Math.cos(Math.toRadians(centerPoint.getLatitude()))));
		
		bbox.right = (float) (centerPoint.getLongitude() + Math.toDegrees(radiusKm/EarthRadiusKm/Math.cos(Math.toRadians(centerPoint.getLatitude()))));
		
		bbox.top = (float) (centerPoint.getLatitude() + Math.toDegrees(radiusKm/EarthRadiusKm));
		
		bbox.bottom = (float) ( centerPoint.getLatitude() - Math.toDegrees(radiusKm/EarthRadiusKm));
	
		return bbox;
		
	}
	// ----------------------------------------------------------------
	// Utility functions for distances
	// ----------------------------------------------------------------

	public static String distance(final Context context, final Location coordinates)
	{
		String result = "";

		return result;
	}

	/**
	 * Gets the center point of the festival from settings.
	 */
	public static LatLng getFestivalCenter() {

		// -1.0 marks an unset value, so a stored coordinate of exactly -1 also yields null.
		double lat = Settings.getDouble("info_gps_lat", -1.0);
		double lon = Settings.getDouble("info_gps_long", -1.0);

		if (lat != -1 && lon != -1) {
			return new LatLng(lat, lon);
		} else {
			return null;
		}

	}

	public static String distanceToString(final Location from, final Location to) {

		String result = "";

		// If either location is null, the result is an empty string.
		if (from != null && to != null) {
			final double meters = from.distanceTo(to);
			result = formatDistance(meters);

		}

		return result;

	}

	public static String formatDistance(final double meters) {

		// Based on Settings value display distance
		String result = "";

		// Distances above the configured maximum (default 1000000 m), and values of 500 or more in
		// the chosen unit, return an empty string.
		if (meters <= Settings.getInt("CONFIG_distance_max", 1000000)) {

			double finalDistance;
			String unit;

			if (useMiles()) {

				// A tenth of a mile is 160.9344 m. For example, 100 m shows as "328 ft" in the US
				// and "100 m" in GB.
				if (meters < milesToMeters(.1)) {

					// Distances below a tenth of a mile are shown in feet
					// for the US, otherwise in meters
					if (useFeet()) {
						result = Math.round(metersToFeet(meters)) + " ft";
					} else {
						result = Math.round(meters) + " m";
					}
					return result;
				}

				finalDistance = metersToMiles(meters);
				unit = " mi"; // miles
			} else {

				if (meters < 1000.0) {
					return Math.round(meters) + " m"; // distances below one kilometer
				}

				finalDistance = meters / 1000.0;
				unit = " km"; // kilometers
			}

			if (finalDistance < 10) {
				// Between [0...10)

				final DecimalFormat df = new DecimalFormat("0.#");
				result = df.format(finalDistance) + unit;

			} else if (finalDistance < 50) {
				// Between [10...50)

				result = Double.toString(finalDistance);
				// This truncates rather than rounds, so 23.7 becomes "23 km".
				final int point = result.indexOf('.');
				if (point > 0) {
					result = result.substring(0, point);
				}
				result += unit;

			} else if (finalDistance < 500) {
				// Between [50...500)

				result = Double.toString(finalDistance);
				final int point = result.indexOf('.');
				int endIndex = -1;
				if (point > 0) {
					endIndex = point - 1;
				} else {
					endIndex = result.length() - 1;
				}
				// This drops the last integer digit and appends "0+", so 123.4 becomes "120+ km".
				result = result.substring(0, endIndex);
				result += "0+" + unit;

			}
		}

		return result;

	}

	public static boolean useMiles() {

		// Uses the current locale to determine if we should use miles (or
		// kilometeres)
		Locale systemLocale = Locale.getDefault();
		final String iso = systemLocale.getCountry();

		// The country comes from the default locale. An empty country code falls back to
		// kilometers.
		final boolean result = "US".equals(iso) || "GB".equals(iso);
		return result;
	}

	public static boolean useFeet() {

		// Uses the current locale to determine if we should use feet (or
		// meters)

		Locale systemLocale = Locale.getDefault();
		final String iso = systemLocale.getCountry();

		final boolean result = "US".equals(iso);
		return result;

	}

	public static double milesToKilometers(final double miles) {
		return milesToMeters(miles) / 1000.0;
	}

	public static double kilometersToMiles(final double kilometers) {
		return metersToMiles(kilometers * 1000.0);
	}

	public static double metersToMiles(final double meters) {
		return meters / MILES_METERS_RATIO;
	}

	public static double milesToMeters(final double mile) {
		return mile * MILES_METERS_RATIO;
	}

	public static double metersToFeet(final double meter) {
		return meter * FEET_METERS_RATIO;
	}

	public static double feetToMeters(final double feet) {
		return feet / FEET_METERS_RATIO;
	}

	// ----------------------------------------------------------------

	public static Location createLocation(final Double gpsLat, final Double gpsLong)
	{
		// Check against null pointer
		Location result = null;
		if (gpsLat != null && gpsLong != null) {
			// The provider name is left empty. If either coordinate is null, the result is null.
			result = new Location("");
			result.setLatitude(gpsLat);
			result.setLongitude(gpsLong);
		}

		return result;
	}

	public static Location createLocation(final LatLng latlng)
	{
		// Both values are boxed and never null, so this always returns a Location. A null latlng
		// throws.
		return createLocation(Double.valueOf(latlng.latitude), Double.valueOf(latlng.longitude));
	}
}
