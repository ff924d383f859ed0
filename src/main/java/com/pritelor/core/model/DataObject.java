/*
 * Base model type for app content objects, each identified by a string uid and optionally tied to
 * a Store held through a weak reference. A static registry maps short type codes and path strings
 * to subclasses, and helper instances built from it by reflection act as factories through
 * createWithUid, findByUid and the cursor-based list builders. Most attributes return null, false
 * or shared empty containers here and are meant to be overridden. User-specific state such as
 * favorites, notes, feedback, registration and access is delegated to the Store and falls back to
 * defaults when no Store is reachable. Data extensions are read from a data_extensions SQLite
 * table keyed by table name, key and this object's uid, and optional JSON extensions come from a
 * shared HTTP cache.
 */
package com.pritelor.core.model;

import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.FileUtil;
import com.pritelor.core.util.HttpCache;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;
import com.selbero.azimov.services.LocationService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registered subclasses need a constructor taking a single String, because helper() instantiates
 * them that way with HELPER_UID; such a helper is then used to create, find and list real
 * instances through createWithUid.
 */
public class DataObject
{
    //
    // class constants public
    //
    public static final String TYPE_AD = "ad";
    /**
     * Short type codes that serve as keys of the helper registry and as the strings getRelatedType
     * compares against. Not every code here is registered, so TYPE_AGENDA_ITEM or TYPE_QUIZ, for
     * example, falls through to the plain fallback helper.
     */
    public static final String TYPE_AGENDA_ITEM = "ai";
    public static final String TYPE_ATTENDEE = "a";
    public static final String TYPE_ATTENDEE_CATEGORY = "ac";
    public static final String TYPE_ATTENDEE_TOP_FILTER = "atf";
    public static final String TYPE_BEACON = "b";
    public static final String TYPE_DATA_SET = "ds";
    public static final String TYPE_DATA_SET_CATEGORY = "dsc";
    public static final String TYPE_EVENT = "e";
    public static final String TYPE_EVENT_CATEGORY = "ec";
    public static final String TYPE_FEEDBACK_QUESTION = "fq";
    public static final String TYPE_FEEDBACK_SET = "fs";
    public static final String TYPE_FOOTFALL = "ff";
    public static final String TYPE_FRIEND = "f";
    public static final String TYPE_INDEX = "et";
    public static final String TYPE_INDEX_CATEGORY = "etc";
    public static final String TYPE_INTERACTIVE_NOTIF_ACTION = "ina";
    public static final String TYPE_LEAD = "l";
    public static final String TYPE_MAP_REGION = "mr";
    public static final String TYPE_MATCH = "mat";
    public static final String TYPE_MESSAGE = "msg";
    public static final String TYPE_NAVIGATION = "n";
    public static final String TYPE_NAVIGATION_SECTION = "ns";
    public static final String TYPE_QUIZ = "q";
    public static final String TYPE_REMOTE_ANNOTATION = "ra";
    public static final String TYPE_SCREEN = "scr";
    public static final String TYPE_SPONSOR = "s";
    public static final String TYPE_TAG = "t";
    public static final String TYPE_TOP_FILTER = "tf";
    public static final String TYPE_VENUE = "v";
    public static final String TYPE_VENUE_CATEGORY = "vc";
    public static final String TYPE_ACTION = "act";
    public static final String TYPE_ACTION_PLAYER = "actp";
    public static final String TYPE_ACTION_RANK = "actr";
    public static final String TYPE_ACTION_SECTION = "acts";
    public static final String TYPE_ACTION_TYPE = "actt";
    public static final String TYPE_HTML = "html";
    public static final String TYPE_INTRO = "intro";

    /**
     * Registration status values returned by getRegistrationStatus; REGISTRATION_NO is the result
     * when no Store is reachable.
     */
    public static final int REGISTRATION_NO = 0;
    public static final int REGISTRATION_PENDING = 1;
    public static final int REGISTRATION_YES = 2;
    public static final int REGISTRATION_DECLINED = 3;

		/**
		 * Favorite modes read through getFavoriteMode; getFavoriteTitleForDegree treats FLAG and
		 * SEQUENCE alike and gives MATCHMAKER its own degree states below.
		 */
		public static final int FAVORITE_MODE_FLAG = 0;
		public static final int FAVORITE_MODE_SEQUENCE = 1;
		public static final int FAVORITE_MODE_MATCHMAKER = 2;
	
		/**
		 * Degree values used in matchmaker mode; getFavoriteTitleForDegree maps each of these four
		 * to its own label and logs any other degree.
		 */
		public static final int MATCHMAKER_NOT_SET = 0;
		public static final int MATCHMAKER_YES = 1;
		public static final int MATCHMAKER_NO = 2;
		public static final int MATCHMAKER_MATCH = 3;
		
		public static final int SESSION_LIVE_STATUS_HIDDEN = -1;
		public static final int SESSION_LIVE_STATUS_INACTIVE = 0;
		public static final int SESSION_LIVE_STATUS_ACTIVE = 1;
	
		// different layouts for detail header

    public static final int DETAIL_HEADER_LAYOUT_DEFAULT = 0;
    public static final int DETAIL_HEADER_LAYOUT_WIDE = 1;
    public static final int DETAIL_HEADER_LAYOUT_WIDE_XL = 2;
    public static final int DETAIL_HEADER_LAYOUT_DATA_SET = 3;
    public static final int DETAIL_HEADER_LAYOUT_TITLE_NO_IMAGE = 4;
    public static final int DETAIL_HEADER_LAYOUT_DATA_SET_FULL = 5;
    public static final int DETAIL_HEADER_LAYOUT_EDIT_PROFILE = 6;
    public static final int DETAIL_HEADER_LAYOUT_CENTERED = 7;

    /**
     * Shared empty results handed out instead of null by the non-null accessors; the maps are
     * plain mutable HashMaps shared by every caller that receives them, so receivers must treat
     * them as read-only.
     */
    public static final DataObject[] EMPTY_ARRAY = new DataObject[0];
    public static final java.util.HashMap<String, DataObject> EMPTY_MAP = new java.util.HashMap<>();
    public static final java.util.HashMap<String, DataObject[]> EMPTY_ARRAY_MAP = new java.util.HashMap<>();
    public static final SectionedList EMPTY_SECTIONED_LIST = new SectionedList();


  /**
   * Reserved uids: HELPER_UID marks factory instances and ALL_UID a catch-all object; isReal
   * rejects both, while isValid rejects only HELPER_UID.
   */
  public static final String ALL_UID = "__all__";
  public static final String HELPER_UID = "__helper__";

    //
    // class constants protected/private
    //
    protected static final String _WHERE = " WHERE";
    protected static final String _ORDER_BY = " ORDER BY";
    protected static final String _LIMIT_ = " LIMIT ";
    protected static final String _AND = " AND";

  /**
   * Built on the first helperForTypeOrPath call and not rebuilt afterward.
   */
  private static java.util.HashMap<String,Class<?>> sHelperClassMap = null;

	/**
	 * Looks up by type code alone; see helperForTypeOrPath for the fallback rules.
	 */
	public static DataObject helperForType (@Nullable String type) {
		return helperForTypeOrPath(type, null);
	}

