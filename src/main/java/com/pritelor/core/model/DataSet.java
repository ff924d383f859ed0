/*
 * Stores events in a SQLite table and keeps a linked fts3 table that holds each event's search
 * text. Instances come from createWithUid, which reuses objects cached in the master store. The
 * getters load every column except the description with one query in hydrate, and getDesc fetches
 * the description separately. updateWithJso merges a JSON event into the fields and saves only
 * when something changed, then rewrites the event's search row through its fts row id.
 * cursorForFilters turns filters, a section and a sort into a query over uids, and migrate must
 * have created both tables before any of this runs.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.LocationUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/** DataSet represents an event. */
public class DataSet extends DataObject {

    static private final String TAG = "eb.DataSet";

    /**
     * Values stored in the status column; updateWithJso accepts incoming values 0 through 4 and
     * maps anything else to STATUS_COMING_SOON.
     */
    public static final int STATUS_COMING_SOON = 0;
    public static final int STATUS_LIVE = 1;
    public static final int STATUS_NO_DB = 2;
    public static final int STATUS_PREMIUM = 3;
    public static final int STATUS_COUNT = 4;

    /**
     * Each row of this table points to one row of the FTS table: its fts_rowid column holds that
     * row's rowid.
     */
    static final private String TABLE_NAME = "data_set";
    static final private String FTS_TABLE_NAME = "data_set_fts";

	private String mName;
	private String mAddressName;
	private String mAddressCity;
	private String mAddressCountry;
	private String mPictureUrl;
	private String mPictureBigUrl;
	private String mWebsiteLink;
    private String mCategoryRef;
	private Date mTimeStart;
	private Date mTimeStop;
	private Date mRecentAccess;
	private Location mLocation;
	private int mStatus;
	private boolean mIsFeatured;
	/**
	 * The serial and the code are indexed lookup keys, used by findByOriginalSerial and
	 * findByOriginalCode.
	 */
	private String mOriginalSerial;
	private String mOriginalCode;
	private String mRegistrationLink;
    private String mQrText;
    private String mAppDownloadLink;
    private String mForgotPasswordUrl;

	/**
	 * Not read by hydrate; null means the description has not been fetched yet, and getDesc loads
	 * it on demand.
	 */
	private String mDesc;

	/**
	 * Last search text this instance wrote to the FTS table; it is never read from the database,
	 * so a new instance starts at null.
	 */
	private String mSearch;
	/**
	 * Zero means no FTS row id has been assigned yet; save assigns one before it writes the row.
	 */
	private int mFtsRowId;

