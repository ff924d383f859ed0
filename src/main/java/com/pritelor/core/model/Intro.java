/*
 * Represents one intro screen stored as a row of the schedule database's intro table, loaded
 * lazily by serial. createWithUid hands out cached or new instances, and every getter calls
 * hydrate on first use to read the row into fields. The static helpers build a FilterSet and pass
 * it to helper().listForFilters. cursorForFilters, the override that turns a FilterSet into SQL,
 * selects matching serials by page, type, excluded serials, platform and the current time.
 * Optional columns are probed with columnExists, so tables without them still load.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;

public class Intro extends ScheduleDBObject {
	/**
	 * Serves as both table name and type name, so cache lookups in createWithUid are keyed on it
	 * too.
	 */
	private static final String TABLE_NAME = "intro";

	@NonNull
	public static DataObject helper() {
		return DataObject.helper(Intro.class);
	}

	@Override
    @NonNull
	public DataObject createWithUid(@Nullable String uid) {
 		DataObject object = null;
        final Store store = getStore();
        if(store != null) {
            object = store.getCachedObject(uid, getDbTypeName());
            if (object == null) {
             	object = new Intro(uid);
	        	if(uid != null) {
        			store.setCachedObject(object);
        		}
        		else {
        			object.mHydrated = true;
        		}
        	}
        }
        else {
    		object = new Intro(uid);
        }
        return object;
	}

	protected Intro(String uid) {
		super(uid);
	}

	@Override
	@Nullable
	public String getDbTableName() {
		return TABLE_NAME;
	}

	@Override
	@Nullable
	public String getDbTypeName() {
		return TABLE_NAME;
	}
	
	//Page and type vocabulary
	public static final String PAGE_STARTUP			= "startup"; 
	
	//Intro screen types
	public static final String TYPE_PLAIN 			= "plain";
	public static final String TYPE_LOGIN 			= "login";
    public static final String TYPE_ACTIVATE_BADGE	= "activate_badge";
    public static final String TYPE_IBEACON 		= "ibeacon";
    public static final String TYPE_IMPORT_LINKEDIN 	
    											 	= "import_linkedin";
    public static final String TYPE_ATTENDEES_OPTIN	= "attendees_optin";
	
	private static final String TAG = "eb.Intro";

	private String mTypeStr;
	private String mDesc;
	private String mActionText;
	private String mActionSkipText;
	private String mActionUrl;
	private String mBgUrl;				//Picture url inherited from DataObject
	/**
	 * Stays false when the mandatory column is absent or the row is missing.
	 */
	private boolean mIsMandatory;

	@Override
	protected void hydrate() {
		if(!mHydrated) {
			mValid = false;
			SqliteDB db = getDb();
			if(db == null) {
				Log.e(TAG, "hydrate no db");
				mHydrated = true;
			}
			else {
				String table = getDbTableName();
				// The order of this list fixes the cursor index each field is read from below. The
				// title column lands in mName.
				String columns = "type, title, desc, action_text, action_url, picture_url, bg_url";
				
				Log.xpire(this, "2015-10-01", "Should always have action_skip now");
				// Optional columns are appended after the fixed seven, so their index depends on
				// which exist. With both present, action_skip is column 7 and mandatory is 8. With
				// only mandatory present, mandatory is column 7.
				boolean hasActionSkip = db.columnExists(table, "action_skip");
				if(hasActionSkip) {
					columns += ", action_skip";
				}

				Log.xpire(this, "2015-10-01", "Should always have mandatory now");
				boolean hasMandatory = db.columnExists(table, "mandatory");
				if(hasMandatory) {
					columns += ", mandatory";
				}
				
				String sql = "SELECT " + columns + " FROM " + table + " WHERE serial = ?";
				Cursor cursor = null;
				try {
					cursor = db.query(sql, mUid);
					// The index is advanced once per read, in the same order the columns were
					// appended. A read added or moved out of step shifts every later field.
					int i = 0;
					if(cursor.moveToNext()) {
						mTypeStr = SqliteDB.string(cursor, i++, null);
						mName = SqliteDB.string(cursor, i++, null);
						mDesc = SqliteDB.string(cursor, i++, null);
						mActionText = SqliteDB.string(cursor, i++, null);
						mActionUrl = SqliteDB.string(cursor, i++, null);
						// The picture value is passed through StringUtil.validHttpUrlOrKey before
						// being stored. The background URL is stored as read.
						mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(cursor, i++, null));
						mBgUrl = SqliteDB.string(cursor, i++, null);
	
						if(hasActionSkip) {
							mActionSkipText = SqliteDB.string(cursor, i++, null);	
						}
						
						if(hasMandatory) {
							mIsMandatory = SqliteDB.bool(cursor, i++, false);
						}
						mValid = true;
					}
				} 
				catch (Exception e) {
					Log.e(TAG, Log.currentMethodName() + " " + sql, e);
				}
				finally {
  		            if (cursor != null) {
  		            	try {
  		            		cursor.close();
  		            	}
  		            	catch (SQLiteException e) {
  		            	    Log.e(TAG, Log.currentMethodName() + " close " + sql, e); 
  		            	}
  		            }
  		        }
		        mHydrated = true;
			}
		}
	}
	
	@Nullable
    public String getTypeString() {
		if(!mHydrated) {
			hydrate();
		}
		return mTypeStr;
    }

	@Override
	@Nullable
	public String getDesc() {
		if(!mHydrated) {
			hydrate();
		}
		return mDesc;
	}

	@Nullable
	public String getActionText() {
		if(!mHydrated) {
			hydrate();
		}
		return mActionText;
	}
	
	@Nullable
	public String getActionUrl() {
		if(!mHydrated) {
			hydrate();
		}
		return mActionUrl;
	}
	
	@Nullable
	public String getBgUrl() {
		if(!mHydrated) {
			hydrate();
		}
		return mBgUrl;
	}
	
	public boolean isMandatory() {
		if(!mHydrated) {
			hydrate();
		}
		return mIsMandatory;
	}
	
	@Nullable
	public static Intro optinObj() {
		FilterSet filterSet = new FilterSet();
		filterSet.introPage = PAGE_STARTUP;
		filterSet.introType = TYPE_ATTENDEES_OPTIN;
		DataObject[] objects = helper().listForFilters(filterSet, Sort.SORT_NONE);
		if(objects.length == 0) {
			return null;
		}
		return (Intro)objects[0];
	}
	
	//Static utility methods
    public static int getPageCount(String page) {
		FilterSet filterSet = new FilterSet();
		filterSet.introPage = page;
		DataObject[] objects = helper().listForFilters(filterSet, Sort.SORT_NONE);
		return objects.length;
	}
    
	/**
	 * Determine if an intro screen will be shown
	 * @param page the page to look at
	 * @param type the type of intro screen to look for where null means any type will result in a true result 
	 * @return true if this page/type combination will be presented
	 */
	public static boolean showsPage(String page, String type) {
		FilterSet filterSet = new FilterSet();
		filterSet.introPage = page;
		filterSet.introType = type;
		DataObject[] objects = helper().listForFilters(filterSet, Sort.SORT_NONE);
		return objects.length > 0;
	}
	
	/**
	 * True when a startup intro exists whose serial is not in the set Prefs records as already
	 * presented. Those serials become the NOT IN exclusion.
	 */
	public static boolean shouldShowIntro() {
		FilterSet filterSet = new FilterSet();
		filterSet.introPage = PAGE_STARTUP;
		filterSet.introExclude = Prefs.sharedInstance().getIntroScreensPresented();
		
		DataObject[] objects =  helper().listForFilters(filterSet, Sort.SORT_NONE);
		return objects.length > 0;
	}

	//Intro specific filtering
	@Override
	@Nullable
	protected Cursor cursorForFilters(@Nullable FilterSet filterSet, Sort sort, Section section) {
		Cursor result = null;
		String sql;
		SqliteDB db = getDb();
        try {
            if (db != null) {
            	String table = getDbTableName();
				StringBuilder where = new StringBuilder();
				StringBuilder join = new StringBuilder();
				StringBuilder orderBy = new StringBuilder();
				sql = "SELECT DISTINCT i.serial";
				ArrayList<Object> args = new ArrayList<Object>();

				sql += " FROM " + table + " AS i";

				// Every listed section, including the default one, only logs an error and leaves
				// the query unchanged.
				switch(section) {
					case SECTION_DEFAULT:

						//Fall through
					case SECTION_NAME_INDEX:
						
						//Fall through
					case SECTION_NAME_INDEX_FIRST_LETTER:

						//Fall through
					case SECTION_ENTITY_NAME:
						
						//Fall through
					case SECTION_WHATSON:
						Log.e(this, "Unsupported section " + section);
						break;
				}
				//Where from filters
				if(filterSet != null) {					
					// Each condition opens with WHERE if the clause is still empty, otherwise AND.
					// Placeholder values are appended to args in the same order as their ? marks.
					if(filterSet.introPage != null) { 
						where.append(where.length() == 0 ? " WHERE" : " AND");
						where.append(" i.page = ?");
						args.add(filterSet.introPage);
					} 
					
					if(filterSet.introType != null) { 
						where.append(where.length() == 0 ? " WHERE" : " AND");
						where.append(" i.type = ?");
						args.add(filterSet.introType);
					} 
					
					// Excluded serials are inlined through FilterSet.inStatementFromCollection
					// rather than bound as args. An empty array adds no condition.
					if(filterSet.introExclude != null && filterSet.introExclude.length > 0) { 
						where.append(where.length() == 0 ? " WHERE" : " AND");
						where.append(" i.serial NOT IN (" + FilterSet.inStatementFromCollection(filterSet.introExclude) + ")");
					} 
				}
				Log.xpire(this, "2015-11-01", "Table intro does not contain platform on 2015-05-01 in Acme conference, check again in 6 months");
				// Rows whose platform is null, empty or 'android' are kept.
				if(db.columnExists(table, "platform")) {
    				where.append(where.length() == 0 ? " WHERE" : " AND");
    				where.append(" (IFNULL(i.platform, 'android') = 'android' OR " +
    						"i.platform ='')"); 
    			}
    			
				//Time considerations
				Log.xpire(this, "2015-11-01", "Table intro does not contain time_start on 2015-05-01 in demoevent, check again in 6 months");
				// A null start or stop time is replaced by now, leaving that side of the window
				// open. For example, with a null time_start and a tomorrow time_stop, now <= now
				// and tomorrow >= now both hold, so the row is kept. The four now values fill the
				// four ? marks in order.
				if(db.columnExists(table, "time_start")) {
	    			where.append(where.length() == 0 ? " WHERE" : " AND");
					where.append(" IFNULL(i.time_start, ?) <= ?");
					where.append(" AND IFNULL(i.time_stop, ?) >= ?");
	    			Date now = Model.currentDateTime();
	    			args.add(now);
	    			args.add(now);
	    			args.add(now);
	    			args.add(now);
	    		}
                
                //Order by
                switch(sort) {
                    // SORT_DEFAULT appends its ORDER BY and then falls through to the error log.
                    // The other listed sorts only log. SORT_NONE matches no case, so no ordering
                    // is added.
                    case SORT_DEFAULT:
						orderBy.append(" ORDER BY i.sort_order, i.serial");
                        
                   //Fall through
               	case SORT_NAME:

           	   	//Fall through    				
               	case SORT_DATE:

               	//Fall through   				
                case SORT_DISTANCE:

           	 	//Fall through   				
                case SORT_TIME_FROM_NOW:
					Log.e(this, "Unsupported sort " + sort);
                     break;
                }

                //Assemble the query
                sql += join.toString();
                sql += where.toString();
                sql += orderBy.toString();

				//Execute the query
				result = db.query(sql, args);
            }
        }
        catch (Exception e) {
        	Log.e(this, Log.currentMethodName(), e);
        }
        return result;
        
	}
}
