/*
 * Keeps key/value pairs in one array of MapEntry objects in insertion order, and every lookup, put
 * and remove does a linear scan with equals(). A null key is stored as the private NULL_KEY
 * sentinel and turned back into null only by MapEntry.getKey(). put appends to the end of the
 * array and grows it by half when it is full. remove and the entry-set view shift later entries
 * down, so the order stays gap-free. modCount is bumped by appends and removals, and
 * EntryIterator.next() checks it to detect changes made during iteration.
 */
package org.galteza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An ordered <code>Map</code> implementation intended as a memory-efficient
 * replacement for <code>LinkedHashMap</code> in situations where using null
 * keys is unlikely and where the number of entries in the Map will be small,
 * but where insert speed is not a consideration. This class is generally only
 * useful if it knows the number of entries that will be entered into it in advance.
 */
public final class TinyOrderedMap extends AbstractMap implements Cloneable
{
    /**
     * Create a new TinyOrderedMap containing the supplied entries
     */
    public TinyOrderedMap(Map map) {
        // A null or empty source map gets the default capacity of 8; otherwise the array is sized
        // exactly to the source, so putAll fills it without growing.
        if (map == null || map.size() == 0)
            entries = new MapEntry[8];
        else {
            entries = new MapEntry[map.size()];
            putAll(map);
        }
    }

    /**
     * A size of 0 is allowed, because the first put grows the array to 4.
     */
    public TinyOrderedMap(int size) {
        entries = new MapEntry[size];
    }
    
    public TinyOrderedMap() {
        this(8);
    }

