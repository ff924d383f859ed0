/*
 * Holds one beacon action's settings: the trigger kind, an optional time window, a dwell
 * threshold, messages, icon and deep links, and three flags. Only the message can be changed after
 * construction, and the deep link is never null. isOnTime compares the model's current time with
 * the window. getActionId reads the deep link through Nav to add an event serial when the link
 * targets the current event. Equality and hashing use the serial alone, so two instances with the
 * same serial count as one action in sets and maps.
 */
package com.selbero.azimov.beacons;

import com.pritelor.core.model.Model;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.pojo.Nav;

import java.net.URI;
import java.util.Date;

/**
 * This reflects a beacon_action record in the database
 */
public class BeaconAction {
    public enum ActionWhen{
        ON_ARRIVAL,
        ON_DEPARTURE,
        ON_DWELL_TIME //triggered after user stays in beacon range for mMinDwellTimeInMilli milliseconds
    }

    private long mSerial;
    private ActionWhen mWhen;
    private Date mTimeStart;
    private Date mTimeStop;
    private long mMinDwellTimeInMilli;
    private String mMessage;
    private String mIconUrl;
    private String mIconName;
    private String mFallbackMessage;
    /**
     * Never null once constructed; the constructor stores "" in place of a null link.
     */
    private String mDeeplinkUrl;
    private String mFallbackDeeplinkUrl;
    private boolean mIsBackgroundModeEnabled;
    private boolean mIsInRange;
    private boolean mIsTrackingFootFall;

    public BeaconAction(long serial,
                        ActionWhen when,
                        Date timeStart,
                        Date timeStop,
                        long minDwellTimeInMilli,
                        String message,
                        String deepLinkUrl,
                        String iconUrl,
                        String iconName,
                        String fallbackDeeplinkUrl,
                        String fallbackMessage,
                        boolean isBackgroundModeEnabled,
                        boolean isInRange,
                        boolean isTrackingFootFall) {
        mSerial = serial;
        mWhen = when;
        mTimeStart = timeStart;
        mTimeStop = timeStop;
        mMinDwellTimeInMilli = minDwellTimeInMilli;
        mMessage = message;
        mIconUrl = iconUrl;
        mIconName = iconName;
        mFallbackMessage = fallbackMessage;
        // Replacing null with "" keeps getActionId from passing null to URI.create, which would
        // throw NullPointerException.
        if (deepLinkUrl != null) {
            mDeeplinkUrl = deepLinkUrl;
        } else {
            mDeeplinkUrl = "";
        }
        mFallbackDeeplinkUrl = fallbackDeeplinkUrl;
        mIsBackgroundModeEnabled = isBackgroundModeEnabled;
        mIsInRange = isInRange;
        mIsTrackingFootFall = isTrackingFootFall;
    }

    public long getSerial(){
        return mSerial;
    }
    public ActionWhen getWhen() {
        return mWhen;
    }
    public Date getTimeStart() {
        return mTimeStart;
    }
    public Date getTimeStop() {
        return mTimeStop;
    }
    public long getMinDwellTimeInMilli() {
        return mMinDwellTimeInMilli;
    }
    public String getMessage() {
        return mMessage;
    }
    /**
     * Equality and hashing depend only on the serial, so changing the message leaves an instance's
     * place in a set or map unchanged.
     */
    public void setMessage(String message){
        mMessage = message;
    }
    public String getIconUrl() {
        return mIconUrl;
    }
    public String getIconName() {
        return mIconName;
    }
    public String getFallbackMessage() {
        return mFallbackMessage;
    }
    public String getDeeplinkUrl() {
        return mDeeplinkUrl;
    }
    public String getFallbackDeeplinkUrl() {
        return mFallbackDeeplinkUrl;
    }
    public boolean isBackgroundModeEnabled() {
        return mIsBackgroundModeEnabled;
    }
    public boolean isInRange() {
        return mIsInRange;
    }
    public boolean isTrackingFootFall() {
        return mIsTrackingFootFall;
    }

    /**
     * Both bounds are exclusive, and a null bound leaves that side open. With a start of 10:00 and
     * a stop of 11:00, a current time of exactly 10:00 gives false because start.before(now) is
     * false. 10:30 gives true, and 11:00 gives false.
     */
    public boolean isOnTime() {
        Date now = Model.currentDateTime();
        return (mTimeStart == null || mTimeStart.before(now))
                && (mTimeStop == null || mTimeStop.after(now));
    }

    /**
     *
     * @return a string that follows the pattern "[beacon_action.serial]" or
     * "[beacon_action.serial]_[event.serial]", depending on whether the action
     * issues a current event call
     */
    public String getActionId(){
        // Example: serial 42 with a deep link that Nav reports as a current-event call for an
        // Event of serial 7 gives "42_7". Any other link gives "42".
        String action = Long.toString(mSerial);

        // URI.create throws IllegalArgumentException when the stored link is not valid URI syntax.
        // The empty string from a null link parses as an empty URI.
        Nav nav = new Nav(URI.create(mDeeplinkUrl));
        DataObject obj = nav.obj();
        // The event suffix is added only when both conditions hold: the link is a current-event
        // call and the object it resolves to is an Event.
        if (nav.isCurrentEvent() &&
                obj != null &&
                obj instanceof Event) {
            action += "_" + obj.serial();
        }

        return action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconAction that = (BeaconAction) o;

        // Only the serial is compared, matching hashCode, so instances built separately from the
        // same row are equal.
        return mSerial == that.mSerial;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32 bits, the same result as Long.hashCode. For
        // example, a serial of (1L << 32) | 1 gives (1L << 32) ^ 1 ^ 1, which casts to 0.
        return (int) (mSerial ^ (mSerial >>> 32));
    }

    @Override
    public String toString() {
        return "BeaconAction{" +
                "mSerial=" + mSerial +
                ", mWhen=" + mWhen +
                ", mTimeStart=" + mTimeStart +
                ", mTimeStop=" + mTimeStop +
                ", mMinDwellTimeInMilli=" + mMinDwellTimeInMilli +
                ", mMessage='" + mMessage + '\'' +
                ", mIconUrl='" + mIconUrl + '\'' +
                ", mIconName='" + mIconName + '\'' +
                ", mFallbackMessage='" + mFallbackMessage + '\'' +
                ", mDeeplinkUrl='" + mDeeplinkUrl + '\'' +
                ", mFallbackDeeplinkUrl='" + mFallbackDeeplinkUrl + '\'' +
                ", mIsBackgroundModeEnabled=" + mIsBackgroundModeEnabled +
                ", mIsInRange=" + mIsInRange +
                ", mIsTrackingFootFall=" + mIsTrackingFootFall +
                '}';
    }
}
