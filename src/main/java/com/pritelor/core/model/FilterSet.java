package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.LocationRegion;
import com.selbero.azimov.pojo.Nav;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Models define and store filters for objects records such as Event or User
 * and objects of arbitrary types as well. Also as 1 : many "child" objects are
 * of the same class filter support for parent uids is available.
 */
public final class FilterSet {

    /**
     * Search
     */
    @Nullable public String search;

    /**
     * Explicit list of uids
     */
    @Nullable public String[] uids;

    /**
     * Boolean switches
     */
    public boolean favorite, recent, recentByAttendee, isPrivate, showOnDetail, includeChildren, showInFilters, showInList, featured, isFloorplan, categoriesAnd, messageUnread, messageUnmoderated;

    /**
     * Synced state, or null to ignore
     */
    public Boolean synced;

    /**
     * Override display style for this instance, used when presenting elements of
     * different types on the same page
     */
    @Nullable public String displayStyle;

    /**
     * Categories to match
     */
    @Nullable public Object[] categories;

    /**
     * Display types for elements
     */
    @Nullable public String[] detailDisplayTypes;

    /**
     * Timeslider value
     */
    @Nullable public Date timeStart, timeStop;

    /**
     * Get events during a specified window during the day
     */
    @Nullable public String timeOnlyStart, timeOnlyStop;

    /**
     * Match via meta data
     */
    @Nullable public String metaFilter;

    /**
     * Entity name, as used in pages, cards, etc CSV list
     */
    @Nullable public String entityName;

    /**
     * Single child object
     */
    @Nullable public DataObject childObj;

    /**
     * Single parent object
     */
    @Nullable public DataObject parentObj;

    /**
     * Single floorplan for a map
     */
    @Nullable public DataObject mapRegion;

    /**
     * Single extension.
     * Points to a table in the schema for the filtered entity
     * containing additional values
     */
    @Nullable public String dataExtensionsKey;

    /**
     * Sibling id to the main item
     */
    @Nullable public String siblingId;

    /**
     * Match single category
     */
    @Nullable public DataObject category;

    /**
     * Match single venue
     */
    @Nullable public DataObject venue;

    /**
     * Master entity type
     */
    @Nullable public DataObject masterType;

    /**
     * Schedule context
     */
    @Nullable public DataObject schedule;

    /**
     * Tag context, a tag matched against related objects
     */
    @Nullable public DataObject tag;

    /**
     * Specific friend
     */
    @Nullable public DataObject friend;

    /**
     * Match specific sender
     */
    @Nullable public DataObject sender;

    /**
     * Match specific index
     */
    @Nullable public DataObject index;

    /**
     * Match specific topfilter
     */
    @Nullable public DataObject topFilter;

    /**
     * Recipient for a message
     */
    @Nullable public DataObject recipient;

    /**
     * User attendees
     */
    @Nullable public DataObject attendee;

    /**
     * Related entity
     */
    @Nullable public DataObject related;

    /**
     * Exclusion condition
     */
    @Nullable public DataObject except;

    /**
     * Specific hashtag
     */
    @Nullable public String hashtag;

    /**
     * Filter schedule items outside of the timezone of, for instance, venue
     */
    public boolean filterOutsideTimezone;

    /**
     * Proximity in meters
     */
    public float proximityMeters;

    /**
     * Max results
     */
    public int limit;

    /**
     * Advert filters
     */
    @Nullable public String advertPage, advertType;

    /**
     * Show on pages
     */
    public boolean showMainMap, showTransportMap, showWhatson;


    /**
     * Inclusions and exclusions
     */
    @Nullable public String[] matchInclude, matchExclude;

    // bluetooth/beacon filtering
    public boolean beaconInRange;
    public int rssi;
    public boolean beaconOnArrival, beaconOnDeparture;
    public double beaconLingerSeconds;
    public @Nullable String beaconGroupId; // object id
    public @Nullable String beaconMajor; // beacon major identifier

    // Message filters
    @Nullable public Integer messageType;
    public boolean messageBodyExists;
    public int messageModeration;

    // bounded box region
    @Nullable public LocationRegion coordinateRegion;

