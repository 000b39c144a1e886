/*
 * Maps keys to values by reference identity rather than equals, using one Object array where each
 * even index holds a key and the next odd index holds its value. Lookups hash with
 * System.identityHashCode to an even index and probe forward two slots at a time, wrapping at the
 * end, until they reach the key or an empty key slot. put grows the table before probing once the
 * count passes the threshold. The key and value iterators walk the occupied key slots and fail if
 * the map changed after they were created.
 */
package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

// An open-addressing map comparing keys by identity; keys and values
// are stored interleaved in a single array.
public class IdentityMap {

    /**
     * Keys sit at even indexes and each value at the index after its key; an empty key slot ends
     * every probe.
     */
    private Object[] slots;
    /**
     * threshold counts array slots: the default 218 slots at 0.75 give 163, so put resizes when it
     * finds 82 entries present, because 82 * 2 = 164 exceeds 163.
     */
    private int size, threshold;
    private int modCount;

    public IdentityMap() {
        this(109, 0.75f);
    }

    public IdentityMap(IdentityMap map) {
        slots = new Object[map.slots.length];
        // The array copy is shallow, so both maps share the key and value objects, but later puts
        // on one map do not change the other.
        System.arraycopy(map.slots, 0, slots, 0, slots.length);
        this.size = map.size;
        this.threshold = map.threshold;
        this.modCount = map.modCount;
    }

    public IdentityMap(int capacity, float loadfactor) {
        slots = new Object[capacity * 2];
        size = 0;
        threshold = (int)(slots.length * loadfactor);
    }

    // Returns an even slot index for the key
    private static int indexFor(Object key, int length) {
        int h = System.identityHashCode(key);
        h = (h << 1) - (h << 8);
        // The mask clears the sign bit and bit 0, so h is non-negative and even; divided by an
        // even length the remainder stays even and always names a key slot.
        h &= 0x7FFFFFFE;
        return h % length;
    }

    public Object put(Object key, Object value) {
        if (key == null)
            throw new NullPointerException("No NULL keys allowed");
        modCount++;
        if ((size * 2) > threshold)
            resize();
        int ix = indexFor(key, slots.length);
        Object k;
        while ((k = slots[ix]) != null && k != key)
            ix = (ix + 2) % slots.length;
        if (k == null) {
            slots[ix] = key;
            slots[ix + 1] = value;
            size++;
            return null;
        } else {
            Object v = slots[ix + 1];
            slots[ix + 1] = value;
            return v;
        }
    }

    public Object get(Object key) {
        // Unlike put, a null key is not rejected here; it simply has no mapping.
        if (key == null)
            return null;
        int ix = indexFor(key, slots.length);
        Object k;
        while ((k = slots[ix]) != null && k != key)
            ix = (ix + 2) % slots.length;
        return k == key ? slots[ix + 1] : null;
    }

    public boolean containsKey(Object key) {
        if (key == null)
            return false;
        int ix = indexFor(key, slots.length);
        Object k;
        while ((k = slots[ix]) != null && k != key)
            ix = (ix + 2) % slots.length;
        return k == key;
    }

    public int size() {
        return size;
    }

    private void resize() {
        Object[] oldslots = slots;
        slots = new Object[oldslots.length * 2];
        threshold = threshold * 2;
        int oldLength = oldslots.length;
        int newLength = slots.length;
        // Each key is rehashed into the doubled array because its index depends on the array
        // length, so old positions cannot be kept.
        for (int i = 0; i < oldLength; i += 2) {
            Object k;
            if ((k = oldslots[i]) != null) {
                int ix = indexFor(k, newLength);
                while (slots[ix] != null)
                    ix = (ix + 2) % newLength;
                slots[ix] = k;
                slots[ix + 1] = oldslots[i + 1];
            }
        }
    }

    public Iterator keyIterator() {
        return new SlotIterator() {
            Object entryAt(int s) { return slots[s]; }
        };
    }

    public Iterator valueIterator() {
        return new SlotIterator() {
            Object entryAt(int s) { return slots[s + 1]; }
        };
    }

    private abstract class SlotIterator implements Iterator {
        private int s;
        private int expectedModCount;
        SlotIterator() {
            expectedModCount = modCount;
            s = 0;
            // Starts at the first occupied key slot, so hasNext is false for an empty map.
            while (s < slots.length && slots[s] == null)
                s += 2;
        }
        public boolean hasNext() {
            return s < slots.length;
        }
        public Object next() {
            if (s == slots.length)
                throw new NoSuchElementException();
            if (modCount != expectedModCount)
                throw new ConcurrentModificationException();
            Object v = entryAt(s);
            s += 2;
            while (s < slots.length && slots[s] == null)
                s += 2;
            return v;
        }
        public void remove() {
            throw new UnsupportedOperationException();
        }
        abstract Object entryAt(int s);
    }
}
