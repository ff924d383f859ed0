/*
 * Represents attendee categories stored in the attendee database's attendee_category table.
 * Instances are shared per uid through the local Store, and each lazily loads its title and
 * picture URL by serial. cursorForFilters builds a category serial query. It can limit the result
 * to categories linked to one attendee, or to any attendee, and, when the
 * attendee_permission_links table exists, to categories allowed by the current user's credentials.
 * Results are ordered by title without case and then by serial. Display flags fix how category
 * cells look, and categories are never favourites.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.AttendeeAuthProfile;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;

/**
 * Represents the category of an attendee.
 */
public class AttendeeCategory extends AttendeeDBObject {

	private static final String TAG = "eb.AttendeeCategory";
    private static final String TABLE_NAME = "attendee_category";

    @Override
    @NonNull
    public DataObject createWithUid (@Nullable String uid) {

        // we need a local store
        DataObject obj;
        Store store = getStore ();
        if (store != null) {

            // try the store
            obj = store.getCachedObject (uid, getDbTypeName ());
            if (obj == null) {

                // create the object
                obj = new AttendeeCategory (uid);

                // store only if uid specified
                if (uid != null) {

                    // Only objects with a uid are cached. A null-uid object is marked hydrated
                    // instead, so it never queries with a null serial.
                    store.setCachedObject (obj);
                }
                else {

                    obj.mHydrated = true;
                }
            }
        }
        else {

            // create object
            obj = new AttendeeCategory (uid);
        }

        // With no store, a fresh uncached object is returned each time.
        return obj;
    }

    protected AttendeeCategory (String uid) {
        super (uid);
    }

    @NonNull
    public static DataObject helper () {
        return helper (AttendeeCategory.class);
    }

    @Override
    @Nullable
    public String getDbTableName () {
        return TABLE_NAME;
    }

    @Override
    @Nullable
    public String getDbTypeName () {
        return "ac";
    }

    @Override
    protected void hydrate () {

        // check already hydrated
        if (mHydrated) {
            return;
        }

        // start as invalid
        mValid = false;

        // get the attendee database
        final SqliteDB db = getDb ();
        // With no database the object stays invalid but is marked hydrated, so getters stop
        // retrying.
        if (db == null) {

            // no database, nothing to hydrate from
            Log.e (TAG, "hydrate no db");
            mHydrated = true;

            return;
        }

        // read the object
        final String dbTable = getDbTableName ();
        // The column order title, picture_url must match the index++ reads that follow.
        String dbQuery = "SELECT title" +
        						", picture_url" ;

        dbQuery +=  " FROM " + dbTable +
                " WHERE serial = ?" ;

        // read from database
        Cursor cursor = null;
        try {

            // read the information
            cursor = db.query (dbQuery, mUid);
            // Only the first row for the serial is used. If there is no row, mValid stays false.
            if (cursor.moveToNext ()) {

            	// read name ...
            	int index = 0;
                // The category title is stored as the object's name.
                mName = SqliteDB.string (cursor, index ++, null);

                // read picture ...
                mPictureUrl = StringUtil.validHttpUrlOrKey (SqliteDB.string (cursor, index ++, null));

                // valid
                mValid = true;
            }
        }
        catch (Exception e) {

            // A failure is logged with the query. Because mValid is set last, any exception leaves
            // the object invalid.
            Log.e (TAG, Log.currentMethodName () + " " + dbQuery, e);
        }
        finally {
            if (cursor != null) {

                try {

                    // The close runs in finally, and a failure to close is logged rather than
                    // thrown.
                    cursor.close ();
                }
                catch (SQLiteException e) {

                    Log.e (TAG, Log.currentMethodName () + " close " + dbQuery, e);
                }
            }
        }

        // now hydrated ...
        mHydrated = true;
    }
    
    @Override
	public boolean isFavorite() {
		// A category is never reported as a favourite, whatever its data.
		return false;
	}
    
    @Override
    public boolean getCellShowImage() {
    	// Category cells show an image, but not the left or top-right image variants.
    	return true;
    }
    
    @Override
    public boolean getCellShowLeftImage() {
    	return false;
    }
    
    @Override
    public boolean getCellShowTopRightImage () {

        return false;
    }
    
    
    public boolean hasCategoriesInDB() {
    	SqliteDB db = getDb ();
        // Counts only links whose category row exists in attendee_category. The result is true
        // when there is at least one, and false when there is no database.
        return db != null && db.getInt ("SELECT COUNT(*) FROM attendee_category_links AS acl, attendee_category AS ac WHERE acl.category = ac.serial") > 0;
    }


