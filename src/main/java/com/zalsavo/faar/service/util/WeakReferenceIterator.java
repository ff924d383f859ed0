package com.zalsavo.faar.service.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An iterator that given a list of weak references returns the events in strong reference form. Removes entries from
 * the list if they are no longer strongly referenced.
 *
 */
public final class WeakReferenceIterator<TT> implements Iterator<TT> {

    private List<WeakReference<TT>> refs;
    private ListIterator<WeakReference<TT>> cursor;
    private TT current;

    /**
     * @param refs A list of weak references to some event type
     */
    public WeakReferenceIterator(List<WeakReference<TT>> refs) {
        this.refs = refs;

        // Iterate over a copy, so cleared references can be removed from the original list while traversing.
        cursor = new ArrayList<WeakReference<TT>>(refs).listIterator();
        // Advancing here makes hasNext correct before the first next.
        advance();
    }

    /**
     * Move to the next available non-null entry in the weak references list
     */
    private void advance() {

        while (cursor.hasNext()) {
            WeakReference<TT> ref = cursor.next();
            // Holding the strong reference in current keeps the next element alive until next
            // returns it.
            current = ref.get();
            if (current != null) {
                // found a non-null reference.
                return;
            }

            // remove the null reference
            cursor.remove();
            // Also drops the cleared reference from the owner's list, so later iterations skip it.
            refs.remove(ref);
        }

        // no non-null references found
        current = null;
    }

    @Override
    public final boolean hasNext() {
        // next after the end returns null instead of throwing.
        return current != null;
    }

    @Override
    public final TT next() {
        TT result = current;
        advance();
        return result;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
