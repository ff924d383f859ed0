package com.selbero.azimov.beacons;

import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.DateUtil;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This reflects a beacon_device tbl record in the database and a list of BeaconAction objects
 * which it's associated with. BeaconDevices and BeaconActions have a many<->many relationship.
 */
public class BeaconDevice {

    /**
     * The major alone defines equality and hashing, so it must not be null.
     */
    private String mMajor;
    /**
     * This stays null until set. getBeaconDevices sets it for every device it creates.
     */
    private List<BeaconAction> mBeaconActions;

    public BeaconDevice(String major) {
        mMajor = major;
    }

    public String getMajor(){
        return mMajor;
    }

    public List<BeaconAction> getBeaconActions(){
        return mBeaconActions;
    }
    
    public void setBeaconActions(List<BeaconAction> beaconActions){
        mBeaconActions = beaconActions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconDevice that = (BeaconDevice) o;

        return mMajor.equals(that.mMajor);
    }

    @Override
    public int hashCode() {
        return mMajor.hashCode();
    }

    @Override
    public String toString() {
        return "BeaconDevice{" +
                "mMajor='" + mMajor + '\'' +
                ", mBeaconActions=" + mBeaconActions +
                '}';
    }

    /**
     *
     * @return the major_ids of beacons we need to watch, keyed by major so we have fast lookup
     * of the BeaconDevice objects, which contain the associated BeaconAction objects.
     * Returns an empty map if no beacon data could be found in the db.
     */
    public static Map<String, BeaconDevice> getBeaconDevices(){
        // Builds one device per distinct major. An action linked to several devices is shared as
        // the same object in each device's list.
        SqliteDB db = Database.getDB(Controller.getContext());

        HashMap<String, BeaconDevice> beaconDevicesMap;

        // we might not have a beacon_action table in the db
        if(!SqliteDB.tableExists(db, "beacon_action")) {
            // A missing table yields an empty map rather than null.
            beaconDevicesMap = new HashMap<>();
        } else {
            // Each row is one device-action link. The column indexes read below must follow this
            // select order.
            String sql = "SELECT d.major, a.serial, a.message, a.deep_link_url,\n" +
                    "a.trigger_time_start, a.trigger_time_stop,\n" +
                    "a.on_departure, a.on_arrival, a.linger_seconds, a.img_icon, \n" +
                    "a.fallback_deep_link_url, a.fallback_message, a.background_mode,\n" +
                    "a.in_range, a.track_footfall\n" +
                    "FROM beacon_action a\n" +
                    "JOIN beacon_device_beacon_action_links l, beacon_device d ON l.beacon_action = a.serial AND l.beacon_device = d.serial";

            Cursor cursor = db.getSQLiteDatabase().rawQuery(sql, null);
            // Both maps are sized to the row count, which is an upper bound on distinct devices
            // and actions.
            beaconDevicesMap = new HashMap<String, BeaconDevice>(cursor.getCount());
            // the innerjoin will produce duplicate actions. we already have all the data for the action the first
            // time, so for duplicates we only add the action again to the beaconActions list
            HashMap<Long, BeaconAction> beaconActionsMap = new HashMap<Long, BeaconAction>(cursor.getCount());

            // loop over the table rows and create BeaconDevice objects
            while (cursor.moveToNext()) {
                // 0: major
                String major = cursor.getString(0);

                BeaconDevice beaconDevice;
                if(beaconDevicesMap.containsKey(major)){
                    beaconDevice = beaconDevicesMap.get(major);
                } else {
                    beaconDevice = new BeaconDevice(major);
                    beaconDevicesMap.put(major, beaconDevice);
                }


                List<BeaconAction> beaconActions = beaconDevice.getBeaconActions();
                if(beaconActions == null){
                    beaconActions = new ArrayList<>();
                    beaconDevice.setBeaconActions(beaconActions);
                }

                // 1: serial; an action that was already built is reused instead of being read again
                long actionSerial = cursor.getLong(1);
                if(beaconActionsMap.containsKey(actionSerial)){
                    // Reusing the instance means a change through setMessage shows up in every
                    // device that holds this action.
                    beaconActions.add(beaconActionsMap.get(actionSerial));
                    continue;
                }

                String message = cursor.getString(2);
                String deepLinkUrl = cursor.getString(3);

                // A null start or stop leaves that side of the time window open in isOnTime.
                Date timeStart = cursor.isNull(4) ? null : DateUtil.datetime_from_utc(cursor.getString(4));
                Date timeStop = cursor.isNull(5) ? null : DateUtil.datetime_from_utc(cursor.getString(5));

                int onDeparture = cursor.getInt(6);
                int onArrival = cursor.getInt(7);
                long lingerSeconds = cursor.getLong(8);

                String icon = cursor.getString(9);
                String fallbackDeeplinkUrl = cursor.getString(10);
                String fallbackMessage = cursor.getString(11);
                // Any value other than 1 reads as false.
                boolean isBackgroundModeEnabled = cursor.getInt(12) == 1;
                boolean isInRange = cursor.getInt(13) == 1;
                boolean isTrackingfFootfall = cursor.getInt(14) == 1;

                BeaconAction.ActionWhen when = null;
                // Dwell time wins over departure, and departure over arrival. If none is set, the
                // action keeps a null when.
                if(lingerSeconds>0){
                    when = BeaconAction.ActionWhen.ON_DWELL_TIME;
                }else if (onDeparture == 1){
                    when = BeaconAction.ActionWhen.ON_DEPARTURE;
                }else if(onArrival == 1){
                    when = BeaconAction.ActionWhen.ON_ARRIVAL;
                }

                String iconUrl = null;
                String iconName = null;
                if (!TextUtils.isEmpty(icon)) {
                    // This prefix also matches "https". An icon without it is treated as a local
                    // icon name, and an empty icon leaves both fields null.
                    if (icon.startsWith("http")) {
                        iconUrl = icon;
                    } else {
                        iconName = icon;
                    }
                }



                BeaconAction beaconAction = new BeaconAction(
                        actionSerial,
                        when,
                        timeStart,
                        timeStop,
                        lingerSeconds*1000,
                        message,
                        deepLinkUrl,
                        iconUrl,
                        iconName,
                        fallbackDeeplinkUrl,
                        fallbackMessage,
                        isBackgroundModeEnabled,
                        isInRange,
                        isTrackingfFootfall
                );

                beaconActions.add(beaconAction);
                beaconActionsMap.put(actionSerial, beaconAction);
            }


            cursor.close();
        }

        return beaconDevicesMap;
    }
}