    // Favorites
    public boolean favoritesShowDeleted;
    @Nullable public Integer favoriteDegreeMin, favoriteDegreeMax;

    // Schedule filters
    @Nullable public String badgeId;

    // Analytics
    @Nullable public Nav analyticsNav;
    public int zoomLevel;

    // Social sharing
    @Nullable public Boolean friendSharing;
    /**
     * Holds an Auth.Strategy ordinal; Footfall adds a source condition only when this differs from
     * DEFAULT.ordinal().
     */
    public int friendSource;

    @Nullable public String[] introExclude;
    @Nullable public String introType, introPage;

    // Voting
    @Nullable public Boolean isVoting;

    @Nullable public String priceIsFree;

    @Nullable public String interactiveNotifSetIdName, interactiveNotifActionIdName;

    @Nullable public Boolean feedbackSynced;

    /**
     * Create a date range within the global timeslider spanning the entire day
     *
     * @param date date or null to create time only filters
     */
    public void setSingleDayWithGlobalTimeSlider(@Nullable Date date) {
        Prefs prefs = Prefs.sharedInstance();

        int min = prefs.getScheduleTimesliderHourMin();
        int max = prefs.getScheduleTimesliderHourMax();

        // A max below the min collapses the slider to a zero-length range at min rather than a
        // reversed one, e.g. min 9 and max 7 become 9 and 9.
        if (max < min) { // disable
            max = min;
        }
        // Hour 0 as the upper bound means the midnight that ends the day, so it becomes 24 and
        // addHours reaches the next midnight, e.g. min 0 and max 0 give a full 0 to 24 range.
        if (max == 0) { // i.e. 00:00
            max = 24;
        }

        // Only one form of range is kept: an absolute date range clears the time-of-day window,
        // and the else branch clears the absolute dates.
        if (date != null) {
            this.timeOnlyStart = this.timeOnlyStop = null;
            this.timeStart = DateUtil.addHours(date, min);
            this.timeStop = DateUtil.addHours(date, max);

        } else {
            this.timeStart = this.timeStop = null;

            // The window is set only when the slider narrows the day, meaning a start after 04 or
            // an end before 24; otherwise timeOnlyStart and timeOnlyStop keep their previous
            // values.
            if ((min > 4) || (max != 24)) { // assume time range limit
                // Start hours 0 to 4 count as the start of the day, e.g. min 3 gives "00:00:00"
                // and min 7 gives "07:00:00".
                this.timeOnlyStart = String.format("%02d:00:00", (min > 4 ? min : 0));
                // The stop is one second past the hour, e.g. max 18 gives "18:00:01" and max 24
                // gives "24:00:01".
                this.timeOnlyStop = String.format("%02d:00:01", max); // include current hour
            }
        }
    }


    /**
     * Create a date range for a single day, based on a date and 2 offsets.
     * DateUtil.addSeconds(date, seconds1) will be used for the start and
     * DateUtil.addSeconds(date, seconds2) for the stop time
     *
     * @param date the base date for the filters
     * @param seconds1 start time offset in seconds (i.e. 3 * 60 * 60 => 03:00h)
     * @param seconds2 stop time offset in seconds (i.e. 26 * 60 * 60 => 2h the next day)
     */
    public void setSingleDay(@Nullable Date date, double seconds1, double seconds2) {
        if (date != null) {
            DateUtil.uiMidnight(date); // sanitize to midnight
            this.timeStart = DateUtil.addSeconds(date, seconds1);
            this.timeStop = DateUtil.addSeconds(date, seconds2);
        }
        else {
            // A null date clears only the absolute bounds; any time-of-day window set earlier
            // stays in place.
            this.timeStart = this.timeStop = null;
        }
    }

    /**
     * Set timestart and timestop fields to represent *now* with a certain time
     * offset in seconds. For instance setOnNowDates has to set to:
     * 2h15m from now by passing: 135 * 60
     */
    public void setOnNowDates(double offset) {
        // Start and stop are the same instant, so this matches a single point in time, e.g. offset
        // 0 means whatever is running now.
        this.timeStart = this.timeStop = DateUtil.addSeconds(Model.currentDateTime(), offset);
        this.timeOnlyStart = this.timeOnlyStop = null;
    }

