/*
 * Represents one row of the "event" table as a lazily loaded model object and builds the SQL that
 * lists, filters and sections events. Instances come from createWithUid, which reuses the Store's
 * cache. Each lazy getter calls hydrate on first use, so a single SELECT by serial fills every
 * cached field at once. Related objects such as the venue, master type, participants, siblings and
 * categories are reached through further queries or through listForFilters. cursorForFilters
 * assembles its query from separate select, from, join, where and order strings plus one argument
 * list, so arguments must be appended in the order their placeholders appear in the final text.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.LocationRegion;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/** Internal representation of database Schedule */
public class Schedule extends ScheduleDBObject {
	private static final String TAG = "eb.Schedule";

	private static final String TABLE_NAME = "event"; //$NON-NLS-1$

	/**
	 * Decimal string of the venue column, or null when that column is 0.
	 */
	private String mVenueUid;

	private Date mTimeStart;

	private Date mTimeStop;
	private String mTimeDisplay;
	private String mDisplayStyle;
	private String mTicketsUrl;
	private String mPrice;

	private boolean mIgnoreTimeStop;

	private String mLeftImageUrl;

	private String mTopRightImageUrl;

	/**
	 * Falls back to the regular top-right image when no big image is stored.
	 */
	private String mTopRightImageBigUrl;

	private String mNameIndex;

	private boolean mIsTba;

	private String mSubtitle;

	/**
	 * Protected so that instances are normally made through createWithUid, where the store cache
	 * applies.
	 */
	protected Schedule(String uid) {
		super(uid);
	}

	/**
	 * Looks the uid up in the store's cache under type name "e" before creating anything. A new
	 * instance with a uid is cached, so later lookups share it. One with a null uid is not cached
	 * and is marked hydrated, so its getters never query with a null serial. Without a store,
	 * every call makes a fresh, uncached instance.
	 */
	@Override
	@NonNull
	public DataObject createWithUid(@Nullable String uid) {
		DataObject instance;
		final Store store = getStore();
		if (store != null) {
			instance = store.getCachedObject(uid, getDbTypeName());
			if (instance == null) {
				instance = new Schedule(uid);
				if (uid != null) {
					store.setCachedObject(instance);
				} else {
					instance.mHydrated = true;
				}
			}
		} else {
			instance = new Schedule(uid);
		}
		return instance;
	}

	@NonNull
	public static DataObject helper() {
		return DataObject.helper(Schedule.class);
	}

	@Override
	public @Nullable String getDbTableName() {
		return TABLE_NAME;
	}

	@Override
	public @Nullable String getDbTypeName() {
		// This type name is the key for the cache lookup in createWithUid.
		return "e";
	}

	// ************************************

	@Override
	public @Nullable String getName() {
		// A null or empty own name falls back to the master type's name, or null when there is no
		// master type. For example, a blank-named event whose type is named "Keynote" reports
		// "Keynote".
		String result = super.getName();
		if (result == null || result.length() == 0) {
			final DataObject masterType = getMasterType();
			if (masterType == null) {
				result = null;
			} else {
				result = masterType.getName();
			}
		}
		return result;
	}

	@Override
	public @Nullable String getSubtitle() {
		String result = null;
		if (!mHydrated) {
			hydrate();
		}
		// A non-empty stored subtitle wins. Otherwise category names are used only when the
		// product check is false and the show-details-subtitle-categories setting is on; in every
		// other case the result is null.
		if (mSubtitle != null && mSubtitle.length() > 0) {
			result = mSubtitle;
		} else if (! Product.getInstance().isGartner() && KV.CONFIG_show_details_subtitle_categories()) {
			result = getCategoriesNames();
		}
		return result;
	}

	@Override
	public @Nullable String getVenueUid() {
		if (!mHydrated) {
			hydrate();
		}
		return mVenueUid;
	}

	@Override
	public @Nullable Date getTimeStart() {
		// As with every lazy getter here, the first call runs hydrate, which loads all fields
		// together. Later calls return the cached value, even when no row was found.
		if (!mHydrated) {
			hydrate();
		}
		return mTimeStart;
	}

	@Override
	public @Nullable Date getTimeStop() {
		if (!mHydrated) {
			hydrate();
		}
		return mTimeStop;
	}

	@Override
	public @Nullable String getTimeDisplay() {
		if (!mHydrated) {
			hydrate();
		}
		return mTimeDisplay;
	}

	@Override
	public @Nullable String getDisplayStyle() {
		if (!mHydrated) {
			hydrate();
		}
		return mDisplayStyle;
	}

