package com.selbero.azimov.beacons;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.beacons.gimbal.GimbalBeaconsService;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.FootFallTracking;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.AlertInfo;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SessionLiveApi;
import com.selbero.azimov.util.Analytics;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Elrozo;
import com.selbero.azimov.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class BeaconService extends Service {

    final private static String TAG = "BeaconService";

    /**
     * Whether the beacon service is enabled or not
     */
    private static final String PREF_KEY_ENABLED = "com.selbero.azimov.beacons.PREF_KEY_ENABLED";

    /**
     * Key for storing a list with triggered action IDs
     */
    private static final String PREF_KEY_TRIGGERED_ACTIONS_IDS = "com.selbero.azimov.beacons.PREF_KEY_TRIGGERED_ACTIONS_IDS";

    /**
     * Key for storing a list with time-stamps of trigger occurrences
     */
    private static final String PREF_KEY_TRIGGER_TIMESTAMPS = "com.selbero.azimov.beacons.PREF_KEY_TRIGGER_TIMESTAMPS";

    /**
     * Map of Major numbers of each known beacon device to BeaconDevice objects
     */
    public static Map<String, BeaconDevice> sMapBeaconDevices = new HashMap<>();

    /**
     * Called whenever a new beacon action has triggered
     */
    public static class OnNewActionTriggered {
    }

    /**
     * Called when new triggering time is providing
     */
    public static class OnNewTriggerTime {
    }

    /**
     * Clear triggered action ids for debugging of in range beacons
     */
    public static class OnDebugClearTriggeredActionIds {
    }

    /**
     * Clear trigger times for debugging of in range beacons
     */
    public static class OnDebugClearTriggerTimes {
    }

    /**
     * Called when in range beacon actions list changed
     */
    public static class OnInRangeBeaconActionsChanged {
    }

    /**
     * Posted after each footfall item is saved, carrying that item.
     */
    public static class OnNewFootfallTracking {
        public FootFallTracking footFallTracking;

        public OnNewFootfallTracking(FootFallTracking footFallTracking) {
            this.footFallTracking = footFallTracking;
        }
    }

    /**
     * Allowed number of triggers in allowed period of time
     */
    static long sAllowedTriggersCount;

    /**
     * Allowed time period in which the allowed number of triggers may happen
     */
    static long sAllowedTriggersPeriodSec;

    /**
     * A predefined time interval in which yet another footfall action can be tracked
     */
    static long sFootfallIntervalSec;

    /**
     * Time-stamp of last tracked footfall event
     */
    static long sLastFootfallTrackedTimestamp = 0;

    /**
     * Last footfall event tracked RSSI value
     */
    static int sLastFootfallRssi = 0;

    /**
     * List of triggered action ids
     */
    static private List<String> sTriggeredActionIds;

    /**
     * List of times of every action trigger
     */
    static private List<Date> sTriggerTimes;

    /**
     * A set of actions that are in range right now
     */
    static private Set<BeaconAction> sInRangeBeaconActions = new LinkedHashSet<>();

    /**
     * Template needed for replacing in notification message with live sessions user count
     */
    private static final String TEMPLATE_RADAR_COUNT = "{:session_live_user_count:}";

    /**
     * Template needed for replacing in notification message with beacons in range count
     */
    private static final String TEMPLATE_BEACON_ACTIVE_COUNT = "{:beacon_active_count:}";

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    /**
     * Fired after data layer is open and ready for querying
     *
     * @param event reference to the event
     */
    @Subscribe
    public void onPostDatabaseOpen(Model.OnNewDatabaseOpen event) {
        // The beacon map and limits read at onCreate may predate the database, so both are
        // reloaded once it opens.
        loadBeaconsFromDB();
        loadSettings();
    }

    /**
     * Called when new beacon visit on arrival detected
     *
     * @param event reference to the event
     */
    @Subscribe
    public void onArrival(OnArrival event) {
        Log.d(TAG, "onArrival " + event.visit);
        checkVisitWhen(event.visit, BeaconAction.ActionWhen.ON_ARRIVAL);
    }

    /**
     * Called when new beacon visit on departure detected
     *
     * @param event reference to the event
     */
    @Subscribe
    public void onDeparture(OnDeparture event) {
        Log.d(TAG, "onDeparture " + event.visit);
        checkVisitWhen(event.visit, BeaconAction.ActionWhen.ON_DEPARTURE);
    }

    /**
     * Called when new beacon visit is detected
     *
     * @param event reference to the event
     */
    @Subscribe
    public void onReceivedSighting(OnReceivedSighting event) {
        checkVisitWhen(event.visit, BeaconAction.ActionWhen.ON_DWELL_TIME);

    }

    /**
     * Shows undelivered alerts as system notifications when background mode is enabled for them
     *
     * @param event reference to the event
     */
    @Subscribe
    public void onDeadEvent(DeadEvent event) {
        // Otto wraps an event that had no subscriber in a DeadEvent. An alert nobody displayed
        // becomes a status-bar notification, but only if its nav allows background delivery.
        if (event.event instanceof AlertInfo) {
            Nav nav = ((AlertInfo) event.event).getNav();
            if (nav.isAlertBackgroundEnabled()) {
                showSystemNotification(nav);
            }
        }
    }

    /**
     * Clear triggered action ids for debugging of in range beacons
     *
     * @param event reference to the event
     */
    @Subscribe
    public void onDebugClearTriggeredActionIds(OnDebugClearTriggeredActionIds event) {
        clearTriggeredActions();
    }

    /**
     * Clear trigger times for debugging of in range beacons
     *
     * @param event reference to the event
     */
    @Subscribe
    public void onDebugClearTriggerTimes(OnDebugClearTriggerTimes event) {
        clearTriggerTimes();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        loadSettings();

        // Registering makes this instance receive the visit, debug and database events handled
        // above; it is unregistered in onDestroy.
        BusProvider.getInstance().register(this);
        // Load from DB Beacons info into memory
        loadBeaconsFromDB();
        // Both lists must be loaded before any visit is processed, since checkVisitWhen and the
        // frequency cap read them without null checks.
        sTriggeredActionIds = loadTriggeredActionIds();
        sTriggerTimes = loadTriggerTimes();
        startBeaconProviderServices();
    }

    /**
     * Load beacons related settings
     */
    private void loadSettings() {
        // A missing setting reads as 0. Zero period or zero count turns the frequency cap off.
        sAllowedTriggersPeriodSec = Settings.getLong("CONFIG_beacon_time_period_allowed_triggers", 0);
        sAllowedTriggersCount = Settings.getLong("CONFIG_beacon_max_number_allowed_triggers", 0);
        sFootfallIntervalSec = Settings.getLong("CONFIG_beacon_indoor_footfall_time_interval", 0);
    }

    /**
     * Load list of previously triggered action ids
     *
     * @return list of previously triggered action ids or empty
     */
    private LinkedList<String> loadTriggeredActionIds() {
        String actionIdStr = Prefs.getInstance().get(PREF_KEY_TRIGGERED_ACTIONS_IDS, null);
        LinkedList<String> list;
        if (!TextUtils.isEmpty(actionIdStr)) {
            // Comma-separated IDs as written by saveTriggeredActionId. A missing or empty value
            // gives an empty mutable list, so later add and clear calls work.
            String[] arr = actionIdStr.split(",");
            list = new LinkedList<>(Arrays.asList(arr));
        } else {
            list = new LinkedList<>();
        }
        return list;
    }

    /**
     * Get list of triggered action IDs
     *
     * @return list of triggered action IDs
     */
    static List<String> getTriggeredActionIds() {
        return sTriggeredActionIds;
    }

    /**
     * Save the specified action id in the list of actions that are already been triggered
     *
     * @param actionId triggered action ID
     */
    private void saveTriggeredActionId(String actionId) {
        // The in-memory list holds no duplicates. The whole list is rewritten as one comma-joined
        // string, so action IDs must not contain commas or they will split apart on reload.
        if (!sTriggeredActionIds.contains(actionId)) {
            sTriggeredActionIds.add(actionId);
        }
        Prefs.getInstance().put(PREF_KEY_TRIGGERED_ACTIONS_IDS, TextUtils.join(",", sTriggeredActionIds));
        BusProvider.getInstance().post(new OnNewActionTriggered());
    }

    /**
     * Clear the list of already trigger actions for further testing purpose
     */
    private void clearTriggeredActions() {
        sTriggeredActionIds.clear();
        // An empty string loads back as an empty list, the same as the removed key in
        // clearTriggerTimes.
        Prefs.getInstance().put(PREF_KEY_TRIGGERED_ACTIONS_IDS, "");
    }

    /**
     * Get list of trigger times
     *
     * @return list of trigger times
     */
    static List<Date> getTriggerTimes() {
        return sTriggerTimes;
    }

    /**
     * Load list of trigger time-stamps
     *
     * @return list of trigger time-stamps or empty
     */
    private ArrayList<Date> loadTriggerTimes() {
        String actionIdStr = Prefs.getInstance().get(PREF_KEY_TRIGGER_TIMESTAMPS, null);
        ArrayList<Date> dates;
        if (!TextUtils.isEmpty(actionIdStr)) {
            String[] arr = actionIdStr.split(",");
            dates = new ArrayList<>(arr.length);
            for (String item : arr) {
                // Each entry must be a UTC ISO string as written by saveTriggerTime.
                Date date = DateUtil.DateBuilder.withDateUTC(item).getDate();
                dates.add(date);
            }
        } else {
            dates = new ArrayList<>();
        }
        return dates;
    }

    /**
     * Save trigger time-stamp into Prefs
     *
     * @param date date we want to store
     */
    private void saveTriggerTime(Date date) {
        sTriggerTimes.add(date);  //save time of occurrence to in memory list
        String actionIdStr = Prefs.getInstance().get(PREF_KEY_TRIGGER_TIMESTAMPS, null);
        if (!TextUtils.isEmpty(actionIdStr)) {
            actionIdStr += ",";
        } else {
            actionIdStr = "";
        }
        // Appends one UTC ISO timestamp to the stored string instead of rewriting it from memory.
        // The stored value only shrinks through clearTriggerTimes.
        actionIdStr += DateUtil.DateBuilder.withDate(date).getUtcIsoString(); //store time of occurrence in Prefs
        Prefs.getInstance().put(PREF_KEY_TRIGGER_TIMESTAMPS, actionIdStr);
        BusProvider.getInstance().post(new OnNewTriggerTime());
    }

    /**
     * Clear the list of trigger times for further testing purpose
     */
    private void clearTriggerTimes() {
        sTriggerTimes.clear();
        Prefs.getInstance().remove(PREF_KEY_TRIGGER_TIMESTAMPS);
    }

    /**
     * Get set of beacon actions
     *
     * @return get set of beacon actions
     */
    static Set<BeaconAction> getInRangeBeaconActions() {
        return sInRangeBeaconActions;
    }

    /**
     * Load beacon devices from local DB
     */
    private void loadBeaconsFromDB() {
        Log.d(TAG, "loadBeaconsFromDB");
        // Load from DB Beacons info into memory
        sMapBeaconDevices = BeaconDevice.getBeaconDevices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        BusProvider.getInstance().unregister(this);
        stopBeaconProviderServices();
    }

    /**
     * Start Beacon Provider background services
     */
    private void startBeaconProviderServices() {
        // The provider service runs only when the provider is enabled; the same test guards
        // stopping it.
        if (GimbalBeaconsService.isEnabled()) {
            Intent serviceIntent = new Intent(this, GimbalBeaconsService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Stops Beacon Provider background services
     */
    private void stopBeaconProviderServices() {
        if (GimbalBeaconsService.isEnabled()) {
            Intent serviceIntent = new Intent(this, GimbalBeaconsService.class);
            stopService(serviceIntent);
        }
    }

    //
    //  Public API
    //

    /**
     * Starts beacon monitoring service if it's enabled
     */
    public static void start() {
        // Starts only when both feature and user checks pass; stop below runs regardless, so it
        // can always shut the service down.
        if (BeaconService.isEnabled()) {
            Log.d(TAG, "start");
            Controller controller = Controller.getInstance();
            Intent intent = new Intent(controller, BeaconService.class);
            controller.startService(intent);
        }
    }

    /**
     * Stops beacon monitoring service if it's running
     */
    public static void stop() {
        Log.d(TAG, "stop");
        Controller controller = Controller.getInstance();
        Intent intent = new Intent(controller, BeaconService.class);
        controller.stopService(intent);
    }

    /**
     * Enable beacon monitoring service
     */
    public static void enable() {
        Log.d(TAG, "enable");

        // Bluetooth is switched on asynchronously. The enabled preference is stored only if that
        // succeeds, so a failed attempt leaves the feature off.
        if (!Util.isBluetoothEnabled()) {
            Log.d(TAG, "Turning Bluetooth ON");
            Util.flipBluetoothState(new OnFinishListener<Boolean>() {
                @Override
                public void onFinish(Boolean result) {
                    if (result) {
                        Log.d(TAG, "Bluetooth is ON");
                        doEnable();
                    } else {
                        Log.e(TAG, "Couldn't turn Bluetooth ON");
                    }
                }
            });
        } else {
            doEnable();
        }
    }

    /**
     * Actual enable impl
     */
    protected static void doEnable() {
        Log.d(TAG, "doEnable");
        PrefsGlobal.getInstance().put(PREF_KEY_ENABLED, true);
        GameApi.getInstance().triggerAction(GameActionType.ENABLE_BLUETOOTH);
        Analytics.getInstance().trackEvent("Beacons", "Settings", "Opted In");
        start();
    }

    /**
     * Disable beacon monitoring service
     */
    public static void disable() {
        Log.d(TAG, "disable");
        PrefsGlobal.getInstance().put(PREF_KEY_ENABLED, false);
        Analytics.getInstance().trackEvent("Beacons", "Settings", "Opted Out");
        stop();
    }

    /**
     * Check whether bluetooth (Beacon) service is enabled or disabled by user
     *
     * @return true if bluetooth service is enabled, false otherwise
     */
    public static boolean isUserEnabled() {
        // The user must have opted in and Bluetooth must be on right now; turning Bluetooth off
        // disables the feature without touching the preference.
        return PrefsGlobal.getInstance().get(PREF_KEY_ENABLED, false) && Util.isBluetoothEnabled();
    }

    /**
     * Check whether beacon service checks are enabled or disabled in the app
     *
     * @return true if the beacon feature is enabled and supported on this device, false otherwise
     */
    public static boolean isFeatureEnabled() {
        // Check if beacon stuff is enabled
        if (Settings.getBoolean("CONFIG_beacon_all_enable", false) &&
                // Check if the beacon provider is enabled
                GimbalBeaconsService.isEnabled() &&
                // Check if bluetooth low energy (BLE) is supported
                Controller.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Check against Android versions
            String[] androidVersions = Settings.getString("CONFIG_beacon_android_levels",
                    "4.4.3,4.4.4,5").split(",");
            String[] androidDevices = Settings.getString("CONFIG_beacon_android_devices", "Nexus 5,SM-G9").split(",");
            // Versions and models are matched by prefix: "5" matches "5.0" and "5.1.1", and
            // "SM-G9" matches any model starting with it. An empty setting splits into one empty
            // prefix, which every release or model starts with.
            for (String androidVer : androidVersions) {
                if (Build.VERSION.RELEASE.startsWith(androidVer)) {
                    // check against specific devices (model)
                    if (androidDevices.length == 0) {
                        // split always returns at least one element, so this branch is never
                        // taken.
                        return true;
                    }

                    for (String deviceModel : androidDevices) {
                        if (Build.MODEL.startsWith(deviceModel)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Check whether beacon service is enabled or disabled in the app
     *
     * @return true if service is enabled, false otherwise
     */
    public static boolean isEnabled() {
        return isFeatureEnabled() && isUserEnabled();
    }


    /**
     * Check whether specific visit is of the required type or not
     * If it is, trigger the associated action
     * If action has already been triggered ,we do not trigger it again
     *
     * @param visit      a beacon visit
     * @param actionWhen action when type: On Arrival, On Departure, On Dwell time
     */
    private void checkVisitWhen(BeaconVisit visit, BeaconAction.ActionWhen actionWhen) {
        final String major = visit.getIdentifier();
        BeaconDevice beacon = sMapBeaconDevices.get(major);
        if (beacon != null) {
            List<BeaconAction> actions = beacon.getBeaconActions();
            if (actions != null && actions.size() > 0) {
                for (BeaconAction action : actions) {
                    // Runs for every action of the beacon, whether or not the action fires. It
                    // also runs before the trigger check, so triggerBeaconAction sees this action
                    // in the in-range set.
                    processInRangeAction(actionWhen, action);
                    if (actionWhen == BeaconAction.ActionWhen.ON_DWELL_TIME) {
                        processFootfallTracking(visit, action);
                    }
                    String actionId = action.getActionId();
                    // The action fires only if all of these hold: it has not fired before, its
                    // type matches this visit, a dwell action has dwelt long enough, and it is on
                    // time. The frequency cap is checked last, so the trigger-time list is scanned
                    // only when everything else already passes.
                    if (isFirstTimeAction(actionId) &&
                            action.getWhen() == actionWhen &&
                            (action.getWhen() != BeaconAction.ActionWhen.ON_DWELL_TIME ||
                                    visit.getDwellTimeInMilli() >= action.getMinDwellTimeInMilli()) &&
                            action.isOnTime() &&
                            // Check if beacon frequency limit is reached
                            !isMaxAllowedTriggersReached()) {
                        triggerBeaconAction(action, actionId, major);
                    }
                }
            }

        }
    }

    /**
     * Check whether deeplink is valid or not
     *
     * @param deeplinkUrl deeplink url
     * @return true if deep link is valid, false otherwise
     */
    private boolean isDeeplinkValid(String deeplinkUrl) {
        Nav deeplink = new Nav(URI.create(deeplinkUrl));
        return !(deeplinkUrl.contains("%7B%3Asxsocial_id%3A%7D") &&
                // Check if user is logged in and he also activated his badge
                (!AttendeeApi.getInstance().isLoggedIn(getApplicationContext()) ||
                        AttendeeApi.getInstance().needsBadgeActivation(getApplicationContext()))) &&
                (!deeplink.isCurrentEvent() || deeplink.obj() instanceof Event);
    }

    private void processInRangeAction(BeaconAction.ActionWhen actionWhen, BeaconAction action) {
        // Only actions that are in range and on time enter or leave the set.
        if (action.isInRange() && action.isOnTime()) {
            switch (actionWhen) {
                case ON_DWELL_TIME:
                case ON_ARRIVAL:
                    // Posts the change event only when the action is new to the set, so repeated
                    // dwell sightings stay quiet.
                    if (!sInRangeBeaconActions.contains(action)) {
                        sInRangeBeaconActions.add(action);
                        BusProvider.post(new OnInRangeBeaconActionsChanged());
                    }
                    break;
                // Removal always posts the change event, even when the action was not in the set.
                case ON_DEPARTURE:
                    sInRangeBeaconActions.remove(action);
                    BusProvider.post(new OnInRangeBeaconActionsChanged());
                    break;
            }
        }
    }

    private void processFootfallTracking(BeaconVisit visit, BeaconAction action) {
        long now = System.currentTimeMillis();
        Integer visitRssi = visit.getRssi();
        // The first footfall is recorded on the elapsed-time test, because the last timestamp
        // starts at 0. After that, a visit is recorded once the interval has passed (30 s gives
        // 30000 ms) or when its RSSI is stronger than the last recorded one. Both of these values
        // are shared across all beacons.
        if (action.isTrackingFootFall() && action.isOnTime() &&
                ((now - sLastFootfallTrackedTimestamp) > (sFootfallIntervalSec * 1000) || visitRssi.intValue() > sLastFootfallRssi)) {
            sLastFootfallTrackedTimestamp = now;
            sLastFootfallRssi = visitRssi;
            Nav nav = new Nav(URI.create(action.getDeeplinkUrl()));
            Location loc = nav.getLocation();
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();
            // The action's deeplink must resolve to a location and an integer level; a non-numeric
            // level makes parseInt throw.
            int level = Integer.parseInt(nav.getLevel());
            FootFallTracking footFallTracking = new FootFallTracking(lat, lng, level, visitRssi, visit.getIdentifier(), visit.getTimeInMilli());
            footFallTracking.save();
            //Notify plugin about the new footfall tracking item
            BusProvider.post(new OnNewFootfallTracking(footFallTracking));
            Log.d(TAG, "footFallTracking saved: " + footFallTracking);
        }
    }

    private boolean isFirstTimeAction(String actionId) {
        return !sTriggeredActionIds.contains(actionId);
    }

    /**
     * Frequency cap. With either setting at 0 there is no limit; otherwise it reports whether at
     * least sAllowedTriggersCount triggers fall inside the last sAllowedTriggersPeriodSec seconds.
     * It relies on sTriggerTimes being in chronological order, which holds because times are only
     * ever appended.
     */
    private boolean isMaxAllowedTriggersReached() {
        if (sAllowedTriggersPeriodSec == 0 || sAllowedTriggersCount == 0) {
            return false;
        } else {
            Date now = com.pritelor.core.model.Model.currentDateTime();
            long allowedTriggersPeriodInMilli = sAllowedTriggersPeriodSec * 1000;
            // Walks from newest to oldest and stops at the first time outside the window. Example:
            // period 60 s, count 3, times at now-120 s, now-50 s, now-20 s, now-5 s. Index 0 is
            // outside, so 4 - 0 - 1 = 3 recent triggers, and 3 <= 3 means the cap is reached.
            for (int i = sTriggerTimes.size() - 1; i >= 0; i--) {
                Date date = sTriggerTimes.get(i);
                long diff = now.getTime() - date.getTime();
                if (diff > allowedTriggersPeriodInMilli) {
                    // Everything after index i is inside the window, so the recent count is size -
                    // i - 1.
                    return sAllowedTriggersCount <= (sTriggerTimes.size() - i - 1);
                }
            }
            // No entry is older than the window, so every stored time counts; an empty list gives
            // 0 and is below any non-zero count.
            return sAllowedTriggersCount <= sTriggerTimes.size();
        }
    }

    /**
     * Trigger the specified action
     *
     * @param action   beacon action that needs to be triggered
     * @param actionId action id
     * @param major    major number of the beacon
     */
    private void triggerBeaconAction(BeaconAction action, String actionId, String major) {
        Log.d(TAG, "Beacon Triggered " + action);
        // Runs first, so the current action is already marked as triggered. The multi-beacon test
        // below is therefore true only when some other in-range action has not fired yet.
        trackTriggeredActionId(actionId, major);
        boolean isMultiBeacons = false;
        if (action.isInRange() && sInRangeBeaconActions.size() > 1) {
            // Multiple beacons if any in range action has not been triggered yet
            for (BeaconAction unviewedInRangeBeaconAction : sInRangeBeaconActions) {
                if (isFirstTimeAction(unviewedInRangeBeaconAction.getActionId())) {
                    isMultiBeacons = true;
                    break;
                }
            }
        }
        //get object and format-replace
        DataObject dataObject = null;
        String deeplink = action.getDeeplinkUrl();
        if (!TextUtils.isEmpty(deeplink)) {
            Nav nav = new Nav(URI.create(deeplink));
            if (nav != null) {
                dataObject = nav.obj();
            }
        }
        // Several untriggered actions are in range, so one fallback alert replaces them all. Every
        // in-range action is marked as triggered, and each one also adds a trigger time that
        // counts toward the frequency cap.
        if (isMultiBeacons) {
            for (BeaconAction beaconAction : sInRangeBeaconActions) {
                // Track all visited in range beacons
                trackTriggeredActionId(beaconAction.getActionId(), major);
            }
            String msg = action.getFallbackMessage();
            if (msg.contains(TEMPLATE_BEACON_ACTIVE_COUNT)) {
                final Set<Long> venues = getInRangeVenues();
                // The placeholder gets the number of distinct in-range venues minus one; with 3
                // venues it reads "2", and with none it reads "-1".
                msg = msg.replace(TEMPLATE_BEACON_ACTIVE_COUNT, Integer.toString(venues.size() - 1));
            }
            if (dataObject != null) {
                msg = dataObject.formatObjectValues(Controller.getContext(), msg, null, false);
            }
            sendInAppNotifEvent(action.getFallbackDeeplinkUrl(), msg, action.isBackgroundModeEnabled());
        } else {
            String msg = action.getMessage();
            if (dataObject != null) {
                msg = dataObject.formatObjectValues(Controller.getContext(), msg, null, false);
            }
            // When the message carries the live-user placeholder and a data object exists, the
            // alert is sent later from the session-live callback instead of here.
            if (msg != null && msg.contains(TEMPLATE_RADAR_COUNT) && dataObject != null) {
                getSessionLiveUserCount(action, dataObject);
            } else {
                sendInAppNotifEvent(action.getDeeplinkUrl(), msg, action.isBackgroundModeEnabled());
            }
        }
    }

    /**
     * Get a set of unique venues in range
     *
     * @return a set of unique venues in range
     */
    public static Set<Long> getInRangeVenues() {
        // Deduplicates by venue serial; deeplinks that do not resolve to a Venue are ignored.
        Set<Long> venues = new HashSet<>(sInRangeBeaconActions.size());
        for (BeaconAction action : sInRangeBeaconActions) {
            Nav nav = new Nav(URI.create(action.getDeeplinkUrl()));
            DataObject obj = nav.obj();
            if (obj instanceof Venue) {
                venues.add((long) obj.serial());
            }
        }
        return venues;
    }

    /**
     * Track triggered action ID
     *
     * @param actionId action id
     * @param major    major number of the beacon
     */
    private void trackTriggeredActionId(String actionId, String major) {
        // Analytics
        Analytics.getInstance().trackEvent("Beacons", "Triggered", String.format("ID: %s Act: %s", major, actionId));

        Elrozo elrozo = Elrozo.getInstance(getApplicationContext());
        elrozo.tag(new String[]{"iBeacon", String.format("%s,%s", actionId, major)});

        HashMap<String, Object> data = new HashMap<>();
        data.put("action_id", actionId);
        GameApi.getInstance().triggerAction(GameActionType.BEACON_TRIGGERED, data);
        // Save triggered TimeStamp to limit frequency
        saveTriggerTime(com.pritelor.core.model.Model.currentDateTime());
        // Order matters: the trigger time is stored for every tracked ID, including IDs that had
        // already fired, while the ID list itself stays free of duplicates.
        saveTriggeredActionId(actionId);
    }


    /**
     * Make call to sessionLive endpoint in order to get sessions live user count
     *
     * @param action
     * @param dataObject
     */
    private void getSessionLiveUserCount(final BeaconAction action, final DataObject dataObject) {
        SessionLiveApi.getInstance().getSessionLiveInfo(dataObject, new SessionLiveApi.OnSessionLiveInfoListener() {

            @Override
            public void onSessionLiveInfo(int userCounts, int messagesCount, int pollsCount) {
                replaceUserCountInMessage(userCounts, action, dataObject);
            }

            @Override
            public void onFailed() {
                replaceUserCountInMessage(0, action, dataObject);
            }
        });
    }

    /**
     * Replace Custom template in the message with sessionLive user count
     *
     * @param userCounts
     * @param action
     * @param dataObject
     */
    private void replaceUserCountInMessage(int userCounts, BeaconAction action, DataObject dataObject) {
        String message;
        // A count of 0, including the onFailed path, replaces the whole message with the
        // configured fallback text rather than showing "0".
        if (userCounts > 0) {
            message = dataObject.formatObjectValues(getApplicationContext(), action.getMessage(), null, false)
                    .replace(TEMPLATE_RADAR_COUNT, Integer.toString(userCounts));
        } else {
            message = Settings.getString("SEMANTICS_beacon_session_live_user_count_fallback_message", R.string.beacon_session_live_user_count_fallback_message);
            message = dataObject.formatObjectValues(getApplicationContext(), message, null, false);
        }
        sendInAppNotifEvent(action.getDeeplinkUrl(), message, action.isBackgroundModeEnabled());
    }

    /**
     * Sent in App notification alert
     *
     * @param deeplinkURL         deeplink of the notification
     * @param msg                 notification message
     * @param backgroundModeState is notification sent while app is in background
     */
    private void sendInAppNotifEvent(String deeplinkURL, String msg, boolean backgroundModeState) {
        // A null or empty message posts nothing, so actions without text stay silent.
        if (!TextUtils.isEmpty(msg)) {
            final Nav alert = new Nav("/alert");
            alert.setAlertNav(deeplinkURL);
            alert.setAlertMessage(msg);
            alert.setAlertTitle(Settings.getString("SEMANTICS_beacon_notification_title",
                    getString(R.string.beacon_notification_title)));
            alert.setAlertBackgroundEnabled(backgroundModeState);
            ReplaceInfoUtil.post(alert);
        }
    }

    /**
     * Show system notification in status bar
     *
     * @param alertData alert data
     */
    private void showSystemNotification(Nav alertData) {
        Context context = Controller.getInstance().getApplicationContext();
        int iconId = 0;
        if (alertData.getAlertPicture() != null) {
            iconId = Reflect.getResourceId("drawable", alertData.getAlertPicture());
        }
        // Falls back to the default beacon icon when there is no picture name or it does not
        // resolve to a drawable.
        if (iconId <= 0) {
            iconId = R.drawable.ic_beacon_notif;
        }

        String title = context.getString(R.string.app_name);
        String contentText = alertData.getAlertMessage();

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(contentText);
        bigStyle.setBigContentTitle(title);
        // One value serves as both the notification ID and the PendingIntent request code. A
        // second alert with the same URL replaces the earlier notification.
        int requestCode = alertData.urlString(false).hashCode();
        PendingIntent pendingContentViewIntent = null;
        if (alertData.getAlertNav() != null) {
            pendingContentViewIntent = alertData.getAlertNav().toPendingIntent(requestCode);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setSmallIcon(iconId)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setContentText(contentText)
                        .setStyle(bigStyle);

        if (pendingContentViewIntent != null) {
            builder.setContentIntent(pendingContentViewIntent);
        }

        if (!TextUtils.isEmpty(alertData.getAlertOk())) {
            PendingIntent pendingIntentOk;
            if (!TextUtils.isEmpty(alertData.getAlertOkUrl())) {
                final Nav alertDataUrl = new Nav(URI.create(alertData.getAlertOkUrl()));
                pendingIntentOk = alertDataUrl.toPendingIntent(requestCode);
            } else {
                // Without its own URL, the button reuses the alert's own nav and the same request
                // code.
                pendingIntentOk = alertData.toPendingIntent(requestCode);
            }
            NotificationCompat.Action okAction = new NotificationCompat.Action(0, alertData.getAlertOk(), pendingIntentOk);
            builder.addAction(okAction);
        }

        if (!TextUtils.isEmpty(alertData.getAlertCancel())) {
            PendingIntent pendingIntentCancel;
            if (!TextUtils.isEmpty(alertData.getAlertCancelUrl())) {
                final Nav alertDataCancelUrl = new Nav(URI.create(alertData.getAlertCancelUrl()));
                pendingIntentCancel = alertDataCancelUrl.toPendingIntent(requestCode);
            } else {
                pendingIntentCancel = alertData.toPendingIntent(requestCode);
            }
            NotificationCompat.Action cancelAction = new NotificationCompat.Action(0, alertData.getAlertCancel(), pendingIntentCancel);
            builder.addAction(cancelAction);
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(requestCode, builder.build());
    }

    /**
     * Called when new beacon visit on arrival detected
     */
    public static class OnArrival {
        public BeaconVisit visit;

        public OnArrival(BeaconVisit visit) {
            this.visit = visit;
        }
    }

    /**
     * Called when new beacon visit is detected
     */
    public static class OnReceivedSighting {
        public BeaconVisit visit;

        public OnReceivedSighting(BeaconVisit visit) {
            this.visit = visit;
        }
    }

    /**
     * Called when new beacon visit on departure detected
     */
    public static class OnDeparture {
        public BeaconVisit visit;

        public OnDeparture(BeaconVisit visit) {
            this.visit = visit;
        }
    }
}
