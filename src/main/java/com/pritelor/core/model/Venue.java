/*
 * Venue is a lazily loaded record backed by the venue table, plus queries that find other venues
 * and related schedule items. Getters call hydrate on first use. hydrate reads one row by serial
 * into the fields and sets mHydrated so later calls skip the query. Instances come from
 * createWithUid, which reuses objects cached in the store under their serial and the "v" type
 * name. cursorForFilters builds a venue query from a FilterSet; the listing methods such as
 * getChildren, getFloorplans and getRelated fill a FilterSet and pass it to listForFilters, while
 * schedule lookups go through Schedule.helper() with this venue as the filter.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.service.DeepMapsService;
import com.pritelor.core.util.LocationRegion;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class Venue extends ScheduleDBObject {
	/**
	 * Filled by hydrate from columns subtitle, pin_picture_url, left_image_url and
	 * gps_lat/gps_long; read only through the getters, which hydrate first.
	 */
	private String mSubtitle;
	private String mPinPictureUrl;
	private String mLeftImageUrl;
	private Location mLocation;

	private final static String TAG = "eb.Venue";
	private final static String TABLE_NAME = "venue";

	/**
	 * Returns the store's cached Venue for this serial if there is one; otherwise makes a new one
	 * and caches it. With no store, a new uncached object is returned each time.
	 */
	@Override
	@NonNull
	public DataObject createWithUid(@Nullable final String uid) {
		Store cache = getStore();
		DataObject instance;
		if (null != cache) {
			instance = cache.getCachedObject(uid, getDbTypeName());
			if (null == instance) {
				instance = new Venue(uid);
				if (null != uid) {
					cache.setCachedObject(instance);
				} else {
					instance.mHydrated = true;
				}
			}
		} else {
			instance = new Venue(uid);
		}
		return instance;
	}

	protected Venue(String serial) {
		super(serial);
	}

	/** Get singleton instance for static methods */
	@NonNull public static DataObject helper() { return helper(Venue.class); }

	@Nullable
	@Override
	public String getDbTableName() { return TABLE_NAME; }

	/**
	 * Also used as the type key for the store cache lookups in createWithUid.
	 */
	@Nullable
	@Override
	public String getDbTypeName() { return "v"; }

	@Nullable
	@Override
	public String[] getAccessScope() { return new String[] { "venue" }; }

	@Override
	@Nullable
	public String getCellSubtitle() {
		String s = getSubtitle();
		if (null == s || 0 >= s.length()) {
			s = getAddressShort();
		}
		return s;
	}

	@Override public boolean canBeFavorited() {
		// mStore is read through get(), which can give null; with no store the venue cannot be
		// favorited.
		Store store = (null == mStore ? null : mStore.get());
		return (null != store && store.canFavorite(this));
	}

	@Override
	public boolean canEditFavorite() { return Auth.sharedInstance().canEditFavorite(this); }

	@Override
	public boolean canFeedback() { return Auth.sharedInstance().canFeedback(this); }

	@Override
	public boolean getCellShowFavorite() { return canBeFavorited(); }
	@Override
	@Nullable
	public String getSubtitle() {
		if (!mHydrated) {
			hydrate();
		}
		return mSubtitle;
	}

	@Override
	@Nullable
	public String getPictureUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mPictureUrl;
	}

	@Override
	@Nullable
	public String getLeftImageUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mLeftImageUrl;
	}

	@Override
	@Nullable
	public Location getLocation() {
		if (!mHydrated) {
			hydrate();
		}
		return mLocation;
	}

	@Override
	@Nullable
	public String getPinPictureUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mPinPictureUrl;
	}

	@Override
	@Nullable
	public String getDetailsDisplayType() {
		if (!mHydrated) {
			hydrate();
		}
		return mDetailsDisplayType;
	}

	/** Get default table name for extension data for this type */
	@Override
	@Nullable
	public String getDataExtensionsTableName() {
		//always "v"
		return "v";
	}

	/**
	 * Marks the object invalid first, so it stays invalid if the row is missing or the query
	 * throws. mHydrated is set at the end in every case, so a failed load is not retried on the
	 * next getter call.
	 */
	@Override
	protected void hydrate() {
		if (!mHydrated) {
			mValid = false;
			SqliteDB db = getDb();
			if (null == db) {
				Log.e(TAG, "hydrate no db");
				mHydrated = true;
				return;
			}
			String table = getDbTableName();
			String sql = "SELECT v.name, v.picture_url, v.pin_picture_url, v.details_display_type, v.gps_lat, v.gps_long, v.subtitle";
			Log.xpire(this, "2016-04-01", "Should have left_image_url by now");
			// The select list changes with the schema and with the geo service, so the cursor
			// column indexes below depend on this order: left_image_url is column 7 only when it
			// exists.
			boolean haveLeftImage = db.columnExists(table, "left_image_url");
			if (haveLeftImage) {
				sql += ", v.left_image_url";
			}
			boolean useGeo = DeepMapsService.sharedInstance().isEnabled();
			if (useGeo) {
				sql += ", gm.geo_id";
			}
			sql += (" FROM " + table + " AS v");
			if (useGeo) {
				// The LEFT JOIN keeps venues with no geo mapping; gm.geo_id is then null, not a
				// missing row.
				sql += " LEFT JOIN geo_mapping AS gm ON v.original_serial IS NOT NULL AND gm.legacy_id = v.original_serial";
			}
			sql += " WHERE v.serial=?";
			Cursor cur = null;
			try {
				cur = db.query(sql, mUid);
				if (cur.moveToNext()) {
					mName = SqliteDB.string(cur, 0, null);
					mPictureUrl = StringUtil.validHttpUrlOrKey(cur.getString(1));
					mPinPictureUrl = StringUtil.validHttpUrlOrKey(cur.getString(2));
					mDetailsDisplayType = SqliteDB.string(cur, 3, null);
					mLocation = LocationUtil.fromStrings(SqliteDB.string(cur, 4, null), SqliteDB.string(cur, 5, null));
					mSubtitle = SqliteDB.string(cur, 6, null);
					mLeftImageUrl = haveLeftImage ? StringUtil.validHttpUrlOrKey(cur.getString(7)) : null;
					mValid = true;
				} else {
					// No row for this serial: the name falls back to a configured text and mValid
					// stays false.
					mName = KV.SEMANTICS_venue_name_fallback();
				}
			} catch (Exception e) {
				Log.e(TAG, Log.currentMethodName() + " " + sql, e);
			} finally {
				// The cursor is closed in finally whether the read worked or threw; a close
				// failure is only logged.
				if (null != cur) {
					try {
						cur.close();
					} catch (SQLiteException e) {
						Log.e(TAG, Log.currentMethodName() + " close " + sql, e);
					}
				}
			}
			mHydrated = true;
		}
	}

	/**
	 * Counts across the whole tables, not this venue: true if any venue-category link exists or
	 * any venue has a non-empty category ref.
	 */
	@Override
	public boolean hasCategories() {
		SqliteDB db = getDb();
		return null != db && (0 < db.getInt("SELECT COUNT(*) FROM venue_venue_category_links")
			|| 0 < db.getInt("SELECT COUNT(*) FROM venue WHERE venue_category_ref IS NOT NULL AND venue_category_ref != ''"));

	}

	/** Get floorplans for this DataObject */
	@Override
	@NonNull
	public DataObject[] getFloorplans() {
		// Lists every floorplan venue sorted by name; the filter has no parent, so it is not
		// limited to this venue's children.
		FilterSet filters = new FilterSet();
		filters.isFloorplan = true;
		return listForFilters(filters, DataObject.Sort.SORT_NAME);

	}

	/** Get sub-venue for this venue*/
	@Override
	@NonNull
	public DataObject[] getChildren() {
		// Children are venues whose parent_ref is this serial; cursorForFilters leaves out
		// floorplans unless asked for them.
		FilterSet filters = new FilterSet();
		filters.parentObj = this;
		return listForFilters(filters, DataObject.Sort.SORT_DEFAULT);
	}

	/** Is this venue a floorplan */
	public boolean isFloorplan() {
		return getColumn("is_floorplan", false);
	}

	/** Get the venue for this DataObject */
	@Override
	@Nullable
	public DataObject getVenue() {
		return this;
	}

	/**
	 * Reads venue_main_ref, giving 0 when the column is empty.
	 */
	private int getVenueMainRef() {
		return getColumn("venue_main_ref", 0);
	}

	@Nullable
	public DataObject getMainParentVenue() {
		// A ref of 0 or one equal to this venue's own serial means there is no other main venue.
		// For example, with serial "12" a ref of 12 returns null, while a ref of 5 returns the
		// venue for "5" through createWithUid.
		int ref = getVenueMainRef();
		return (0 < ref && ref != StringUtil.intValue(mUid, 0)) ? this.createWithUid(Integer.toString(ref)) : null;
	}

	/** Get all of the index items associated with this DataObject */
	@Override
	@NonNull
	public DataObject[] getIndexItems() {
		FilterSet filters = new FilterSet();
		filters.venue = this;
		return listForFilters(filters, DataObject.Sort.SORT_NAME);
	}

	/** Get participants for this Venue, which are its index items */
	@Override
	@NonNull
	public DataObject[] getParticipants() { return getIndexItems(); }

	/** Get related items for this venue */
	@Override
	@NonNull
	public DataObject[] getRelated() {
		FilterSet filters = new FilterSet();
		filters.related = this;
		return listForFilters(filters, DataObject.Sort.SORT_NAME);

	}

	@Override
	@NonNull
	public DataObject[] getScheduleItems() {
		// First asks for future dates only. If that finds nothing, it clears timeStart and asks
		// again, so a venue whose items are all past still shows them. With the show-all setting,
		// or once the event is over, one unfiltered query is run.
		FilterSet filters = new FilterSet();
		filters.venue = this;
		filters.showWhatson = KV.CONFIG_venue_filter_show_whatson();
		boolean showAllEvents = KV.CONFIG_venue_show_all_events() || Model.sharedInstance().isEventOver();
		if (!showAllEvents) {
			filters.setFutureDates();
		}
		DataObject[] rval = Schedule.helper().listForFilters(filters, Sort.SORT_DATE);
		if (0 == rval.length && !showAllEvents) {
			filters.timeStart = null;
			rval = Schedule.helper().listForFilters(filters, Sort.SORT_DATE);
		}
		return rval;
	}

	/**
	 * Same fallback pattern as getScheduleItems, but it bounds timeStop to now instead of
	 * timeStart; when that gives nothing, timeStop is cleared and the query rerun.
	 */
	@NonNull
	public DataObject[] getScheduleItemsSortedByTime() {
		FilterSet filters = new FilterSet();
		filters.venue = this;
		filters.showWhatson = KV.CONFIG_venue_filter_show_whatson();
		boolean showAllEvents = KV.CONFIG_venue_show_all_events() || Model.sharedInstance().isEventOver();
		if (!showAllEvents) {
			filters.timeStop = new Date();
		}
		DataObject[] rval = Schedule.helper().listForFilters(filters, Sort.SORT_DATE);
		if (0 == rval.length && !showAllEvents) {
			filters.timeStop = null;
			rval = Schedule.helper().listForFilters(filters, Sort.SORT_DATE);
		}
		return rval;

	}

	@Nullable
	public DataObject getMasterIndex() {
		SqliteDB db = getDb();
		if (null != db) {
			// Finds the event type linked to this venue through venue_ref that also has the same
			// name as the venue; an empty or null serial means no match.
			String sql = "SELECT et.serial FROM event_type AS et"
				+ " LEFT JOIN venue AS v on v.serial = et.venue_ref"
				+ " WHERE v.serial = ? AND v.name = et.name";
			String serial = db.getString(sql, mUid);
			if (null != serial && 0 < serial.length()) {
				return Index.helper().createWithUid(serial);
			}
		}
		return null;
	}

	/** Get the event for this DataObject */
	@Override
	@Nullable
	public DataObject getEvent() {
		return getCurrentEvent();
	}

	public int getMaxZoomLevel() {
		return getColumn("max_zoom", 0);
	}

	public int getMinZoomLevel() {
		return getColumn("min_zoom", 0);
	}

	/** Get the MapRegion for this Venue */
	@Override
	@Nullable
	public DataObject getMapRegion() {
		// The first map overlay is taken as the region; with no overlays there is none.
		DataObject[] r = this.getMapOverlays();
		return (0 == r.length ? null : r[0]);
	}

	/**
	 * Looks for an item on now around the offset first. Only if none is found, and the config
	 * allows upcoming items, does it take the earliest next item. Both results are sorted by date
	 * and the first element is used.
	 */
	@Nullable
	public DataObject getCurrentEvent(int offsetSeconds) {
		DataObject event = null;
		FilterSet filters = new FilterSet();
		filters.venue = this;
		filters.setOnNowDates(offsetSeconds);
		DataObject[] events = Schedule.helper().listForFilters(filters, Sort.SORT_DATE);
		if (0 < events.length) {
			event = events[0];
		}
		if (null == event && KV.CONFIG_beacon_current_event_upcoming()) {
			filters.setOnNextDates(offsetSeconds);
			events = Schedule.helper().listForFilters(filters, Sort.SORT_DATE);
			if (0 < events.length) {
				event = events[0];
			}
		}
		return event;
	}

	@Nullable
	@Override
	protected Cursor cursorForFilters(@Nullable final FilterSet filters, final DataObject.Sort sort, final DataObject.Section section) {
		Cursor result = null;
		SqliteDB db = getDb();
		try {
			if (null != db) {
				String table = getDbTableName();
				String sql = "SELECT DISTINCT v.serial";
				String where = "";
				String joins = "";
				ArrayList<Object> args = new ArrayList<>();
				String froms = (" FROM " + table + " AS v");
				String sorts = "";
				// Name-index sections add v.name_index to the select list and put it first in the
				// ORDER BY, so a later sort only breaks ties within a section.
				switch (section) {
					case SECTION_DEFAULT:
					case SECTION_NAME_INDEX:
					case SECTION_NAME_INDEX_FIRST_LETTER: {
						sql += ", v.name_index";
						sorts += " ORDER BY v.name_index";
						break;
					}
					case SECTION_ENTITY_NAME:
					case SECTION_WHATSON: {
						Log.e(this, "Unsupported section " + section);
						break;
					}
					default: {
						break;
					}
				}
				if (null != filters) {
					DataObject mapRegion = filters.mapRegion;
					// Filtering by map region makes the link table the root of the FROM, so only
					// venues linked to that region are returned.
					if (null != mapRegion && mapRegion.isReal()) {
						//Switch from venue to venue_map_region_links as the root
						froms = " FROM venue_map_region_links AS vmrl LEFT JOIN venue AS v ON vmrl.venue = v.serial";
						where += where.length() == 0 ? " WHERE" : " AND";
						where += " vmrl.map_region = ?";
						args.add(mapRegion.getUid());
					}
					DataObject topFilter = filters.topFilter;
					if (null != topFilter && topFilter.isReal()) {
						// Uses the link table when it exists; otherwise it matches the single
						// top_filter_ref column on the venue.
						boolean hasTopFilterLinks = (db.tableExists("venue_top_filter_links"));
						if (hasTopFilterLinks) {
							joins += " LEFT JOIN venue_top_filter_links AS tflt ON tflt.venue = v.serial";
							where += where.length() == 0 ? " WHERE" : " AND";
							where += " tflt.top_filter = ?";
							args.add(topFilter.getUid());
						} else {
							where += where.length() == 0 ? " WHERE" : " AND";
							where += " v.top_filter_ref = ?";
							args.add(topFilter.getUid());
						}
					}
					// parentObj wins over venue. A non-real parent selects top-level venues, whose
					// parent_ref is null, 0 or empty.
					DataObject parent = filters.parentObj;
					if (null == parent) {
						parent = filters.venue;
					}
					if (null != parent) {
						where += (where.length() == 0 ? " WHERE" : " AND");
						if (parent.isReal()) {
							where += " v.parent_ref = ?";
							args.add(parent.getUid());
						} else {
							where += " (IFNULL(v.parent_ref,0) == 0 OR v.parent_ref == '')";
						}

						// Floorplans are left out of parent listings unless the filter asks for
						// them.
						if (!filters.isFloorplan) {
							where += " AND (v.is_floorplan != 1 OR v.is_floorplan IS NULL)";
						}
					}
					//Category filter
					DataObject category = filters.category;
					category = (null == category || !category.isReal() ? null : category);
					Object[] categories = filters.categories;
					// The link count is only queried when a category filter is present; when the
					// link table is empty, matching falls back to the venue's own
					// venue_category_ref column.
					boolean hasVenueVenueCategoryLinks = ((null != category || (null != categories && 0 < categories.length)) && (0 < db.getInt("SELECT COUNT(*) FROM venue_venue_category_links")));
					if (null != category) {
						if (hasVenueVenueCategoryLinks) {
							Log.xpire(this, "2015-09-01", "This table should exist by now");
							// The closure table matches a category at any depth. Without it, the
							// three LEFT JOINs match the category itself, its parent or its
							// grandparent, which is why the same uid is added three times.
							if (db.tableExists("venue_category_closure") && !Product.getInstance().isCRF()) {
								joins += " JOIN venue_venue_category_links AS vvcl ON v.serial = vvcl.venue";
								joins += " JOIN venue_category_closure AS closure ON vvcl.venue_category = closure.child_ref";
								where += (where.length() == 0 ? " WHERE" : " AND");
								where += " closure.parent_ref = ?";
								args.add(category.getUid());
							} else {
								joins += " LEFT JOIN venue_venue_category_links AS vvcl ON v.serial = vvcl.venue";
								joins += " LEFT JOIN venue_category vc ON vvcl.venue_category = vc.serial";
								joins += " LEFT JOIN venue_category vc_parent ON vc_parent.serial = vc.parent_ref";
								joins += " LEFT JOIN venue_category vc_grandparent ON vc_grandparent.serial = vc_parent.parent_ref";
								where += (where.length() == 0 ? " WHERE" : " AND");
								where += " (vc.serial = ? OR vc_parent.serial = ? OR vc_grandparent.serial = ?)";
								args.add(category.getUid());
								args.add(category.getUid());
								args.add(category.getUid());
							}
						} else {
							joins += " LEFT JOIN venue_category vc ON v.venue_category_ref = vc.serial";
							joins += " LEFT JOIN venue_category vc_parent ON vc_parent.serial = vc.parent_ref";
							joins += " LEFT JOIN venue_category vc_grandparent ON vc_grandparent.serial = vc_parent.parent_ref";
							where += (where.length() == 0 ? " WHERE" : " AND");
							where += " (vc.serial = ? OR vc_parent.serial = ? OR vc_grandparent.serial = ?)";
							args.add(category.getUid());
							args.add(category.getUid());
							args.add(category.getUid());
						}
					}
					if (null != categories && 0 < categories.length) {
						if (hasVenueVenueCategoryLinks) {
							boolean categoryFilterAndExists = db.columnExists("venue_category", "filter_and");
							boolean andTopCategories = KV.CONFIG_venue_category_filter_and();
							boolean doFilterAnd = andTopCategories || (categoryFilterAndExists && 0 < db.getInt("SELECT COUNT(*) FROM venue_category WHERE filter_and = 1"));
							String inStatement = FilterSet.inStatementFromCollection(categories);
							// AND mode scores each group category, either top-level or marked
							// filter_and: 0 if no selected category is under it, 1 if this venue
							// links to a selected category under it, and -5000000 otherwise. The
							// venue passes when the sum is above 0. For example, with selections
							// under groups A and B, a venue linked only under A scores 1 - 5000000
							// and is excluded, while one linked under both scores 2.
							if (doFilterAnd && db.tableExists("venue_category_closure") && !Product.getInstance().isCRF()) {
								//Filter and, using the closure table so children match too
								where += (where.length() == 0 ? " WHERE" : " AND");
								where += " (SELECT SUM(CASE"
									+ " WHEN (SELECT COUNT(*) FROM venue_category_closure AS closure WHERE vc.serial = closure.parent_ref AND closure.child_ref IN (" + inStatement + ")) == 0 THEN 0"
									+ " WHEN (SELECT COUNT(*) FROM venue_category_closure AS closure JOIN venue_venue_category_links AS vvcl_filter ON closure.child_ref = vvcl_filter.venue_category AND vvcl_filter.venue = v.serial WHERE vc.serial = closure.parent_ref AND closure.child_ref IN (" + inStatement + ")) > 0 THEN 1"
									+ " ELSE -5000000"
									+ " END)"
									+ " FROM venue_category AS vc WHERE " + (andTopCategories ? "(vc.parent_ref = 0 OR vc.parent_ref IS NULL)" : "vc.filter_and = 1")
									+ ") > 0";
							} else {
								// OR mode: any link to a selected category is enough, and DISTINCT
								// removes duplicate rows from several matching links.
								joins += " LEFT JOIN venue_venue_category_links AS vvcl_filter ON v.serial = vvcl_filter.venue";
								where += (where.length() == 0 ? " WHERE" : " AND");
								where += " (vvcl_filter.venue_category IN (" + inStatement + "))";
							}
						} else {
							where += (where.length() == 0 ? " WHERE" : " AND");
							String inStatement = FilterSet.inStatementFromCollection(categories);
							where += " (v.venue_category_ref IN (" + inStatement + "))";
						}
					}
					if (filters.isFloorplan) {
						where += (where.length() == 0 ? " WHERE" : " AND");
						where += " v.is_floorplan = 1";
					}
					float maxDistance = filters.proximityMeters;
					// The radius is widened by 1.60934 when the device does not use metric, so
					// 1000 becomes 1609.34. A box around the current location then limits the
					// rows, and with no location the filter is skipped.
					if (0 < maxDistance) {
						Location location = Model.currentLocation();
						if (null != location) {
							if (!LocationUtil.useMetricDistance(Model.sharedInstance().getContext())) {
								maxDistance = (float) (maxDistance * 1.60934);
							}
							LocationRegion region = new LocationRegion(location, maxDistance);
							where += (where.length() == 0 ? " WHERE" : " AND");
							where += " v.gps_lat >= ? AND v.gps_lat <= ? AND v.gps_long >= ? AND v.gps_long <= ?";
							args.add(region.getLatitudeLow());
							args.add(region.getLatitudeHigh());
							args.add(region.getLongitudeLow());
							args.add(region.getLongitudeHigh());
						}
					}
					LocationRegion coordinateRegion = filters.coordinateRegion;
					if (null != coordinateRegion) {
						where += (where.length() == 0 ? " WHERE" : " AND");
						where += " v.gps_lat >= ? AND v.gps_lat <= ? AND v.gps_long >= ? AND v.gps_long <= ?";
						args.add(coordinateRegion.getLatitudeLow());
						args.add(coordinateRegion.getLatitudeHigh());
						args.add(coordinateRegion.getLongitudeLow());
						args.add(coordinateRegion.getLongitudeHigh());
					}
					int zoomLevel = filters.zoomLevel;
					// A null min_zoom or max_zoom leaves that side open; zoom level 0 turns the
					// filter off.
					if (0 < zoomLevel) {
						where += (where.length() == 0 ? " WHERE" : " AND");
						where += " (v.min_zoom IS NULL OR v.min_zoom <= ?) AND (v.max_zoom IS NULL OR v.max_zoom >= ?)";
						args.add(zoomLevel);
						args.add(zoomLevel);
					}
					boolean mustBeFavorite = filters.favorite || filters.favoriteDegreeMin != null || filters.favoriteDegreeMax != null || filters.favoritesShowDeleted;
					// The store is attached to the database so its favorites table can be joined.
					// Without a store, no favorites filter is applied at all.
					if (mustBeFavorite) {
						Store store = getStore();
						if (null != store) {
							db.attach(store);
							String favoritesTable = store.attachedDynamicTable(this, Store.TableType.FAVORITE);
							joins += (" JOIN " + favoritesTable + " AS faves ON faves.uid = v.serial");
							where += where.length() == 0 ? " WHERE" : " AND";
							if (filters.favorite) {
								//any favorite
								where += " faves.degree > 0";
							} else {
								// Show-deleted writes 0 into the caller's FilterSet, so the same
								// object used again keeps that minimum.
								if (filters.favoritesShowDeleted) {
									filters.favoriteDegreeMin = 0;
								}
								if (null != filters.favoriteDegreeMin) {
									where += " faves.degree >= ?";
									args.add(filters.favoriteDegreeMin);
								} else {
									where += " faves.uid IS NOT NULL";
								}
								// The upper bound is used only when it is above the lower bound
								// and deleted items are not being shown.
								if (null != filters.favoriteDegreeMax && (null == filters.favoriteDegreeMin || filters.favoriteDegreeMax > filters.favoriteDegreeMin) && !filters.favoritesShowDeleted) {
									where += " AND faves.degree <= ?";
									args.add(filters.favoriteDegreeMax);
								}
							}
						}
					}
					if (null != filters.detailDisplayTypes && 0 < filters.detailDisplayTypes.length) {
						where += (where.length() == 0 ? " WHERE" : " AND");
						String inStatement = FilterSet.inStatementFromCollection(filters.detailDisplayTypes);
						where += " v.details_display_type IN (" + inStatement + ")";
					}
					DataObject related = filters.related;
					// Related venues are the related_venue side of links whose venue is the given
					// one; this is skipped if the link table is missing.
					if (null != related && related.isReal() && db.tableExists("venue_related_venue_links")) {
						joins += " JOIN venue_related_venue_links AS vrvl ON v.serial = vrvl.related_venue";
						where += (where.length() == 0 ? " WHERE" : " AND");
						where += " vrvl.venue = ?";
						args.add(related.getUid());
					}
				}
				switch (sort) {
				// The distance placeholders are in the select list, ahead of every WHERE
				// placeholder, so they are inserted at positions 0 and 1 of args. Distance is the
				// sum of absolute latitude and longitude differences. With no location, the case
				// falls through to the name sort.
				case SORT_DISTANCE: {
					Location location = Model.currentLocation();
					if (null != location) {
						sql += ", abs(v.gps_lat - ?) + abs(v.gps_long - ?) AS calculated_distance";
						args.add(0, location.getLatitude());
						args.add(1, location.getLongitude());
						if (0 < sorts.length()) {
							sorts += ",";
						} else {
							sorts += " ORDER BY";
						}
						sorts += " calculated_distance, v.sort_order, v.name COLLATE NOCASE, v.serial";
						break;
					}
				}
				case SORT_DEFAULT:
				case SORT_NAME: {
					if (0 < sorts.length()) {
						sorts += ",";
					} else {
						sorts += " ORDER BY";
					}
					// v.serial is the last tie-breaker, so the order is stable when sort_order and
					// name are equal.
					sorts += " v.sort_order, v.name COLLATE NOCASE, v.serial";
					break;
				}
				case SORT_DATE:
				case SORT_TIME_FROM_NOW: {
					Log.e(this, "Unsupported sort: " + sort);
					break;
				}
				default: {
					break;
				}
				}
				sql += froms;
				sql += joins;
				sql += where;
				sql += sorts;
				result = db.query(sql, args);
			}
		} catch (Exception e) {
			Log.e(this, Log.currentMethodName(), e);
		}
		return result;
	}
}
