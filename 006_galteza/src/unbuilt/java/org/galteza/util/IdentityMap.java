/*
 * Maps keys to values by reference identity, using one open-addressed array where each even slot
 * holds a key and the slot after it holds that key's value. put, get and containsKey hash a key to
 * an even slot and step forward two slots at a time, wrapping, until they reach the key or an
 * empty slot. put doubles the array once the entry count passes half the threshold. Entries are
 * never removed, so probing needs no deleted markers, and the iterators walk only the key slots.
 */
package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IdentityMap {

    /**
     * The length is always even (capacity * 2, then doubled), which keeps the even result of
     * slotIndex in range and leaves room for the value at i + 1.
     */
    private Object[] table;
    private int size;
    private int threshold;
    private int modCount;

    public IdentityMap() {
        // With 109 pairs there are 218 slots and the threshold is 163, so a put called while 82
        // entries are present grows the table first.
        this(109, 0.75f);
    }
    
	public IdentityMap(IdentityMap map) {
		this.table = new Object[map.table.length];
		// Only references are copied, so key and value objects are shared, but later puts on
		// either map leave the other map unchanged.
		System.arraycopy(map.table, 0, this.table, 0, this.table.length);
		this.size = map.size;
		this.threshold = map.threshold;
		this.modCount = map.modCount;
	}
    
    public IdentityMap(int capacity, float loadFactor) {
        table = new Object[capacity * 2];
        size = 0;
        threshold = (int)(table.length * loadFactor);
    }

    private static int slotIndex(Object key, int size) {
        int hash = System.identityHashCode(key);
        // Both shifted terms are even, so their difference is even; the mask then clears the sign
        // bit, and taking % of an even length gives an even key slot.
        hash = (hash << 1) - (hash << 8);
        hash &= 0x7FFFFFFE; // Clear sign bit
        // Make sure the slot is even so it can be key(+val) pair
        return hash % size;
    }
    
    public Object put(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("No NULL keys allowed");
        }
        // This is bumped on every put, including one that replaces a value, so any open iterator
        // fails on its next call to next.
        modCount++;
        if (size * 2 > threshold) {
            resize();
        }
        int i = slotIndex(key, table.length);
        Object k;
        for (k = table[i]; k != null && k != key; k = table[i]) {
            // Move to next key(+val) pair
            i = (i + 2) % table.length;
        }
        if (k == null) { // Add new pair
            table[i] = key;
            table[i + 1] = value;
            size++;
            return null;
        } else { // This key is already in the table
            Object ret = table[i + 1];
            table[i + 1] = value;
            return ret;
        }
    }

    public Object get(Object key) {
        if (key == null) {
            // Null keys are never stored, so null comes back both for absent keys and for keys
            // mapped to null; containsKey tells these apart.
            return null;
        }
        int i = slotIndex(key, table.length);
        Object k;
        for (k = table[i]; k != null && k != key; k = table[i]) {
            // Move to next key(+val) pair
            i = (i + 2) % table.length;
        }
        return k == key ? table[i + 1] : null;
    }

    public boolean containsKey(Object key) {
        if (key == null) {
            return false;
        }
        int i = slotIndex(key, table.length);
        Object k;
        for (k = table[i]; k != null && k != key; k = table[i]) {
            // Move to next key(+val) pair
            i = (i + 2) % table.length;
        }
        return k == key;
    }
    
    public int size() {
        return size;
    }
    
    private void resize() {
        Object[] oldtable = table;
        table = new Object[oldtable.length * 2];
        // Doubling the threshold along with the array keeps the ratio that the load factor set.
        threshold = threshold * 2;
        int oldlen = oldtable.length;
        int newlen = table.length;
        for (int i = 0; i < oldlen; i += 2) {
            Object key;
            if ((key = oldtable[i]) != null) {
                int j = slotIndex(key, newlen);
                // The old keys are distinct, so no comparison is needed; only an empty slot is
                // looked for.
                while (table[j] != null) {
                    j = (j + 2) % newlen;
                }
                table[j] = key;
                table[j + 1] = oldtable[i + 1];
            }
        }
    }

    private abstract class SlotIterator implements Iterator {

        private int index;
        private int expectedModCount;
        
        SlotIterator() {
            expectedModCount = modCount;
            index = 0;
            // Starting on the first occupied key slot lets hasNext simply compare index with the
            // length.
            while (index < table.length && table[index] == null) {
                index += 2;
            }
        }
        
        public boolean hasNext() {
            return index < table.length;
        }
        
        public Object next() {
            if (index == table.length) {
                throw new NoSuchElementException();
            }
            // modCount is checked only here, not in hasNext.
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            Object ret = readSlot(index);
            index += 2;
            while (index < table.length && table[index] == null) {
                index += 2;
            }
            return ret;
        }
        
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
        abstract Object readSlot(int slot);
        
    }

    public Iterator keyIterator() {
        return new SlotIterator() {
            Object readSlot(int slot) {
                return table[slot];
            }
        };
    }
    
    public Iterator valueIterator() {
        return new SlotIterator() {
            Object readSlot(int slot) {
                return table[slot + 1];
            }
        };
    }
    
}
