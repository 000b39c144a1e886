package org.galteza.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple utility class for creating iterators.
 */
public class IteratorWrapper implements Iterator {

    private final Iterator wrapped;
    private Object current;
    private boolean ready;

    /**
     * Create a new IteratorWrapper object, for the specified Iterator.
     * The {@link #skip} method should be used to filter the iterator
     * contents.
     */
    public IteratorWrapper(Iterator wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Each call takes elements from the wrapped iterator and keeps the first one not skipped in
     * current. Further calls before next() return the same answer without moving on.
     */
    public boolean hasNext() {
        if (ready) return true;
        boolean hasNext;
        do {
            hasNext = wrapped.hasNext();
            if (hasNext) current = wrapped.next();
        } while (hasNext && skip(current));
        ready = hasNext;
        return hasNext;
    }

    public Object next() {
        // Returns the element found by hasNext(), calling it first if needed.
        if (!ready && !hasNext()) throw new NoSuchElementException();
        ready = false;
        return current;
    }

    public void remove() {
        // Acts on the element last taken by hasNext(), including skipped ones.
        wrapped.remove();
    }

    /**
     * Returns true to indicate that this object should be filtered. The default implementation
     * always returns false.
     */
    protected boolean skip(Object o) {
        return false;
    }

}
