/*
 * Builds and runs one SQLite query that returns the distinct serials of venues matching a
 * FilterSet, in the requested section and sort order. cursorForFilters collects the SELECT
 * columns, FROM source, JOIN clauses, WHERE conditions and ORDER BY text as separate strings, plus
 * one params list, and joins them only at the end. Each filter block adds its conditions and their
 * bound values in the same order, so the params list follows the order of the placeholders in the
 * final text. The schedule database and the lister's helper object are the only state it reads.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.location.Location;
import android.support.annotation.Nullable;

import com.pritelor.core.util.LocationRegion;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;

import java.util.ArrayList;

public class VenueLister extends DataObjectLister {
	
	/**
	 * The helper is passed up to DataObjectLister and is read here as mHelper, for the venue table
	 * name and for the favorites store.
	 */
	public VenueLister(DataObject helper) {
		super(helper);
	}

	@Override
	protected @Nullable Cursor cursorForFilters(
		@Nullable FilterSet filters,
		Sort pSort,
		Section pSection
	) {
		// Stays null, and is returned as null, when there is no schedule database or the query
		// throws.
		Cursor result = null;
		SqliteDB db = Model.sharedInstance().getScheduleDb();
		if (db != null) {
			String tableName = mHelper.getDbTableName();
			String columns = "DISTINCT v.serial";
			String from = " FROM ";
			String joins = "";
			String where = "";
			String ordering = "";
			ArrayList<Object> params = new ArrayList<>();
			
			from += tableName + " AS v";
			
			// Name-index sections put ORDER BY v.name_index first, so any sort key added later is
			// appended after it with a comma. Unsupported sections are logged and add nothing.
			switch (pSection) {
				case SECTION_DEFAULT:
				case SECTION_NAME_INDEX:
				case SECTION_NAME_INDEX_FIRST_LETTER:
				{
					columns += ", v.name_index";
					ordering += " ORDER BY v.name_index";
					break;
				}
				case SECTION_ENTITY_NAME:
				case SECTION_WHATSON:
				{
					Log.e(this, "Unsupported section " + pSection);
					break;
				}
			}
			
			String tflDataTable = "tflt";
			if (filters != null) {
				{
					DataObject mapRegion = filters.mapRegion;
					if (mapRegion != null && mapRegion.isReal()) {
						// Replaces the whole FROM so rows start from the map-region link table. A
						// venue with several links yields several rows, which the DISTINCT in
						// columns folds back into one.
						from = " FROM venue_map_region_links AS vmrl LEFT JOIN venue AS v ON vmrl.venue = v.serial";
						where += (where.length() == 0) ? " WHERE" : " AND";
						where += " vmrl.map_region = ?";
						params.add(mapRegion.getUid());
					}
				}
				{
					DataObject topFilter = filters.topFilter;
					if (topFilter != null && topFilter.isReal()) {
						// With the link table, a venue can carry many top filters. Without it, the
						// single top_filter_ref column on the venue is matched.
						if (db.tableExists("venue_top_filter_links")) {
							String tflLinkTable = "venue_top_filter_links";
							joins += " LEFT JOIN " + tflLinkTable + " AS " + tflDataTable +
								" ON "+ tflDataTable + ".venue = v.serial";
							where += (where.length() == 0) ? " WHERE" : " AND";
							where += " " + tflDataTable + ".top_filter = ?";
							params.add(topFilter.getUid());
						} else {
							where += (where.length() == 0) ? " WHERE" : " AND";
							where += " v.top_filter_ref = ?";
							params.add(topFilter.getUid());
						}
					}
				}
				
				{
					DataObject parentObj = filters.parentObj;
					// filters.venue is the fallback parent. A parent that is not real selects only
					// top-level venues, where parent_ref is NULL, 0 or an empty string.
					if (parentObj == null) {
						parentObj = filters.venue;
					}
					
					if (parentObj != null) {
						where += (where.length() == 0) ? " WHERE" : " AND";
						
						if (parentObj.isReal()) {
							where += " v.parent_ref = ?";
							params.add(parentObj.getUid());
						} else {
							where += " (IFNULL(v.parent_ref,0) == 0 OR v.parent_ref == '')";
						}
						
						// Appended straight after the parent condition, so it hides floorplan
						// venues only when a parent was given and floorplans were not asked for.
						if (! filters.isFloorplan) {
							where += " AND (v.is_floorplan != 1 OR v.is_floorplan IS NULL)";
						}
					}
				}
				
				{
					DataObject category = filters.category;
					
					// if category is a placeholder, ignore it.
					if (category != null && ! category.isReal()) {
						category = null;
					}
					
					Object[] categories = filters.categories;
					
					boolean usingNewCategories = false;
					// The link table is counted only when some category filter is set. Any row in
					// it switches both category blocks below from the venue_category_ref column to
					// the link table.
					if (category != null || (categories != null && categories.length > 0)) {
						// check whether using multiple categories
						usingNewCategories = (db.getInt(
							"SELECT COUNT(*) FROM venue_venue_category_links"
						) > 0);
					}
					
					if (category != null) {
						if (usingNewCategories == true) {
							Log.xpire(this, "2015-09-01", "This table should exist by now");
							// The closure table matches a venue whose linked category has a
							// closure row with the chosen category as parent_ref. The fallback
							// walks at most three levels: the category itself, its parent and its
							// grandparent.
							if (db.tableExists("venue_category_closure") &&
								! Product.getInstance().isCRF()
							) {
								joins += " JOIN venue_venue_category_links AS vvcl" +
									" ON v.serial = vvcl.venue";
								joins += " JOIN venue_category_closure AS closure" +
									" ON vvcl.venue_category = closure.child_ref";
								where += (where.length() == 0) ? " WHERE" : " AND";
								where += " closure.parent_ref = ?";
								params.add(category.getUid());
							} else {
								joins += " LEFT JOIN venue_venue_category_links AS vvcl" +
									" ON v.serial = vvcl.venue" +
									" LEFT JOIN venue_category vc ON vvcl.venue_category = vc.serial" +
									" LEFT JOIN venue_category vc_parent ON vc_parent.serial = vc.parent_ref" +
									" LEFT JOIN venue_category vc_grandparent ON vc_grandparent.serial = vc_parent.parent_ref";
								where += (where.length() == 0) ? " WHERE" : " AND";
								where += " (vc.serial = ? OR vc_parent.serial = ? OR vc_grandparent.serial = ?)";
								// The same uid fills all three placeholders. For uid 7 the
								// condition reads vc.serial = 7 OR vc_parent.serial = 7 OR
								// vc_grandparent.serial = 7.
								params.add(category.getUid());
								params.add(category.getUid());
								params.add(category.getUid());
							}
						} else {
							joins += " LEFT JOIN venue_category vc ON v.venue_category_ref = vc.serial" +
								" LEFT JOIN venue_category vc_parent ON vc_parent.serial = vc.parent_ref" +
								" LEFT JOIN venue_category vc_grandparent ON vc_grandparent.serial = vc_parent.parent_ref";
							where += (where.length() == 0) ? " WHERE" : " AND";
							where += " (vc.serial = ? OR vc_parent.serial = ? OR vc_grandparent.serial = ?)";
							params.add(category.getUid());
							params.add(category.getUid());
							params.add(category.getUid());
						}
					}
					
					if (categories != null && categories.length > 0) {
						if (usingNewCategories == true) {
							boolean categoriesTableHasFilterAnd =
								db.columnExists("venue_category","filter_and");
							
							boolean andTopCategories = KV.CONFIG_venue_category_filter_and();
							// AND filtering is on when the config flag is set, or, failing that,
							// when any venue_category row has filter_and = 1, if that column
							// exists.
							boolean useAndFiltering = andTopCategories;
							if (!useAndFiltering) {
								if (categoriesTableHasFilterAnd) {
									useAndFiltering = (db.getInt(
										"SELECT COUNT(*) FROM venue_category WHERE filter_and = 1"
									) > 0);
								}
							}
							String inStatement = FilterSet.inStatementFromCollection(categories);
							// Each group category (top-level ones under the config flag,
							// filter_and ones otherwise) scores 0 if no selected category falls
							// under it, 1 if the venue links to a selected category under it, and
							// -5000000 otherwise. With selections under groups A and B, a venue
							// matching only A sums to 1 - 5000000 and is dropped, while one
							// matching both sums to 2 and is kept. A venue with no positive group
							// is also dropped.
							if (useAndFiltering && db.tableExists("venue_category_closure") && !Product.getInstance().isCRF()) {
								where += (where.length() == 0) ? " WHERE" : " AND";
								where += " (SELECT SUM(CASE WHEN (" +
									"SELECT COUNT(*) FROM venue_category_closure AS closure" +
									" WHERE vc.serial = closure.parent_ref" +
									" AND closure.child_ref IN ("+inStatement+")" +
									") == 0" +
									" THEN 0" +
									" WHEN (" +
									"SELECT COUNT(*)" +
									" FROM venue_category_closure AS closure" +
									" JOIN venue_venue_category_links AS vvcl_filter" +
									" ON closure.child_ref = vvcl_filter.venue_category" +
									" AND vvcl_filter.venue = v.serial" +
									" WHERE vc.serial = closure.parent_ref" +
									" AND closure.child_ref IN ("+inStatement+")" +
									") > 0" +
									" THEN 1" +
									" ELSE -5000000 END)" +
									" FROM venue_category AS vc WHERE "+(andTopCategories ? "(vc.parent_ref = 0 OR vc.parent_ref IS NULL)" : "vc.filter_and = 1") +
									") > 0";
							} else {
								// OR filtering: a venue is kept if any of its category links is in
								// the list.
								joins += " LEFT JOIN venue_venue_category_links AS vvcl_filter" +
									" ON v.serial = vvcl_filter.venue";
								where += (where.length() == 0) ? " WHERE" : " AND";
								where += " (vvcl_filter.venue_category IN ("+inStatement+"))";
							}
						} else {
							where += (where.length() == 0) ? " WHERE" : " AND";
							String inStatement = FilterSet.inStatementFromCollection(categories);
							where += " (v.venue_category_ref IN ("+inStatement+"))";
						}
					}
					
					// When floorplans are requested, only floorplan venues are returned.
					if (filters.isFloorplan) {
						where += (where.length() == 0) ? " WHERE" : " AND";
						where += " v.is_floorplan = 1";
					}
				}
				{
					float proximityMeters = filters.proximityMeters;
					if (proximityMeters > 0) {
						Location location = Model.currentLocation();
						if (location != null) {
							if (!LocationUtil.useMetricDistance(Model.sharedInstance().getContext())) {
								// Without metric distance the value is scaled by 1.60934 before
								// the region is built, so 2 becomes about 3.22.
								proximityMeters *= 1.60934;
							}
							
							// The region gives a latitude and longitude box around the current
							// location. With no location known, the proximity filter is skipped.
							LocationRegion proximityRegion = new LocationRegion(location, proximityMeters);
							
							where += (where.length() == 0) ? " WHERE" : " AND";
							where += " v.gps_lat >= ? AND v.gps_lat <= ?" +
								" AND v.gps_long >= ? AND v.gps_long <= ?";
							params.add(proximityRegion.getLatitudeLow());
							params.add(proximityRegion.getLatitudeHigh());
							params.add(proximityRegion.getLongitudeLow());
							params.add(proximityRegion.getLongitudeHigh());
						}
					}
				}
				
				{
					LocationRegion region = filters.coordinateRegion;
					if (region != null) {
						where += (where.length() == 0) ? " WHERE" : " AND";
						where += " v.gps_lat >= ? AND v.gps_lat <= ?" +
							" AND v.gps_long >= ? AND v.gps_long <= ?";
						params.add(region.getLatitudeLow());
						params.add(region.getLatitudeHigh());
						params.add(region.getLongitudeLow());
						params.add(region.getLongitudeHigh());
					}
				}
				
				{
					int zoomLevel = filters.zoomLevel;
					
					// A NULL min_zoom or max_zoom leaves that side open. At zoom 12, a venue with
					// min 10 and no max passes, and one with min 14 fails.
					if (zoomLevel > 0) {
						where += (where.length() == 0) ? " WHERE" : " AND";
						where += " " +
							"(v.min_zoom IS NULL OR v.min_zoom <= ?)" +
							" AND " +
							"(v.max_zoom IS NULL OR v.max_zoom >= ?)";
						params.add(zoomLevel);
						params.add(zoomLevel);
					}
				}
				
				try {
					if (filters.favorite ||
						filters.favoriteDegreeMin != null ||
						filters.favoriteDegreeMax != null ||
						filters.favoritesShowDeleted
					) {
						Store store = mHelper.getStore();
						if (store != null) {
							// The favorites table lives in the store's database, which is attached
							// so it can be joined here. The inner JOIN keeps only venues that have
							// a favorites row.
							db.attach(store);
							String faveTableName = store.attachedDynamicTable(mHelper, Store.TableType.FAVORITE);
							
							joins += " JOIN " + faveTableName + " AS faves ON faves.uid = v.serial";
							where += (where.length() == 0) ? " WHERE" : " AND";
							
							if (filters.favorite) {
								where += " faves.degree > 0";
							} else {
								if (filters.favoritesShowDeleted) {
									// Showing deleted favorites forces the minimum degree to 0 on
									// the caller's FilterSet, so later uses of the same FilterSet
									// see it too.
									filters.favoriteDegreeMin = 0;
								}
								
								if (filters.favoriteDegreeMin != null) {
									where += " faves.degree >= ?";
									params.add(filters.favoriteDegreeMin);
								} else {
									where += " faves.uid IS NOT NULL";
								}
								
								// The maximum is added only when it is above the minimum. With min
								// 1 and max 1 it is skipped, leaving only degree >= 1.
								if (filters.favoriteDegreeMax != null &&
									(filters.favoriteDegreeMin == null ||
									filters.favoriteDegreeMax > filters.favoriteDegreeMin) &&
									!filters.favoritesShowDeleted
								) {
									where += " AND faves.degree <= ?";
									params.add(filters.favoriteDegreeMax);
								}
							}
						}
					}
				} catch (Exception e) { Log.e(this, Log.currentMethodName(), e); return null; }
				{
					if (filters.detailDisplayTypes != null &&
						filters.detailDisplayTypes.length > 0
					) {
						where += (where.length() == 0) ? " WHERE" : " AND";
						String inStatement = FilterSet.inStatementFromCollection(filters.detailDisplayTypes);
						where += " v.details_display_type IN ("+inStatement+")";
					}
				}
				{
					// Selects venues linked as related_venue to the given venue. The filter is
					// silently skipped if the link table does not exist.
					DataObject related = filters.related;
					if (related != null && related.isReal()) {
						if (db.tableExists("venue_related_venue_links")) {
							String joinTable = "vrvl";
							joins += " JOIN venue_related_venue_links AS " + joinTable +
								" ON v.serial = " + joinTable + ".related_venue";
							where += (where.length() == 0) ? " WHERE" : " AND";
							where += " " + joinTable + ".venue = ?";
							params.add(related.getUid());
						}
					}
				}
			}
			
			switch(pSort) {
				case SORT_DISTANCE: {
					Location location = Model.currentLocation();
					if (location != null) {
						// This rough distance is the sum of the absolute degree differences, so a
						// venue 0.01 north and 0.02 east of the user scores 0.03. Its two
						// placeholders sit in the SELECT list, before every WHERE placeholder, so
						// their values are inserted at the front of params.
						columns += ", abs(v.gps_lat - ?) + abs(v.gps_long - ?) AS calculated_distance";
						params.add(0, location.getLatitude());
						params.add(1, location.getLongitude());
						
						if (ordering.length() > 0) {
							ordering += ",";
						} else {
							ordering += " ORDER BY";
						}
						ordering += " calculated_distance" +
									", v.sort_order" +
									", v.name COLLATE NOCASE" +
									", v.serial";
						break;
					}
					// else fall through
				}
				// Also reached from SORT_DISTANCE when no location is known, so the list falls
				// back to sort order, then name without regard to case, then serial.
				case SORT_DEFAULT:
				case SORT_NAME:
				{
					if (ordering.length() > 0) {
						ordering += ",";
					} else {
						ordering += " ORDER BY";
					}
					ordering += " v.sort_order" +
								", v.name COLLATE NOCASE" +
								", v.serial";
					break;
				}
				case SORT_DATE:
				case SORT_TIME_FROM_NOW: {
					Log.e(this,"Unsupported sort: " + pSort);
					break;
				}
			}
			
			// Parts are joined in placeholder order: columns, then FROM and JOINs, then WHERE,
			// then ORDER BY.
			String sql = "SELECT " + columns + from + joins + where + ordering;
			
			try {
				// A query error is logged and turned into a null cursor rather than passed on to
				// the caller.
				result = db.query(sql, params);
			} catch (Exception e) {
				Log.e(this,Log.currentMethodName(),e);
				result = null;
			}
		}
		
		return result;
	}
}
