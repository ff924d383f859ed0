/*
 * Runs beacon and place monitoring as an unbound Android service and turns SDK callbacks into
 * BeaconVisit events posted on the bus. onCreate sets the API key, then registers a place listener
 * that posts arrivals and departures, and a beacon listener that passes each sighting through
 * checkSightingFrequency to processSighting. Entry times live in a static map keyed by the
 * digits-and-dots part of the place or beacon name, so a place arrival supplies the start time
 * later used for a sighting's dwell. Listeners and throttle state are static and shared by every
 * instance.
 */
package com.selbero.azimov.beacons.gimbal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.ralrelix.android.Beacon;
import com.ralrelix.android.BeaconEventListener;
import com.ralrelix.android.BeaconManager;
import com.ralrelix.android.BeaconSighting;
import com.ralrelix.android.Gimbal;
import com.ralrelix.android.PlaceEventListener;
import com.ralrelix.android.PlaceManager;
import com.ralrelix.android.Visit;
import com.selbero.azimov.Settings;
import com.selbero.azimov.beacons.BeaconService;
import com.selbero.azimov.beacons.BeaconVisit;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class starts and stops the Gimbal Beacon monitoring and post visits to otto bus.
 * Only sightings of known beacons (listed in beacon database table) are posted (but visits to any of
 * the known places are posted).
 */
public class GimbalBeaconsService extends Service {

    private static final String TAG = "GimbalBeaconsService";
    /**
     * Throttle interval in seconds used on debug builds; other builds read it from settings with
     * DEFAULT_SIGHTING_FREQUENCY_SEC as fallback.
     */
    private static final int DEBUG_SIGHTING_FREQUENCY_SEC = 2;
    private static final int DEFAULT_SIGHTING_FREQUENCY_SEC = 10;
    private static PlaceEventListener sPlaceEventListener;
    private static BeaconManager sBeaconManager;
    private static BeaconEventListener sBeaconEventListener;
    /**
     * In seconds; compared against millisecond timestamps after multiplying by 1000.
     */
    private static long sSightingFrequency;
    /**
     * Time of the last sighting that passed the throttle; one value for all beacons, so a
     * processed sighting of one beacon also holds back every other beacon for the interval.
     */
    private static long sLastProcessedSightingTime;
    /**
     * Maps identifier to entry time in ms; created once and kept across service recreation, filled
     * by place arrivals or the first processed sighting, and cleared per identifier on place
     * departure.
     */
    private static Map<String, Long> sBeaconEntryTimestamps;

