/*
 * An auth action of the database-update type that carries the database type, a pid, a revision, an
 * optional version string and an optional encryption key for the authority to act on. It is built
 * with no data object. The copy constructor clones these values and makes the earlier action its
 * parent, so a result reported on the copy, which has no listener of its own, is passed up to the
 * earlier action.
 */
package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.EventbaseDB;
import com.pritelor.core.util.Log;

public class ActionDBUpdate extends AuthAction {
    
    // members
    
    private final EventbaseDB.Type mDbType;
    private final String mPid;
    private final int mRevision;
    private final String mVersion;
    private final String mEncryptionKey;
    
    // impl
    
    public ActionDBUpdate(
            EventbaseDB.Type dbType,
            @NonNull String pid,
            int revision,
            @Nullable String version,
            @Nullable String encryptionKey,
            @Nullable AuthAction.IListener inListener
            ) {
        
        super( Type.ACTION_DB_UPDATE, null, inListener );
        
        mDbType = dbType;
        mPid = pid;
        mRevision = revision;
        mVersion = version;
        mEncryptionKey = encryptionKey;
        
    }
    
    public ActionDBUpdate( @NonNull ActionDBUpdate prevAction ) {
        
        // Passing the previous action as parent copies its type, object and authority and leaves
        // this copy without a listener, so completion is routed back to prevAction.
        super( prevAction );
        
        mDbType = prevAction.mDbType;
        mPid = prevAction.mPid;
        mRevision = prevAction.mRevision;
        mVersion = prevAction.mVersion;
        mEncryptionKey = prevAction.mEncryptionKey;
        
    }
    
    // queries
    
    public EventbaseDB.Type getDbType() {
        return mDbType;
    }
    
    public String getPid() {
        return mPid;
    }
    
    public int getRevision() {
        return mRevision;
    }
    
    @Nullable
    public String getVersion() {
        return mVersion;
    }
    
    public int getVersionInt() {
        // A null or non-numeric version yields 0. For example "12" gives 12, while "1.2" fails to
        // parse, is logged and gives 0.
        int version = 0;
        if ( mVersion != null ) {
            try {
                version = Integer.parseInt( mVersion );
            }
            catch ( Exception ex ) {
                Log.e( this, Log.currentMethodName(), ex );
            }
        }
        return version;
    }
    
    public String getEncryptionKey() {
        return mEncryptionKey;
    }
}