	@Override
	public @Nullable String getTicketsUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mTicketsUrl;
	}

	@Override
	public @Nullable String getPrice() {
		if (!mHydrated) {
			hydrate();
		}
		return mPrice;
	}

	@Override
	public boolean getIgnoreTimeStop() {
		if (!mHydrated) {
			hydrate();
		}
		return mIgnoreTimeStop;
	}

	@Override
	public @Nullable String getLeftImageUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mLeftImageUrl;
	}

	@Override
	public @Nullable String getTopRightImageUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mTopRightImageUrl;
	}

	@Override
	public @Nullable String getTopRightImageBigUrl() {
		if (!mHydrated) {
			hydrate();
		}
		return mTopRightImageBigUrl;
	}

	@Override
	public @Nullable String getNameIndex() {
		if (!mHydrated) {
			hydrate();
		}
		return mNameIndex;
	}

	public boolean isTba() {
		if (!mHydrated) {
			hydrate();
		}
		return mIsTba;
	}

	/** Load lazily-loaded attributes */
	@Override
	protected void hydrate() {
		if (!mHydrated) {
			// mValid is cleared first and set true only after a row is read. A missing serial or a
			// failed query therefore leaves the object invalid but hydrated.
			mValid = false;

			final SqliteDB db = getDb();
			if (db == null) {
				Log.e(TAG, "hydrate no db"); //$NON-NLS-1$
				// Marked hydrated even without a database, so the getters do not retry on every
				// call.
				mHydrated = true;
				return;
			}
			final String tableName = getDbTableName();

			String sql = "SELECT name, venue, time_start, time_stop, picture_url, subtitle, time_display, display_style, tickets_url, price, ignore_time_stop, details_display_type"; //$NON-NLS-1$
			boolean haveLeftImageUrl;
			Log.xpire(TAG, "2015-06-01", "Should have left_image_url by now"); //$NON-NLS-1$ //$NON-NLS-2$
			// Optional columns join the SELECT only when the table has them. The reads below must
			// follow this exact order, and each optional read advances the column index only when
			// its column was selected.
			haveLeftImageUrl = db.columnExists(tableName, "left_image_url"); //$NON-NLS-1$
			if (haveLeftImageUrl) {
				sql += ", left_image_url"; //$NON-NLS-1$
			}
			boolean haveTopRightImageUrl;
			Log.xpire(TAG, "2015-06-01", "Should have top_right_image_url by now"); //$NON-NLS-1$ //$NON-NLS-2$
			haveTopRightImageUrl = db.columnExists(tableName, "top_right_image_url"); //$NON-NLS-1$
			if (haveTopRightImageUrl) {
				sql += ", top_right_image_url"; //$NON-NLS-1$
			}
			boolean haveTopRightImageBigUrl;
			haveTopRightImageBigUrl = db.columnExists(tableName, "top_right_image_big_url"); //$NON-NLS-1$
			if (haveTopRightImageBigUrl) {
				sql += ", top_right_image_big_url"; //$NON-NLS-1$
			}

			boolean haveNameIndex;
			Log.xpire(TAG, "2015-08-01", "Should have name_index by now"); //$NON-NLS-1$ //$NON-NLS-2$
			haveNameIndex = db.columnExists(tableName, "name_index"); //$NON-NLS-1$
			if (haveNameIndex) {
				sql += ", name_index"; //$NON-NLS-1$
			}
			
			final boolean haveIsTba;
			Log.xpire(TAG, "2016-02-16", "Should have is_tba by now"); //$NON-NLS-1$ //$NON-NLS-2$
			haveIsTba = db.columnExists(tableName, "is_tba"); //$NON-NLS-1$
			if (haveIsTba) {
				sql += ", is_tba"; //$NON-NLS-1$
			}

			sql += " FROM " + tableName + " WHERE serial = ?"; //$NON-NLS-1$ //$NON-NLS-2$
			Cursor cursor = null;
			try {
				cursor = db.query(sql, mUid);
				if (cursor.moveToNext()) {
					// ii walks the columns in SELECT order: twelve fixed columns at 0 to 11, then
					// the optional ones. If left_image_url is absent but top_right_image_url
					// exists, the latter is read at index 12.
					int ii = 0;
					mName = SqliteDB.string(cursor, ii++, null);
					final int venue = SqliteDB.integer(cursor, ii++);
					// A venue value of 0 means no venue and becomes null. Any other value is kept
					// as its decimal string, so 42 becomes "42".
					mVenueUid = venue == 0 ? null : Integer.toString(venue);
					mTimeStart = SqliteDB.date(cursor, ii++);
					mTimeStop = SqliteDB.date(cursor, ii++);
					mPictureUrl = StringUtil.validHttpUrlOrKey(cursor.getString(ii++));
					mSubtitle = SqliteDB.string(cursor, ii++, null);
					mTimeDisplay = SqliteDB.string(cursor, ii++, null);
					mDisplayStyle = SqliteDB.string(cursor, ii++, null);
					mTicketsUrl = StringUtil.validHttpUrl(SqliteDB.string(cursor, ii++, null));
					mPrice = SqliteDB.string(cursor, ii++, null);
					mIgnoreTimeStop = SqliteDB.bool(cursor, ii++, false);
					mDetailsDisplayType = SqliteDB.string(cursor, ii++, null);
					mLeftImageUrl = haveLeftImageUrl ? StringUtil.validHttpUrlOrKey(cursor.getString(ii++)) : null;

					mTopRightImageUrl = haveTopRightImageUrl ? StringUtil.validHttpUrlOrKey(cursor.getString(ii++)) : null;

					mTopRightImageBigUrl = haveTopRightImageBigUrl ? StringUtil.validHttpUrlOrKey(cursor.getString(ii++)) : null;
					// With no big image, both top-right getters return the same regular image URL.
					if (mTopRightImageBigUrl == null) {
						mTopRightImageBigUrl = mTopRightImageUrl;
					}
					mNameIndex = haveNameIndex ? SqliteDB.string(cursor, ii++, null) : null;
					mIsTba = haveIsTba ? SqliteDB.bool(cursor, ii++, false) : false;

					mValid = true;
				}
			} catch (Exception e) {
				// Failures are only logged. Fields assigned before the exception keep their
				// values, and mValid stays false.
				Log.e(TAG, Log.currentMethodName() + " " + sql, e); //$NON-NLS-1$
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (SQLiteException e) {
						// A failure while closing is logged too, so it never escapes hydrate.
						Log.e(TAG, Log.currentMethodName() + " close " + sql, e); //$NON-NLS-1$
					}
				}
			}

			// Set after every attempt, whether or not a row was found.
			mHydrated = true;
		}
	}

	@Override
	protected void doResetTable() {
		// mStore may yield no store. When it yields one, that store's polls for this object are
		// reset.
		final Store store = mStore == null ? null : mStore.get();
		if (store != null) {
			store.resetPolls(this);
		}

	}

	@Override
	public String[] getAccessScope() {
		// Returns a new single-element array on each call.
		return new String[] {"event"};
	}

	@Override
	public @Nullable String getRegistrationRequirement() {
		return getColumn("registration_requirement");
	}
	
	@Override
	public @Nullable String getCellSubtitle() {
		// With no subtitle, the cell shows the venue name, or "Venue - Parent" when the venue has
		// a parent object. It shows null when there is no venue either.
		String result = getSubtitle();
		if (result == null || result.length() == 0) {
			final DataObject venue = getVenue();
			if (venue != null) {
				if (venue.getParentObj() != null) {
					result = venue.getName() + " - " + venue.getParentObj().getName();
				} else {
					result = venue.getName();
				}
			}
		}
		return result;
	}

	/**
	 * @return Whether the user can set a favorite for this item
	 */
	@Override
	public boolean canBeFavorited() {
		// Without a store the item can never be favorited; otherwise the store decides.
		final Store store = mStore == null ? null : mStore.get();
		return store == null ? false : store.canFavorite(this);
	}

	@Override
	public boolean canEditFavorite() { return Auth.sharedInstance().canEditFavorite(this); }

	@Override
	public boolean canFeedback() {
		return Auth.sharedInstance().canFeedback(this);
	}

	/**
	 * @return Whether the right badge area shows a favorite
	 */
	@Override
	public boolean getCellShowFavorite() {
		// The favorite badge appears exactly when canBeFavorited is true.
		return canBeFavorited();
	}

	// ************************************
	@Override
	public String getDataExtensionsTableName() {
		return "e";
	}

	@Override
	public String getDetailsDisplayType() {
		if (!mHydrated) {
			hydrate();
		}
		// A null or empty stored type falls back to "e".
		return mDetailsDisplayType == null || mDetailsDisplayType.length() == 0 ? "e" : mDetailsDisplayType;
	}

	// ************************************

	@Override
	public @NonNull DataObject[] getEventsWithTickets() {
		// Keeps each sibling that has a non-empty price or a valid tickets URL. A sibling with
		// price "" and a null tickets URL is dropped. Siblings are this event alone when there is
		// no group_event.
		DataObject[] siblings = getSiblings();
		final int count = siblings.length;
		final ArrayList<DataObject> result = new ArrayList<>(count);
		for (int ii = 0; ii < count; ii++) {
			DataObject event = siblings[ii];
			if (!TextUtils.isEmpty(event.getPrice()) || StringUtil.isValidUrl(event.getTicketsUrl())) {
				result.add(event);
			}
		}
		return result.toArray(new DataObject[result.size()]);
	}

	@Override
	public boolean isFree() {
		// Only the exact string "0" or "free" in any letter case counts as free. "0.00", "Free
		// entry" and null all give false.
		boolean free = false;
		final String priceString = getPrice();
		if (priceString != null) {
			if ("0".equals(priceString)
					|| "free".equalsIgnoreCase(priceString)) { //$NON-NLS-1$
				free = true;
			}
		}
		return free;
	}

	@Override
	public @Nullable String getHashtag() {
		return getColumn("hashtag");
	}

	@Override
	public int getTicketsAvailable() {
		// Always 0 for this type.
		return 0;
	}

	// *************** INHERITED FROM SCHEDULEOBJECT

	@Override
	public @Nullable DataObject getVenue() {
		final String venueUid = getVenueUid();
		// A missing venue uid gives null. Otherwise the venue comes through the Venue helper, so
		// its cache applies.
		return venueUid == null ? null : Venue.helper().createWithUid(venueUid);
	}
	@Override
	public @NonNull String[] getKmlUrls() {
		// The kml_url data extension is turned into an array by StringUtil.arrayValue.
		return StringUtil.arrayValue(getDataExtensionForKey("kml_url"));
	}

	@Override
	public @NonNull DataObject[] getParticipants() {
		// Flattens every title group into one array. The order of groups follows HashMap
		// iteration, so it is not tied to the titles.
		final HashMap<String, DataObject[]> map = getParticipantsByEntity();
		final ArrayList<DataObject> result = new ArrayList<DataObject>(map.size());
		for (final DataObject[] arr : map.values()) {
			result.addAll(Arrays.asList(arr));
		}
		return result.toArray(new DataObject[result.size()]);
	}

	@Override
	public @NonNull HashMap<String,DataObject[]> getParticipantsByEntity() {
		final String eventType = getColumn("event_type");
		final HashMap<String,DataObject[]> result;
		// A missing, non-numeric or below-1 event_type asks Index for this schedule's
		// participants. Otherwise the result is one entry: the "participants" display title, or
		// the search index header when that title is empty, mapped to the single Index object with
		// that uid.
		if (StringUtil.intValue(eventType, 0) < 1) {
			// no master type
			result = ((Index)Index.helper()).getParticipantsForSchedule(this);
		} else {
			// this participant
			final DataObject index = Index.helper().createWithUid(eventType);
			String title = getDetailsDisplayTitleForStyle("participants");
			if (title == null || title.length() == 0) {
				title = KV.SEMANTICS_search_index_header_M();
			}
			result = new HashMap<String,DataObject[]>();
			result.put(title, new DataObject[] { index });
		}
		return result;
	}

	@Override
	public @NonNull String getGroupedCategoryNames() {
		final SqliteDB db = getDb();
		if (db != null) {
			// Collects distinct group names longer than one character and joins them with ", ",
			// for example "Music, Talks". When there are none, or no database, the search event
			// header is returned.
			final String[] groups = getDb()
					.getStrings(
							"SELECT DISTINCT group_name FROM event_event_category_links WHERE event = ? AND LENGTH(group_name) > 1",
							mUid);
			if (groups.length > 0) {
				return TextUtils.join(", ", groups);
			}
		}
		return KV.SEMANTICS_search_event_header_M();
	}

	@Override
	public @NonNull DataObject[] getChildren() {
		final FilterSet filters = new FilterSet();
		// Children are events whose parent is this one, in date order.
		filters.parentObj = this;
		return listForFilters(filters, Sort.SORT_DATE);
	}

	@Override
	public @NonNull DataObject[] getSiblings() {
		final FilterSet filters = new FilterSet();
		filters.siblingId = getColumn("group_event");
		// A null group_event returns this event alone, without a query.
		return filters.siblingId == null ? new DataObject[] { this }
				: listForFilters(filters, Sort.SORT_DATE);
	}

	@Override
	public @NonNull DataObject[] getRelated() {
		final FilterSet filters = new FilterSet();
		filters.uids = StringUtil.arrayValue(getColumn("related_events"));
		// The related_events column becomes an array of uids; an empty array returns EMPTY_ARRAY
		// without a query.
		return filters.uids.length == 0 ? DataObject.EMPTY_ARRAY : listForFilters(filters, Sort.SORT_DATE);
	}

	@Override
	public @NonNull DataObject[] getParentObjs() {
		final FilterSet filters = new FilterSet();
		// Selects events that have this one as a child.
		filters.childObj = this;
		return listForFilters(filters, Sort.SORT_DEFAULT);
	}

	@Override
	public @Nullable DataObject getMasterType() {
		DataObject result;

		final String uid = getColumn("event_type");
		// A positive event_type names the Index object directly. Otherwise the first Index found
		// for this schedule is used, or null when the list is empty.
		if (StringUtil.intValue(uid, 0) > 0) {
			result = Index.helper().createWithUid(uid);
		} else {
		  final FilterSet filters = new FilterSet();
		  filters.schedule = this;
		  final DataObject[] list = Index.helper().listForFilters(filters, Sort.SORT_NONE);
		  result = list.length > 0 ? list[0] : null;
		}
		return result;
  }

	/** Shown only for a valid master type with exactly one participant, unless the detail event view is forced. **/
	@Override
	public boolean shouldShowMasterType() {
		boolean show = true;
		final DataObject masterType = getMasterType();
		if (masterType == null || !masterType.isValid()) {
			show = false;
		} else {
			// getParticipants counts across all title groups, so two groups of one participant
			// each still hide the master type.
			final DataObject[] participants = getParticipants();
			if (participants.length != 1 || KV.CONFIG_force_detail_event_view()) {
				show = false;
			}
		}
		return show;
	}

	@Override
	public @NonNull DataObject[] getCategories() {
		final FilterSet filters = new FilterSet();
		filters.schedule = this;
		// Only categories flagged for the detail view are returned.
		filters.showOnDetail = true;
		return ScheduleCategory.helper().listForFilters(filters, Sort.SORT_DEFAULT);
	}

	@Override
	public @Nullable DataObject getFirstByTimeStart() {
		final SqliteDB db = getDb();
		final String uid;
		if (db == null) {
			uid = null;
		} else {
			// Scans the whole event table, not any filter, for the earliest time_start. The result
			// is null when there is no database or no serial comes back.
			uid = db.getString("SELECT serial FROM event ORDER BY time_start LIMIT 1");
		}
		return uid == null ? null : createWithUid(uid);
	}

	@Override
	public @Nullable DataObject getLastByTimeStart() {
		final SqliteDB db = getDb();
		final String uid;
		if (db == null) {
			uid = null;
		} else {
			// Same as getFirstByTimeStart but takes the latest time_start.
			uid = db.getString("SELECT serial FROM event ORDER BY time_start DESC LIMIT 1");
		}
		return uid == null ? null : createWithUid(uid);
	}

	/** TODO merge with parent */
	@Override
	protected @Nullable Cursor cursorForFilters(final @Nullable FilterSet filters, final Sort sort, final Section section) {
		// Passes a null section column, so the first selected column is e.serial.
		return cursorForFilters(filters, sort, section, null);
	}

	protected @Nullable Cursor cursorForFilters(final @Nullable FilterSet filters, final Sort sort, final Section section, final @Nullable String sectionColumn) {
		final SqliteDB db = getDb();
		try {
			if (db != null) {
				final String tableName = getDbTableName();
				// A given sectionColumn replaces e.serial as the first selected column; DISTINCT
				// applies to the whole selected row.
				String sqlWhat = "SELECT DISTINCT " + (sectionColumn == null ? "e.serial" : sectionColumn);
				String sqlWhere = "";
				String sqlJoin = "";
				String sqlFrom = " FROM " + tableName + " AS e";
				String sqlOrder = "";
				String rollupWrapLeft = "";
				String rollupWrapRight = "";
				// Arguments bind to placeholders in their final textual order: wrapper
				// placeholders first, then select, where and order. Each block below therefore
				// appends its arguments at the moment it appends its text.
				final ArrayList<Object> args = new ArrayList<Object>();

				switch (section) {
				case SECTION_DEFAULT:
				case SECTION_NAME_INDEX:
				case SECTION_NAME_INDEX_FIRST_LETTER:
					// Name sections select name_index and order by it first. A date or name sort
					// is then appended after a comma.
					sqlWhat += ", e.name_index";
					sqlOrder += " ORDER BY e.name_index";
					break;

				case SECTION_WHATSON:
					final Date now = Model.currentDateTime();
					// The outer query maps time_section 1, 2 and 3 to the previous, now and next
					// titles. The three title arguments are added first because these placeholders
					// come first in the final SQL.
					rollupWrapLeft = "SELECT serial, CASE WHEN time_section = 1 THEN ? WHEN time_section = 2 THEN ? ELSE ? END FROM ( ";
					// An event that stopped before now gets 1, one starting after now gets 3, and
					// anything else gets 2. With now at 10:30, a 10:00 to 11:00 event gets 2.
					sqlWhat = sqlWhat + ", CASE WHEN e.time_stop < ? THEN 1 WHEN e.time_start > ? THEN 3 ELSE 2 END AS time_section";
					args.add(KV.SEMANTICS_schedule_whatson_prev_section_title());
					args.add(KV.SEMANTICS_schedule_whatson_now_section_title());
					args.add(KV.SEMANTICS_schedule_whatson_next_section_title());
					args.add(now);
					args.add(now);
					rollupWrapRight = ")";
					break;

				case SECTION_ENTITY_NAME:
					// Logged, then falls through to default, so no section columns are added.
					Log.e(this, "Unsupported section " + section);
				default:
					break;
				}

				if (filters != null) {
					final DataObject index = filters.index;
					if (index != null && index.isReal()) {
						// An index filter swaps the FROM for the type link table, so only events
						// linked to that type remain.
						sqlFrom = " FROM event_event_type_links AS eetl LEFT JOIN " +
						    "event AS e ON eetl.event = e.serial";
						// Each condition adds " WHERE" the first time and " AND" afterwards. Every
						// block below follows the same pattern.
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " eetl.event_type = ?";
						args.add(index.getUid());
					}
					final DataObject topFilter = filters.topFilter;
					if (topFilter != null && topFilter.isReal()) {
						// Uses the link table when it exists, and the top_filter_ref column
						// otherwise.
						if (db.tableExists("event_top_filter_links")) {
							sqlJoin += " LEFT JOIN event_top_filter_links AS tflt ON tflt.event = e.serial";
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							sqlWhere += " tflt.top_filter = ?";
							args.add(topFilter.getUid());
						} else {
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							sqlWhere += " e.top_filter_ref = ?";
							args.add(topFilter.getUid());
						}
					}
					final DataObject parentObj = filters.parentObj;
					// A non-real parent produces "IS NULL". Through the LEFT JOIN, that matches
					// events with no parent link. The filter applies only when the link table
					// exists.
					if (parentObj != null && db.tableExists("event_event_links")) {
						sqlJoin += " LEFT JOIN event_event_links AS eel ON eel.event_child = e.serial";
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						if (parentObj.isReal()) {
							sqlWhere += " eel.event_parent = ?";
							args.add(parentObj.getUid());
						} else {
							sqlWhere += " eel.event_parent IS NULL";
						}
					}
					final DataObject childObj = filters.childObj;
					if (childObj != null && db.tableExists("event_event_links")) {
						// Mirrors the parent filter, joining on the parent side to find events
						// that have the given child.
						sqlJoin += " LEFT JOIN event_event_links AS eel ON eel.event_parent = e.serial";
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						if (childObj.isReal()) {
							sqlWhere += " eel.event_child = ?";
							args.add(childObj.getUid());
						} else {
							sqlWhere += " eel.event_child IS NULL";
						}
					}
					final DataObject category = filters.category;
					if (category != null && category.isReal()) {
						Log.xpire(this, "2015-09-01", "This table should exist by now");
						// With the closure table, an event matches when it links to the category
						// or to any descendant listed in the closure, unless the product check is
						// true.
						if (db.tableExists("event_category_closure") && !Product.getInstance().isCRF()) {
							sqlJoin += " JOIN event_event_category_links AS eecl ON e.serial = eecl.event";
							sqlJoin += " JOIN event_category_closure AS closure ON eecl.event_category = closure.child_ref";
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							sqlWhere += " closure.parent_ref = ?";
							args.add(category.getUid());
						} else {
							// Without the closure path, grandchild support matches the category at
							// up to three levels. For that reason the same uid is bound to three
							// placeholders.
							boolean showGrandchildren = category.supportsGrandchildren();
							sqlJoin += " LEFT JOIN event_event_category_links AS eecl ON e.serial = eecl.event";
							if (showGrandchildren) {
								sqlJoin += " LEFT JOIN event_category ec ON eecl.event_category = ec.serial LEFT JOIN event_category ec_parent ON ec_parent.serial = ec.parent_ref LEFT JOIN event_category ec_grandparent ON ec_grandparent.serial = ec_parent.parent_ref";
							}
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							sqlWhere += showGrandchildren ? " (ec.serial = ? OR ec_parent.serial = ? OR ec_grandparent.serial = ?)" : " (eecl.event_category = ?)";
							args.add(category.getUid());
							if (showGrandchildren) {
								args.add(category.getUid());
								args.add(category.getUid());
							}
						}
					}
					final Object[] categories = filters.categories;
					if (categories != null && categories.length > 0) {
						final boolean haveFilterAnd = db.columnExists("event_category", "filter_and");
						final boolean andTopCategories = KV.CONFIG_schedule_category_filter_and();
						// AND mode applies when the config says so, or when the column exists and
						// at least one category has filter_and = 1. The && stops the count query
						// when the column is absent.
						final boolean useAnd = andTopCategories ||
								haveFilterAnd && db.getInt("SELECT COUNT(*) FROM event_category WHERE filter_and = 1") > 0;

						// Built once and inserted twice into the AND clause.
						final String inStatement = FilterSet.inStatementFromCollection(categories);

						if (useAnd && db.tableExists("event_category_closure") && !Product.getInstance().isCRF()) {
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							// For each scope category ec, the sum adds 0 when none of the chosen
							// categories lies under ec, 1 when the event links to a chosen one
							// under ec, and -5000000 otherwise. If chosen categories sit under
							// groups A and B and the event matches only A, the sum is 1 - 5000000,
							// so the event is excluded.
							sqlWhere += " (SELECT SUM(CASE WHEN (SELECT COUNT(*) FROM event_category_closure AS closure WHERE ec.serial = closure.parent_ref AND closure.child_ref IN (";
							sqlWhere += inStatement;
							sqlWhere += ")) == 0";
							sqlWhere += " THEN 0";
							sqlWhere += " WHEN (SELECT COUNT(*)";
							sqlWhere += " FROM event_category_closure AS closure";
							sqlWhere += " JOIN event_event_category_links AS eecl_filter ON closure.child_ref = eecl_filter.event_category AND eecl_filter.event = e.serial";
							sqlWhere += " WHERE ec.serial = closure.parent_ref AND closure.child_ref IN (";
							sqlWhere += inStatement;
							sqlWhere += ")) > 0";
							sqlWhere += " THEN 1";
							sqlWhere += " ELSE -5000000 END)";
							sqlWhere += " FROM event_category AS ec WHERE ";
							// The scope is top-level categories in config mode, and categories
							// flagged filter_and otherwise.
							sqlWhere += andTopCategories ? "(ec.parent_ref = 0 OR ec.parent_ref IS NULL)" : "ec.filter_and = 1";
							sqlWhere += ") > 0";
						} else {
							// OR mode: the event matches if it links to any chosen category.
							sqlJoin += " LEFT JOIN event_event_category_links AS eecl_filter ON e.serial = eecl_filter.event";
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							sqlWhere += " (eecl_filter.event_category IN (";
							sqlWhere += inStatement;
							sqlWhere += "))";
						}
					}
					// The filter is silently skipped when the table lacks show_whatson.
					if (filters.showWhatson && db.columnExists(tableName, "show_whatson")) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.show_whatson = 1";
					}
					if (filters.showInList) {
						Log.xpire(this, "2015-08-01", "Should have show_in_list by now");
						// Likewise skipped when the show_in_list column is missing.
						if (db.columnExists(tableName, "show_in_list")) {
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							sqlWhere += " e.show_in_list = 1";
						}
					}
					final String priceIsFree = filters.priceIsFree;
					if (priceIsFree != null && priceIsFree.length() > 0) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.price_is_free = ?";
						args.add(priceIsFree);
					}
					final Date timeStart = filters.timeStart;
					if (timeStart != null) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.time_start >= ?";
						args.add(timeStart);
						final Date timeStop = filters.timeStop;
						if (timeStop != null) {
							// When start and stop fall on the same UI day, the event must end
							// after timeStop. Otherwise it must start before timeStop.
							if (DateUtil.uiIsSameDay(timeStart, timeStop)) {
								sqlWhere += " AND e.time_stop > ?";
							} else {
								sqlWhere += " AND e.time_start < ?";
							}
							args.add(timeStop);
						}
					} else if (filters.timeStop != null) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.time_stop > ?";
						args.add(filters.timeStop);
					} else if (filters.timeOnlyStart != null && filters.timeOnlyStop != null) {
						// Shifts the stored time_start by the UI offset before comparing times of
						// day. An offset of 3600 gives "+3600 seconds", and -18000 gives "-18000
						// seconds".
						final int secs = DateUtil.uiOffsetSeconds(Model.currentDateTime());
						final String secondsAddition = String.format(secs >= 0 ? "+%d" : "%d", secs);
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere +=
								" (TIME(e.time_start,'" + secondsAddition + " seconds') >= ? AND TIME(e.time_start,'" + secondsAddition
						    + " seconds') < ?)";
						args.add(filters.timeOnlyStart);
						args.add(filters.timeOnlyStop);
					}
					DataObject venue = filters.venue;
					if (venue != null && venue.isReal()) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.venue = ?";
						args.add(venue.getUid());
					}
					float proximityMeters = filters.proximityMeters;
					if (proximityMeters > 0) {
						final Location here = Model.currentLocation();
						if (here != null) {
							if (!LocationUtil.useMetricDistance(Model.sharedInstance().getContext())) {
								// Outside metric mode the value is multiplied by 1.60934, so 5
								// becomes about 8.05, before the region is built.
								proximityMeters = (float) (proximityMeters * 1.60934); // 1 mile in kilometers
							}
							// Venues are matched against the region's latitude and longitude
							// bounds, an inclusive box, through a venue join.
							final LocationRegion region = new LocationRegion(here, proximityMeters);
							sqlJoin += " LEFT JOIN venue AS v ON e.venue = v.serial";
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							sqlWhere += " v.gps_lat >= ? AND v.gps_lat <= ? AND v.gps_long >= ? AND v.gps_long <= ?";
							args.add(region.getLatitudeLow());
							args.add(region.getLatitudeHigh());
							args.add(region.getLongitudeLow());
							args.add(region.getLongitudeHigh());
						}
					}
					final String siblingId = filters.siblingId;
					if (siblingId != null && siblingId.length() > 0) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.group_event = ?";
						args.add(siblingId);
					}

					final String metaFilterUid = filters.metaFilter;
					if (metaFilterUid != null && metaFilterUid.length() > 0) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.meta_filter = ?";
						args.add(metaFilterUid);
					}

					final String dataExtensionsKey = filters.dataExtensionsKey;
					if (dataExtensionsKey != null && dataExtensionsKey.length() > 0) {
						// Escaped inline: join arguments would precede the where arguments already collected
						sqlJoin += " LEFT JOIN data_extensions AS de ON de.serial_ref = e.serial AND de.key = '" + dataExtensionsKey.replace("'", "''")
						    + "'";
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " de.value IS NOT NULL";
					}

					final String displayStyle = filters.displayStyle;
					if (displayStyle != null && displayStyle.length() > 0) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " e.display_style = ?";
						args.add(displayStyle);
					}

					if (filters.favorite || filters.favoriteDegreeMin != null || filters.favoriteDegreeMax != null
							|| filters.favoritesShowDeleted) {
						final Store store = getStore();
						if (store != null) {
							// The store is attached so its dynamic favorites table can be joined
							// by the returned name.
							db.attach(store);
							final String favoritesTable =
							    store.attachedDynamicTable(this, Store.TableType.FAVORITE);
							final String[] injectedFavorites = 
							    StringUtil.arrayValue(filters.feedbackSynced != null && filters.feedbackSynced
							    ? KV.CONFIG_event_feedback_injected_favorites() : null);
							// A LEFT JOIN keeps injected events that have no favorites row. An
							// inner join would drop them.
							if (injectedFavorites.length > 0) {
								// These events may be feedback-able but not starred. Make them favorites regardless
								sqlJoin += " LEFT JOIN " + favoritesTable + " AS faves ON faves.uid = e.serial";
							} else {
								sqlJoin += " JOIN " + favoritesTable + " AS faves ON faves.uid = e.serial";
							}
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							if (filters.favorite) {
								if (injectedFavorites.length > 0) {
									sqlWhere += " ((faves.degree > 0) OR (e.serial IN (" + TextUtils.join(",", injectedFavorites) + ")))";
								} else {
									sqlWhere += " faves.degree > 0";
								}
							} else {
								if (filters.favoritesShowDeleted) {
									// This writes 0 into the caller's FilterSet, and the change
									// outlives this call.
									filters.favoriteDegreeMin = 0;
								}
								if (filters.favoriteDegreeMin != null) {
									sqlWhere += " faves.degree >= ?";
									args.add(filters.favoriteDegreeMin);
								} else {
									sqlWhere += " faves.uid IS NOT NULL";
								}
								// An upper bound is added only when it exceeds the minimum and
								// deleted items are not shown. With min 1 and max 1, no
								// upper-bound clause is written.
								if (filters.favoriteDegreeMax != null
										&& (filters.favoriteDegreeMin == null || filters.favoriteDegreeMax > filters.favoriteDegreeMin)
										&& !filters.favoritesShowDeleted) {
									sqlWhere += " AND faves.degree <= ?";
									args.add(filters.favoriteDegreeMax);
								}
							}
						}
					}

					if (filters.feedbackSynced != null) {
						// Keeps events that have a non-null data extension whose details display
						// style is 'feedback'.
						sqlJoin += " JOIN data_extensions AS de_fb ON de_fb.serial_ref = e.serial AND (SELECT dd_fb.style FROM details_display AS dd_fb WHERE dd_fb.data_extension_key = de_fb.key) = 'feedback'";
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						sqlWhere += " de_fb.value IS NOT NULL";

						final Store store = getStore();
						if (store != null) {
							db.attach(store);
							final String feedbacksTable =
							    store.attachedDynamicTable(this, Store.TableType.FEEDBACK);
							sqlJoin += " LEFT JOIN " + feedbacksTable + " AS feedbacks ON feedbacks.uid = e.serial AND feedbacks.synced = 1";
							sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
							// true requires a synced feedback row; false requires its absence.
							if (filters.feedbackSynced) {
								sqlWhere += " feedbacks.synced IS NOT NULL";
							} else {
								sqlWhere += " feedbacks.synced IS NULL";
							}
							if (KV.CONFIG_feedback_show_at_time_start()) {
								sqlWhere += " AND e.time_start > ?";
								args.add(Model.currentDateTime());
							}
							final double timeStartOffset = KV.CONFIG_feedback_time_start_offset();
							// With an offset of 3600, an event is included only when time_start
							// plus one hour is before now.
							if (timeStartOffset > 0) {
								final String secondsAddition = String.format(timeStartOffset >= 0 ? "+%d" : "%d", (int) timeStartOffset);
								sqlWhere += " AND DATETIME(e.time_start,'" + secondsAddition + " seconds') < ?";
								args.add(Model.currentDateTime());
							}
						}
					}

					final DataObject friend = filters.friend;
					if (friend != null) {
						final Store store = getStore();
						if (store != null) {
							db.attach(store);
							// A non-real friend matches events favorited by any friend.
							if (friend.isReal()) {
								sqlJoin += " JOIN friend_favorite_event AS friend_faves ON friend_faves.event = e.serial";
								sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
								sqlWhere += " friend_faves.friend = ?";
								args.add(friend.getUid());
							} else {
								// anybody's favorite
								sqlJoin += " JOIN friend_favorite_event AS friend_faves ON friend_faves.event = e.serial";
								sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
								sqlWhere += " friend_faves.friend IS NOT NULL";
							}
						}
					}

					// Display types and uids are inlined through
					// FilterSet.inStatementFromCollection rather than bound as arguments.
					if (filters.detailDisplayTypes != null && filters.detailDisplayTypes.length > 0) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						String detailDisplayList = FilterSet.inStatementFromCollection(filters.detailDisplayTypes);
						sqlWhere += " e.details_display_type IN (" + detailDisplayList + ")";
					}

					if (filters.uids != null && filters.uids.length > 0) {
						sqlWhere += sqlWhere.length() == 0 ? " WHERE" : " AND";
						String detailDisplayList = FilterSet.inStatementFromCollection(filters.uids);
						sqlWhere += " e.serial IN (" + detailDisplayList + ")";
					}
				}

				switch (sort) {
				case SORT_DEFAULT:
					// Fall through
				case SORT_DATE:
					if (sqlOrder.length() > 0) {
						sqlOrder += ",";
					} else {
						sqlOrder += " ORDER BY";
					}
					// If WHAT'S ON section then use the weird section column
					if (section == Section.SECTION_WHATSON) {
						// In the what's-on section, rows group by time_section before the date
						// order.
						sqlOrder += " time_section,";
					}
					sqlOrder += " e.time_start, e.sort_order, e.name COLLATE NOCASE, e.serial";
					break;

				case SORT_NAME:
					if (sqlOrder.length() > 0) {
						sqlOrder += ",";
					} else {
						sqlOrder += " ORDER BY";
					}
					sqlOrder +=
					    " e.sort_order, e.name COLLATE NOCASE, e.serial";
					break;

				case SORT_TIME_FROM_NOW:
					if (sqlOrder.length() > 0) {
						sqlOrder += ",";
					} else {
						sqlOrder += " ORDER BY";
					}
					// TODO sort time_stop being now between time_start and time_stop may always sort at top
					sqlOrder += " ABS(strftime('%s',?) - strftime('%s',time_start)), name, serial";
					args.add(Model.currentDateTime());
					// TODO use a separate list for order by params!
					break;

				case SORT_DISTANCE:
					// Distance sort adds no ordering beyond any section ordering.
					Log.e(this, "Unsupported sort: " + sort);
					break;
				}

				// Combine what, joins, where, order by
				String sql = sqlWhat;
				sql += sqlFrom;
				sql += sqlJoin;
				sql += sqlWhere;
				sql += sqlOrder;

				// And finally put a wrapper around the whole thing. Used by whats on section
				sql = rollupWrapLeft + sql + rollupWrapRight;

				return db.query(sql, args);
			}
		} catch (Exception e) {
			// Any exception is logged, and null is returned, as it is when there is no database.
			Log.e(this, Log.currentMethodName(), e);
		}
		return null;
	}
	
}
