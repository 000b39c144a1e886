/*
 * Keeps a set of objects compared by reference, in an open-addressed table with linear probing
 * keyed on System.identityHashCode, so members' equals and hashCode are never called. add,
 * contains and remove each start at hashSlot and walk nextSlot until they meet the object or an
 * empty slot. After emptying a slot, remove calls shiftBack so that later entries stay reachable.
 * add calls grow once size reaches threshold. modCount counts changes, and an iterator fails on
 * next() if it has changed since the iterator was made.
 */
package org.galteza.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A Set which works efficiently even if the
 * <code>equals</code> or <code>hashCode</code> methods
 * on the objects it contains are broken, so long as object
 * identity is preserved.
 */
public class IdentitySet implements Set {

    /**
     * Stored in place of null, so null can be a member while a null slot still means empty; the
     * iterator turns it back into null.
     */
    private static final Object nullKey = new Object() {
        public int hashCode() { return 0; }
    };

    /**
     * The constructor makes the length a power of two and grow doubles it, so masking with length
     * - 1 yields a valid slot index.
     */
    private Object[] table;
    private int size;
    private int modCount;
    /**
     * Element count at which add calls grow; it doubles along with the table.
     */
    private int threshold;

    public IdentitySet() {
        this(128);
    }

    public IdentitySet(int size) {
        // threshold is 1.5 times the requested size, and the table gets twice the smallest power
        // of two, at least 4, not below it; the default 128 gives threshold 192 and 512 slots.
        this.threshold = size + (size >> 1);
        size = 4;
        while (size < this.threshold) size <<= 1;
        table = new Object[size << 1];
        this.size = 0;
    }

    private static int hashSlot(Object o, int length) {
        int i = System.identityHashCode(o);
        // Computes 2i minus 256i from the identity hash and masks it into the table; nextSlot
        // wraps with the same mask.
        return (i << 1) - (i << 8) & (length - 1);
    }

    private static int nextSlot(int slot, int length) {
        return (slot + 1) & (length - 1);
    }

    public boolean add(Object o) {
        if (o == null) o = nullKey;
        Object[] table = this.table;
        int length = table.length;
        int slot = hashSlot(o, length);
        Object existing;
        // An empty slot ends the probe chain, so the object is absent and this is the slot where
        // it belongs.
        while ((existing=table[slot]) != null) {
            if (existing == o) return false;
            slot = nextSlot(slot, length);
        }
        modCount++;
        table[slot] = o;
        size++;
        // Growing here keeps size below threshold, which is at most half the table length, so
        // every probe loop meets a null and ends.
        if (size >= threshold)
            grow();
        return true;
    }

    public boolean contains(Object o) {
        if (o == null) o = nullKey;
        Object[] table = this.table;
        int length = table.length;
        int slot = hashSlot(o, length);
        Object existing;
        while ((existing=table[slot]) != null) {
            if (existing == o) return true;
            slot = nextSlot(slot, length);
        }
        return false;
    }
    
    public boolean remove(Object o) {
        if (o == null) o = nullKey;
        Object[] table = this.table;
        int length = table.length;
        int slot = hashSlot(o, length);
        Object existing;
        while ((existing=table[slot]) != null) {
            if (existing == o) {
                // Leaving this slot empty would cut the probe chain of entries placed after it, so
                // shiftBack refills it.
                table[slot] = null;
                size--;
                modCount++;
                shiftBack(slot);
                return true;
            }
            slot = nextSlot(slot, length);
        }
        return false;
    }
    
    // Moves later entries of the probe chain back into the freed slot
    // so that lookups still find them
    private void shiftBack(int hole) {
        Object[] table = this.table;
        int length = table.length;
        int slot = nextSlot(hole, length);
        Object o;
        while ((o=table[slot])!=null) {
            int pos = hashSlot(o, length);
            // An entry whose home slot pos lies cyclically in (hole, slot] stays, since a search
            // from its home never passes the hole. Any other entry moves into the hole and its old
            // slot becomes the new hole. E.g. with hole 3, an entry at slot 5 with home 2 moves to
            // 3, while one with home 4 stays.
            if (
                (slot < pos && (pos <= hole || hole < slot)) ||
                (pos <= hole && hole <= slot)
            ) {
                table[hole] = o;
                table[slot] = null;
                hole = slot;
            }
            // The scan ends at the first null, which closes the probe chain.
            slot = nextSlot(slot, length);
        }
    }

    public void clear() {
        // Counted as a change so that iterators already open fail on their next call.
        modCount++;
        Object[] table = this.table;
        int length = table.length;
        for (int i=0;i<length;i++) {
            table[i] = null;
        }
        size = 0;
    }

    public boolean addAll(Collection collection) {
        boolean m = false;
        for (Iterator i=collection.iterator();i.hasNext();) {
            m |= add(i.next());
        }
        return m;
    }

    public boolean removeAll(Collection collection) {
        boolean m = false;
        for (Iterator i=collection.iterator();i.hasNext();) {
            m |= remove(i.next());
        }
        return m;
    }

    public boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection collection) {
        boolean m = true;
        // Stops at the first missing element; an empty collection gives true.
        for (Iterator i=collection.iterator();i.hasNext() && m;) {
            m &= contains(i.next());
        }
        return m;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }
    
    public Object[] toArray() {
        return toArray((Object[])null);
    }

    public Object[] toArray(Object[] array) {
        // A null or too-short array is replaced by one of exactly size elements with the same
        // component type; a longer one gets null just after the last element.
        if (array == null) {
            array = new Object[size];
        } else if (array.length < size) {
            array = (Object[])Array.newInstance(array.getClass().getComponentType(), size);
        }
        Iterator i = iterator();
        for (int j=0;j<size;j++) {
            array[j] = i.next();
        }
        if (array.length > size) {
            array[size] = null;
        }
        return array;
    }

    public Iterator iterator() {
        return new IdentityIterator();
    }

    private void grow() {
        Object[] table = this.table;
        int length = table.length;
        // Every entry is placed again by its hash under the new mask, because slots differ once
        // the length doubles.
        int nlength = length << 1;
        Object[] ntable = new Object[nlength];
        threshold <<= 1;
        for (int i=0;i<length;i++) {
            Object o = table[i];
            if (o != null) {
                int slot = hashSlot(o, nlength);
                while (ntable[slot] != null) {
                    slot = nextSlot(slot, nlength);
                }
                ntable[slot] = o;
            }
        }
        this.table = ntable;
    }

    public String toString() {
        String s = "";
        for (int i=0;i<table.length;i++) {
            Object o = table[i];
            if (o != null) {
                s += ", " + o;
            }
        }
        return s == "" ? "[]" : "["+s.substring(2)+"]";
    }

    private class IdentityIterator implements Iterator {
        private int index;
        private final int expectedModCount;
        IdentityIterator() {
            // Records modCount now and moves index to the first occupied slot, or to table.length
            // when the set is empty.
            expectedModCount = modCount;
            while (index < table.length && table[index]==null) index++;
        }
        public boolean hasNext() {
            return index != table.length;
        }
        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            // Only next() checks for changes; hasNext() does not.
            if (modCount != expectedModCount) throw new ConcurrentModificationException();
            Object o = table[index++];
            while (index < table.length && table[index]==null) index++;
            return o == nullKey ? null : o;
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