    /**
     * Set timestart field to represent *now* with a certain time
     * offset in seconds. Set timestop field to one hour after timestart.
     */
    public void setOnNextDates(double offset) {
        this.timeStart = DateUtil.addSeconds(Model.currentDateTime(), offset);
        // The window is always one hour long, e.g. offset 1800 at 10:00 gives 10:30 to 11:30.
        this.timeStop = DateUtil.addHours(this.timeStart, 1);
        this.timeOnlyStart = this.timeOnlyStop = null;
    }

    /**
     * Set timestart and stop to an open range for future events, starting 2h ago
     */
    public void setFutureDates() {
        // The start is now rounded by DateUtil.roundMinutes to a 5-minute step, then moved back 2
        // hours; the null stop leaves the range open towards the future.
        this.timeStart = DateUtil.addHours(DateUtil.roundMinutes(Model.currentDateTime(), 5), -2);
        this.timeStop = null;
        this.timeOnlyStart = this.timeOnlyStop = null;
    }

    /**
     * Set timestart and stop to a broad range for past events
     */
    public void setPastDates() {
        this.timeStart = new Date(0); // 1970.01.01 00:00:00
        // This uses the same expression as the start in setFutureDates, so past and future ranges
        // meet at one boundary.
        this.timeStop = DateUtil.addHours(DateUtil.roundMinutes(Model.currentDateTime(), 5), -2);
        this.timeOnlyStart = this.timeOnlyStop = null;
    }

    /**
     * Convert a collection of objects into a string that is suitable for use
     * in an sql 'IN' statement, e.g.
     *
     * Object[] { obj1, obj2, obj3 }
     *
     * into
     *
     * "uid1, uid2, uid3"
     *
     */
    @NonNull
    public static String inStatementFromCollection(@Nullable Object[] collection) {
        StringBuilder valsSb = new StringBuilder();
        String val;
        if (collection != null) {
            for (Object anObj : collection) {
                // DataObjects contribute their uid; any other element contributes its toString().
                if (anObj instanceof DataObject) {
                    val = ((DataObject) anObj).getUid();
                } else {
                    val = anObj.toString();
                }

                // Null or empty values are skipped, so there are no empty entries and no stray ",
                // ". A null or empty collection yields "". Values are neither quoted nor escaped.
                if ((val != null) && (val.length() > 0)) {
                    if (valsSb.length() > 0) {
                        valsSb.append(", ");
                    }

                    valsSb.append(val);
                }
            }
        }

        return valsSb.toString();
    }

    /**
     * Convert a collection of objects into a string that is suitable for use
     * in an sql 'IN' statement, e.g.
     *
     * JSONObject { uid1, uid2, uid3 }
     *
     * into
     *
     * "uid1, uid2, uid3"
     *
     */
    @NonNull
    public static String inStatementFromCollection(@Nullable JSONObject collection) {
        StringBuilder valsSb = new StringBuilder();
        String val;
        if (collection != null) {
            // Only the keys are used and values are ignored; the order is whatever keys() yields.
            Iterator<String> keysIter = collection.keys();
            while (keysIter.hasNext()) {
                val = keysIter.next();
                if ((val != null) && (val.length() > 0)) {
                    if (valsSb.length() > 0) {
                        valsSb.append(", ");
                    }

                    valsSb.append(val);
                }
            }
        }

        return valsSb.toString();
    }

    /**
     * Create a match statement from a search term
     */
    @NonNull
    public static String matchStatementFromSearchTerm(@Nullable String search) {
        StringBuilder sb = new StringBuilder();
        if (search != null) {
            // Splitting on a single space turns runs of spaces into empty parts, and those are
            // skipped below; tabs are not split.
            String[] componentParts = search.split(" ");
            for (String component : componentParts) {
                if (component.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    // Each word gets a trailing "*", e.g. "new  york" becomes "new* york*"; null
                    // or blank input yields "".
                    sb.append(component);
                    sb.append("*");
                }
            }
        }

        return sb.toString();
    }
}
