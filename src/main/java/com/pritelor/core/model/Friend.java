/*
 * Stores friends in a local SQLite "friend" table and keeps a "friend_favorite_event" link table
 * that pairs friend uids with event uids. Each row is exposed as a model object that loads itself
 * lazily. migrate creates both tables and their indexes when they are absent. createWithUid reuses
 * the store's cached instance for a uid, and getters call hydrate on first access to read that row
 * once. save writes or deletes the row, setFavoriteEvents rewrites a friend's links and notifies
 * the events that changed, and cursorForFilters builds the uid query behind filtered friend lists.
 */
package com.pritelor.core.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.auth.Auth;
import com.pritelor.core.util.DateUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class Friend extends DataObject {

    private static final String TABLE_NAME = "friend";

    private static final String TAG = "eb.Friend";

    /**
     * Each table is created only when tableExists reports it missing, so running this again leaves
     * existing rows alone. Any failure is logged and not rethrown, so a failure partway can leave
     * only some tables or indexes created.
     */
    static void migrate( Store db ) {
        try {
            if( ! db.tableExists( TABLE_NAME ) ) {
                db.execute(
                        "CREATE TABLE " + TABLE_NAME + " (" +
                        "uid           VARCHAR PRIMARY KEY NOT NULL," +
                        "source        INTEGER NOT NULL," +
                        "name          VARCHAR DEFAULT NULL COLLATE NOCASE," +
                        "picture_url   VARCHAR DEFAULT NULL," +
                        "is_sharing    VARCHAR DEFAULT '0'," +
                        "attendee_uid  VARCHAR DEFAULT NULL" +
                        ")"
                );
                db.execute( "CREATE INDEX " + TABLE_NAME + "_source ON " + TABLE_NAME + "(source)" );
                db.execute( "CREATE INDEX " + TABLE_NAME + "_name ON " + TABLE_NAME + "(name)" );
                db.execute( "CREATE INDEX " + TABLE_NAME + "_attendee_uid ON " + TABLE_NAME + "(attendee_uid)" );
            }

            if( ! db.tableExists( "friend_favorite_event" ) ) {
                db.execute(
                        "CREATE TABLE friend_favorite_event (" +
                                "friend    VARCHAR NOT NULL," +
                                "event     VARCHAR NOT NULL" +
                        ")"
                );
                // Because the (friend,event) pair is unique, the REPLACE INTO in setFavoriteEvents
                // collapses a repeated pair into one row instead of adding a duplicate.
                db.execute( "CREATE UNIQUE INDEX friend_favorite_event_unique ON friend_favorite_event(friend,event)" );
            }
        }
        catch( Exception e ) {
            Log.e( TAG, Log.currentMethodName(), e );
        }
    }

    /**
     * With no store, a fresh uncached Friend is returned. Otherwise the cache is looked up by uid
     * and type name "f", so repeated calls share one instance. A new object with a null uid is not
     * cached and is marked hydrated, so its getters never query for a row that cannot exist.
     */
    @Override @NonNull
    public DataObject createWithUid( @Nullable String uid ) {
        Store store = getStore();

        if (store == null) {
            return new Friend(uid);
        }

        DataObject obj = store.getCachedObject( uid, getDbTypeName() );

        if( obj == null ) {
            obj = new Friend( uid );

            if( uid != null )
                store.setCachedObject( obj );
            else
                obj.mHydrated = true;
        }

        return obj;
    }

    /**
     * Always binds to the model's local store, so getStore and the cache in createWithUid refer to
     * the same database.
     */
    protected Friend( String uid ) {
        super( uid, Model.sharedInstance().getLocalStore() );
    }

    @NonNull
    public static DataObject helper() {
        return helper( Friend.class );
    }

    /**
     * These mirror the friend table columns. They hold real values only after hydrate or the
     * matching setter has run.
     */
    private int mSource;
    private String mName;
    private String mPictureUrl;
    private boolean mIsSharing;
    private String mAttendeeUid;

    @Override
    @Nullable
    public String getDbTableName() {
        return TABLE_NAME;
    }

    @Override @Nullable
    public String getDbTypeName() {
        return "f";
    }

    @Override @Nullable
    public String getDataExtensionsTableName() {
        return "f";
    }

    /**
     * Returns false when there is no store or the uid is null. Otherwise it returns true only if a
     * friend row with exactly that uid exists.
     */
    @Override
    public boolean existsInDb(String uid) {
        SqliteDB db = getStore();
        if (db == null) {
            return false;
        }

        if (uid == null) {
            return false;
        }

        String q = "SELECT uid FROM "+TABLE_NAME+" WHERE uid = ?";
        return db.getString(q,uid) != null;
    }

    /**
     * mValid is cleared first and set again only when a row is found, so a missing uid leaves the
     * fields at their defaults and mValid false. mHydrated is set even when there is no database
     * or the query throws, so each object attempts the load at most once.
     */
    @Override
    protected void hydrate() {
        if( mHydrated )
            return;

        mValid = false;
        SqliteDB db = getStore();

        if( db == null ) {
            Log.e( TAG, "hydrate no db" );
            mHydrated = true;
            return;
        }

        Cursor cursor = null;
        String table = getDbTableName();
        String q = "SELECT source, name, picture_url, is_sharing, attendee_uid";
        q += " FROM " + table + " WHERE uid = ?";

        try {
            cursor = db.query( q, mUid );
            if( cursor.moveToNext() ) {
                mSource = SqliteDB.integer( cursor, 0 );
                mName = SqliteDB.string( cursor, 1, null );
                // The stored picture value is passed through validHttpUrlOrKey before it is kept,
                // so getPictureUrl returns the filtered form and not the raw column.
                mPictureUrl = StringUtil.validHttpUrlOrKey(SqliteDB.string(cursor, 2, null));
                mIsSharing = SqliteDB.bool( cursor, 3, false );
                mAttendeeUid = SqliteDB.string( cursor, 4, null );
                mValid = true;
            }
        }
        catch( Exception e ) {
            Log.e( TAG, Log.currentMethodName() + " " + q, e );
        }
        finally {
            try {
                if( cursor != null )
                    cursor.close();

                cursor = null;
            }
            catch( SQLiteException e ) {
                Log.e( TAG, Log.currentMethodName() + " close " + q, e );
            }
        }

        mHydrated = true;
    }

    public String getUnqualifiedUid() {
        return Auth.unqualifyUid(getUid());
    }

    public int getSource() {
        if( ! mHydrated )
            hydrate();

        return mSource;
    }

    /**
     * Marks the object hydrated without reading the row, so a later getter will not overwrite this
     * value from the database. Fields that were never set keep their defaults, and save will write
     * those defaults.
     */
    public void setSource( int val ) {
        mSource = val;
        mHydrated = true;
    }

    @Override
    @Nullable
    public String getName() {
        if( ! mHydrated )
            hydrate();

        return mName;
    }

    public void setName(String aName) {
        mName = aName;
        mHydrated = true;
    }

    @Override
    @Nullable
    public String getPictureUrl() {
        if( ! mHydrated )
            hydrate();

        return mPictureUrl;
    }

    @Nullable
    public String getAttendeeUid() {
        if( ! mHydrated )
            hydrate();

        return mAttendeeUid;
    }

    @Override @Nullable
    public DataObject getAttendee() {
        return Attendee.helper().createWithUid(getAttendeeUid());
    }

    public boolean isSharing() {
        if( ! mHydrated )
            hydrate();

        return mIsSharing;
    }

    /**
     * Hydrates first so the comparison is against the stored flag. notifyChanged fires only when
     * the value actually changes. Nothing is persisted until save is called.
     */
    public void setIsSharing( boolean val ) {
        if( ! mHydrated )
            hydrate();

        if( mIsSharing != val ) {
            mIsSharing = val;
            notifyChanged();
        }
    }

    /**
     * WHERE 1 matches every row, so both the friends and all their favorite-event links are
     * cleared.
     */
    @Override
    protected void doResetTable() {
        Store store = getStore();

        if( store == null )
            return;

        try {
            store.execute( "DELETE FROM " + TABLE_NAME + " WHERE 1" );
            store.execute( "DELETE FROM friend_favorite_event WHERE 1" );
        }
        catch( Exception e ) {
            Log.e( this, Log.currentMethodName(), e );
        }
    }

    @Override
    public boolean getCellShowImage() {
        return true;
    }

    @Override
    public boolean getCellShowLeftImage() {
        return true;
    }

    @Override
    public boolean getCellShowTopRightImage() {
        return true;
    }

    @Override
    public int getCellTitleLines() {
        return 1;
    }

    /**
     * A deleted friend is dropped from the cache and from both tables. Otherwise the object
     * hydrates first so that fields never set are taken from the existing row. REPLACE INTO, keyed
     * on the uid primary key, then overwrites that row or inserts it.
     */
    @Override
    public void save() {
        Store store = getStore();
        if( store == null )
            return;

        try {
            if( mDeleted ) {
                store.removeCachedObject( this );
                store.execute( "DELETE FROM friend WHERE uid = ?", getUid() );
                store.execute( "DELETE FROM friend_favorite_event WHERE friend = ?", getUid() );
            }
            else {
                if( ! mHydrated )
                    hydrate();

                String q = "REPLACE INTO friend(uid, source, name, picture_url, is_sharing, attendee_uid)"
                        + " VALUES (?,?,?,?,?,?)";

                store.execute( q,
                        getUid(),
                        mSource,
                        mName,
                        mPictureUrl,
                        mIsSharing,
                        mAttendeeUid
                );
            }
        }
        catch(Exception e ) {
            Log.e( this, Log.currentMethodName(), e );
        }
    }

    /**
     * Delegates to Schedule with only the friend filter set, so the result is every event linked
     * to this friend in friend_favorite_event, in default order.
     */
    @NonNull
    public DataObject[] getFavoriteEvents() {
        FilterSet fs = new FilterSet();
        fs.friend = this;
        return Schedule.helper().listForFilters( fs, DataObject.Sort.SORT_DEFAULT );
    }

    @NonNull
    public DataObject[] getCommonFavoriteEvents() {
        FilterSet fs = new FilterSet();
        fs.favorite = true;
        fs.friend = this;

        // timeStart is the current time shifted by the configured cutoff, and timeStop is now. For
        // example, a cutoff of -86400 puts timeStart one day before timeStop.
        fs.timeStart = DateUtil.addSeconds( Model.currentDateTime(), KV.CONFIG_friend_common_favorites_cutoff_seconds() );
        fs.timeStop = Model.currentDateTime();

        return Schedule.helper().listForFilters( fs, DataObject.Sort.SORT_DEFAULT );
    }

    /**
     * The old set is read with mapForFilters before the DELETE, because that query reads the very
     * links about to be removed. A null array clears every link, and every previously linked event
     * is then notified.
     */
    public void setFavoriteEvents( @Nullable DataObject[] favs ) {
        Store store = getStore();
        if( store == null )
            return;

        try {
            FilterSet fs = new FilterSet();
            fs.friend = this;
            HashMap<String,DataObject> oldEvents = Schedule.helper().mapForFilters( fs );

            store.execute( "DELETE FROM friend_favorite_event WHERE friend = ?", getUid() );
            if( favs != null ) {
                for( DataObject obj : favs ) {
                    String q = "REPLACE INTO friend_favorite_event( friend, event ) VALUES( ?, ? )";
                    String uid = obj.getUid();
                    store.execute( q, getUid(), uid );

                    // Events in both old and new sets are unchanged; what remains was added or removed
                    if( ! oldEvents.containsKey( uid ) )
                        oldEvents.put( uid, obj );
                    else
                        oldEvents.remove( uid );
                }
            }

            // Only the symmetric difference is left in the map. For example, old {A,B} and new
            // {B,C} leave {A,C}. If the map is non-empty, the friend and each of those events is
            // notified.
            if( oldEvents.size() > 0 ) {
                notifyChanged();
                for( String key : oldEvents.keySet() ) {
                    oldEvents.get( key ).notifyChanged();
                }
            }
        }
        catch( Exception e ) {
            Log.e( this, Log.currentMethodName(), e );
        }
    }

    @Override
    public boolean canBeFavorited() {
        return true;
    }

    /**
     * A friend counts as a favorite exactly when its sharing flag is set.
     */
    @Override
    public boolean isFavorite() {
        return isSharing();
    }

    /**
     * Maps each event uid to the number of link rows for it, which is the number of friends who
     * favorited that event. Returns null when there is no store or the query fails. The finally
     * block closes the cursor before the map is returned.
     */
    @Nullable
    HashMap<String,Integer> getEventFriendCounts() {
        Store store = getStore();
        if( store != null ) {
            HashMap<String,Integer> result = new HashMap<>();
            Cursor cursor = null;
            try {
                String q = "SELECT event, COUNT(event)";
                q += " FROM friend_favorite_event GROUP BY event";

                cursor = store.query( q );
                while( cursor.moveToNext() ) {
                    String eventUid = SqliteDB.string( cursor, 0, null );
                    int count = SqliteDB.integer( cursor, 1 );

                    result.put( eventUid, count );
                }
                return result;
            }
            catch( Exception e ) {
                Log.e( TAG, Log.currentMethodName(), e );
            }
            finally {
                try {
                    if( cursor != null )
                        cursor.close();
                }
                catch( SQLiteException e ) {
                    Log.e( TAG, Log.currentMethodName() + " close ", e );
                }
            }
        }
        return null;
    }

    @Override
    public int getAccess() {
        return Auth.ACCESS_NO_EFFECT;
    }

    /**
     * Builds a DISTINCT query over friend uids. The args list must follow the order of the
     * placeholders in the SQL text: the event join first, then is_sharing, then source. Returns
     * null when there is no store or the query throws.
     */
    @Override
    @Nullable
    protected Cursor cursorForFilters( @Nullable FilterSet fs, Sort sort, Section section ) {
        Cursor result = null;

        SqliteDB store = getStore();
        try {
            if( store != null ) {
                String tableName = getDbTableName();

                String columns = "SELECT DISTINCT f.uid";
                String where = "";
                String joins = "";
                String s = " FROM " + tableName+" AS f";
                String groupBy = "";
                String orderBy = "";
                String like = "";
                ArrayList<Object> args = new ArrayList<>();

                // The listed sections are only logged. The query is still built and run without
                // sectioning.
                switch(section) {
                    case SECTION_DEFAULT:
                    case SECTION_NAME_INDEX:
                    case SECTION_NAME_INDEX_FIRST_LETTER:
                    case SECTION_ENTITY_NAME:
                    case SECTION_WHATSON:
                        Log.e( this, "Unsupported section " + section );
                        break;

                    default:
                        break;
                }

                if( fs != null ) {
                    DataObject obj = fs.schedule;
                    if( obj != null && obj.isReal() ) {
                        // A real schedule object replaces the FROM clause with a join restricted
                        // to that event. Its uid is added first because this placeholder comes
                        // before any WHERE placeholder.
                        s = " FROM friend_favorite_event AS ffe JOIN friend AS f ON f.uid = ffe.friend AND ffe.event = ?";
                        //noinspection ConstantConditions
                        args.add( obj.getUid() );
                    }

                    if( fs.friendSharing != null ) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " f.is_sharing = ?";
                        args.add( fs.friendSharing );
                    }

                    // The source filter is skipped when the value equals the DEFAULT strategy
                    // ordinal, which therefore acts as "any source".
                    if( fs.friendSource != Auth.Strategy.DEFAULT.ordinal() ) {
                        where += where.length() == 0 ? " WHERE" : " AND";
                        where += " f.source = ?";
                        args.add( fs.friendSource );
                    }
                }

                switch( sort ) {
                    case SORT_DEFAULT:
                    case SORT_NAME:
                        if( orderBy.length() > 0 )
                            orderBy += ",";
                        else
                            orderBy += " ORDER BY";

                        // f.uid breaks ties between equal names, so the order stays stable. Date,
                        // distance and time sorts are only logged and leave the result unordered.
                        orderBy += " f.name COLLATE NOCASE, f.uid";
                        break;

                    case SORT_DATE:
                    case SORT_DISTANCE:
                    case SORT_TIME_FROM_NOW:
                        Log.e( this, "Unsupported sort " + sort );
                        break;

                    default:
                        break;
                }

                String q = columns;
                q += s;
                q += joins;
                q += where;
                q += groupBy;
                q += orderBy;
                q += like;

                result = store.query( q, args );
            }
        }
        catch( Exception e ) {
            Log.e( this, Log.currentMethodName(), e );
        }

        return result;
    }
}