  @Nullable
	public static DataObject helperForTypeOrPath (@Nullable String type, @Nullable String path) {
    // The map is filled locally and published with a single assignment at the end, so the static
    // field never holds a partly filled map.
    if (sHelperClassMap == null) {
      java.util.HashMap<String, Class<?>> helperClassMap = new java.util.HashMap<String, Class<?>>();

			helperClassMap.put(TYPE_AD, Advertising.class);
			helperClassMap.put(TYPE_ATTENDEE, Attendee.class);
			helperClassMap.put("/attendee", Attendee.class);
			helperClassMap.put(TYPE_ATTENDEE_CATEGORY, AttendeeCategory.class);
			helperClassMap.put("/attendee_category", AttendeeCategory.class);
			helperClassMap.put(TYPE_ATTENDEE_TOP_FILTER, AttendeeTopFilter.class);
			helperClassMap.put(TYPE_DATA_SET, DataSet.class);
			helperClassMap.put("/data_set", DataSet.class);
			helperClassMap.put(TYPE_DATA_SET_CATEGORY, DataSetCategory.class);
			helperClassMap.put("/data_set_category", DataSetCategory.class);
			helperClassMap.put(TYPE_EVENT, Schedule.class);
			helperClassMap.put("/event", Schedule.class);
			helperClassMap.put(TYPE_EVENT_CATEGORY, ScheduleCategory.class);
			helperClassMap.put("/event_category", ScheduleCategory.class);
			helperClassMap.put(TYPE_FEEDBACK_QUESTION, FeedbackQuestion.class);
			helperClassMap.put(TYPE_FEEDBACK_SET, FeedbackSet.class);
			helperClassMap.put(TYPE_FOOTFALL, Footfall.class);
			helperClassMap.put(TYPE_FRIEND, Friend.class);
			helperClassMap.put("/friend", Friend.class);
			helperClassMap.put(TYPE_HTML, HtmlPage.class);
			helperClassMap.put(TYPE_INDEX, Index.class);
			helperClassMap.put("/index", Index.class);
			helperClassMap.put(TYPE_INDEX_CATEGORY, IndexCategory.class);
			helperClassMap.put(TYPE_INTRO, Intro.class);
			helperClassMap.put("/index_category", IndexCategory.class);
			helperClassMap.put(TYPE_INTERACTIVE_NOTIF_ACTION, InteractiveNotifAction.class);
			helperClassMap.put(TYPE_MAP_REGION, MapRegion.class);
			helperClassMap.put(TYPE_MESSAGE, Message.class);
			helperClassMap.put(TYPE_NAVIGATION, NavigationItem.class);
			helperClassMap.put(TYPE_NAVIGATION_SECTION, NavigationSection.class);
			helperClassMap.put(TYPE_SCREEN, Screen.class);
			helperClassMap.put(TYPE_SPONSOR, Sponsor.class);
			helperClassMap.put(TYPE_TAG, Tag.class);
			helperClassMap.put(TYPE_TOP_FILTER, TopFilter.class);
			helperClassMap.put(TYPE_VENUE, Venue.class);
			helperClassMap.put("/venue", Venue.class);
			helperClassMap.put(TYPE_VENUE_CATEGORY, VenueCategory.class);
			helperClassMap.put("/venue_category", VenueCategory.class);
      sHelperClassMap = helperClassMap;
    }
    Class<?> helperClass = type == null ? null : sHelperClassMap.get(type);
    if (helperClass == null) {
      helperClass = path == null ? null : sHelperClassMap.get(path);
    }
    return DataObject.helper(helperClass);
  }
  @NonNull
	public static DataObject helper(@Nullable Class<?> helperClass) {
    if (helperClass == null) {
      Log.wtf(DataObject.class, Log.currentMethodName() + ": tried to get helper for NULL class, please register class in DataObject.helperForTypeOrPath");
    } else {
      try {
        return (DataObject)helperClass.getDeclaredConstructor(String.class).newInstance(HELPER_UID);
      } catch (Exception e) {
        Log.wtf(helperClass.getSimpleName(), Log.currentMethodName(), e);
      }
    }
		return new DataObject(HELPER_UID, null);
	}



  @Nullable
  public static DataObject objectForType (String type, String serial_ref) {
    DataObject helper = DataObject.helperForType(type);
    return (helper == null) ? null : helper.createWithUid(serial_ref);
  }

  //region non-static
  
  //
  // Private & Protected
  //
  protected String mUid;
  /**
   * Weak, so an object does not keep its Store alive; each Store-backed accessor re-reads it and
   * falls back to a default (null, false, 0 or an empty array) once it is cleared or when it was
   * never set.
   */
  protected WeakReference<Store> mStore;
  /**
   * Set by hydrate; isValid hydrates on its first call, while toString only reads this flag and
   * never triggers loading.
   */
  protected boolean mHydrated;
  protected boolean mValid;
	/**
	 * Raised by delete before save() runs, so an overriding save can see that the object is being
	 * deleted.
	 */
	protected boolean mDeleted;
 	protected Integer mKMLParsers;
	protected Integer mHeaderLayout;

  /**
   * True only for a non-empty uid that is neither HELPER_UID nor ALL_UID; unlike isValid it
   * neither hydrates nor consults mValid.
   */
  final public boolean isReal () {
    return mUid != null && mUid.length() > 0 && !HELPER_UID.equals(mUid) && !ALL_UID.equals(mUid);
  }

  //
  // Public
  //

	/*
	 *	Class instance method
	 *		return a new object of same class, but with server id
	 */

  @NonNull
	public DataObject createWithUid(@Nullable String uid) {
    Log.e(this, "createWithUid must be implemented in descendant of DataObject");
		return new DataObject(uid, null);
	}


	/**
	 * The Store is kept only through a WeakReference, and a null store leaves mStore null so
	 * getStore returns null.
	 */
	protected DataObject (@Nullable String uid, @Nullable Store store) {
    // "raw" constructor
		mUid = uid;
    mStore = (store == null) ? null : new WeakReference<>(store);
	}

  @Nullable
  public Store getStore() {
    return mStore == null ? null : mStore.get();
  }

  @Nullable
	public String getGuid() {
		String db_table_name = getDbTableName();
		return (mUid == null || db_table_name == null) ? null : db_table_name + ":::" + mUid;
	}

	@Nullable
	public String getUid () { return mUid; }
  @Nullable
	public String getOriginalSerial () { return null; }

  @Nullable
  public String getDbTableName() {
    return null;
  }

  @Nullable
  public String getDbTypeName() {
    return null;
  }


  //
  @Override
  public String toString () {
    String desc = this.getClass().getSimpleName() + ": " + mUid;
    if (mHydrated) {
      desc += "(" + this.getOriginalSerial() + ")" + this.getName();
    }
    return desc;
  }

	/*
	//  find - return the object for uid
	// if is not found, then return null
	*/

  @Nullable
	public final DataObject findByUid(@Nullable String uid) {
    if (existsInDb(uid)) {
      return createWithUid(uid);
    } else {
      return null;
    }
	}

  /**
   * Resolves each uid through findByUid and drops unknown ones without notice, so the result can
   * be shorter than the input; a null array yields EMPTY_ARRAY.
   */
  @NonNull public final DataObject[] findByUids(@Nullable String[] uids) {
    if (uids == null) return EMPTY_ARRAY;
    ArrayList<DataObject> arr = new ArrayList<>();
    for (String uid : uids) {
      DataObject obj = findByUid(uid);
      if (obj != null) {
        arr.add(obj);
      }
    }
    return arr.toArray(new DataObject[arr.size()]);
  }

  /*
	// Test if an object for some uid exists, this is used to
	// before doing full-object creation
	*/
	public boolean existsInDb(@Nullable String uid) {
		return false;
	}

  @NonNull
	public DataObject[] findObjectsForUids(@NonNull String[] uids) {
    final int count = uids.length;
    ArrayList<DataObject> result = new ArrayList<>(count);
    DataObject obj;
    for (int ii = 0; ii < count; ++ii) {
      obj = this.findByUid(uids[ii]);
      if (obj != null) result.add(obj);
    }
		return result.toArray(new DataObject[result.size()]);
	}


