/*
 * Carries database status events to listeners. Each DBStatus is an immutable record of which
 * database changed and what happened: update start or finish, download progress, or a debug
 * message. It also carries an optional error and content- and pid-change flags. A static registry
 * holds listeners through weak references, and each static notify overload builds one event and
 * delivers it synchronously to every live listener.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Class that holds local database status changed notifier.
 */
public final class DBStatus {

    public enum Type {
        UPDATE_STARTED,
        UPDATE_FINISHED,
        DOWNLOAD_PROGRESS, // progress being updated, float is the value.
        DEBUG,
    }

    public DBStatus(EventbaseDB.Type dbType, Type type, @Nullable AppError error, @Nullable String debugMessage, float progress, boolean contentChange, boolean pidChanged) {
        mDbType = dbType;
        mType = type;
        mError = error;
        mDebugMessage = debugMessage;
        mProgress = progress;
        mContentChanged = contentChange;
        mPidChanged = pidChanged;
    }

    @Nullable
    private final EventbaseDB.Type mDbType;
    @Nullable
    private final Type mType;
    @Nullable
    private final AppError mError;
    @Nullable
    private final String mDebugMessage;
    private final float mProgress;
    private final boolean mContentChanged;
    private final boolean mPidChanged;

    @Nullable
    public EventbaseDB.Type getDbType() {
        return mDbType;
    }

    @Nullable
    public Type getType() {
        return mType;
    }

    @Nullable
    public AppError getError() {
        return mError;
    }

    /**
     * Can return null, because the overloads that take no message pass null.
     */
    public String getDebugMessage() {
        return mDebugMessage;
    }

    public float getProgress() {
        return mProgress;
    }

    public boolean getContentChanged() {
        return mContentChanged;
    }

    public boolean getPidChanged() {
        return mPidChanged;
    }

    private static final Object sSync = new Object();

    /**
     * Walks the list backwards so that removing an index does not skip the next entry. It prunes
     * listeners that have been garbage-collected along the way. A listener that is already
     * present, compared by identity, is not added twice. Only a weak reference is kept, so the
     * caller must hold the listener strongly or it silently stops getting events.
     */
    public static void registerNotify(@NonNull IListener listener) {
        synchronized (sSync) {
            for (int i = sListeners.size() - 1; i >= 0; --i) {
                WeakReference<IListener> ref = sListeners.get(i);
                IListener find = ref.get();
                if (find == null) {
                    sListeners.remove(i);
                } else if (find == listener) {
                    return;
                }
            }

            sListeners.add(new WeakReference<IListener>(listener));
        }
    }

    public interface IListener {
        void dbStatusChanged(DBStatus dbStatus);
    }

    /**
     * Removes the given listener and any cleared references in the same backward pass.
     */
    public static void unregisterNotify(IListener listener) {
        synchronized (sSync) {
            for (int i = sListeners.size() - 1; i >= 0; --i) {
                WeakReference<IListener> ref = sListeners.get(i);
                IListener find = ref.get();
                if (find == null || find == listener) {
                    sListeners.remove(i);
                }
            }
        }
    }

    /**
     * Listeners are called while holding sSync, on the notifying thread, newest registration
     * first. A slow listener delays the notifier, and it also blocks register and unregister calls
     * from other threads.
     */
    private static void notify(DBStatus dbStatus) {
        synchronized (sSync) {
            for (int i = sListeners.size() - 1; i >= 0; --i) {
                WeakReference<IListener> ref = sListeners.get(i);
                IListener find = ref.get();
                if (find == null) {
                    sListeners.remove(i);
                } else {
                    find.dbStatusChanged(dbStatus);
                }
            }
        }
    }

    public static void notify(EventbaseDB.Type dbType, Type type) {
        // Convenience overloads fill the unused fields with defaults: null error and message, zero
        // progress and false change flags.
        notify(new DBStatus(dbType, type, null, null, 0.0f, false, false));
    }

    public static void notify(EventbaseDB.Type dbType, Type type, String message) {
        notify(new DBStatus(dbType, type, null, message, 0.0f, false, false));
    }

    public static void notify(EventbaseDB.Type dbType, Type type, AppError error) {
        notify(new DBStatus(dbType, type, error, null, 0.0f, false, false));
    }

    public static void notify(EventbaseDB.Type dbType, Type type, AppError error, boolean contentChange, boolean pidChanged) {
        notify(new DBStatus(dbType, type, error, null, 0.0f, contentChange, pidChanged));
    }

    /**
     * Used for DOWNLOAD_PROGRESS events, where the float is the progress value.
     */
    public static void notify(EventbaseDB.Type dbType, Type type, float progress) {
        notify(new DBStatus(dbType, type, null, null, progress, false, false));
    }

    private static final ArrayList<WeakReference<IListener>> sListeners = new ArrayList<WeakReference<IListener>>();
}
