package com.selbero.azimov.model;

import android.content.Context;
import android.location.Location;

import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.SqlQuery;

import java.util.Date;

/**
 * Builds the events query of the schedule and event lists with their filters:
 * EventsQueryBuilder.with(context).withTopFilter(serial).withOrderBy(...).getSqlCursorLoader()
 */
public class EventsQueryBuilder {

    private final Context mContext;
    private Event.TimeFrame mTimeFrame;
    private Date mFrom;
    private Date mTo;
    private int mTopFilter = -1;
    private String mTopFiltersIN;
    private String mCategories;
    private Location mLocation;
    private double mRadiusKm = -1;
    private String mOrderBy;
    private boolean mIsWhatson;
    private Long[] mEventSerialsIn;
    private int mPrice = Price.ALL;
    private boolean mOnlyBottom;

    private EventsQueryBuilder(Context context) {
        mContext = context;
    }

    public static EventsQueryBuilder with(Context context) {
        return new EventsQueryBuilder(context);
    }

    public EventsQueryBuilder withTimeFrame(Event.TimeFrame timeFrame) {
        mTimeFrame = timeFrame;
        return this;
    }

    /**
     * @param from start of the time range; events starting from then (one day if no end is set)
     */
    public EventsQueryBuilder withFrom(Date from) {
        mFrom = from;
        return this;
    }

    public EventsQueryBuilder withTo(Date to) {
        mTo = to;
        return this;
    }

    /**
     * @param topFilter top filter serial, -1 for all
     */
    public EventsQueryBuilder withTopFilter(int topFilter) {
        mTopFilter = topFilter;
        return this;
    }

    /**
     * @param topFiltersIN comma separated top filter serials
     */
    public EventsQueryBuilder withTopFiltersIN(String topFiltersIN) {
        mTopFiltersIN = topFiltersIN;
        return this;
    }

    /**
     * @param categories comma separated event category serials
     */
    public EventsQueryBuilder withCategories(String categories) {
        mCategories = categories;
        return this;
    }

    /**
     * @param location the centre of the proximity filter, null for none
     */
    public EventsQueryBuilder withLocation(Location location) {
        mLocation = location;
        return this;
    }

    public EventsQueryBuilder withRadiusKm(double radiusKm) {
        mRadiusKm = radiusKm;
        return this;
    }

    public EventsQueryBuilder withEventSerialsIn(Long[] eventSerialsIn) {
        mEventSerialsIn = eventSerialsIn;
        return this;
    }

    public EventsQueryBuilder withOrderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * @param isWhatson only the events flagged show_whatson
     */
    public EventsQueryBuilder withIsWhatson(boolean isWhatson) {
        mIsWhatson = isWhatson;
        return this;
    }

    /**
     * @param price one of the Price ids (all, free, paid)
     */
    public EventsQueryBuilder withPrice(int price) {
        mPrice = price;
        return this;
    }

    /**
     * @param onlyBottom only the events without sub events, instead of only the top level events
     */
    public EventsQueryBuilder withOnlyBottom(boolean onlyBottom) {
        mOnlyBottom = onlyBottom;
        return this;
    }

    private SqlQuery getSqlQuery() {
        Integer[] serials = null;
        if (mEventSerialsIn != null) {
            serials = new Integer[mEventSerialsIn.length];
            for (int i = 0; i < mEventSerialsIn.length; i++) {
                serials[i] = mEventSerialsIn[i] == null ? null : mEventSerialsIn[i].intValue();
            }
        }

        // the price filter keeps the events of a sub query on the price column
        String priceJoin = null;
        String priceCondition = Price.getSqlCondition(mPrice, "price_event.price");
        if (priceCondition != null) {
            priceJoin = " JOIN (SELECT price_event.serial AS price_serial FROM event AS price_event WHERE "
                    + priceCondition + ") AS price_filter ON price_filter.price_serial = event.serial";
        }

        Location location = mRadiusKm > 0 ? mLocation : null;

        return Event.eventsQuery(mContext, mTimeFrame, mFrom, mTo, mTopFilter, mTopFiltersIN, mCategories,
                location, mRadiusKm, mOrderBy, mIsWhatson, serials, priceJoin, mOnlyBottom);
    }

    public SqlCursorLoader getSqlCursorLoader() {
        return new SqlCursorLoader(mContext, getSqlQuery());
    }
}