	/*
	//  get uid for original serial - this maps the original serial key to the
	//  newly introduced uid primary key.
	*/

  @Nullable
  protected String getUidForOriginalSerial(@Nullable String oid) {
		return null;
	}

	/*
	*		findByOriginalSerial - calls getUidForOriginalSerial
	*		and resolves to DataObject class
	*/
  @Nullable
  public DataObject findByOriginalSerial(@Nullable String oid) {
		String uid = getUidForOriginalSerial(oid);
		return (uid == null || uid.length() == 0) ? null : this.createWithUid(uid);
	}

  //
	// Inspection
	//

	// is valid, return true if object exists
  public boolean isValid () {
    if (!mHydrated) { this.hydrate(); }
    return  mValid &&
      !HELPER_UID.equals(mUid) &&
            mUid != null &&
            mUid.length() > 0;
  }

	// hydrate - load all data related to this object
	protected void hydrate () {
    mHydrated = true;
		mValid = true;
	}

	/*
* == Resetting Store

*/

	protected void doResetTable () {}
	/**
	 * Runs the subclass table reset first and then the per-object reset hooks in a fixed order, of
	 * which favorites, feedback and notes reach the Store when one is reachable.
	 */
	public void resetTable () {
		doResetTable();
    this.resetFavorites();
    this.resetFeedback();
    this.resetUserNotes();
    this.resetUserRatings();
    this.resetPermissionsAndAccess();
	}

	/*
	// Store ======================================================
	*/
	public void save () {
	}
  /**
   * Sets the flag and saves while holding the lock on this object, then removes the object from
   * the Store's favorites. notifyChanged runs after the lock is released, so listeners are not
   * called while it is held.
   */
  public final void delete () {
    synchronized (this) {
      mDeleted = true;
      this.save();
      Store store = mStore == null ? null : mStore.get();
      if (store != null) {
        store.deleteFromFavorites(this);
      }
    }
    this.notifyChanged();
  }

