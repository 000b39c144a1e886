package org.galteza.util;

import java.util.Iterator;

/**
 * A simple utility class for creating iterators.
 */
public class IteratorWrapper implements Iterator {

    private final Iterator wrapped;
    private Object current;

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
     * current. Call it exactly once before each next(); a second call moves past an element.
     */
    public boolean hasNext() {
        boolean hasNext;
        do {
            hasNext = wrapped.hasNext();
            if (hasNext) current = wrapped.next();
        } while (hasNext && skip(current));
        return hasNext;
    }

    public Object next() {
        // Does not advance. It returns whatever the last hasNext() stored.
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