    @Override
    @Nullable
    protected Cursor cursorForFilters (@Nullable FilterSet filters, DataObject.Sort sort, DataObject.Section section) {

        // we need our database
        SqliteDB db = getDb ();
        Cursor cursor = null;

        try {

            if (db != null) {

                String tableName = getDbTableName ();
                String expr = "SELECT DISTINCT ac.serial";
                String joins = "";
                String where = "";
                String from = " FROM " + tableName + " AS ac";
                String orderBy = "";
                ArrayList<Object> values = new ArrayList<> ();

                // Process the section
                switch (section) {

                    // Every section listed here only logs an error, and the section never changes
                    // the query.
                    case SECTION_DEFAULT:

                    case SECTION_NAME_INDEX:

                    case SECTION_NAME_INDEX_FIRST_LETTER:

                    case SECTION_ENTITY_NAME:

                    case SECTION_WHATSON:
                        Log.e(this, "Unsupported section " + section);
                        break;

                    default:
                        break;
                }

                // Process the filters
                DataObject attendee = null;
                if (filters != null) {

                    // attendee
                    attendee = filters.attendee;
                    if (attendee != null) {

                    	// When isReal() is true, only categories linked to this attendee's uid are
                    	// returned. Otherwise any category linked to some attendee is returned.
                    	if (attendee.isReal()) {
	                    	joins += " LEFT JOIN attendee_category_links AS acl ON ac.serial = acl.category";
	                    	
	                        where += (where.length () == 0 ? " WHERE" : " AND");
	                        where += " acl.attendee = ?";
	                        values.add(attendee.getUid());
                    	}
                    	else {
                            // The WHERE test on acl.attendee drops categories with no link row, so
                            // this LEFT JOIN filters like an inner join.
                            joins += " LEFT JOIN attendee_category_links AS acl ON ac.serial = acl.category";
                            
                            where += (where.length () == 0 ? " WHERE" : " AND");
                            where += " acl.attendee IS NOT NULL";
                    	}
                    }
                }

                // CREDENTIALS: attendee category permissions ...
                if (db.tableExists ("attendee_permission_links") && attendee != null) {
                	
                	// left joins (category links are already joined by the attendee filter)
                	joins += " LEFT JOIN attendee_permission_links AS apl ON acl.attendee = apl.attendee";
                	// These joins depend on the acl alias, which exists only because attendee is
                	// non-null. The permission test keeps rows whose permission is in the user's
                	// credential list, and keeps rows where p.permission is NULL.
                	joins += " LEFT JOIN permission AS p ON p.serial = apl.permission";
                	
                    // read in the user permissions
                    final String inAfter = FilterSet.inStatementFromCollection (AttendeeAuthProfile.sharedInstance ()
                            .getCredentials ().getUserPermissionsJso ());
                	
                	where += (where.length () == 0 ? " WHERE" : " AND");
                    where += " (p.permission IN (" + inAfter + ") OR p.permission IS NULL)";
                }

                // Process the sort
                switch (sort) {

                    case SORT_DEFAULT:
                    // SORT_DEFAULT and SORT_NAME share one ordering.
                    case SORT_NAME:
                    {
                    	if (orderBy.length () > 0) {
                            orderBy += ",";
                        }
                        else {
                            orderBy += " ORDER BY";
                        }
                    	
                    	// Titles are compared case-insensitively, and serial breaks ties between
                    	// equal titles.
                    	orderBy += " ac.title COLLATE NOCASE" +
                    			", ac.serial";
                    }
                    break;


                    case SORT_DATE:

                    case SORT_DISTANCE:

                    case SORT_TIME_FROM_NOW:
                        // These sorts log an error and leave the query unordered.
                        Log.e(this, "Unsupported sort " + sort);
                        break;

                    default:
                        break;
                }

                // The query
                String query = expr + from + joins + where + orderBy;
                // Example: a real attendee "a1", a permission table present and SORT_NAME give the
                // serial query with the acl, apl and p joins, "WHERE acl.attendee = ? AND
                // (p.permission IN (...) OR p.permission IS NULL)" and values [a1]. DISTINCT
                // removes the repeats caused by multiple links.
                cursor = db.query (query, values);
            }

        }
        catch (Exception e) {
            // Errors are logged, and a null cursor is returned if the query threw.
            Log.e (this, Log.currentMethodName (), e);
        }

        return cursor;
    }


}
