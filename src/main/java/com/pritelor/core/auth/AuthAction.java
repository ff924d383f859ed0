/*
 * A unit of authentication work that an authority queues, performs and then reports back through a
 * listener. enqueue hands the action to its authority, the queue thread later invokes call, which
 * runs the authority's perform, and that work is expected to finish with success, cancel or
 * failure. Each of these goes through handle, which calls the listener directly or posts the call
 * to the main thread. With no listener, the result is passed to the parent action instead. Child
 * actions share the parent's type, object and authority, so a chain of children reports to the
 * first ancestor that has a listener.
 */
package com.pritelor.core.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.DataSet;
import com.pritelor.core.model.Model;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.QueuedThread;

@SuppressWarnings( "EmptyMethod" )
public class AuthAction implements QueuedThread.IQueuedTask {
    
    // members
    
    private final Type mType;
    @Nullable
    private final DataObject mObj;
    @NonNull
    private final Authority mAuthority;
    @Nullable
    private final IListener mListener;
    /**
     * Set only when a listener exists and the action was created on the main thread; completion is
     * then posted there.
     */
    private final Handler mHandler;
    @Nullable
    private final AuthAction mParent;
    
    // interfaces
    
    public enum Type {
        ACTION_DB_UPDATE,
        ACTION_EVENTBRITE_TICKETS_AVAILABILITY,
        ACTION_FAVORITE_SYNC_UNSYNCED,
        ACTION_FAVORITE_UPDATE,
        ACTION_FEEDBACK_SYNC_UNSYNCED,
        ACTION_REGISTER,
        ACTION_SHARE_MY_SCHEDULE
    }
    
    public interface IListener {
        
        void complete( @NonNull AuthAction task, boolean success, @Nullable AppError err );
    }
    
    // impl
    
    public AuthAction(
            Type type,
            @Nullable DataObject obj
            ) {
        
        this( null, type, obj, null );
        
    }
    
    public AuthAction(
            Type type,
            @Nullable DataObject obj,
            @Nullable IListener listener
            ) {
        
        this( null, type, obj, listener );
        
    }
    
    public AuthAction(
            @Nullable Authority authority,
            Type type,
            @Nullable DataObject obj,
            @Nullable IListener listener
            ) {
        
        mParent = null;
        
        mType = type;
        mObj = obj;
        mListener = listener;
        
        // Without an explicit authority, Auth's default is used, which requires Auth.initialize to
        // have run.
        mAuthority = (authority == null) ? Auth.sharedInstance().getDefaultAuthority() : authority;
        
        if ( mListener != null && Looper.getMainLooper().getThread() == Thread.currentThread() ) {
            // The no-argument Handler binds to the current thread's looper, here the main one.
            // Listener callbacks then run on the UI thread, whichever thread finishes the work.
            mHandler = new Handler();
        }
        else {
            mHandler = null;
        }
        
    }

    public AuthAction( @NonNull AuthAction parent ) {

        this( parent, null );

    }

    public AuthAction( @NonNull AuthAction parent, @Nullable IListener inListener ) {

        mParent = parent;

        mType = parent.mType;
        mObj = parent.mObj;
        mAuthority = parent.mAuthority;
        mListener = inListener;
        // Children never post, so their listener runs on whichever thread calls handle.
        mHandler = null;

        // This only logs; the child is still built.
        if ( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
            Log.e( this, "Should not create parent on UI thread" );
        }

    }
    
    @Override
    public String toString() {
        
        return getClass().getSimpleName() + ": " + mType.toString();
        
    }
    
    // queries
    
    @Nullable
    public final AuthAction getParent() { return mParent; }
    
    @NonNull
    public final Context getContext() {
        return Auth.sharedInstance().getContext();
    }
    
    public final Type getType() { return mType; }
    
    @SuppressWarnings( "SameReturnValue" )
    @Nullable
    public final DataObject getObj() { return mObj; }
    
    @NonNull
    public final AuthCredentials getCredentials() {
        
        return mAuthority.credentialsForAction( this );
        
    }
    
    @Nullable
    public String getAuthPid() {
        // The selected pid is replaced by the uid when the object is a DataSet, and the config
        // default is used when the result is still null. For a DataSet with uid "x", the result is
        // "x".
        String finalPid = Model.sharedInstance().getSelectedPid();
        if ( mObj instanceof DataSet ) {
            finalPid = mObj.getUid();
        }

        if ( finalPid == null ) {
            finalPid = ConfigReader.getDefaultPid( getContext() );
        }
        return finalPid;
    }
    
    @NonNull
    public final Authority getAuthority() { return mAuthority; }
    
    // mutators

    public final boolean supported() {

        return mAuthority.supports( this );

    }

    public final void enqueue() {
        
        mAuthority.enqueue( this );
        
    }
    
    @Override
    public final void call() {

        mAuthority.perform( this );
    }
    
    public final void handle( final boolean success, @Nullable final AppError err ) {
        
        // A listener ends the chain, and the result is not also forwarded to the parent.
        if ( mListener != null ) {
            
            if ( mHandler == null ) {
                mListener.complete( this, success, err );
            }
            else {
                mHandler.post( new Runnable() {
                    
                    @Override
                    public void run() {
                        mListener.complete( AuthAction.this, success, err );
                    }
                } );
            }
        }
        else {
            handleWithParent( success, err );
        }
    }

    public final void handleWithParent( final boolean success, @Nullable final AppError err ) {
        
        // With neither a listener nor a parent, the result goes nowhere.
        if ( mParent != null ) {
            mParent.handle( success, err );
        }
    }

    public final void success() {
        
        handle( true, null );
        
    }
    
    public final void cancel() {
        
        handle( false, null );
        
    }
    
    public final void failure( @Nullable AppError err ) {
        
        handle( false, err );
        
    }
}