  @Override
  public boolean equals(Object o) {
    boolean result = false;
    if (o != null) {
      if (this == o) {
        result = true;
      } else if (o.getClass() == this.getClass()) {
        final String guid = this.getGuid();
        final String oGuid = ((DataObject)o).getGuid();
        result =
          guid != null && guid.equals(oGuid);
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    int result = 0;
    final String guid = this.getGuid();
    result = guid != null ? guid.hashCode() : 0;
    return result;
  }

  /**
   * Returns a regular expression string which can be used to scanner strings into original serials
   * Should match the format used for codes, not the format of original serials - the results of the capture groups will be used as the original serials
   */
  public String originalSerialScannerCaptureRegex() {
    return KV.CONFIG_scanner_capture_regex();
  }

  /**
   * @return null on null permissions
   */

  @Nullable
	public String getUserPermissions () {
		Store store = mStore == null ? null : mStore.get();
		return store == null ? null : store.getUserPermissions(this);
	}

  public void setUserPermissions (String value) {
    Store store = mStore == null ? null : mStore.get();
    if (store != null) {
      store.setUserPermissions(this, value);
    }
  }

  /**
   * Whether this type has access restrictions
   *
   * << BOOL - true/false for has access restrictions
   */
  protected boolean doTypeHasAccessRestriction() {
    return false;
  }

  /**
   * Asks the Model, rather than calling doTypeHasAccessRestriction directly, whether this type is
   * restricted.
   */
  public boolean getTypeHasAccessRestriction() {
    return Model.sharedInstance().getTypeHasAccessRestriction(this);
  }

  /***
   * NULL - restrictions are unknown
   * @return - NULL is empty
   */

  @Nullable
	public String[] getAccessScope() {
    return null;
  }

  /***
   *
   * @return NULL is none
   */

  @Nullable
	public String getAccessRestriction () {
    return null;
  }

  @Nullable
	public org.json.JSONObject getAccessRestrictionsJso () {
		String accessRestrictions = this.getAccessRestriction();
		if (accessRestrictions != null) {
			try {
				return new org.json.JSONObject(accessRestrictions);
			} catch (Exception e) {
				Log.e(this, Log.currentMethodName(), e);
			}
		}
		return null;
	}

  /***
   *
   * NULL = none
   */

  @Nullable
	public String getAccessEffect () { return  null; }

  /**
   * Return an integer representation of access settings
   *
   * 0 << No restrictions, enabled, visible
   * 1 << Disabled
   * 2 << Hidden
   * 3 << Disabled+Hidden
   */

	public int getAccess () {
		int result = Auth.ACCESS_NO_EFFECT;
		Store store;
		if (this.getTypeHasAccessRestriction()) {
			store = mStore == null ? null : mStore.get();
			result = store == null ? Auth.ACCESS_NO_EFFECT : store.getAccess(this);
		}
		return  result;
	}
  public boolean getAccessDisabled () {
    return (this.getAccess() & Auth.ACCESS_DISABLED) != 0;
  }
  public boolean getAccessHidden () {
    return (this.getAccess() & Auth.ACCESS_HIDDEN) != 0;
  }

	public void resetPermissionsAndAccess () {
		Store store = mStore == null ? null : mStore.get();
	}

  @Nullable
  public String getRegistrationRequirement() { return null; }

  /**
   * False when no Store is reachable.
   */
  public boolean getRegistrationRequired () {
    Store store;
		store = mStore == null ? null : mStore.get();
		return store != null && store.getRegistrationRequired(this);
	}


  /**
   * Return registration spots available
   */

  @Nullable
	public Integer getRegistrationSpots () {
		// Null both without a Store and when the Store has no spot count for this object.
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? null : store.getRegistrationSpots(this);
	}

  /**
   * Set registration spots
   */

	public void setRegistrationSpots (@Nullable Integer spots) {
		Store store = mStore == null ? null : mStore.get();
		if (store != null) store.setRegistrationSpots(this, spots);
	}

  /**
	* == Attributes

       */

  @Nullable
  public String getName () {
    return null;
  }
  @Nullable
	public String getNameFirst () {
    return null;
  }
  @Nullable
	public String getNameLast () {
    return null;
  }

  @Nullable
	public String getNameLastOrName () {
		String result = this.getNameLast();
  	if (result == null || result.length() == 0) {
			result = this.getName();
		}
		return result;
	}
  @Nullable
	public String getNameIndex () {
    return null;
  }

  @Nullable
	public String getSubtitle () {
    return null;
  }
  @Nullable
	public String getSortOrder () {
    return null;
  }

  @Nullable
	public String getDesc () {
    return null;
  }
  @Nullable
	public String getDescHtml () {
    return this.getDesc();
  }

  /**
   * Cell and header text default to the name and subtitle, so overriding getName or getSubtitle
   * also changes list cells and headers, and getEditableValue follows the cell title.
   */
  @Nullable
	public String getCellTitle () { return this.getName(); }
  @Nullable
	public String getCellSubtitle () { return this.getSubtitle(); }
  @Nullable
	public String getEditableValue () { return this.getCellTitle(); }
  public boolean getCellShowFavorite () { return false; }
  public boolean getCellShowImage () { return true; }
  public boolean getCellShowLeftImage () { return false; }
  public boolean getCellShowTopRightImage () { return false; }
  public boolean getCellShowCommonFavsImage () { return false; }
  public int getCellTitleLines () { return 1; }

  public int getCellSubtitleLines() { return 1; }

  @Nullable
	public String getDisplayStyle () {
    return null;
  }

  @Nullable
	public String getLeftImageUrl () {
    return null;
  }

  @Nullable
	public String getTopRightImageUrl () {
    return null;
  }

  @Nullable
  public String getTopRightImageBigUrl () {
    return null;
  }


  @Nullable
	public String getHeaderTitle () {
    return getName();
  }
  @Nullable
	public String getHeaderSubtitle () {
    return getSubtitle();
  }
  @Nullable
	public DataObject getHeaderParentObj () { return null; }
  public boolean getHeaderShowParentObj () {  return false; }

  @Nullable
	public String getBadgeText () { return null; }
  @Nullable
	public String getQrText () { return null; }
  @Nullable
	public String getTilesBgUrl () { return null; }

  //
  // time & duration
  //

  @Nullable
	public Date getTimeStart () {
    return null;
  }
  @Nullable
	public Date getTimeStop () {
    return null;
  }
  @Nullable
	public Date getTimeStopDefaulted () {
		Date start;
		Date result = this.getTimeStop();
		if (result == null && (start = this.getTimeStart()) != null)  {
      // no stop time: default to one hour after start
      java.util.Calendar c = java.util.Calendar.getInstance();
      c.setTime(start);
      c.add(java.util.Calendar.HOUR, 1);
      result =  c.getTime();
    }
		return result;
	}
  @Nullable
	public String getTimeDisplay () { return null; }
	public boolean getIgnoreTimeStop () { return false; }


  @NonNull
  public String getStartTimeAndDateDisplay() {
    String result = this.getTimeDisplay();
    if (result == null || result.length() <= 0) {
      if (KV.CONFIG_start_stop_time_display() && !this.getIgnoreTimeStop()) {
        result = DateUtil.uiMonthDayRange(this.getTimeStart(), this.getTimeStop(), true);
      } else {
        result = DateUtil.uiMonthDayTime(this.getTimeStart(), true);
      }
    }
    return result;
	}


  @NonNull
	public String getStartDateDisplay() {
    return DateUtil.uiMonthDay(this.getTimeStart());
  }
  @NonNull
  public String getStartTimeDisplay() {
    String result = this.getTimeDisplay();
    if (result == null || result.length() <= 0) {
      if (KV.CONFIG_start_stop_time_display()) {
        result = DateUtil.uiTimeRange(this.getTimeStart(), this.getTimeStop(), true);
      } else {
        result = DateUtil.uiTime(this.getTimeStart(), true);
      }
    }
    return result;
	}

  @Nullable
	public DataObject getFirstByTimeStart () { return null; }
  @Nullable
	public DataObject getLastByTimeStart () { return null; }
	/**
	 * A null other passes null start and stop to DateUtil, which decides the outcome when times
	 * are missing.
	 */
	public boolean doesTimeConflict (DataObject other) {
    return DateUtil.timeRangesConflict(this.getTimeStart(), this.getTimeStop(), other == null ? null : other.getTimeStart(), other == null ? null : other.getTimeStop());
  }
  public boolean isTBA () { return false; }

  //
  // Cost, registration and tickets
  //
  @Nullable
	public String getTicketsUrl () { return null; }
	/**
	 * Tickets count as available only when getTicketsUrl passes StringUtil.isValidUrl, so a null
	 * or malformed link gives false.
	 */
	public boolean hasTickets () { return StringUtil.isValidUrl(this.getTicketsUrl()); }
	public boolean isFree () { return false; }

  @Nullable
	public String getPrice () { return null; }

  @Nullable
	public DataObject[] getEventsWithTickets () { return null; }
	public boolean getSupportsEventBrite () { return false; }

  @Nullable
	public String getEventBriteId () { return null; }

	public int getTicketsAvailable () { return 0; }

  //
  // Links
  //
  @Nullable
	public String getLinkUrl () { return null; }
  @Nullable
	public String getWebsiteLink () { return null; }
  @Nullable
	public String getTwitterLink () { return null; }
  @Nullable
	public String getFacebookLink () { return null; }
  @Nullable
	public String getHashtag () { return null; }
  @Nullable
	public String getPhone () { return null; }
	@Nullable
	public String getEmail() { return null; }
	@Nullable
	public String getContactRequestEmail() { return null; }
  @Nullable
	public String getLinkedInLink () { return null; }
  @Nullable
	public String getFlickrLink () { return null; }
  @Nullable
	public String getAdditionalWebsiteLink () { return null; }
  @Nullable
	public String getRateLink () { return null; }
  @Nullable
	public String getMusicLink () { return null; }
  @Nullable
	public String getVideoLink () { return null; }

  // Data Extensions
  @Nullable
	public SqliteDB getDataExtensionsDb () {
		Log.e(this, Log.currentMethodName() + " not supported");
    return null;
  }
  @Nullable
	public String getDataExtensionsTableName () {
		Log.e(this, Log.currentMethodName() + " not supported");
    return null;
  }

  @Nullable
	public String getDetailsDisplayType () {
		Log.e(this, Log.currentMethodName() + " not supported");
    return null;
  }
  @Nullable
	public JSONObject getDetailsDisplayOptions(String style) {
		JSONObject result = null;
		String type = this.getDetailsDisplayType();
		SqliteDB db = Model.sharedInstance().getScheduleDb();
		String clause = (type == null ? "(type IS NULL OR type = '')" : "type = ?");
		String sql = "SELECT options FROM details_display WHERE data_extension_key = ? AND " + clause;
		if (db != null) {
			String optStr = type == null ? db.getString(sql, style) : db.getString(sql, style, type);
			if (optStr != null) {
				try {
					result = new JSONObject(optStr);
				} catch (Exception e) {
					Log.e(this, Log.currentMethodName(), e);
				}
			}
		}
		return result;
	}

  @Nullable
	public String getDetailsDisplayTitleForStyle (@Nullable String style) {
    return null;
  }
  @Nullable
	public String getDataExtensionForKey(@Nullable String key) {
    String result = null;
    String table_name = this.getDataExtensionsTableName();
    SqliteDB db = this.getDataExtensionsDb();
    if (table_name != null && db != null && key != null) {
			String sql = "SELECT IFNULL(value, link) FROM data_extensions WHERE table_name = ? AND key = ? AND serial_ref = ?";
      result = db.getString(sql, table_name, key, mUid);
			if (result != null && result.length() == 0) {
				result = null;
			}
    }
    return result;
  }

  @Nullable
	public String[] getDataExtensionsForKey (@Nullable String key) {
    String[] result = null;
    String table_name = this.getDataExtensionsTableName();
    SqliteDB db = this.getDataExtensionsDb();
    if (table_name != null && db != null && key != null) {
      result = db.getStrings("SELECT IFNULL(value, link) FROM data_extensions WHERE table_name = ? AND key = ? AND serial_ref = ?", table_name, key, mUid);
    }
    return result;
  }
	public void setDataExtensionValue (@Nullable String key, @Nullable String value) {
	}

   /**
   * Get the title of the data extension for key
   */

  @Nullable
	public String getDataExtensionTitleForKey (@Nullable String key) {
    String result = null;
    String table_name = this.getDataExtensionsTableName();
    SqliteDB db = this.getDataExtensionsDb();
    if (table_name != null  && db != null  && key != null) {
      result = db.getString("SELECT title FROM data_extensions WHERE table_name = ? AND key = ? AND serial_ref = ?", table_name, key, mUid);
    }
    return result;
  }

	/**
	  * Get assumed unique url for <key>, this really will only work in certain cases
	  * like if you only assign one url for a key, or one of the urls for key really
	  * should be unique
	  */

	@Nullable
	public String getDataExtensionAssumedUniqueLinkForKey (@Nullable String key) {
		String result = null;
		String table_name = this.getDataExtensionsTableName();
		SqliteDB db = this.getDataExtensionsDb();
		if (table_name != null && db != null && key != null) {
			result = db.getString("SELECT link FROM data_extensions WHERE table_name = ? AND key = ? AND serial_ref = ?", table_name, key, mUid);
		}
		return result;
	}

	/**
	  * Get first link in the list of data extensions for <key>, the sort order
	  * will be honored
	  */

	@Nullable
	public String getDataExtensionFirstLinkForKey (@Nullable String key) {
		String result = null;
		String table_name = this.getDataExtensionsTableName();
		SqliteDB db = this.getDataExtensionsDb();
		if (table_name != null && db != null && key != null) {
			result = db.getString("SELECT COALESCE(link, value) FROM data_extensions WHERE serial_ref = ? AND table_name = ? AND key = ? ORDER BY sort_order LIMIT 1", mUid, table_name, key);
		}
		return result;
	}



	/**
	 * Get value for a data extension whose title contains <title_query>
	 */

  @Nullable
	public String getDataExtensionForTitle (@Nullable String title_query) {
    String result = null;
    String table_name = this.getDataExtensionsTableName();
    SqliteDB db = this.getDataExtensionsDb();
    if (table_name != null && db != null && title_query != null) {
      result = db.getString("SELECT IFNULL(value, link) FROM data_extensions WHERE table_name = ? AND title LIKE ? AND serial_ref = ?", table_name, "%" + title_query + "%", mUid);
      if (result != null && result.length() == 0) result = null;
    }
    return result;
  }

	/**
	 * Will update data extension if value is not equal to current data extensions
	 * mapped to <key>
	 */

	public boolean updateDataExtensionValue (@Nullable String key, @Nullable String value) {
		boolean result;
		String curr_value = this.getDataExtensionForKey(key);
		result = ((curr_value != null && curr_value.length() > 0) || (value != null && value.length() > 0)) &&
            !(curr_value != null && curr_value.equals(value));
		if (result) {
      this.setDataExtensionValue(key, value);
    }
		return result;
	}

  @SuppressWarnings("unchecked")
  @NonNull
  public java.util.HashMap<String,String> getDataExtensions () {
    java.util.HashMap<String,String> result;
    String table_name = this.getDataExtensionsTableName();
    SqliteDB db = this.getDataExtensionsDb();
    if (table_name != null && db != null) {
      result = db.getStringMap("SELECT `key`, value FROM data_extensions WHERE table_name = ? AND serial_ref = ?", table_name, mUid);
    } else {
      result = StringUtil.EMPTY_MAP;
    }
    return result;
  }

	/**
	 * Get an index of data extension values for <key>
	 */

  @NonNull
	public java.util.HashMap<String,String> getDataExtensionIndexOnKey(@Nullable String key) {
    java.util.HashMap<String,String> result;
    String table_name = this.getDataExtensionsTableName();
    SqliteDB db = this.getDataExtensionsDb();
    if (table_name != null && db != null && key != null) {
      result = db.getStringMap("SELECT serial_ref, value FROM data_extensions WHERE table_name = ? AND key = ?", table_name, key);
    } else {
      result = StringUtil.EMPTY_MAP;
    }
    return result;
  }

  public boolean hasJsonDataExtensions() {
    return false;
  }

  /**
   * One cache shared by every instance and subclass, created on first use with the application
   * context from Model.
   */
  private static HttpCache sJsonDataExtensionCache = null;
  public HttpCache jsonDataExtensionCache() {
    if (sJsonDataExtensionCache == null) {
      sJsonDataExtensionCache = new HttpCache(Model.sharedInstance().getContext(), 32, "data_extensions_json");
      sJsonDataExtensionCache.addNonCachedParam("token");
    }
    return sJsonDataExtensionCache;
  }

  /**
   * What is the url of the file that will be loaded as data extensions?
   * See also getJsonDataExtensionsPath
   */
  @Nullable
  public String getJsonDataExtensionsUrl() {
    return null;
  }

  /**
   * Path of locally cached file containing data extensions
   */
  @Nullable
  public File getJsonDataExtensionsPath() {
    final String uis = this.getJsonDataExtensionsUrl();
    File result = null;
    if (StringUtil.isValidUrl(uis)) {
      result = this.jsonDataExtensionCache().dataPathForUrlString(uis);
      if (result != null && !result.exists()) result = null;
    }
    return result;
  }

  /**
   * Simple JSON data extension file caching implementation
   * Override getJsonDataExtensionsUrl to set the url to the json file
   */
  @Nullable
  public JSONObject getJsonDataExtensions() {
    JSONObject result = null;
    if (this.hasJsonDataExtensions()) {
      File path = this.getJsonDataExtensionsPath();
      if (path != null) {
        try {
          byte[] bytes = FileUtil.read(path);
          if (bytes != null) {
            String contents = new String(bytes, "UTF-8");
            result = JsonUtil.jso(contents);
          }
        } catch (Exception e) {
          Log.e(this, Log.currentMethodName(), e);
        }
      }
    }
    return result;
  }

  // IMAGE INFORMATION
  @Nullable
	public String getBackgroundColorUrl () {
    return null;
  }
  @Nullable
	public String getPictureUrl () {
    return null;
  }
  /**
   * @return null if none
   */
  @Nullable
	public String getPictureBigUrl () {
    return null;
  }
  @Nullable
	public String getPictureBlurUrl () {
    return null;
  }
  /**
   * @return null if none
   */
  @Nullable
  public String getPictureOverlayUrl () { return null; }
  @Nullable
	public String getPinPictureUrl () {
    return null;
  }
  @NonNull
	public Point getFrameSize () {
    return new Point(0,0);
  }

  // VENUES
  @Nullable
	public String getVenueUid () {
    DataObject venue = this.getVenue();
    return venue == null ? null : venue.getUid();
  }
  @Nullable
	public DataObject getVenue () {
    return null;
  }
  @NonNull
	public DataObject[] getFloorplans () { return EMPTY_ARRAY; }

  // LOCATION
  @Nullable
	public Location getLocation () {
    return null;
  }
  @Nullable
	public String getDistanceString () {
    // Formats the distance between getLocation and Model.currentLocation through LocationService;
    // the base getLocation supplies null.
    return LocationService.distance(this.getLocation(), Model.currentLocation());
  }

  // ADDRESS
  @Nullable
	public String getAddress () {
    StringBuilder sb = new StringBuilder();
    String addressStreet = this.getAddressStreet();
    if (addressStreet != null) sb.append(addressStreet);
    String addressCity = this.getAddressCity();
    if (addressCity != null) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(addressCity);
    }
    String addressProvince = this.getAddressProvince();
    if (addressProvince != null) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(addressProvince);
    }
    String addressZip = this.getAddressZip();
    if (addressZip != null) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(addressZip);
    }
    return sb.length() == 0 ? null : sb.toString();
	}
  @Nullable
	public String getAddressShort () {
    return this.getAddressStreet();
  }
  @Nullable
	public String getAddressLong () {
    StringBuilder sb = new StringBuilder();
    String addressStreet = this.getAddressStreet();
    if (addressStreet != null) sb.append(addressStreet);
    String addressCity = this.getAddressCity();
    if (addressCity != null) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(addressCity);
    }
    String addressProvince = this.getAddressProvince();
    if (addressProvince != null) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(addressProvince);
    }
    String addressCountry = this.getAddressCountry();
    if (addressCountry != null) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(addressCountry);
    }
    String addressZip = this.getAddressZip();
    if (addressZip != null) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(addressZip);
    }
    return sb.length() == 0 ? null : sb.toString();
	}
  @Nullable
	public String getAddressName () {
    DataObject venue = this.getVenue();
    return venue == null ? null : venue.getName();
  }
  @Nullable
	public String getAddressStreet () {
    DataObject venue = this.getVenue();
    return venue == null ? null : venue.getAddressStreet();
  }
  @Nullable
	public String getAddressCity () {
    DataObject venue = this.getVenue();
    return venue == null ? null : venue.getAddressCity();
  }
  @Nullable
	public String getAddressProvince () {
    DataObject venue = this.getVenue();
    return venue == null ? null : venue.getAddressProvince();
  }
  @Nullable
	public String getAddressCountry () {
    DataObject venue = this.getVenue();
    return venue == null ? null : venue.getAddressCountry();
  }
  @Nullable
	public String getAddressZip () {
    DataObject venue = this.getVenue();
    return venue == null ? null : venue.getAddressZip();
  }

  //
  // Maps
  //
  @NonNull
	public DataObject[] getMapOverlays () {
    return EMPTY_ARRAY;
  }
  @Nullable
	public DataObject getMapRegion () {
    return null;
  }
	public boolean shouldShowDeepMap () { return false; }

  @Nullable
	public String[] getKmlUrls () {
    return null;
  }


  //
  // RELATED OBJECTS
  //
  @Nullable
	public DataObject getAttendee () {
    // Delegates to Auth to resolve the attendee for this object.
    return Auth.sharedInstance().getAttendee(this);
  }
	public boolean isMyself () { return false; }
  @Nullable
	public DataObject getLead () { return null; }


  @Nullable
	public DataObject getRelatedType (String schedule_type) {
		DataObject obj = null;
    DataObject[] index_items;
		if (TYPE_EVENT.equals(schedule_type)) {
			obj = this.getEvent();
		} else if (TYPE_INDEX.equals(schedule_type)) {
			index_items = this.getIndexItems();
			obj = index_items.length == 0 ? null : index_items[0];
		} else if (TYPE_VENUE.equals(schedule_type)) {
			obj = this.getVenue();
		}
		return obj;
	}
  @Nullable
	public DataObject getMasterType () { return null; }
	public boolean shouldShowMasterType () { return false; }
  @Nullable
	public DataObject getParentObj () { return null; }
  @NonNull
	public DataObject[] getParentObjs () { return EMPTY_ARRAY; }
  @NonNull
	public DataObject[] getParentRelationships () {return EMPTY_ARRAY; }
  @NonNull
	public DataObject[] getSiblings () { return EMPTY_ARRAY; }
  /**
   * Counts by building the full children array.
   */
  public int getChildCount () { return this.getChildren().length; }
  @NonNull
	public DataObject[] getChildren () { return EMPTY_ARRAY; }
	public boolean supportsGrandchildren () { return true; }
  @NonNull
	public DataObject[] getRelated () { return EMPTY_ARRAY; }
  @NonNull
	public DataObject[] getParticipants () { return EMPTY_ARRAY; }
  @NonNull
	public HashMap<String, DataObject[]> getParticipantsByEntity () { return EMPTY_ARRAY_MAP; }
  @NonNull
	public HashMap<String, DataObject[]> getGroupedSchedule() {return EMPTY_ARRAY_MAP;}
	@NonNull
  public HashMap<String,DataObject[]> getActualGroupedIndexes () {
    return EMPTY_ARRAY_MAP;
  }
  @NonNull
	public HashMap<String,DataObject[]> getGroupedIndexes () {
    return EMPTY_ARRAY_MAP;
  }
  @NonNull
	public DataObject[] myEventsSiblingsSortedByTime () {
    return EMPTY_ARRAY;
  }
  @Nullable
	public DataObject getTopFilter () { return null; }


  //
  // CATEGORIES AND GROUPS
  //
  @Nullable
	public DataObject getPrimaryCategory () {
    DataObject[] categories = this.getCategories();
    return categories.length == 0 ? null : categories[0];
  }
	public boolean hasCategories () { return this.getCategories().length > 0; }
  @NonNull
	public DataObject[] getCategories () {
    return EMPTY_ARRAY;
  }
  @NonNull
	public String getCategoriesNames () {
    StringBuilder names = new StringBuilder();
    DataObject[] categories = this.getCategories();
		for (DataObject category : categories) {
      if (names.length() > 0) names.append(", ");
			names.append(category.getName());
		}
		return names.toString();
	}
  @NonNull
	public String getGroupedCategoryNames () {
		return "";
	}
	public int getCategorizedCount () { return this.getCategorized().length; }
  @NonNull
	public DataObject[] getCategorized () {
    return EMPTY_ARRAY;
	}


	@NonNull
	public DataObject[] getSponsors() {
		return EMPTY_ARRAY;
	}

	@NonNull
	public DataObject[] getDocuments() {
		return EMPTY_ARRAY;
	}

  //
  // SCHEDULE PERIOD
  //
  @Nullable
	public DataObject getEvent () {return null;}
  @Nullable
	public DataObject getCurrentEvent () {return this.getCurrentEvent(0L);}
  @Nullable
	public DataObject getCurrentEvent (long plusTime) {return null;}
  @NonNull
	public DataObject[] getScheduleItems() { return EMPTY_ARRAY; }
  @NonNull
	public DataObject[] getIndexItems() {
    return EMPTY_ARRAY;
  }


  //
  // RATINGS STATS
  //
  @Nullable
	public Float getRating () { return null; }


  //
  // FAVORITES
  //
  @Nullable
	public DataObject getFaveObj () {return this; }	// normally object to be faved is itself
	public boolean canBeFavorited () {return false;}
	public boolean canEditFavorite () {return true;}
	public void canEditFavoriteDialog() {
    Auth.sharedInstance().editFavoriteDialog(this);
	}
  @Nullable
	public Date getFavoriteTimestamp() {
	    Store store;
	    store = mStore == null ? null : mStore.get();
	    return store == null ? null : store.getFavoriteTimestamp(this);
	  }
	/**
	 * FLAG mode and degree 0 are the results when no Store is reachable, so isFavorite is then
	 * false.
	 */
	public int getFavoriteMode() {
	    Store store;
	    store = mStore == null ? null : mStore.get();
	    return store == null ? FAVORITE_MODE_FLAG : store.getFavoriteMode(this);
	  }

	public int getFavoriteDegree() {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? 0 : store.getFavoriteDegree(this);
	}

	/**
	 * @return registration status (see REGISTRATION_* constants)
	 */
	public int getRegistrationStatus() {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? REGISTRATION_NO : store.getRegistrationStatus(this);
	}

  //
  // METHODS
  //
	public boolean isFavorite() {
		// Any positive degree counts as a favorite, whatever the mode.
		return this.getFavoriteDegree() > 0;
	}
  @NonNull
	public DataObject[] getFavorites() {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? EMPTY_ARRAY : store.getFavorites(this);
	}
  @NonNull
	public DataObject[] getAllFavorites (boolean isUnsyncedOnly) {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? EMPTY_ARRAY : store.getAllFavorites(this, isUnsyncedOnly);
	}
  @NonNull
	public DataObject[] getAllSyncedFavorites () {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? EMPTY_ARRAY : store.getAllSyncedFavorites(this);
	}
  @NonNull
	public DataObject[] getFavoritesWithDegree (int degree, boolean isUnsyncedOnly) {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? EMPTY_ARRAY :  store.getFavoritesWithDegree(this, degree, isUnsyncedOnly);
	}
  @NonNull
  /**
   * get faves in eventbase table that are unsynced
   */
	public DataObject[] getUnsyncedEventbaseFavorites () {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? EMPTY_ARRAY : store.getUnsyncedEventbaseFavorites(this);
	}
	public boolean hasUnsyncedFavorites () {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store != null && store.hasUnsyncedFavorites(this);
	}

	/**
	 * @return  the first favorite that happens at the same time as this object or null if none exists
	 */
  @Nullable
	public DataObject getFirstConflict() {
    if (mUid != null) {
      DataObject[] favorites = this.getFavorites();
      for (DataObject favorite : favorites) {
        if (
          !mUid.equals(favorite.getUid()) && //favorites will include this object, make sure that is not us that conflicts
          this.doesTimeConflict(favorite)
        ) return  favorite;
      }
      return null;
    }
    return null;
  }

  public void resetFavorites () {
    Store store;
    store = mStore == null ? null : mStore.get();
    if (store != null) store.resetFavorites(this);
  }


  @Nullable
	public String getFavoriteDegreeTitle() {
    return this.getFavoriteTitleForDegree(this.getFavoriteDegree(), this.getFavoriteMode());
  }
  @Nullable
	public String getFavoriteTitleForDegree(int degree, int mode) {
		String str = null;
		switch (mode) {
		case FAVORITE_MODE_FLAG:
		case FAVORITE_MODE_SEQUENCE:
			str = (degree == 0) ? KV.SEMANTICS_detail_event_type_favorite_add() :
				KV.SEMANTICS_detail_event_type_favorite_added();
			break;
		case FAVORITE_MODE_MATCHMAKER:
			switch(degree) {
			case MATCHMAKER_NOT_SET:
				str = KV.SEMANTICS_matchmaker_not_set();
				break;
			case MATCHMAKER_YES:
				str = KV.SEMANTICS_matchmaker_yes();
				break;
			case MATCHMAKER_NO:
				str = KV.SEMANTICS_matchmaker_no();
				break;
			case MATCHMAKER_MATCH:
				str = KV.SEMANTICS_matchmaker_match();
				break;
			default:
				Log.e(this, Log.currentMethodName() + " degree out of range for matchmaker");
			}
			break;
		}
		return str;
	}

  //
  // REMINDERS
  //
  public boolean canBeReminded () {
    // Only future items can be reminded: the start must be strictly after Model.currentDateTime,
    // and a missing start gives false.
    Date d = this.getTimeStart();
    return d != null && d.compareTo(Model.currentDateTime()) > 0;
	}

	/**
	 * @return seconds before start we're setting reminder for this object
	 */
  public int getReminderSeconds () { return 0; }

	public void setReminderSeconds (int seconds) { }

	/**
	 * Any non-zero value counts as a reminder; the base getter returns 0.
	 */
	public boolean hasReminder () { return this.getReminderSeconds() != 0; }

	/**
	 * For a given number of seconds, return date we should fire reminder
	 */
  @Nullable
	public Date getReminderDate (int seconds) {
    Date d = this.getTimeStart();
		if (d == null || seconds <= 0) {
      return null;
    } else {
      java.util.Calendar c = java.util.Calendar.getInstance();
      c.setTime(d);
      c.add(Calendar.SECOND, -seconds);
      return c.getTime();
    }
	}

  public boolean canAddToCalendar () { return this.getTimeStart() != null; }

  @Nullable
	public String getCalendarEventIdentifier () {
    Store store;
    store = mStore == null ? null : mStore.get();
    return store == null ? null : store.getCalendarEventIdentifier(this);
  }
	public void setCalendarEventIdentifier (@Nullable String identifier) {
    Store store;
    store = mStore == null ? null : mStore.get();
    if (store != null) store.setCalendarEventIdentifier(this, identifier);
  }
	public void addToCalendar (boolean force)
	{
	}

	/**
	 * Passes the flag as force to addToCalendar for each favorite the Store returns, synced or
	 * not; the base addToCalendar does nothing.
	 */
	public void addAllFavoritesToCalendar (boolean yes) {
    DataObject[] faves = this.getAllFavorites(false);
    for (DataObject fave : faves) {
      fave.addToCalendar(yes);
    }
  }

  //
  // FEEDBACK RESPONSES
  //

	public boolean canFeedback () { return true; }

  @NonNull
	public String[] getFeedback (@Nullable String key) { return this.getFeedback(key, null); }
	@NonNull
	public String[] getFeedback (@Nullable String key, @Nullable DataObject feedback_set) {
    Store store;
    store = mStore == null ? null : mStore.get();
    return store == null ? StringUtil.EMPTY_ARRAY : store.getFeedback(this, key, feedback_set);
	}

  @Nullable
	public Date getFeedbackTimestamp(@Nullable String key) {
    Store store;
    store = mStore == null ? null : mStore.get();
    return store == null ? null : store.getFeedbackTimestamp(this, key);
	}

	public void setFeedback (@Nullable String question, @Nullable String[] value, boolean sync, @Nullable String entity_id, @Nullable String feedback_set_id) {
    Store store;
    store = mStore == null ? null : mStore.get();
    if (store != null) store.setFeedback(this, question, value, sync, entity_id, feedback_set_id);
	}

  @NonNull
	public HashMap<String, String[]> getFeedbackMap () {
    Store store;
    store = mStore == null ? null : mStore.get();
    // Without a Store, the shared StringUtil.EMPTY_ARRAY_MAP is returned.
    return store == null ? StringUtil.EMPTY_ARRAY_MAP : store.getFeedbackMap(this);
	}

  // Falls back to the feedback set declared in details_display if the data extension is missing or empty
  @Nullable
	public DataObject getFeedbackSetFromDataExtensions (String de_key) {
		// The data extension value is taken as a FeedbackSet uid and turned into an object
		// directly, without checking that the set exists.
		String set_uid = this.getDataExtensionForKey(de_key);
		return (set_uid == null || set_uid.length() == 0) ? this.getFeedbackSetFromDetailsDisplay() :
			FeedbackSet.helper().createWithUid(set_uid);
	}

	// Returns feedback set as declared in details_display (for requested details_display_type)
  @Nullable
	public DataObject getFeedbackSetFromDetailsDisplay () {
		// Uses the "feedback" details_display options and reads their "feedback" field; optString
		// yields an empty string when the field is missing, which is treated as no set.
		JSONObject options = this.getDetailsDisplayOptions("feedback");
		String set_uid = (options == null ? null : options.optString("feedback"));
		return (set_uid == null || set_uid.length() == 0) ? null : FeedbackSet.helper().createWithUid(set_uid);
	}

	/**
	  *	@return boolean indication if this object's feedback form was submitted
	  */

	public boolean isFeedbackSubmitted() {
    Store store;
    store = mStore == null ? null : mStore.get();
		return store != null && store.isFeedbackSubmitted(this);
	}
	public void resetFeedback () {
		Store store;
		store = mStore == null ? null : mStore.get();
    if (store != null) store.resetFeedback(this);
  }


  //
  // USER NOTES
  //
  public boolean hasUserNote () {
    // A null or empty note counts as none.
    String note = this.getUserNote();
    return note != null && note.length() > 0;
  }
  @Nullable
	public String getUserNote () {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? null : store.getUserNote(this);
	}
  @Nullable
	public String getUserNoteHtml () {
    // Converts newline characters to <br /> tags for HTML display; a null note stays null.
    String note = this.getUserNote();
    if (note != null) note = note.replaceAll("\n", "<br />");
		return note;
	}

  @Nullable
	public Date getUserNoteTimestamp () {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? null : store.getUserNoteTimestamp(this);
	}

	/**
	 * Does nothing when no Store is reachable; the source fragment is handed to the Store along
	 * with the note.
	 */
	public void setUserNote (@Nullable String note, @Nullable Fragment source) {
		Store store;
		store = mStore == null ? null : mStore.get();
		if (store != null) store.setUserNote(this, note, source, true);
	}

	/**
	 * @param unsyncedOnly for performance just get unsynced notes
	 */

  @NonNull
	public DataObject[] getUserNotes (boolean unsyncedOnly) {
		Store store;
		store = mStore == null ? null : mStore.get();
		return store == null ? EMPTY_ARRAY : store.getUserNotes(this, unsyncedOnly);
	}

	public void resetUserNotes () {
    Store store;
    store = mStore == null ? null : mStore.get();
    if (store != null) store.resetUserNotes(this);
  }


  //
  // RATING
  //
	public void resetUserRatings () {
    Store store;
    store = mStore == null ? null : mStore.get();
  }

  //
  // VOTING
  //
	public boolean isVoting () {
		// True when the details display type equals the configured voting type; the base
		// getDetailsDisplayType logs and returns null, which gives false.
		String display_type = this.getDetailsDisplayType();
    return KV.CONFIG_voting_details_display_type().equals(display_type);
	}

  public int getFriendCount () {
    Store store = this.getStore();
    // Zero when no Store is reachable.
    return store == null ? 0 : store.getFriendCount(this);
  }

  //
  // TAGS
  //
  @Nullable
	public HashMap<String,String> getMatches () { return null; }

  @NonNull
	public DataObject[] getTags () { return EMPTY_ARRAY; }

	public boolean isShow_whatson() { return false; }

  /**
   * Routes through DataObjectStatus; delete calls this only after its locked section ends.
   */
  public void notifyChanged () {
    DataObjectStatus.notify(this);
  }

	/*
	// properties
	*/
  @Nullable
	public Object objectPropertyForKey (@NonNull String key) { return this.getRelatedType(key); }
  @Nullable
	public String stringPropertyForKey (@NonNull String key) { return "name".equals(key) ? this.getName() : null; }


  //
  //	LISTS
  //
	public enum Sort {
	  SORT_NONE("none"), // USE ONLY WITH CAUTION AND WHEN IT MAKES SENSE!!!!!!!,
	  SORT_DEFAULT("default"),
	  SORT_NAME("name"),
	  SORT_DATE("date"),
	  SORT_DISTANCE("distance"),
	  SORT_TIME_FROM_NOW("time_from_now")
		;
		private String mName;
		Sort(String name) {
			mName = name;
		}
		@Override
		public String toString() { return mName; }
	}

	/**
	 * With any value other than SECTION_NONE, sectionedListForFilters reads the section label from
	 * cursor column 1, and SECTION_NAME_INDEX_FIRST_LETTER trims it to its first character.
	 */
	public enum Section {
    SECTION_NONE,
    SECTION_DEFAULT,
    SECTION_NAME_INDEX,
    SECTION_NAME_INDEX_FIRST_LETTER,
    SECTION_ENTITY_NAME,
    SECTION_WHATSON
	}

  @Nullable
  protected Cursor cursorForFilters (@Nullable FilterSet filters, Sort sort, Section section) {
		Log.e(this, Log.currentMethodName() + " not implemented");
		return null;
	}

  @NonNull
	public DataObject[] listForFilters (@Nullable FilterSet filters, DataObject.Sort sort) {
    Cursor cursor = this.cursorForFilters(filters, sort, Section.SECTION_NONE);
    return this.listForCursor(cursor, false);
	}

	/**
	 * @param checkExists If true, extra check prior to object creation ie inflate, will occur
	 */
  @NonNull
	public DataObject[] listForCursor (@Nullable Cursor cursor, boolean checkExists) {
    ArrayList<DataObject> list = new ArrayList<>();
		if (cursor != null) {
			try {
				while(cursor.moveToNext() ) {
					String uid = cursor.getString(0);
					if (uid == null || uid.length() == 0) {
						Log.e(this, "Should never receive NULL uid");
						continue;
					}
					if (checkExists && !this.existsInDb(uid)) {
						continue;
					}
					DataObject obj = this.createWithUid(uid);
					list.add(obj);
				}
			} catch(Exception t) {
				Log.e(this, Log.currentMethodName(), t);
			} finally {
				try {
					cursor.close();
				} catch (Exception e){
					Log.e(this, "listForCursor close", e);
				}
			}
		}
    return list.toArray(new DataObject[list.size()]);
  }

  @NonNull
	public SectionedList sectionedListForFilters (FilterSet filters, DataObject.Sort sort, Section section, String default_section) {
		return this.sectionedListForFilters(filters, sort, section, default_section, null);
	}

  @NonNull
	public SectionedList sectionedListForFilters (FilterSet filters, DataObject.Sort sort, Section section, String default_section, DataObject section_helper) {
    Cursor cursor = this.cursorForFilters(filters, sort, section);
    SectionedList result = new SectionedList();
		if (cursor != null) {
			try {
				while(cursor.moveToNext()) {
					String uid = cursor.getString(0);
					if (uid == null || uid.length() == 0) {
						Log.e(this, "Should never receive NULL uid");
						continue;
					}
					// SECTION_NONE never reads column 1, so cursors built for it need only the uid
					// column.
					String section_name = section == Section.SECTION_NONE ? null : cursor.getString(1);
					if (section_name == null || section_name.length() == 0)	section_name = default_section;
					// First-letter sectioning turns "Smith" into "S"; a fallback default_section
					// is trimmed the same way.
					if (section == Section.SECTION_NAME_INDEX_FIRST_LETTER && section_name != null && section_name.length() > 0) section_name = section_name.substring(0,1);
					Object section_key =
						(section_name == null || section_name.length() == 0)   ? null :
						(section_helper == null ? section_name :
						section_helper.createWithUid(section_name));
					if (section_key != null) {
						DataObject obj = this.createWithUid(uid);
						result.add(obj, section_key);
					}
				}
			} catch (Exception e) {
				Log.e(this, Log.currentMethodName(), e);
			} finally {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e(this, "sectionedListForFilters close", e);
				}
			}
		}
    return result;
  }

  @NonNull
  public HashMap<String,DataObject> mapForFilters (@Nullable FilterSet filters) {
    Cursor cursor = this.cursorForFilters(filters, DataObject.Sort.SORT_NONE, DataObject.Section.SECTION_NONE);
    return this.mapForCursor(cursor, false);
  }

  /**
   * @param checkExists If true, extra check prior to object creation ie inflate, will occur
   */
  @NonNull
  public HashMap<String,DataObject> mapForCursor (@Nullable Cursor cursor, boolean checkExists) {
    HashMap<String,DataObject> result = new HashMap<>();
    if (cursor != null) {
      try {
        while(cursor.moveToNext() ) {
          String uid = cursor.getString(0);
          if (uid == null || uid.length() == 0) {
            Log.e(this, "Should never receive NULL uid");
      continue;
      }
          if (checkExists && !this.existsInDb(uid)) {
      continue;
      }
          DataObject obj = this.createWithUid(uid);
          result.put(uid, obj);
      }
      } catch(Exception t) {
        Log.e(this, Log.currentMethodName(), t);
      } finally {
        try {
          cursor.close();
      } catch (Exception e){
          Log.e(this, "mapForCursor close", e);
      }
      }
    }
    return result;
  }

  //endregion


}
