package org.galteza.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>This class implements a part of the Java <code>Map</code> interface based on
 * the identity of a key rather than its <code>equals</code> method.</p>
 *<p>Once its <code>close()</code> method is called the map is marked as
 * Read-Only, and <code>put()</code> and <code>clear()</code> will throw an
 * <code>IllegalStateException</code>.</p>
 *<p>Keys and values are stored side by side in a single array, so it
 * uses 2 * capacity slots.</p>
 */
public class IdentityMap
{
    /**
     * Each key sits at an even index and its value at the next odd index. A null key slot is
     * empty. There is no removal, so probing can stop at the first empty slot.
     */
    private Object table[];
    private int size;
    private float loadFactor;
    private int modCount;
    private boolean closed;


    /**
     * Instantiate an IdentityMap with a default loadFactor of 0.75 and 
     * a default bucket capacity of 109.
     */
    public IdentityMap() {
        this(109, 0.75f);
    }

    /**
     * Instantiate an IdentityMap as an "offspring" of another IdentityMap,
     * copying the contents and behaviours 
     */
    public IdentityMap(IdentityMap orig) {
        // A shallow copy: keys and values are shared, and a closed map yields a closed copy.
        table = new Object[orig.table.length];
        System.arraycopy(orig.table,0,table,0,table.length);
        size = orig.size;
        loadFactor = orig.loadFactor;
        modCount = orig.modCount;
        closed = orig.closed;
    }
    
    /**
     * Create a new IdentityMap with <code>capacity</code> available buckets
     * and using the Load Factor <code>loadFactor</code>.
     * @param capacity the number of available buckets
     * @param loadFactor a number between 0 and 1, the degree of capacity utilisation.
     */
    public IdentityMap(int capacity, float loadFactor) {
        // The length is always even (capacity*2, then doubled by rehash), so n+1 is always in
        // range.
        table = new Object[capacity*2];
        size = 0;
        this.loadFactor = loadFactor;
    }
    
    public Object put(Object key, Object value) {
        if (closed) {
            throw new IllegalStateException("IdentityMap is closed");
        }
        // Counted even when an existing key's value is replaced, so any put invalidates open
        // iterators.
        modCount++;
        if (key==null) {
            throw new NullPointerException("No NULL keys allowed"); 
        }
        // Grows before inserting once the used slots exceed loadFactor of the table. With the
        // defaults (218 slots, 0.75), this rehashes when size reaches 82, since 164 > 163.5.
        if (size*2 > (table.length*loadFactor)) {
            rehash();
        }
        
        int hc = System.identityHashCode(key);
        
        hc = hc < 0 ? -hc : hc;
        // Clearing the low bit lands n on a key slot: hc 7 gives slot 6. Probing then steps by 2
        // and wraps.
        int n = (hc % table.length) & ~1;
        while (true) {
            if (table[n]==null) {
                table[n] = key;
                table[n+1] = value;
                size++;
                return null;
            } else if (table[n]==key) {
                Object val = table[n+1];
                table[n+1] = value;
                return val;
            }
            n = (n+2) % table.length ;
        }
    }

    /**
     * A null key gives null here, where containsKey throws. A stored null value also gives null.
     */
    public Object get(Object key) { 
        if (key==null) {
            return null;
        }    
        int hc = System.identityHashCode(key);
        hc = hc < 0 ? -hc : hc;
        
        int n = (hc % table.length) & ~1;
        while (true) {
            if (table[n]==key) {
                return table[n+1];
            } else if (table[n]==null) {
                return null;
            } else {
                n = (n+2) % table.length ;
            }
        }
    }

    public boolean containsKey(Object key) {
        if (key==null) {
            throw new NullPointerException("No NULL keys allowed"); 
        }
        int hc = System.identityHashCode(key);
        hc = hc < 0 ? -hc : hc;
        
        int n = (hc % table.length) & ~1;
        while (true) {
            if (table[n]==key) {
                return true;
            } else if (table[n]==null) {
                return false;
            }
            n = (n+2) % table.length ;
        }
    }

    public void clear() {
        if (closed) {
            throw new IllegalStateException("IdentityMap is closed");
        }
        modCount++;
        for (int i=0;i<table.length;i++) {
            table[i] = null;
        }
        size = 0;
    }

    public int size() {
        return size;
    }
    
    /**
     * size is reset because every pair is counted again by put. The doubled table keeps put from
     * rehashing again.
     */
    private void rehash() {
        Object oldtable[] = table;
        table = new Object[oldtable.length * 2];
        size = 0;
        for (int i=0;i<oldtable.length;i+=2) {
            if (oldtable[i]!=null) {
                put(oldtable[i],oldtable[i+1]);
            }
        }
    }

    /**
     * Return a Non-Modifiable iterator of the Map's keys.
     * Any attempt to modify the backing Map during iteration
     * will cause a ConcurrentModificationException to be thrown.
     */
    public Iterator keyIterator() {
        return new BaseIterator() {
            Object elementAt(int index) {
                return table[index];
            }
        };
    }

    /**
     * Return a Non-Modifiable iterator of the Map's values.
     * Any attempt to modify the backing Map during iteration
     * will cause a ConcurrentModificationException to be thrown.
     */
    public Iterator valueIterator() {
        return new BaseIterator() {
            Object elementAt(int index) {
                return table[index+1];
            }
        };
    }
    
    public void close() {
        closed=true;
    }
    
    /**
     * Walks only occupied key slots and checks modCount on each next().
     */
    private abstract class BaseIterator implements Iterator
    {
        private int index,expectedModCount;
    
        BaseIterator() {
            this.expectedModCount = modCount;
            this.index = 0;
            while (index<table.length && table[index]==null) {
                index+=2;
            }
        }
        
        public boolean hasNext() {
            return (index<table.length);
        }
        
        public Object next() {
            // index is always even and the length is even, so an exhausted iterator sits exactly
            // at table.length.
            if (index==table.length) {
                throw new NoSuchElementException();
            }
            if (modCount!=expectedModCount) {
                throw new ConcurrentModificationException();
            }
            Object obj = elementAt(index);
            index+=2;
            while (index<table.length && table[index]==null) {
                index+=2;
            }
            return obj;
        }
        
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
        abstract Object elementAt(int index);
    }
    
}