    public Object clone() {
        try {
            TinyOrderedMap map = (TinyOrderedMap)super.clone();
            // super.clone() leaves the copy sharing the original's array and view, so the copy
            // gets a fresh array of the same length, zeroed counters and no cached view, and is
            // then refilled with new MapEntry objects through put.
            map.entries = new MapEntry[entries.length];
            map.modCount = 0;
            map.size = 0;
            map.entrySetView = null;
            map.putAll(this);
            return map;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean containsKey(Object key) {
        // Null keys are looked up as NULL_KEY, the same object put stores in their place; NULL_KEY
        // keeps Object.equals, so it matches only itself.
        if (key == null) {
            key = NULL_KEY;
        }
        for (int i=0;i<size;i++) {
            if (key.equals(entries[i].key)) {
                return true;
            }
        }
        return false;
    }

    public Object get(Object key) {
        if (key == null) {
            key = NULL_KEY;
        }
        for (int i=0;i<size;i++) {
            if (key.equals(entries[i].key)) {
                return entries[i].value;
            }
        }
        // A null result means either an absent key or a key mapped to null, and containsKey tells
        // the two apart.
        return null;
    }

    public int size() {
        return size;
    }

    public Object put(Object key, Object value) {
        if (key == null) {
            key = NULL_KEY;
        }
        // An existing key keeps its position and only its value changes, so putting it again never
        // moves it to the end and does not bump modCount.
        for (int i=0;i<size;i++) {
            if (key.equals(entries[i].key)) {
                Object oldValue = entries[i].value;
                entries[i].value = value;
                return oldValue;
            }
        }
        if (size == entries.length) {
            // Growth adds half the current size, with a floor of 4: a full array of 8 grows to 12,
            // and one of 0 or 1 grows to 4.
            int newsize = size + (size >> 1);
            if (newsize < 4)
                newsize = 4;
            MapEntry[] newentries = new MapEntry[newsize];
            System.arraycopy(entries,0,newentries,0,size);
            entries = newentries;
        }
        modCount++;
        entries[size++] = new MapEntry(key, value);
        return null;
    }

    public String toString() {
        if (size == 0) {
            return "{}";
        }
        StringBuffer buf = new StringBuffer();
        for (int i=0;i<size;i++) {
            // Each entry is appended with a leading space, and substring(1) drops the first one,
            // so two entries print as {[a=1] [b=2]}.
            buf.append(" " + entries[i]);
        }
        return "{" + buf.toString().substring(1) + "}";
    }

    public Object remove(Object key) {
        if (key == null) {
            key = NULL_KEY;
        }
        for (int i=0;i<size;i++) {
            if (key.equals(entries[i].key)) {
                modCount++;
                Object ret = entries[i].value;
                size--;
                if (i == size)
                    ;
                else {
                    // Shifting the tail down by one keeps insertion order, and nulling the old
                    // last slot drops the array's reference to the removed entry.
                    System.arraycopy(entries,i+1,entries,i,size-i);
                }
                entries[size] = null;
                return ret;
            }
        }
        return null;
    }

    public Set entrySet() {
        // The view is created once and cached; it reads the map's fields directly, so it always
        // shows the current contents.
        if (entrySetView == null) {
            entrySetView = new AbstractSet() {
                public int size() {
                    return size;
                }
                public Iterator iterator() {
                    return new EntryIterator();
                }
                public boolean contains(Object o) {
                    for (int i=0;i<size;i++) {
                        // Membership is checked by identity, so only MapEntry objects taken from
                        // this map match, and an equal Map.Entry from elsewhere does not.
                        if (entries[i] == o) {
                            return true;
                        }
                    }
                    return false;
                }
                public boolean remove(Object o) {
                    for (int i=0;i<size;i++) {
                        if (entries[i] == o) {
                            modCount++;
                            size--;
                            if (i == size)
                                ;
                            else {
                                System.arraycopy(entries,i+1,entries,i,size-i);
                            }
                            entries[size] = null;
                            return true;
                        }
                    }
                    return false;
                }
                public void clear() {
                    modCount++;
                    for (int i=0;i<size;i++) {
                        entries[i] = null;
                    }
                    size = 0;
                }
            };
        }
        return entrySetView;
    }
    
    /**
     * Stands in for a null key; its hashCode of 0 makes MapEntry.hashCode() give a null key the
     * hash of 0 that Map.Entry expects.
     */
    private static final Object NULL_KEY = new Object() {
                public String toString() {
                    return "null";
                }
                public int hashCode() {
                    return 0;
                }
            };

    private Set entrySetView;
    private MapEntry[] entries;
    private short size;
    private short modCount;
    
    private class EntryIterator implements Iterator
    {
        private short index, expectedModCount;
        EntryIterator() {
            expectedModCount = modCount;
            index = 0;
        }
        public boolean hasNext() {
            return index != size;
        }
        public Object next() {
            // Throws if an append or removal that bumps modCount has happened since this iterator
            // was created.
            if (expectedModCount != modCount)
                throw new ConcurrentModificationException();
            return entries[index++];
        }
        public void remove() {
            // Steps index back, so the element that shifts into the removed slot is the one
            // returned by the next call to next().
            size--;
            index--;
            if (size == index)
                ;
            else {
                System.arraycopy(entries,index+1,entries,index,size-index);
            }
            entries[size] = null;
        }
    }

    private final static class MapEntry implements Map.Entry
    {
        MapEntry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }
        
        private final Object key;
        private Object value;
        
        public Object getKey() {
            // Turns the sentinel back into null, so callers see the key they put.
            return (key == NULL_KEY) ? null : key;
        }
        
        public Object getValue() {
            return value;
        }
        
        public Object setValue(Object value) {
            Object old = this.value;
            this.value = value;
            return old;
        }

        public int hashCode() {
            return key.hashCode() ^ (value == null ? 0 : value.hashCode());
        }
        
        public boolean equals(Object o) {
            if (o == this)
                return true;
            else if (o == null || !(o instanceof Map.Entry))
                return false;
            Map.Entry e = (Map.Entry)o;
            // The sentinel matches only a null key, and everything else is compared with equals,
            // so a MapEntry can equal a Map.Entry from another map.
            return (key == NULL_KEY ? e.getKey() == null : key.equals(e.getKey())) && (value == null ? e.getValue() == null : value.equals(e.getValue()));
        }
        public String toString() {
            return "[" + key + "=" + value + "]";
        }
    }
}
