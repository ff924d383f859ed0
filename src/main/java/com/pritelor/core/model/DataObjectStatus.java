package com.pritelor.core.model;

import android.app.Fragment;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Notifier for data objects being updated.
 */
public class DataObjectStatus {

    /**
     * Interface implemented in order to get notified
     * about a data object being updated.
     */
    public interface IListener {
        /**
         * Invoked when corresponding data is updated.
         * @param dataObject The data object that was changed.
         */
        void dataObjectChanged(DataObject dataObject);
    }

    /**
     * Register listener for notification.
     * @param listener The listener to register.
     */
    public static void registerNotify(@NonNull IListener listener) {
        // Keeps one weak reference per listener instance, dropping collected ones along the way.
        // The caller must keep the listener strongly referenced.
        synchronized (sSync) {
            for(int i = sListeners.size() - 1; i >= 0; --i) {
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

    /**
     * Unregister registered listener.
     * @param listener The registered listener to unregister.
     */
    public static void unregisterNotify(IListener listener) {
        synchronized (sSync) {
            // Walks backwards so removals by index do not skip entries. Cleared references are
            // dropped too.
            for(int i = sListeners.size() - 1; i >= 0; --i) {
                WeakReference<IListener> ref = sListeners.get(i);
                IListener find = ref.get();
                if (find == null || find == listener) {
                    sListeners.remove(i);
                }
            }
        }
    }

    /**
     * Send notify of specific data object regardless of participating in fragment or not.
     * @param dataObject Data Object that is updated.
     */
    public static void notify(final DataObject dataObject) {
        // Listeners run on the calling thread while sSync is held, most recently registered first.
        synchronized (sSync) {
            for(int i = sListeners.size() - 1; i >= 0; --i) {
                WeakReference<IListener> ref = sListeners.get(i);
                IListener find = ref.get();
                if (find == null) {
                    sListeners.remove(i);
                } else {
                    find.dataObjectChanged(dataObject);
                }
            }
        }
    }

    /**
     * Send notify of specific data object; the fragment and id are ignored.
     * @param dataObject Data Object that is updated.
     */
    public static void notify(final DataObject dataObject, final Fragment fragmentParticipant, int participantId) {
        notify(dataObject);
    }

    private static final Object sSync = new Object();
    /**
     * Weak references only, so registration never keeps a listener alive.
     */
    private static final ArrayList<WeakReference<IListener>> sListeners = new ArrayList<WeakReference<IListener>>();
}
