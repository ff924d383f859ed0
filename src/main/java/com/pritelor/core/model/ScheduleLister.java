/*
 * Builds and runs one SQL query over the schedule database that picks event serials matching a
 * FilterSet, grouped for a Section and ordered for a Sort. The query is put together from separate
 * strings (select list, FROM, joins, WHERE, ORDER BY and a closing part) that are joined only at
 * the end, in that order. Bind values go into whereArgs in the same order as their placeholders
 * appear in that final string. Several filters first check whether a table or column exists and
 * change their SQL to fit the schema they find.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.location.Location;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.LocationRegion;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Lists scheduled items (events) from the schedule database.
 */
public class ScheduleLister extends DataObjectLister {

    public ScheduleLister(DataObject helper) {
        super(helper);
    }

    @Nullable
    @Override
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section) {
        // Passes a null range, so the query selects the default e.serial column.
        return cursorForFilters(filters, sort, section, null);
    }

    /**
     * Returns null when there is no schedule database or when building or running the query
     * throws. A non-null range is put into the select list as raw SQL text in place of e.serial.
     */
    @Nullable
    protected Cursor cursorForFilters(@Nullable FilterSet filters, Sort sort, Section section, @Nullable String range) {
        // all calendar stuff will be looked up in the schedule database
        try {
            SqliteDB db = Model.sharedInstance().getScheduleDb();
            if (db == null) {
                return null;
            }
            String table = mHelper.getDbTableName();
            // range replaces the default selected column (e.serial)
            String what = "SELECT DISTINCT ";
            what += range == null ? "e.serial" : range;
            String joining = "";
            String from = " FROM " + table + " AS e";
            String where = "";
            String sort_clause = "";
            String postSelect = "";
            ArrayList<Object> whereArgs = new ArrayList<Object>();

            // The section switch runs before any filter because it can put placeholders in the
            // select list, and the bind values for those must come first in whereArgs.
            switch (section) {
                case SECTION_DEFAULT:
                case SECTION_NAME_INDEX:
                case SECTION_NAME_INDEX_FIRST_LETTER: {
                    // The name sections also start the ORDER BY with name_index, so the sort
                    // switch below appends to it with a comma instead of opening a new clause.
                    what += ", e.name_index";
                    sort_clause += " ORDER BY e.name_index";
                    break;
                }

                case SECTION_WHATSON: {
                    Date now = Model.currentDateTime();
                    // Wraps the whole query as a subquery whose outer select turns the numeric
                    // time_section into one of three bound titles. postSelect closes the
                    // parenthesis after the inner ORDER BY, so the ordering stays inside the
                    // subquery.
                    what = "SELECT serial, CASE WHEN time_section = 1 THEN ? WHEN time_section = 2 THEN ? ELSE ? END FROM ( " + what;
                    // Ended events get section 1, events not yet started get 3, and the rest get
                    // 2. For example, with now at 10:30, an event from 10:00 to 11:00 gets 2 and
                    // the "now" title.
                    what += ", CASE WHEN e.time_stop < ? THEN 1 WHEN e.time_start > ? THEN 3 ELSE 2 END AS time_section";
                    // These five values fill the three title placeholders and the two "now"
                    // placeholders in the order they appear in the select list, ahead of any WHERE
                    // value.
                    whereArgs.add(KV.SEMANTICS_schedule_whatson_prev_section_title());
                    whereArgs.add(KV.SEMANTICS_schedule_whatson_now_section_title());
                    whereArgs.add(KV.SEMANTICS_schedule_whatson_next_section_title());
                    whereArgs.add(now);
                    whereArgs.add(now);
                    postSelect = ")";
                    break;
                }

                case SECTION_ENTITY_NAME: {
                    Log.e(this, "Unsupported section " + section);
                    break;
                }

                default:
                    break;
            }

            if (filters != null) {

                DataObject filterIndex = filters.index;
                if (filterIndex != null && filterIndex.isReal()) {
                    // Replaces the FROM clause so rows start from the event-type link table. Only
                    // events linked to the chosen type take part, and the joins added later still
                    // refer to alias e.
                    from = " FROM " + "event_event_type_links AS eetl" + " LEFT JOIN " + "event" + " AS e" + " ON eetl.event = e.serial";
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " eetl.event_type = ?";
                    whereArgs.add(filterIndex.getUid());
                }

                DataObject filterTopFilter = filters.topFilter;
                if (filterTopFilter != null && filterTopFilter.isReal()) {
                    // When the top-filter link table exists, an event can match through any of its
                    // links. Otherwise the filter falls back to the single top_filter_ref column
                    // on the event.
                    if (db.tableExists("event_top_filter_links")) {
                        joining += " LEFT JOIN event_top_filter_links AS tflt ON tflt.event = e.serial";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " tflt.top_filter = ?";
                        whereArgs.add(filterTopFilter.getUid());
                    } else {
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " e.top_filter_ref = ?";
                        whereArgs.add(filterTopFilter.getUid());
                    }
                }

                DataObject filterParent = filters.parentObj;
                if (filterParent != null && db.tableExists("event_event_links")) {
                    joining += " LEFT JOIN event_event_links AS eel ON eel.event_child = e.serial";
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    // A parent that is not real selects events with no parent link. The LEFT JOIN
                    // leaves eel.event_parent NULL for those events.
                    if (filterParent.isReal()) {
                        where += " eel.event_parent = ?";
                        whereArgs.add(filterParent.getUid());
                    } else {
                        where += " eel.event_parent IS NULL";
                    }
                }

                DataObject filterChild = filters.childObj;
                if (filterChild != null && db.tableExists("event_event_links")) {
                    joining += " LEFT JOIN event_event_links AS eel ON eel.event_parent = e.serial";
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    // Mirrors the parent filter from the other side: a child that is not real
                    // keeps events that have no child link.
                    if (filterChild.isReal()) {
                        where += " eel.event_child = ?";
                        whereArgs.add(filterChild.getUid());
                    } else {
                        where += " eel.event_child IS NULL";
                    }
                }

                DataObject filterCategory = filters.category;
                if (filterCategory != null && filterCategory.isReal()) {
                    Log.xpire(this, "2015-09-01", "This table should exist by now");
                    // When the closure table exists, an event matches if any of its categories has
                    // the filter category as a closure parent. This branch is skipped when the
                    // product is CRF.
                    if (db.tableExists("event_category_closure") && !Product.getInstance().isCRF()) {
                        joining += " JOIN event_event_category_links AS eecl ON e.serial = eecl.event";
                        joining += " JOIN event_category_closure AS closure ON eecl.event_category = closure.child_ref";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " closure.parent_ref = ?";
                        whereArgs.add(filterCategory.getUid());
                    } else {
                        // Without the closure table, the category match reaches at most two
                        // ancestor levels, through the parent and grandparent joins. The same uid
                        // is then bound three times, once for each of the three placeholders.
                        boolean supportsGrandchildren = filterCategory.supportsGrandchildren();
                        joining += " LEFT JOIN event_event_category_links AS eecl ON e.serial = eecl.event";
                        if (supportsGrandchildren) {
                            joining += " LEFT JOIN event_category ec ON eecl.event_category = ec.serial" +
                                    " LEFT JOIN event_category ec_parent ON ec_parent.serial = ec.parent_ref" +
                                    " LEFT JOIN event_category ec_grandparent ON ec_grandparent.serial = ec_parent.parent_ref";
                        }
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += (supportsGrandchildren ? " (ec.serial = ? OR ec_parent.serial = ? OR ec_grandparent.serial = ?)" : " (eecl.event_category = ?)");
                        whereArgs.add(filterCategory.getUid());
                        if (supportsGrandchildren) {
                            whereArgs.add(filterCategory.getUid());
                            whereArgs.add(filterCategory.getUid());
                        }
                    }
                }

                Object[] categoryArray = filters.categories;
                if (categoryArray != null && categoryArray.length > 0) {
                    boolean hasFilterAndColumn = db.columnExists("event_category", "filter_and");
                    boolean baseUseFilterAnd = KV.CONFIG_schedule_category_filter_and();
                    // AND grouping is used when the config flag is on, or when the column exists
                    // and at least one category is marked filter_and = 1.
                    boolean useFilterAnd = baseUseFilterAnd || (hasFilterAndColumn && db.getInt("SELECT COUNT(*) FROM event_category WHERE filter_and = 1") > 0);
                    String inStatement = FilterSet.inStatementFromCollection(categoryArray);
                    // For each group category ec, the CASE adds 0 when none of the chosen
                    // categories lies under ec, 1 when the event is linked to a chosen category
                    // under ec, and -5000000 when the event misses that group. For example, with
                    // choices under groups A and B, an event matching only A sums to 1 - 5000000
                    // and is dropped. An event matching both sums to 2 and is kept.
                    if (useFilterAnd && db.tableExists("event_category_closure") && !Product.getInstance().isCRF()) {
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " (SELECT SUM(" +
                                "CASE WHEN (SELECT COUNT(*) FROM event_category_closure AS closure WHERE ec.serial = closure.parent_ref AND closure.child_ref IN (" + inStatement + ")) == 0" +
                                " THEN 0" +
                                " WHEN (SELECT COUNT(*)" +
                                " FROM event_category_closure AS closure" +
                                " JOIN event_event_category_links AS eecl_filter ON closure.child_ref = eecl_filter.event_category AND eecl_filter.event = e.serial" +
                                " WHERE ec.serial = closure.parent_ref AND closure.child_ref IN (" + inStatement + ")) > 0" +
                                " THEN 1" +
                                " ELSE -5000000 END)" +
                                " FROM event_category AS ec WHERE " +
                                (baseUseFilterAnd ? "(ec.parent_ref = 0 OR ec.parent_ref IS NULL)" : "ec.filter_and = 1") +
                                ") > 0";
                    } else {
                        // Otherwise an event is kept when any one of its categories is in the
                        // list. The list text comes from inStatementFromCollection and is inlined
                        // rather than bound.
                        joining += " LEFT JOIN event_event_category_links AS eecl_filter ON e.serial = eecl_filter.event";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " (eecl_filter.event_category IN (" + inStatement + "))";
                    }
                }

                if (filters.showWhatson) {
                    // If the column is missing, this filter adds nothing and every event passes
                    // it.
                    if (db.columnExists(table, "show_whatson")) {
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " e.show_whatson = 1";
                    }
                }

                if (filters.showInList) {
                    Log.xpire(this, "2015-08-01", "Should have show_in_list by now");
                    // Likewise, show_in_list is only applied when the column exists.
                    if (db.columnExists(table, "show_in_list")) {
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " e.show_in_list = 1";
                    }
                }

                final String freeFilter = filters.priceIsFree;
                if (freeFilter != null && freeFilter.length() > 0) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " e.price_is_free = ?";
                    // The price filter string is bound exactly as given, with no conversion.
                    whereArgs.add(freeFilter);
                }

                Date start = filters.timeStart;
                if (start != null) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " e.time_start >= ?";
                    whereArgs.add(start);
                    if (filters.timeStop != null) {
                        // With a start and a stop on the same UI day, events must begin at or
                        // after the start and end after the stop. When the days differ, events
                        // must instead begin before the stop.
                        if (DateUtil.uiIsSameDay(start, filters.timeStop)) {
                            where += " AND e.time_stop > ?";
                        } else {
                            where += " AND e.time_start < ?";
                        }
                        whereArgs.add(filters.timeStop);
                    }
                } else if (filters.timeStop != null) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " e.time_stop > ?";
                    whereArgs.add(filters.timeStop);
                } else if (filters.timeOnlyStart != null && filters.timeOnlyStop != null) {
                    // Filters on time of day by moving time_start by the current UI offset before
                    // taking TIME(). An offset of 3600 gives '+3600 seconds', and -18000 gives
                    // '-18000 seconds', because %d already prints the minus sign.
                    int offsetSecs = DateUtil.uiOffsetSeconds(Model.currentDateTime());
                    String offsetStr = String.format((offsetSecs >= 0 ? "+%d" : "%d"), offsetSecs);
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " (TIME(e.time_start,'" + offsetStr + " seconds')" + " >= ? AND TIME(e.time_start,'" + offsetStr + " seconds')" + " < ?)";
                    whereArgs.add(filters.timeOnlyStart);
                    whereArgs.add(filters.timeOnlyStop);
                }

                DataObject objVenue = filters.venue;
                if (objVenue != null && objVenue.isReal()) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " e.venue = ?";
                    whereArgs.add(objVenue.getUid());
                }

                // The filter value is used as given, and is multiplied by 1.60934 only when the
                // context is not set to metric distance. For example, 5 becomes about 8.05 before
                // the region is built.
                float proximityKm = filters.proximityMeters;
                if (proximityKm > 0) {
                    Location loc = Model.currentLocation();
                    if (loc != null) {
                        // convert to metric when the user works in imperial units
                        if (!LocationUtil.useMetricDistance(Model.sharedInstance().getContext())) {
                            proximityKm *= 1.60934;
                        }
                        // The region's four bounds make a latitude/longitude box checked against
                        // the venue's GPS columns. Events without a venue or location fail the
                        // comparisons.
                        LocationRegion region = new LocationRegion(loc, proximityKm);

                        joining += " LEFT JOIN venue AS v ON e.venue = v.serial";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        where += " v.gps_lat >= ? AND v.gps_lat <= ? AND v.gps_long >= ? AND v.gps_long <= ?";
                        whereArgs.add(region.getLatitudeLow());
                        whereArgs.add(region.getLatitudeHigh());
                        whereArgs.add(region.getLongitudeLow());
                        whereArgs.add(region.getLongitudeHigh());
                    }
                }

                String siblingId = filters.siblingId;
                if (siblingId != null && siblingId.length() > 0) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " e.group_event = ?";
                    whereArgs.add(siblingId);
                }

                if (filters.metaFilter != null && filters.metaFilter.length() > 0) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " e.meta_filter = ?";
                    whereArgs.add(filters.metaFilter);
                }

                // The LEFT JOIN on the key together with de.value IS NOT NULL keeps only events
                // that have a value for that key.
                if (filters.dataExtensionsKey != null && filters.dataExtensionsKey.length() > 0) {
                    // the key is inlined as a literal, so quotes are escaped
                    joining += " LEFT JOIN data_extensions AS de ON de.serial_ref = e.serial AND de.key = '" + filters.dataExtensionsKey.replace("'", "''") + "'";
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " de.value IS NOT NULL";
                }

                if (filters.displayStyle != null && filters.displayStyle.length() > 0) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " e.display_style = ?";
                    whereArgs.add(filters.displayStyle);
                }

                if (filters.favorite ||
                        filters.favoriteDegreeMin != null ||
                        filters.favoriteDegreeMax != null ||
                        filters.favoritesShowDeleted) {
                    // The store is attached to this database before its table name is taken, so
                    // the favorites table can be joined in the same query. If there is no store,
                    // no favorites condition is added at all.
                    Store store = mHelper.getStore();
                    if (store != null) {
                        db.attach(store);
                        String favoritesTable = store.attachedDynamicTable(mHelper, Store.TableType.FAVORITE);
                        // Injected favorites are used only when feedbackSynced is TRUE. Their
                        // serials are inlined into an IN list.
                        String injectFavesList = filters.feedbackSynced != null && filters.feedbackSynced ? KV.CONFIG_event_feedback_injected_favorites() : null;
                        String[] injectFaves = StringUtil.arrayValue(injectFavesList);
                        // A LEFT JOIN lets events with no favorites row still pass through the
                        // injected IN list. Without injected serials, an inner JOIN requires a
                        // favorites row.
                        if (injectFaves.length > 0) {
                            joining += " LEFT JOIN " + favoritesTable + " AS faves ON faves.uid = e.serial";
                        } else {
                            joining += " JOIN " + favoritesTable + " AS faves ON faves.uid = e.serial";
                        }
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        if (filters.favorite) {
                            if (injectFaves.length > 0) {
                                where += " ((faves.degree > 0) OR (e.serial IN (" + TextUtils.join(",", injectFaves) + ")))";
                            } else {
                                where += " faves.degree > 0";
                            }
                        } else {
                            if (filters.favoritesShowDeleted) {
                                // Showing deleted favorites writes a minimum degree of 0 back into
                                // the caller's FilterSet. The maximum bound is then skipped.
                                filters.favoriteDegreeMin = 0;
                            }
                            if (filters.favoriteDegreeMin != null) {
                                where += " faves.degree >= ?";
                                whereArgs.add(filters.favoriteDegreeMin);
                            }
                            // The maximum is added only when it is above the minimum (or there is
                            // no minimum). For example, min 1 and max 3 give "faves.degree >= ?
                            // AND faves.degree <= ?", while min 2 and max 1 keep only the lower
                            // bound.
                            if (filters.favoriteDegreeMax != null && (filters.favoriteDegreeMin == null || filters.favoriteDegreeMax.intValue() > filters.favoriteDegreeMin.intValue()) && filters.favoritesShowDeleted == false) {
                                where += (filters.favoriteDegreeMin != null ? " AND" : "") + " faves.degree <= ?";
                                whereArgs.add(filters.favoriteDegreeMax);
                            }
                        }
                    }
                } // end favorites

                if (filters.feedbackSynced != null) {
                    // only events with a feedback data extension
                    joining += " JOIN data_extensions AS de_fb ON de_fb.serial_ref = e.serial AND (SELECT dd_fb.style FROM details_display AS dd_fb WHERE dd_fb.data_extension_key = de_fb.key) = 'feedback'";
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    where += " de_fb.value IS NOT NULL";

                    // The feedback table is joined only on synced rows. Its IS NOT NULL test
                    // therefore means the event has synced feedback, and IS NULL means it has none
                    // synced.
                    Store store = mHelper.getStore();
                    if (store != null) {
                        db.attach(store);
                        String tableName = store.attachedDynamicTable(mHelper, Store.TableType.FEEDBACK);
                        joining += " LEFT JOIN " + tableName + " AS feedbacks ON feedbacks.uid = e.serial AND feedbacks.synced = 1";
                        where += (where.length() == 0 ? " WHERE" : " AND");
                        if (filters.feedbackSynced) {
                            where += " feedbacks.synced IS NOT NULL";
                        } else {
                            where += " feedbacks.synced IS NULL";
                        }

                        // With this config on, only events whose start is still after the current
                        // time remain.
                        if (KV.CONFIG_feedback_show_at_time_start()) {
                            where += " AND e.time_start > ?";
                            whereArgs.add(Model.currentDateTime());
                        }

                        double feedbackTimeStartOffset = KV.CONFIG_feedback_time_start_offset();
                        // The offset is truncated to whole seconds, so 1800.5 gives '+1800
                        // seconds'. Events stay only while their start plus that offset is before
                        // now.
                        if (feedbackTimeStartOffset > 0) {
                            String offsetStr = String.format((feedbackTimeStartOffset >= 0.0f ? "+%d" : "%d"), (int) feedbackTimeStartOffset);
                            where += " AND DATETIME(e.time_start,'" + offsetStr + " seconds') < ?";
                            whereArgs.add(Model.currentDateTime());
                        }
                    }
                } // end feedback

                if (filters.detailDisplayTypes != null && filters.detailDisplayTypes.length > 0) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    // The display types and the uids below are inlined as text, so they add
                    // nothing to whereArgs.
                    String inStatement = FilterSet.inStatementFromCollection(filters.detailDisplayTypes);
                    where += " e.details_display_type IN (" + inStatement + ")";
                }

                if (filters.uids != null && filters.uids.length > 0) {
                    where += (where.length() == 0 ? " WHERE" : " AND");
                    String inStatement = FilterSet.inStatementFromCollection(filters.uids);
                    where += " e.serial IN (" + inStatement + ")";
                }
            }

            switch (sort) {
                case SORT_DISTANCE: {
                    // Distance sorting is only logged, and the query keeps whatever ORDER BY the
                    // section set, if any.
                    Log.e(this, "Unsupported sort: " + sort);
                    break;
                }

                case SORT_NAME: {
                    sort_clause += sort_clause.length() > 0 ? "," : " ORDER BY";
                    sort_clause += " e.sort_order, e.name COLLATE NOCASE, e.serial";
                    break;
                }

                case SORT_DATE:
                case SORT_DEFAULT: {
                    sort_clause += sort_clause.length() > 0 ? "," : " ORDER BY";
                    // For the whats-on section, rows are grouped by time_section first, so past,
                    // current and upcoming events come out in that order.
                    if (section == Section.SECTION_WHATSON) {
                        sort_clause += " time_section,";
                    }
                    sort_clause += " e.time_start, e.sort_order, e.name COLLATE NOCASE, e.serial";
                    break;
                }

                case SORT_TIME_FROM_NOW: {
                    sort_clause += sort_clause.length() > 0 ? "," : " ORDER BY";
                    // This placeholder comes after every WHERE placeholder in the final string, so
                    // its bound time is added last to match.
                    sort_clause += " ABS(strftime('%s',?) - strftime('%s',time_start)), name, serial";
                    whereArgs.add(Model.currentDateTime());
                    break;
                }

                default:
                    break;
            }
            // The parts must be joined in this order for whereArgs to line up: select list, FROM,
            // joins (which have no placeholders), WHERE, ORDER BY, then the closing parenthesis of
            // the whats-on subquery.
            String query = what + from + joining + where + sort_clause + postSelect;
            Cursor result = db.query(query, whereArgs);
            return result;
        } catch (Exception e) {
            // Any failure is logged and null is returned, so callers cannot tell a missing
            // database from a failed query.
            Log.e(this, Log.currentMethodName(), e);
        }
        return null;
    }

}
