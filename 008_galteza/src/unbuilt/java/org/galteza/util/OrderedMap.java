package org.galteza.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map which keeps its entries in insertion order, supports values that
 * are computed on access ({@link ExtValue}) and allows a key to be replaced
 * without changing its position in the order.
 */
public class OrderedMap extends AbstractMap implements Cloneable, Serializable {
    private static final long serialVersionUID = -5048131218574281152L;

    /** Used in place of a null key */
    private static final Object NULL_KEY = new Object();

    /**
     * Sentinel of a circular doubly linked list in insertion order: header.after is the first
     * entry, header.before the last, and an empty map has both pointing at header itself.
     */
    private LinkedEntry header;
    /**
     * Buckets are chosen with hash & (table.length - 1), so every bucket is reachable only when
     * the length is a power of two.
     */
    private LinkedEntry[] table;
    private int threshold;
    int size;
    /**
     * Bumped only when entries are added or removed, or on clear; changing the value of an
     * existing key leaves it unchanged, so open iterators keep working.
     */
    private int modCount;
    private Set entrySetCache;
    
    public OrderedMap() {
        initialize(16);
    }

    public OrderedMap(Map map) {
        initialize((int)(map.size() / 0.75f) + 1);
        putAll(map);
    }

    public OrderedMap(int initialCapacity) {
        initialize(initialCapacity);
    }

    /**
     * The capacity is rounded up to a power of two, e.g. 0 gives 1 and 109 gives 128. The threshold
     * is three quarters of it, e.g. 16 buckets give 12.
     */
    private void initialize(int capacity) { 
        header = new LinkedEntry();
        header.before = header.after = header;
        int c = 1;
        while (c < capacity && c < (1 << 30)) c <<= 1;
        capacity = c;
        table = new LinkedEntry[capacity];
        threshold = (int)(capacity * 0.75f);
    }