	static void migrate(@NonNull Store db) {
		try {
			// A table that already exists is left as it is, so columns added to this list are not
			// added to databases created earlier.
			if (!db.tableExists(TABLE_NAME)) {
				String sql;

				sql = "CREATE TABLE " + TABLE_NAME + " (";
				sql += "uid               VARCHAR PRIMARY KEY NOT NULL,";
				sql += "name              VARCHAR DEFAULT NULL,";
				sql += "address_name      VARCHAR DEFAULT NULL,";
				sql += "desc              VARCHAR DEFAULT NULL,";
				sql += "address_city      VARCHAR DEFAULT NULL,";
				sql += "address_country   VARCHAR DEFAULT NULL,";
				sql += "picture_url       VARCHAR DEFAULT NULL,";
				sql += "picture_big_url   VARCHAR DEFAULT NULL,";
				sql += "website_link      VARCHAR DEFAULT NULL,";
				sql += "category_ref      VARCHAR DEFAULT NULL,";
				sql += "time_start        TIME DEFAULT NULL,";
				sql += "time_stop         TIME DEFAULT NULL,";
				sql += "gps_lat           REAL DEFAULT NULL,";
				sql += "gps_long          REAL DEFAULT NULL,";
				sql += "status            INTEGER DEFAULT 0,";
				sql += "original_serial   VARCHAR DEFAULT NULL,";
				sql += "original_code     VARCHAR DEFAULT NULL,";
				sql += "is_featured       VARCHAR DEFAULT '0',";
				// NOT NULL plus the unique index below means every event needs its own FTS row id,
				// which is why save fills mFtsRowId before it writes.
				sql += "fts_rowid         INTEGER NOT NULL,";
				sql += "registration_link VARCHAR DEFAULT NULL,";
				sql += "recent_access     TIME DEFAULT NULL,";
				sql += "app_download_link VARCHAR DEFAULT NULL,";
				sql += "qr_text           VARCHAR DEFAULT NULL,";
				sql += "forgot_password_url VARCHAR DEFAULT NULL";
				sql += ")";
				db.execute(sql);

				sql = "CREATE INDEX " + TABLE_NAME + "_original_serial ON " + TABLE_NAME + "(original_serial)";
				db.execute(sql);

				sql = "CREATE INDEX " + TABLE_NAME + "_original_code ON " + TABLE_NAME + "(original_code)";
				db.execute(sql);

				// Because save uses REPLACE INTO, a row whose fts_rowid clashes with another
				// event's would make SQLite delete that other row.
				sql = "CREATE UNIQUE INDEX " + TABLE_NAME + "_fts_rowid ON " + TABLE_NAME + "(fts_rowid)";
				db.execute(sql);
			}

			if (!db.tableExists(FTS_TABLE_NAME)) {
				db.execute("DROP TABLE IF EXISTS " + FTS_TABLE_NAME);
				// The fts3 table has a single search column; its implicit rowid is the value that
				// data_set.fts_rowid refers to.
				db.execute("CREATE VIRTUAL TABLE " + FTS_TABLE_NAME + " USING fts3(search VARCHAR NOT NULL)");
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so a migration that stops partway leaves only the
			// objects created so far.
			Log.e(TAG, Log.currentMethodName(), e);
		}
	}

	/* Constructors

     */

    protected DataSet(String pUid) {

        // Always bound to the master store; the uid may be null for an object that has no row.
        super(pUid, Model.sharedInstance().getMasterStore());
    }

    @NonNull public static DataObject helper() {

        // Delegates to the generic helper with this class, so callers get a DataSet to use as a
        // factory.
        return helper(DataSet.class);
    }

    @NonNull public DataObject createWithUid(@Nullable String pUid) {

        // Objects are cached by uid and the type name "ds", so two calls with the same uid return
        // the same instance and share its loaded state.
        Store db = this.getStore();
        DataObject obj;
        if (db != null) {
            obj = db.getCachedObject(pUid, this.getDbTypeName());
            if (obj == null) {
                obj = new DataSet(pUid);
                if (pUid != null) {
                    db.setCachedObject(obj);
                } else {
                    // A null uid has no row to load, so the object is marked hydrated and its
                    // getters never run a query; it keeps default field values and is not cached.
                    obj.mHydrated = true;
                }
            }
        } else {
            // Without a store, every call creates a fresh instance that is not cached.
            obj = new DataSet(pUid);
        }

        return obj;
    }

    /* DataObject

     */

    @Nullable public String getDbTableName() {

        return TABLE_NAME;
    }

    @Nullable public String getDbTypeName() {

        return "ds";
    }

    @Nullable public String getDetailsDisplayType() {

        return "ds";
    }

    @Nullable public Store getStore() {

        // Looked up on every call rather than held in a field.
        return Model.sharedInstance().getMasterStore();
    }

    public boolean existsInDb(@Nullable String pUid) {

        // Returns false for a null uid; the currently loaded pid counts as existing without a
        // query.
        boolean ret = false;
        Store db = this.getStore();
        if (pUid != null) {
            String loadedPid = Model.sharedInstance().getLoadedPid();
            if (pUid.equals(loadedPid)) {
                ret = true;
            } else if (db != null) {
                String sql = "SELECT uid FROM " + TABLE_NAME + " WHERE uid = ?";
                String uid = db.getString(sql, pUid);
                if (uid != null) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the object for the first uid the query yields, or null when the serial is null,
     * there is no store, or no row matches; with duplicate serials and no ORDER BY, which row wins
     * is left to SQLite.
     */
    @Nullable public DataObject findByOriginalSerial(@Nullable String pSerial) {

        DataObject obj = null;
        Store db = this.getStore();
        if (db != null && pSerial != null) {
            String sql = "SELECT uid FROM " + TABLE_NAME + " WHERE original_serial = ?";
            String uid = db.getString(sql, pSerial);
            if (uid != null) {
                obj = this.createWithUid(uid);
            }
        }

        return obj;
    }

    /**
     * Same lookup as findByOriginalSerial, keyed on original_code.
     */
    @Nullable public DataObject findByOriginalCode(@Nullable String pOriginalCode) {

        DataObject obj = null;
        Store db = this.getStore();
        if (db != null && pOriginalCode != null) {
            String sql = "SELECT uid FROM " + TABLE_NAME + " WHERE original_code = ?";
            String uid = db.getString(sql, pOriginalCode);
            if (uid != null) {
                obj = this.createWithUid(uid);
            }
        }

        return obj;
    }

    /* Protected methods

     */

    protected void hydrate() {

        // Runs the load at most once. mValid is cleared first and set again only when a row is
        // found, so a missing uid leaves the object hydrated but invalid with default field
        // values.
        if (!mHydrated) {
            mValid = false;

            SqliteDB db = this.getStore();
            if (db == null) {
                Log.e(TAG, "hydrate no db");
                // Marked hydrated anyway so that every getter does not retry and log again; mValid
                // stays false.
                mHydrated = true;
            } else {
                Cursor cursor = null;

                // The column order here must match the cursor indexes read below; desc is left out
                // and fetched by getDesc.
                String query = "SELECT name, address_name, address_city, address_country, ";
                query += "picture_url, website_link, category_ref, time_start, time_stop, gps_lat, gps_long, status, ";
                query += "original_serial, original_code, is_featured, fts_rowid, registration_link, picture_big_url, recent_access, app_download_link, qr_text, forgot_password_url";
                query += " FROM " + TABLE_NAME + " WHERE uid = ?";
                try {
                    cursor = db.query(query, mUid);

                    // uid is the primary key, so there is at most one row to read.
                    if (cursor.moveToNext()) {
                        mName = SqliteDB.string(cursor, 0, null);
                        mAddressName = SqliteDB.string(cursor, 1, null);
						mAddressCity = SqliteDB.string(cursor, 2, null);
						mAddressCountry = SqliteDB.string(cursor, 3, null);
						// Picture URLs go through the same validHttpUrlOrKey call that
						// updateWithJso applies, so stored and incoming values are compared in the
						// same form.
						mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(cursor, 4, null));
						mWebsiteLink = SqliteDB.string(cursor, 5, null);
                        mCategoryRef = SqliteDB.string(cursor, 6, null);
                        mTimeStart = SqliteDB.date(cursor, 7);
                        mTimeStop = SqliteDB.date(cursor, 8);
                        // Latitude and longitude are read as strings and combined into a Location;
                        // save writes them back as numbers.
                        mLocation = LocationUtil.fromStrings(SqliteDB.string(cursor, 9, null), SqliteDB.string(cursor, 10, null));
                        mStatus = SqliteDB.integer(cursor, 11);
                        mOriginalSerial = SqliteDB.string(cursor, 12, null);
                        mOriginalCode = SqliteDB.string(cursor, 13, null);
                        mIsFeatured = SqliteDB.bool(cursor, 14, false);
                        // Loading the existing fts row id lets save reuse it instead of allocating
                        // a new FTS row.
                        mFtsRowId = SqliteDB.integer(cursor, 15);
                        mRegistrationLink = SqliteDB.string(cursor, 16, null);
                        mPictureBigUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(cursor, 17, null));
                        mRecentAccess = SqliteDB.date(cursor, 18);
                        mAppDownloadLink = SqliteDB.string(cursor, 19, null);
                        mQrText = SqliteDB.string(cursor, 20, null);
                        mForgotPasswordUrl = SqliteDB.string(cursor, 21, null);

                        mValid = true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, Log.currentMethodName() + " " + query, e);
                } finally {
                    if (cursor != null) {
                        try {
                            cursor.close();
                        } catch (SQLiteException e) {
                            Log.e(TAG, Log.currentMethodName() + " close " + query, e);
                        }
                    }
                }
				// Set after the finally block, so even a query that throws is not retried.
				mHydrated = true;
            }
        }
    }

    /* DataItems

     */

    @Nullable public String getName() {

        // Every getter below follows this pattern: the first access triggers hydrate, and later
        // ones return the field as loaded or as updated in memory.
        if (!mHydrated) {this.hydrate();}
        return mName;
    }

    @Nullable public String getAddressName() {

		if (!mHydrated) {this.hydrate();}
		return mAddressName;
	}

    @Nullable public String getAddressCity() {

		if (!mHydrated) {this.hydrate();}
		return mAddressCity;
	}

    @Nullable public String getAddressCountry() {

		if (!mHydrated) {this.hydrate();}
		return mAddressCountry;
	}

	@Nullable public String getPictureUrl() {

		if (!mHydrated) {this.hydrate();}
		return mPictureUrl;
	}

	@Nullable public String getPictureBigUrl() {

		if (!mHydrated) {this.hydrate();}
		return mPictureBigUrl;
	}

	@Nullable public String getCategoryRef() {

		if (!mHydrated) {this.hydrate();}
		return mCategoryRef;
	}

    @Nullable public String getOriginalSerial() {

        if (!mHydrated) {this.hydrate();}
        return mOriginalSerial;
    }

    @Nullable public String getOriginalCode() {

		if (!mHydrated) {this.hydrate();}
		return mOriginalCode;
	}

    @Nullable public String getRegistrationLink() {

		if (!mHydrated) {this.hydrate();}
		return mRegistrationLink;
	}

    @Nullable public String getAppDownloadLink() {

        if (!mHydrated) {this.hydrate();}
        return mAppDownloadLink;
    }

    @Nullable public Date getTimeStart() {

        if (!mHydrated) {this.hydrate();}
        return mTimeStart;
    }

    @Nullable public Date getTimeStop() {

        if (!mHydrated) {this.hydrate();}
        return mTimeStop;
    }

	@Nullable public Date getRecentAccess() {

		if (!mHydrated) {this.hydrate();}
		return mRecentAccess;
	}

    @Nullable public Location getLocation() {

        if (!mHydrated) {this.hydrate();}
        return mLocation;
    }

    /**
     * Returns 0 (STATUS_COMING_SOON) when no row was found.
     */
    public int getStatus() {

        if (!mHydrated) {this.hydrate();}
        return mStatus;
    }

	public boolean isFeatured() {

		if (!mHydrated) {
			this.hydrate();
		}

		return mIsFeatured;
	}

    @Nullable public String getQrText() {

        if (!mHydrated) {this.hydrate();}
        return mQrText;
    }

	@Nullable public String getWebsiteLink() {

		if (!mHydrated) {this.hydrate();}
		return mWebsiteLink;
	}

    @Override
    public @Nullable String getCellSubtitle() {
        // Joins the date range and the city with " - "; for example, an empty range string and
        // city "Lyon" give "Lyon", and an empty or null city leaves the range string as it is.
        String str = DateUtil.uiMonthDayRange(this.getTimeStart(), this.getTimeStop(), true);

        String city = this.getAddressCity();
        if (city != null && city.length() > 0) {
            if (str.length() > 0) {
                str = str + " - " + city;
            } else {
                str = city;
            }
        }

        return str;
    }

    /**
     * Fixed display flags for list cells showing events.
     */
    @Override public boolean getCellShowImage() {return true;}
    @Override public boolean getCellShowLeftImage() {return false;}
    @Override public boolean getCellShowTopRightImage() {return false;}
    @Override public int getCellTitleLines() {return 1;}

    public @Nullable String getDesc() {

        // Queries on each call until a non-null value is stored; updateWithJso stores "" for a
        // missing description, which stops later queries.
        if (mDesc == null) {
            Store db = this.getStore();
            if (db != null) {
                String query = "SELECT desc FROM " + TABLE_NAME + " WHERE uid = ?";
                mDesc = db.getString(query, this.getUid());
            }
        }

        return mDesc;
    }

    public boolean isRecent() {

        // Goes through the getter, so it triggers hydrate.
        return (this.getRecentAccess() != null);
    }

    public void updateRecent() {

        // Hydrating before save matters because REPLACE INTO rewrites every column; unloaded
        // fields would otherwise overwrite stored values with null.
        if (!mHydrated) {this.hydrate();}
        mRecentAccess = Model.currentDateTime();
        this.save();
        this.notifyChanged();
    }

    public void removeFromRecent() {

        // Does nothing, with no save and no notification, when the event is already out of the
        // recent list.
        if (!mHydrated) {this.hydrate();}
        if (mRecentAccess != null) {
            mRecentAccess = null;
            this.save();
            this.notifyChanged();
        }
    }

    public void save() {

        // Errors are logged and not rethrown, so callers cannot tell whether the write happened.
        Store db = this.getStore();
        try {
            if (db != null) {
                // A deleted object leaves the cache first, then its row in the main table is
                // deleted; the FTS table is not touched on this path.
                if (mDeleted) {
                    db.removeCachedObject(this);
                    db.execute("DELETE FROM " + TABLE_NAME + " WHERE uid = ?", this.getUid());
                } else {
                    // REPLACE INTO writes every column, so the stored values must be loaded first
                    // or defaults would replace them.
                    if (!mHydrated) {this.hydrate();}

                    // Allocates the next FTS rowid; for example, a largest rowid of 7 gives 8. The
                    // FTS row itself is written later by updateWithJso using this id.
                    if (mFtsRowId == 0) {
                        mFtsRowId = db.getInt("SELECT MAX(rowid) FROM " + FTS_TABLE_NAME) + 1;
                    }

                    // SQLite's REPLACE deletes any existing row with the same uid, or the same
                    // fts_rowid, and inserts a new one.
                    String sql = "REPLACE INTO " + TABLE_NAME + "( ";
                    sql += "uid, name, ";
                    sql += "address_name, ";
                    sql += "address_city, ";
                    sql += "address_country, ";
                    sql += "picture_url, ";
                    sql += "picture_big_url, ";
                    sql += "website_link, ";
                    sql += "category_ref, ";
                    sql += "time_start, ";
                    sql += "time_stop, ";
                    sql += "gps_lat, ";
                    sql += "gps_long, ";
                    sql += "status, ";
                    sql += "original_serial, ";
                    sql += "original_code, ";
                    sql += "is_featured, ";
                    sql += "desc, ";
                    sql += "fts_rowid, ";
					sql += "registration_link, ";
                    sql += "recent_access, ";
                    sql += "app_download_link, ";
                    sql += "qr_text, ";
                    sql += "forgot_password_url";
                    sql += " ) VALUES (";
                    // 24 placeholders, one per column above; the arguments to execute must follow
                    // the column order exactly.
                    sql += "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
                    sql += " )";
                    // If the description was never fetched, getDesc reads the stored one here so
                    // the rewrite keeps it rather than clearing it.
                    db.execute(sql, this.getUid(), mName, 
                        mAddressName, 
						mAddressCity,
						mAddressCountry,
                        mPictureUrl,
                        mPictureBigUrl,
                        mWebsiteLink,
                        mCategoryRef,
                        mTimeStart, 
                        mTimeStop,
                        (mLocation == null)? null : mLocation.getLatitude(),
                        (mLocation == null)? null : mLocation.getLongitude(),
                        mStatus,
                        mOriginalSerial,
                        mOriginalCode,
                        mIsFeatured,
                        (mDesc == null)? this.getDesc() : mDesc,
                        mFtsRowId,
                        mRegistrationLink,
                        mRecentAccess,
                        mAppDownloadLink,
                        mQrText,
                        mForgotPasswordUrl);
                }
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }
    }

    public void updateWithJso(JSONObject pJsoEvent, boolean pIsFeatured) {

        // Each incoming value is compared with the current one and assigned only when they differ.
        // One flag collects those changes and decides whether to save and notify at the end.
        boolean attributesChanged = false;
        if (!mHydrated) {this.hydrate();}

        String strTmp;
        Date dateTmp;
        Location locTmp;
        int intTmp;

        strTmp = JsonUtil.nullString(pJsoEvent, "title");
        if (!StringUtil.nullOrEmptyEquals(mName, strTmp)) {
            attributesChanged = true;
            mName = strTmp;
        }
        
        strTmp = JsonUtil.nullString(pJsoEvent, "description");
        // getDesc loads the stored description first, so the comparison is against the database
        // value and not an unfetched null.
        if (!StringUtil.nullOrEmptyEquals(this.getDesc(), strTmp)) {
            attributesChanged = true;
            // A missing description is stored as "" rather than null, so getDesc does not query
            // again later.
            if (strTmp == null) strTmp = "";
            mDesc = strTmp;
        }

        strTmp = JsonUtil.nullString(pJsoEvent, "venue");
        if (!StringUtil.nullOrEmptyEquals(mAddressName, strTmp)) {
            attributesChanged = true;
            mAddressName = strTmp;
        }

        strTmp = JsonUtil.nullString(pJsoEvent, "city");
        if (!StringUtil.nullOrEmptyEquals(mAddressCity, strTmp)) {
            attributesChanged = true;
            mAddressCity = strTmp;
        }

        strTmp = JsonUtil.nullString(pJsoEvent, "country");
        if (!StringUtil.nullOrEmptyEquals(mAddressCountry, strTmp)) {
            attributesChanged = true;
            mAddressCountry = strTmp;
        }

		strTmp = JsonUtil.nullString(pJsoEvent, "thumb_image");
		// Normalised before the comparison, as in hydrate, so a value that only differs before
		// normalising does not count as a change.
		strTmp = StringUtil.validHttpUrlOrKey(strTmp);
		if (!StringUtil.nullOrEmptyEquals(mPictureUrl, strTmp)) {
			attributesChanged = true;
			mPictureUrl = strTmp;
		}

		strTmp = JsonUtil.nullString(pJsoEvent, "image_url");
		strTmp = StringUtil.validHttpUrlOrKey(strTmp);
		if (!StringUtil.nullOrEmptyEquals(mPictureBigUrl, strTmp)) {
			attributesChanged = true;
			mPictureBigUrl = strTmp;
		}

		strTmp = JsonUtil.nullString(pJsoEvent, "website");
		if (!StringUtil.nullOrEmptyEquals(mWebsiteLink, strTmp)) {
			attributesChanged = true;
			mWebsiteLink = strTmp;
		}

        // The JSON key "original_id" fills the original serial used by findByOriginalSerial.
        strTmp = JsonUtil.nullString(pJsoEvent, "original_id");
		if (!StringUtil.nullOrEmptyEquals(mOriginalSerial, strTmp)) {
			attributesChanged = true;
			mOriginalSerial = strTmp;
		}

		strTmp = JsonUtil.nullString(pJsoEvent, "original_code");
		if (!StringUtil.nullOrEmptyEquals(mOriginalCode, strTmp)) {
			attributesChanged = true;
			mOriginalCode = strTmp;
		}

        strTmp = JsonUtil.nullString(pJsoEvent, "registration_url");
		if (!StringUtil.nullOrEmptyEquals(mRegistrationLink, strTmp)) {
			attributesChanged = true;
			mRegistrationLink = strTmp;
		}

        // Only the Android app link is read.
        JSONObject jsoLinks = JsonUtil.nullJso(pJsoEvent, "store_links");
        JSONObject jsoAndroidLink = JsonUtil.nullJso(jsoLinks, "android");
        strTmp = JsonUtil.nullString(jsoAndroidLink, "link");
        if (!StringUtil.nullOrEmptyEquals(mAppDownloadLink, strTmp)) {
            attributesChanged = true;
            mAppDownloadLink = strTmp;
        }

        strTmp = JsonUtil.nullString(pJsoEvent, "password_reset_page_url");
        if (!StringUtil.nullOrEmptyEquals(mForgotPasswordUrl, strTmp)) {
            attributesChanged = true;
            mForgotPasswordUrl = strTmp;
        }

        // Dates are parsed from ISO strings and compared with a helper that handles null on either
        // side.
        dateTmp = DateUtil.dateFromISO(JsonUtil.nullString(pJsoEvent, "start_date"));
        if (!DateUtil.nullEquals(mTimeStart, dateTmp)) {
            attributesChanged = true;
            mTimeStart = dateTmp;
        }
        
        dateTmp = DateUtil.dateFromISO(JsonUtil.nullString(pJsoEvent, "end_date"));
        if (!DateUtil.nullEquals(mTimeStop, dateTmp)) {
            attributesChanged = true;
            mTimeStop = dateTmp;
        }
        
        // Locations are compared approximately, so tiny coordinate differences in the feed do not
        // trigger a save.
        locTmp = LocationUtil.fromStrings(JsonUtil.nullString(pJsoEvent, "gps_lat"), JsonUtil.nullString(pJsoEvent, "gps_lng"));
        if (!LocationUtil.isApproximatelyEqual(mLocation, locTmp)) {
            attributesChanged = true;
            mLocation = locTmp;
        }

		strTmp = JsonUtil.nullString(pJsoEvent, "category");
		if (!StringUtil.nullOrEmptyEquals(mCategoryRef, strTmp)) {
			attributesChanged = true;
			mCategoryRef = strTmp;
		}

		intTmp = JsonUtil.nullInt(pJsoEvent, "active");
		// Out-of-range values become 0; for example, "active" 7 becomes STATUS_COMING_SOON, while
		// 2 stays STATUS_NO_DB.
		if (intTmp < 0 || intTmp > 4) intTmp = 0;
		if (mStatus != intTmp) {
			attributesChanged = true;
			mStatus = intTmp;
		}

        // The featured flag comes from the caller, not from the JSON, so updating an event with
        // false clears a flag set earlier.
        if (pIsFeatured) {
            if (!mIsFeatured) {
                mIsFeatured = true;
                attributesChanged = true;
            }
        } else {
            if (mIsFeatured) {
                mIsFeatured = false;
                attributesChanged = true;
            }
        }

        // Saving first also assigns mFtsRowId when the row is new, and the FTS write below needs
        // that id.
        if (attributesChanged) {
            this.save();
        }

		// search
		String itemSearch = JsonUtil.nullString(pJsoEvent,"search");
		// Builds the search text from the name, the city and the feed's extra search text, joined
		// by single spaces; for example, "Expo", "Lyon" and "tech fair" give "Expo Lyon tech
		// fair".
		StringBuilder search = new StringBuilder();
		if (mName != null && mName.length() > 0) search.append(mName);
		if (mAddressCity != null && mAddressCity.length() > 0) {
			if (search.length() > 0) search.append(" ");
			search.append(mAddressCity);
		}
		if (itemSearch != null && itemSearch.length() > 0) {
			if (search.length() > 0) search.append(" ");
			search.append(itemSearch);
		}
		strTmp = search.toString();
		// The FTS row is rewritten only when the text differs from what this instance last wrote.
		if (!StringUtil.nullOrEmptyEquals(mSearch, strTmp)) {
			mSearch = strTmp;

			Store db = this.getStore();
			if (db != null) {
				try {
					// REPLACE keyed on rowid overwrites this event's existing search row instead
					// of adding a second one.
					String sql = "REPLACE INTO " + FTS_TABLE_NAME + "( rowid, search ) VALUES ( ?, ? )";

					db.execute(sql, mFtsRowId, mSearch);
				} catch (Exception e) {
					Log.e(DataSet.this, Log.currentMethodName(), e);
				}
			}
		}

		// Listeners are notified only after both the row and the search text have been written.
		if (attributesChanged) {
			this.notifyChanged();
		}
    }

    public void updateWithQrText(String pQrText) {

        boolean attributesChanged = false;
        if (!mHydrated) {this.hydrate();}

        String strTmp = pQrText;
        // Saves and notifies only when the QR text actually changes.
        if (!StringUtil.nullOrEmptyEquals(mQrText, strTmp)) {
            attributesChanged = true;
            mQrText = strTmp;
        }

        if (attributesChanged) {
            this.save();
            this.notifyChanged();
        }
    }

	public void removeFromCategory() {

		// The getter hydrates first, so the check reads the stored category; nothing is written
		// when there is none.
		if (this.getCategoryRef() != null) {
			mCategoryRef = null;
			this.save();
			this.notifyChanged();
		}
	}

	public void removeFromFeatured() {

		// isFeatured hydrates first; an event that is not featured is left untouched.
		if (this.isFeatured()) {
			mIsFeatured = false;
			this.save();
			this.notifyChanged();
		}
	}

    @Nullable protected Cursor cursorForFilters(@Nullable FilterSet pFilters, Sort pSort, Section pSection) {
        // Returns a cursor of distinct event uids, plus a name or distance column, or null when
        // there is no store or the query fails; the caller must close the cursor.
        Cursor cursor = null;

        SqliteDB db = this.getStore();
        try {
            if (db != null) {
                String query = "";
                String sql = "";

                // Alias for the event table; every column reference in the clauses below is
                // prefixed with it.
                String table = "ds";
                String select = "SELECT DISTINCT " + table + ".uid";
                String where = "";
                String join = "";
                String from = " FROM " + this.getDbTableName() + " AS " + table;
                String orderBy = "";
                ArrayList<Object> arguments = new ArrayList<>();

                // Name-based sections sort by name first, so any sort clause added later is
                // appended after a comma. Unsupported sections are only logged, and the query
                // still runs.
                switch (pSection) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                        select += ", " + table + ".name";
                        orderBy += " ORDER BY " + table + ".name";
                        break;
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + pSection);
						break;
                }

                if (pFilters != null) {
                    String search = pFilters.search;
                    // The search term is matched through the FTS table and linked back through
                    // fts_rowid; FilterSet turns the raw term into the MATCH expression.
                    if (search != null) {
                        where += (where.length() == 0) ? " WHERE" : " AND";
                        where += " " + table + ".fts_rowid IN (SELECT fts.rowid FROM " + FTS_TABLE_NAME + " AS fts WHERE fts.search MATCH ?)";
                        String matchWith = FilterSet.matchStatementFromSearchTerm(search);
                        arguments.add(matchWith);
                    }

                    if (pFilters.featured) {
                        where += (where.length() == 0) ? " WHERE" : " AND";

                        // Checks whether any event has a category at all; if one does, the
                        // featured filter also includes every event without a category.
                        query = "SELECT uid FROM " + TABLE_NAME + " WHERE category_ref IS NOT NULL AND category_ref != 0 LIMIT 1";
                        boolean useCategories = false;
                        String uid = db.getString(query);
                        if (uid != null) { 
                            useCategories = true; 
                        }

                        if (useCategories) {
                            where += " (" + table + ".category_ref IS NULL OR " + table + ".is_featured)";
                        } else {
                            where += " " + table + ".is_featured";
                        }
                    }

                    DataObject dobCategory = pFilters.category;
                    if (dobCategory != null && dobCategory.isReal()) {
                        where += (where.length() == 0) ? " WHERE" : " AND";

                        where += " " + table + ".category_ref = ?";
                        arguments.add(dobCategory.getUid());
                    }

                    if (pFilters.recent) {
                        where += (where.length() == 0) ? " WHERE" : " AND";

                        where += " " + table + ".recent_access IS NOT NULL";
                    }
                }

                // Each sort appends to any section ordering; for example, the default section with
                // SORT_NAME gives " ORDER BY ds.name, ds.name COLLATE NOCASE, ds.uid".
                switch (pSort) {
                    case SORT_NAME:
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        orderBy += " " + table + ".name COLLATE NOCASE, " + table + ".uid";
                        break;
                    case SORT_DATE:
                    case SORT_DEFAULT: // date asc
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        // SORT_DATE and SORT_DEFAULT sort by start time ascending, with the name
                        // and uid breaking ties.
                        orderBy += " " + table + ".time_start, " + table + ".name COLLATE NOCASE, " + table + ".uid";
                        break;
                    case SORT_TIME_FROM_NOW:
                        Log.e(this, "Unsupported sort " + pSort);
                        break;
                    case SORT_DISTANCE:
                        Location location = Model.currentLocation();
                        if (location != null) {
                            // Distance is |Δlat| + |Δlong| in degrees, not a true earth distance;
                            // for example, an event at (48.0, 2.0) seen from (48.5, 2.3) scores
                            // 0.8.
                            select += ", abs(" + table + ".gps_lat - ?) + abs(" + table + ".gps_long - ?) AS calculated_distance";
                            // Inserted at positions 0 and 1 because these placeholders sit in the
                            // select clause, ahead of any WHERE placeholders already added to the
                            // list.
                            arguments.add(0, location.getLatitude());
                            arguments.add(1, location.getLongitude());

                            if (orderBy.length() > 0) {
                                orderBy += ",";
                            } else {
                                orderBy += " ORDER BY";
                            }
                            orderBy += " calculated_distance, " + table + ".name COLLATE NOCASE, " + table + ".uid";

                            break;
                        }
                        // no location: sort by date
                        if (orderBy.length() > 0) {
                            orderBy += ",";
                        } else {
                            orderBy += " ORDER BY";
                        }
                        orderBy += " " + table + ".time_start, " + table + ".name COLLATE NOCASE, " + table + ".uid";
                        break;
                    default:
                        break;
                }

                // The clauses are joined in SQL order; join is always empty here.
                sql += select;
                sql += from;
                sql += join;
                sql += where;
                sql += orderBy;
                // Arguments are bound by position, so their list order must match the order of the
                // placeholders in the assembled SQL.
                cursor = db.query(sql, arguments);
            }
        } catch (Exception e) {
            Log.e(this, Log.currentMethodName(), e);
        }

        return cursor;
    }
}
