package com.zalsavo.faar.service.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A base class for lists containing weak references to object entries.
 *
 * @see WeakEventRegistry for an example subclass.
 */
public class WeakReferenceList<T> implements Iterable<T> {
    /**
     * Holds weak references only; an entry is removed once its referent is collected and an
     * iterator passes it.
     */
    private List<WeakReference<T>> entries = new ArrayList<WeakReference<T>>();

    /**
     * Adds an entry to the list
     *
     * @param entry The entry to add
     */
    protected final synchronized void addEntry(T entry) {
        if (entry != null) {
            entries.add(new WeakReference<T>(entry));
            entries.size();
        }
    }

    @Override
    public synchronized Iterator<T> iterator() {
        // The iterator copies the entries when created, so entries added later are not visited.
        return new WeakReferenceIterator<T>(this.entries);
    }
}