    public Object clone() {
        try {
            // super.clone() shares header and table with this map, so both are replaced before any
            // entry is added.
            OrderedMap clone = (OrderedMap)super.clone();
            clone.modCount = 0;
            clone.size = 0;
            clone.entrySetCache = null;
            clone.header = new LinkedEntry();
            clone.header.before = clone.header.after = clone.header;
            clone.table = new LinkedEntry[table.length];
            // Re-inserting in iteration order keeps the order; putAll stores getValue(), so an
            // ExtValue is copied as its current value.
            clone.putAll(this);
            return clone;
        }
        catch(CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
    
    /**
     * Mixes the high bits of hashCode() into the low bits, which are the only ones the bucket mask
     * uses. Keys are never null here because NULL_KEY stands in for null.
     */
    private static final int hash(Object x) {
        int h = x.hashCode();
        h += ~(h << 9);
        h ^=  (h >>> 14);
        h +=  (h << 4);
        h ^=  (h >>> 10);
        return h;
    }
    
    public Object get(Object key) {
        if (key == null) key = NULL_KEY;
        int h = hash(key);
        for (LinkedEntry e = table[h & (table.length-1)]; e != null; e = e.next) {
            // The cached hash is compared first so equals() runs only on likely matches. A null
            // result means either no entry or a null value; containsKey tells them apart.
            if (e.hash == h && (key == e.key || e.key.equals(key))) return e.getValue();
        }
        return null;
    }
    
    public boolean containsKey(Object key) {
        if (key == null) key = NULL_KEY;
        int h = hash(key);
        for (LinkedEntry e = table[h & (table.length-1)]; e != null; e = e.next) {
            if (e.hash == h && (key == e.key || e.key.equals(key))) return true;
        }
        return false;
    }

    /**
     * Returns the entry for key, or null if there is none.
     */
    private LinkedEntry findEntry(Object key) {
        if (key == null) key = NULL_KEY;
        int h = hash(key);
        LinkedEntry e = table[h & (table.length - 1)];
        while (e != null && (e.hash != h || (key != e.key && !e.key.equals(key)))) e = e.next;
        return e;
    }
    
    public Object put(Object key, Object value) {
        if (key == null) key = NULL_KEY;
        int h = hash(key);
        int index = h & (table.length - 1);
        LinkedEntry e = table[index];
        while (e != null) { 
            if (e.hash == h && (key == e.key || e.key.equals(key))) {
                // An existing key keeps its position and modCount is unchanged.
                return e.setValue(value);
            }
            e = e.next;
        }

        modCount++;
        // The LinkedEntry constructor also appends the new entry to the end of the iteration
        // order.
        table[index] = new LinkedEntry(key, value, h, table[index]);
        // Compares the size before the increment, e.g. with 16 buckets and threshold 12 the 13th
        // entry doubles the table to 32.
        if (size++ >= threshold) resize(2 * table.length);
        return null;
    }
    
    /** 
     * Replace a key in the map, keeping its position in the iteration order.
     * <p>
     * If <i>oldkey</i> and <i>newkey</i> are equal, this is the same as
     * <code>put(newkey, newval)</code>. Otherwise the entry for <i>oldkey</i> is
     * removed and the entry for <i>newkey</i> is moved into its position. If there
     * is no entry for <i>newkey</i>, one is created with the value <i>newval</i>;
     * an existing entry for <i>newkey</i> is given <i>newval</i>. If <i>oldkey</i> is
     * not in the map, the map is not changed.
     *
     * @return the previous value of <i>oldkey</i>, or null if it was not in the map.
     */
    public Object replaceKey(Object oldkey, Object newkey, Object newval) {
        // Equal keys need no move, so this is a plain put that keeps the position.
        if (oldkey == newkey || (oldkey != null && oldkey.equals(newkey))) {
            return put(newkey, newval);
        }
        // removeEntry leaves the removed entry's before and after links intact, and they mark the
        // slot the new entry moves into.
        LinkedEntry oe = removeEntry(oldkey);
        if (oe != null) {
            if (newkey == null) newkey = NULL_KEY;
            int h = hash(newkey);
            int index = h & (table.length - 1);
            LinkedEntry ne = table[index];
            while (ne != null && (ne.hash != h || (newkey != ne.key && !ne.key.equals(newkey))))  ne = ne.next;
            // A new entry is first appended at the end, then moved into place below.
            if (ne == null) {
                modCount++;
                size++;
                table[index] = ne = new LinkedEntry(newkey, newval, h, table[index]);
            } else
                ne.setValue(newval);
            // Unlink the entry from its current position, then splice it in between the old
            // entry's neighbours, or its own outer neighbour where it was one of them.
            ne.before.after = ne.after;
            ne.after.before = ne.before;
            ne.after = oe.after == ne ? ne.after : oe.after;
            ne.before = oe.before == ne ? ne.before : oe.before;
            ne.after.before = ne;
            ne.before.after = ne;
            return oe.getValue();
        }
        return null;
    }

    public int size() {
        return size;
    }
    
    public boolean isEmpty() {
        return size == 0;
    }
    
    public void clear() {
        modCount++;
        for (int i = 0; i < table.length; i++) table[i] = null;
        size = 0;
        // The table keeps its length; only the buckets and the order list are emptied.
        header.after = header.before = header;
    }
    
    public boolean containsValue(Object value) {
        for ( LinkedEntry e = header.after ; e != header; e = e.after) {
            // getValue() is called for every entry, so each ExtValue is computed during the scan.
            if (value == e.getValue() || (value != null && value.equals(e.getValue()))) return true;
        }
        return false;
    }
    
    public Object remove(Object key) {
        LinkedEntry e = removeEntry(key);
        return (e == null ? null : e.getValue());
    }
    
    /**
     * Unlinks the entry from both its bucket chain and the order list and returns it, or null if
     * the key is absent. Its own next, before and after fields are left as they were.
     */
    final LinkedEntry removeEntry(Object key) {
        if (key == null) key = NULL_KEY;
        int h = hash(key);
        int index = h & (table.length - 1);
        LinkedEntry e = table[index];
        LinkedEntry prev = null;
        while (e != null) {
            if (e.hash == h && (key == e.key || e.key.equals(key))) {
                e.before.after = e.after;
                e.after.before = e.before;
                if (prev != null) prev.next = e.next;
                else table[index] = e.next;
                modCount++;
                size--;
                break;
            }
            prev = e;
            e = e.next;
        }
        return e;
    }    

    public void putAll(Map m) {
        int numKeysToBeAdded = m.size();
        if (numKeysToBeAdded == 0) return;
        if (numKeysToBeAdded >= threshold) {
            int targetCapacity = numKeysToBeAdded / Math.max(threshold, 1) + 1;
            // Caps the target so doubling cannot overflow an int.
            if (targetCapacity > 1 << 30) targetCapacity = 1 << 30;
            int newCapacity = table.length;
            while (newCapacity < targetCapacity) newCapacity <<= 1;
            resize(newCapacity);
        }
        Iterator i = m.entrySet().iterator();
        while (i.hasNext()) { 
            Map.Entry me = (Map.Entry)i.next();
            // Each entry goes through put, so keys already present keep their position.
            put(me.getKey(), me.getValue());
        }
    }
  
    private final void resize(int newsize) {
        // Does nothing unless size has reached threshold and the table is not already larger than
        // requested.
        if (size < threshold || table.length > newsize) return;
        LinkedEntry[] newtable = new LinkedEntry[newsize];
        LinkedEntry e = header.after;
        // Rebuilds the bucket chains by walking the order list, using each entry's cached hash;
        // the order itself is not touched.
        while(e != header) {
            int index = e.hash & (newtable.length - 1);
            e.next = newtable[index];
            newtable[index] = e;
            e = e.after;
        }
        table = newtable;
        threshold = (int)(newsize * 0.75f);
    }
    
    public Set entrySet() {
        // No harm in creating duplicate cached values if two threads call this
        // method simultaneously.
        if (entrySetCache == null) entrySetCache = new AbstractSet() {
            public Iterator iterator() { return new EntryIterator(); }
            public int size() { return OrderedMap.this.size(); }
            // Compares against the stored entry, so an ExtValue is compared by its computed value.
            public boolean contains(Object o) {
                if (!(o instanceof Map.Entry)) return false;
                Map.Entry me = (Map.Entry)o;
                LinkedEntry e = findEntry(me.getKey());
                return e != null && e.equals(me);
            }
        };
        return entrySetCache;
    }

    public String toString() {
        StringBuffer out = new StringBuffer("{");
        for (LinkedEntry e = header.after; e != header; e = e.after) {
            out.append(e.toString());
            if (e.after != header) out.append(" ");
        }
        out.append("}");
        return out.toString();
    }
    
    /**
     * Writes the bucket count, threshold and size, then the key and value pairs in iteration
     * order. getKey() turns NULL_KEY back into null, and getValue() writes an ExtValue as its
     * current value.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(table.length);
        out.writeInt(threshold);
        out.writeInt(size);
        for (Iterator i = entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            out.writeObject(e.getKey());
            out.writeObject(e.getValue());
        }
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Fields are not restored by default serialization, so the header and table must be built
        // before put is called.
        initialize(in.readInt());
        threshold = in.readInt();
        // This local shadows the field, which put increments as entries are read back.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            put(in.readObject(), in.readObject());
        }
    }
     
    /**
     * Not static so that the constructor can reach header. next chains entries in a bucket, while
     * before and after hold the insertion order.
     */
    class LinkedEntry implements Map.Entry {
        final Object key;
        Object value;
        final int hash; 
        LinkedEntry next; 
        LinkedEntry after;
        LinkedEntry before; 

        LinkedEntry() {  // Used to create the list header
            key = null;
            hash = 0;
        }
    
        /**
         * Creating an entry appends it before header, at the end of the order.
         */
        LinkedEntry(Object key, Object value, int hash, LinkedEntry next) {
            this.key = key;
            this.value = value;
            this.hash = hash;
            this.next = next;
            after = header;
            before = header.before;
            after.before = this;
            before.after = this;
        }
        
        public Object getKey() {
            return (key == NULL_KEY ? null : key);
        }

        public Object getValue() {
            // An ExtValue is asked for its value on every call, so results can change between
            // calls.
            return (value instanceof ExtValue ? ((ExtValue)value).get() : value);
        }
    
        public Object setValue(Object newValue) {
            Object oldValue = value;
            if (oldValue instanceof ExtValue) {
                // The ExtValue object stays in the map and is only told the new value.
                return ((ExtValue)oldValue).set(newValue);
            }
            else {
                value = newValue;
                return oldValue;
            }
        }
        
        public int hashCode() {
            return (key == NULL_KEY ? 0 : key.hashCode()) ^ (getValue() == null ? 0 : getValue().hashCode());
        }
        
        public boolean equals(Object o) {
            if (o == this) return true; 
            if (o == null || !(o instanceof Map.Entry)) return false;
            Map.Entry e = (Map.Entry)o;
            return (getKey() == null ? e.getKey() == null : getKey().equals(e.getKey())) && 
                   (getValue() == null ? e.getValue() == null : getValue().equals(e.getValue()));
        }
        
        public String toString() {
            return ""+getKey()+"="+getValue();
        }
    }
    
    class EntryIterator implements Iterator {
        LinkedEntry next; 
        int expectedModCount;
        LinkedEntry lastReturned;

        EntryIterator() {
            expectedModCount = modCount;
            lastReturned = null;
            next = header.after;
        }
    
        public boolean hasNext() { return next != header; }
    
        public Object next() { 
            // Fails fast if entries were added or removed other than through this iterator.
            if (modCount != expectedModCount) throw new ConcurrentModificationException(); 
            if (next == header) throw new NoSuchElementException();
            lastReturned = next;
            next = lastReturned.after;
            // Returns the live entry, so its setValue writes through to the map.
            return lastReturned;
        }
    
        public void remove() {
            if (modCount != expectedModCount) throw new ConcurrentModificationException();
            if (lastReturned == null) throw new IllegalStateException();
            // next already points past the removed entry, so iteration continues normally.
            OrderedMap.this.removeEntry(lastReturned.getKey());
            // Resynchronized so that this iterator's own removal does not trigger
            // ConcurrentModificationException.
            expectedModCount = modCount; 
            lastReturned = null;
        }
    }

    /**
     * A value which, when stored in an {@link OrderedMap}, supplies the value
     * returned by <i>get</i> and <i>Map.Entry.getValue</i>, and is told when
     * the value of its entry is changed.
     */
    public static abstract class ExtValue {
        /**
         * Get the value the item currently represents.
         */
        public abstract Object get();
        /**
         * Change the value the item represents.
         * @return the old value. 
         */
        public Object set(Object val) {
            // The default ignores val, so put on an entry holding an ExtValue changes nothing
            // unless set is overridden.
            return get();
        }
    }
}
