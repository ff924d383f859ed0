package com.zalsavo.faar.service.util;

/**
 * A thread safe collection of weak references to event listeners.
 * This holds weak references to all listeners (e.g. observers) registered with it.
 * When invoking event listeners use an iterator obtained from this class.
 * <p>
 * {@code
 * for(MyListener listener : registry) {
 * listener.onEvent(event);
 * }
 * }
 * </p>
 *
 * @see com.zalsavo.faar.service.util.WeakReferenceIterator
 */
public class WeakEventRegistry<T> extends WeakReferenceList<T> {

    /**
     * Register a listener
     *
     * @param listener The listener
     */
    public final synchronized void register(T listener) {
        // Null is ignored. The listener is held weakly, so the caller must keep its own reference
        // or it may vanish.
        addEntry(listener);
    }
}