    public GimbalBeaconsService() {
        Log.dev(TAG, "new instance : " + toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Monitoring is set up only when an API key is configured; without one the service runs
        // but registers no listeners.
        if (setApiKey()) {
            sSightingFrequency = Util.isDebugBuild()
                    ? DEBUG_SIGHTING_FREQUENCY_SEC
                    : Settings.getLong("CONFIG_beacon_gimbal_sighting_frequency", DEFAULT_SIGHTING_FREQUENCY_SEC);
            // Reset so the first known sighting after creation passes the throttle as long as its
            // timestamp is at least one interval past zero.
            sLastProcessedSightingTime = 0;

            if (sBeaconEntryTimestamps == null) {
                sBeaconEntryTimestamps = new HashMap<>();
            }

            sPlaceEventListener =
                new PlaceEventListener() {
                    @Override
                    public void onVisitStart(Visit visit) {
                        super.onVisitStart(visit);
                        Log.d(TAG, "onVisitStart: " + visit);
                        // Place names go through the same digit-and-dot trimming as beacon names,
                        // so both produce matching map keys.
                        final BeaconVisit beaconVisit = new BeaconVisit(
                                trimNonDigitsInName(visit.getPlace().getName()),
                                null,
                                null,
                                visit.getArrivalTimeInMillis());
                        BusProvider.post(new BeaconService.OnArrival(beaconVisit));
                        // Stores the arrival time so later sightings of this identifier report
                        // dwell measured from the arrival.
                        sBeaconEntryTimestamps.put(beaconVisit.getIdentifier(), beaconVisit.getTimeInMilli());
                    }
                    @Override
                    public void onVisitEnd(Visit visit) {
                        super.onVisitEnd(visit);
                        Log.d(TAG, "onVisitEnd: " + visit);
                        BeaconVisit beaconVisit = new BeaconVisit(
                                trimNonDigitsInName(visit.getPlace().getName()),
                                null,
                                null,
                                visit.getDepartureTimeInMillis());
                        BusProvider.post(new BeaconService.OnDeparture(beaconVisit));
                        // Removing the entry makes the next processed sighting for this identifier
                        // start a new entry time and report a dwell of 0.
                        sBeaconEntryTimestamps.remove(beaconVisit.getIdentifier());
                    }
                };
            PlaceManager.getInstance().addListener(sPlaceEventListener);
            PlaceManager.getInstance().startMonitoring();

            sBeaconEventListener =
                new BeaconEventListener() {
                    @Override
                    public void onBeaconSighting(BeaconSighting beaconSighting) {
                        super.onBeaconSighting(beaconSighting);
                        // Every sighting goes through the throttle; only known beacons that pass
                        // it reach processSighting.
                        checkSightingFrequency(beaconSighting);
                    }
                };
            sBeaconManager = new BeaconManager();
            sBeaconManager.addListener(sBeaconEventListener);
            sBeaconManager.startListening();
        }
    }

    /**
     * Sets the Gimbal API key, returns a boolean result
     * @return true if Gimbal API key is not empty, otherwise false
     */
    private boolean setApiKey() {
        boolean success = false;
        String apiKey = Settings.getString("AUTH_gimbal_api_key");
        if (TextUtils.isEmpty(apiKey)) {
            Log.e(TAG, "AUTH_gimbal_api_key is not set");
        } else {
            Gimbal.setApiKey(getApplication(), apiKey);
            success = true;
        }
        return success;
    }

    /**
     * Keeps only digits and dots, e.g. "Room 12.5b" becomes "12.5"; a name with neither yields an
     * empty string.
     */
    private String trimNonDigitsInName(String name) {
        return name.replaceAll("[^\\d.]", "");
    }

    /**
     * This method ensures that we only process beacon sighting events in predefined interval
     * @param beaconSighting
     */
    private void checkSightingFrequency(BeaconSighting beaconSighting) {
        boolean isBeaconDeviceKnown = false;

        Beacon beacon = beaconSighting.getBeacon();
        if (beacon != null) {
            final String beaconName = beacon.getName();
            // Same trimming as trimNonDigitsInName, so the lookup key matches the identifiers used
            // elsewhere.
            String identifier = beaconName.replaceAll("[^\\d.]", "");
            Log.d(TAG, "Found beacon " + identifier);
            // Known means BeaconService.sMapBeaconDevices holds a non-null value for the trimmed
            // identifier; unknown or beaconless sightings are dropped without touching the
            // throttle time.
            boolean found = BeaconService.sMapBeaconDevices.get(identifier) != null;
            if (found) {
                isBeaconDeviceKnown = true;
            }
        }

        if (isBeaconDeviceKnown) {
            // Example with a 10 second interval: if the last processed sighting was at 100000 ms,
            // one at 109999 is dropped and one at 110000 is processed and becomes the new
            // reference.
            if (beaconSighting.getTimeInMillis() - sLastProcessedSightingTime >= sSightingFrequency * 1000) {
                sLastProcessedSightingTime = beaconSighting.getTimeInMillis();
                processSighting(beaconSighting);
            }
        }
    }

    /**
     * Posts visit info to otto bus. This method is called only if beacon device is known in the list
     * of predefined devices.
     * @param beaconSighting
     */
    private void processSighting(BeaconSighting beaconSighting) {
        final String beaconName = beaconSighting.getBeacon().getName();
        String identifier = trimNonDigitsInName(beaconName);
        // With no place arrival recorded, the first processed sighting becomes the entry time, so
        // its dwell is 0.
        if (!sBeaconEntryTimestamps.containsKey(identifier)) {
            sBeaconEntryTimestamps.put(identifier, beaconSighting.getTimeInMillis());
        }
        Long timeOfEntry = sBeaconEntryTimestamps.get(identifier);
        long dwell = 0;
        if (timeOfEntry != null) {
            // Example: entry at 50000 ms and sighting at 80000 ms give a dwell of 30000 ms.
            dwell = beaconSighting.getTimeInMillis() - timeOfEntry;
        }
        BeaconVisit beaconVisit = new BeaconVisit(identifier,
                dwell,
                beaconSighting.getRSSI(),
                beaconSighting.getTimeInMillis());
        Log.dev(TAG, "processSighting: " + beaconVisit);
        BusProvider.post(new BeaconService.OnReceivedSighting(beaconVisit));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Uses setApiKey as the guard, as onCreate does, so removal is attempted only when
        // registration could have happened; this also sets the key on the SDK again.
        if (setApiKey()) {
            PlaceManager.getInstance().removeListener(sPlaceEventListener);
            PlaceManager.getInstance().stopMonitoring();
            sBeaconManager.removeListener(sBeaconEventListener);
            sBeaconManager.stopListening();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only in started mode.
        return null;
    }

    public static boolean isEnabled() {
        // true is passed as the fallback value for the setting.
        return Settings.getBoolean("CONFIG_beacon_gimbal_all_enable", true);
    }

}
