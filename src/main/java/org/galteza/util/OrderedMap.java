/*
 * Stores key/value pairs in a chained hash table and also threads every entry onto a circular
 * doubly linked list through a sentinel header node, so iteration, toString, containsValue,
 * rehashing and serialization all follow insertion order. Lookups hash the key, mask it to a
 * bucket and walk that chain; inserts push onto the chain head and append to the list tail. Null
 * keys are stored under a private sentinel object, and values that are ExtValue instances are read
 * and written through their get/set methods. Structural changes bump modCount, which EntryIterator
 * checks.
 */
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
 * A Map which keeps its elements in insertion order.
 */
public class OrderedMap extends AbstractMap implements Cloneable, Serializable {
    private static final long serialVersionUID = -5048131218574281152L;
    /**
     * Stands in for a null key so hashing and equals always have an object; Node.getKey maps it
     * back to null.
     */
    private static final Object NULL_KEY = new Object();

    /**
     * Sentinel of the order list: header.after is the oldest entry, header.before the newest, and
     * an empty map has the header linked to itself.
     */
    private Node header;
    /**
     * Length is always a power of two, from initialize's rounding or resize's doubling, which lets
     * h & (length-1) pick the bucket.
     */
    private Node[] table;
    int size;
    private int threshold;
    /**
     * Counts inserts, removals and clears, but not value replacement on an existing key.
     */
    private int modCount;
    private Set entrySetView;

    public OrderedMap() {
        initialize(16);
    }

    public OrderedMap(Map map) {
        // Sizes the table so the copy fits under the 0.75 load factor, e.g. 12 entries gives
        // 12/0.75+1 = 17, which initialize rounds up to 32.
        initialize((int)(map.size() / 0.75f) + 1);
        putAll(map);
    }

    public OrderedMap(int initsize) {
        initialize(initsize);
    }

    private void initialize(int initsize) {
        header = new Node();
        header.after = header.before = header;
        int c = 1;
        while (c < initsize && c < (1 << 30)) c <<= 1;
        initsize = c;
        table = new Node[initsize];
        threshold = (int)(initsize * .75f);
    }

    public Object clone() {
        try {
            // super.clone shares header and table with this map, so both are replaced and refilled
            // through putAll; values are copied through getValue, so an ExtValue becomes its
            // current result.
            OrderedMap n = (OrderedMap)super.clone();
            n.modCount = n.size = 0;
            n.entrySetView = null;
            n.header = new Node();
            n.header.after = n.header.before = n.header;
            n.table = new Node[table.length];
            n.putAll(this);
            return n;
        } catch (CloneNotSupportedException e) {
            throw(new InternalError(e.toString())); // should never get here
        }    
    }

    /**
     * Spreads high bits of hashCode into the low bits, since the bucket index keeps only the low
     * bits.
     */
    private static final int hash(Object x) {
       int h = x.hashCode();
       h += ~(h << 9);
       h ^=  (h >>> 14);
       h +=  (h << 4);
       return h ^ (h >>> 10);
    }

    public Object get(Object key) {
        if (key == null)
            key = NULL_KEY;
        final int h = hash(key);
        final int index = h & (table.length-1);
        for (Node e = table[index] ; e != null ; e = e.next)
            if (e.hash == h && (key == e.key || e.key.equals(key)))
                return e.getValue();
        return null;
    }

    public boolean containsKey(Object key) {
        if (key == null)
            key = NULL_KEY;
        final int h = hash(key);
        final int index = h & (table.length-1);
        for (Node e = table[index] ; e != null ; e = e.next)
            if (e.hash == h && (key == e.key || e.key.equals(key)))
                return true;
        return false;
    }

    private Node getNode(Object key) {
        if (key == null)
            key = NULL_KEY;
        final int h = hash(key);
        final int index = h & (table.length-1);
        Node e = table[index];
        // Empty loop body: it stops on the matching node or runs off the chain, returning null.
        for ( ; e != null && (e.hash != h || !(key == e.key || e.key.equals(key))) ; e = e.next);
        return e;
    }

    public Object put(Object key, Object value) {
        if (key == null)
            key = NULL_KEY;
        final int h = hash(key);
        final int index = h & (table.length-1);
        for (Node e = table[index] ; e != null ; e = e.next)
            if (e.hash == h && (key == e.key || e.key.equals(key)))
                return e.setValue(value);
        modCount++;
        // The Node constructor both heads the bucket chain and links the node at the end of the
        // order list.
        final Node n = new Node(key, value, h, table[index]); 
        table[index] = n;
        // Tests the count before incrementing: with 16 buckets and threshold 12, the 13th insert
        // doubles the table to 32.
        if (size++ >= threshold)
            resize(2 * table.length);
        return null;
    }

    /**
     * Replace oldKey with newKey, keeping the position of oldKey in the ordering.
     * Returns the value previously held by oldKey, or null if it wasn't in the map.
     */
    public Object replaceKey(Object oldKey, Object newKey, Object value) {
        if (oldKey == newKey || (oldKey != null && oldKey.equals(newKey)))
            return put(newKey, value);
        // If oldKey is absent nothing is removed and newKey is not added.
        Node del = removeNode(oldKey);
        if (del != null) {
            if (newKey == null)
                newKey = NULL_KEY;
            final int h = hash(newKey);
            final int index = h & (table.length-1);
            Node n = table[index];
            for ( ; n != null && (n.hash != h || !(newKey == n.key || n.key.equals(newKey))) ; n = n.next);
            if (n == null) {
                modCount++;
                size++;
                // A brand new node is first appended at the tail of the order list and is moved
                // below.
                table[index] = n = new Node(newKey, value, h, table[index]); 
            } else
                n.setValue(value);

            // Move new Node in to the location of old

            n.before.after = n.after;
            n.after.before = n.before;
            // n is now unlinked and takes del's old neighbours, which already link to each other
            // past del. Where n was one of them, n's own outer neighbour is taken instead.
            n.after = del.after == n ? n.after : del.after;
            n.before = del.before == n ? n.before : del.before;
            n.after.before = n.before.after = n;
            // The removed node still holds its value, so the old value is read after unlinking.
            return del.getValue();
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
        // Buckets are emptied but the table keeps its length and threshold.
        for (int i = 0 ; i < table.length ; i++)
            table[i] = null;
        size = 0;
        header.after = header.before = header;
    }

    public boolean containsValue(Object value) {
        // Linear walk of the order list, comparing resolved values so ExtValue results are
        // matched.
        for (Node n = header.after ; n != header ; n = n.after)
            if (value == n.getValue() || (value != null && value.equals(n.getValue())))
                return true;
        return false;
    }

    public Object remove(Object key) {
        Node n = removeNode(key);
        return n == null ? null : n.getValue();
    }

    final Node removeNode(Object key) {
        Node r = null;
        if (key == null)
            key = NULL_KEY;
        final int h = hash(key);
        final int index = h & (table.length-1);
        Node n = table[index];
        // prev tracks the previous chain node so a middle node can be spliced out of its bucket.
        Node prev = null;
        while (n != null) {
            if (n.hash == h && (key == n.key || n.key.equals(key))) {
                n.before.after = n.after;
                n.after.before = n.before;
                if (prev != null)
                    prev.next = n.next;
                else
                    table[index] = n.next;
                modCount++;
                size--;
                r = n;
                break;
            }
            prev = n;
            n = n.next;
        }
        return r;
    }

    public void putAll(Map map) {
        int mapsize = map.size();
        if (mapsize == 0)
            return;
        // Pre-growth is tried only for a large incoming map; resize still returns early unless
        // this map's own size has reached the threshold, so otherwise growth happens in put.
        if (mapsize >= threshold) {
            int newCapacity = (mapsize/Math.max(threshold, 1)) + 1;	
            if (newCapacity > (1 << 30))
                newCapacity = (1 << 30);
            int current = table.length;
            while (current < newCapacity)
                current <<= 1;
            resize(current);
        }
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry)iter.next();
            put(e.getKey(), e.getValue());
        }
    }

    // Rehash into a table of newCapacity buckets, only once the threshold has been reached

    private final void resize(int newCapacity) {
        // Skips rehashing until the threshold is reached, and never shrinks the table.
        if (size < threshold || table.length > newCapacity)
            return;
        Node[] newTable = new Node[newCapacity];

        // Rebuilds chains from the order list instead of the old buckets, reusing each node's
        // cached hash so hashCode is not called again.
        for (Node i = header.after ; i != header ; i = i.after) {
            final int index = i.hash & (newCapacity-1);
            i.next = newTable[index];
            newTable[index] = i;
        }
        table = newTable;
        threshold = (int)(newCapacity * 0.75f);
    }

    public Set entrySet() {
        if (entrySetView == null) {
            // Created once and backed by this map, so removals through the view or its iterator
            // change the map.
            entrySetView = new AbstractSet() {
                public Iterator iterator() {
                    return new EntryIterator();
                }
                public boolean contains(Object o) {
                    if (!(o instanceof Map.Entry))
                        return false;
                    final Node n = getNode(((Map.Entry)o).getKey());
                    // Requires both key and value to match, so remove below deletes only an
                    // exactly matching pair.
                    return n != null && n.equals(o);
                }
                public int size() {
                    return size;
                }
                public boolean remove(Object o) {
                    if (!(o instanceof Map.Entry) || !contains(o))
                        return false;
                    return removeNode(((Map.Entry)o).getKey()) != null;
                }
                public void clear() {
                    OrderedMap.this.clear();
                }
            };
        }
        return entrySetView;
    }

    /**
     * Returns the string representation, as "{key=value key=value}"
     */
    public String toString() {
        // Entries are separated by single spaces, e.g. {a=1 b=2}.
        StringBuffer sb = new StringBuffer("{");
        for (Node n = header.after ; n != header ; n = n.after) {
            sb.append(n.toString());
            if (n.after != header)
                sb.append(" ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * A special value in the Map, which lets the value be extracted dynamically when it's
     * needed, but only requires storing the getter. Can be used in any OrderedMap.
     */
    public static abstract class ExtValue {
        /**
         * Called on every read of the entry, so the map never caches the result.
         */
        public abstract Object get();
        /**
         * By default the new value is ignored and the current result returned, so put on such a
         * key leaves the ExtValue in place.
         */
        public Object set(Object n) { return get(); }
    }

    /**
     * Inner, not static, because the constructor links into the enclosing map's header.
     */
    class Node implements Map.Entry {
        final Object key;
        Object value;
        final int hash;
        Node after, before;
        Node next;

        /**
         * Only the header uses this; it is never placed in the table.
         */
        Node() { // Starts the doubly linked list
            this.key = null;
            this.hash = 0;
        }

        Node(Object key, Object value, int hash, Node next) {
            this.key = key;
            this.value = value;
            this.hash = hash;
            this.next = next;
            // Links the node just before the header, which is the tail of the order list.
            this.after = header;
            this.before = header.before;
            before.after = this;
            after.before = this;
        }

        public Object getKey() {
            return key == NULL_KEY ? null : key;
        }

        public Object getValue() {
            // Resolves ExtValue, so hashCode, equals and toString all see the produced value.
            return value instanceof ExtValue ? ((ExtValue)value).get() : value;
        }

        public Object setValue(Object value) {
            Object oldValue = this.value;
            if (oldValue instanceof ExtValue) {
                return ((ExtValue)oldValue).set(value);
            } else {
                this.value = value;
                return oldValue;
            }
        }

        public int hashCode() {
            return
                (key==NULL_KEY ? 0 : key.hashCode()) ^
                (getValue()==null ? 0 : getValue().hashCode());
        }
    
        public boolean equals(Object o) {
            if (o==this) {
                return true;
            } else if (o==null || !(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry o2 = (Map.Entry)o;
            return
                (getKey()==null ? o2.getKey()==null : getKey().equals(o2.getKey())) &&
                (getValue()==null ? o2.getValue()==null : getValue().equals(o2.getValue()));
        }

        public String toString() {
            return new StringBuffer().append(getKey()).append("=").append(getValue()).toString();
        }
    }

    class EntryIterator implements Iterator {
        Node current, next;
        /**
         * Snapshot of modCount; any structural change not made through this iterator makes next
         * and remove throw.
         */
        int expectedModCount; 

        EntryIterator() {
            expectedModCount = modCount;
            current = null;
            next = header.after;
        }

        public boolean hasNext() {
            return next != header;
        }

        public Object next() {
            if (modCount != expectedModCount)
                throw(new ConcurrentModificationException());
            if (next == header)
                throw(new NoSuchElementException());
            current = next;   
            next = current.after;
            // Returns the live Node, so setValue on it writes into the map without changing
            // modCount.
            return current;
        }

        public void remove() {
            if (modCount != expectedModCount)
                throw(new ConcurrentModificationException());
            if (current == null)
                throw(new IllegalStateException());
            // next already points past current, so removal does not disturb the walk; resyncing
            // the count lets iteration continue.
            removeNode(current.getKey());
            expectedModCount = modCount;
            current = null;
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only these three ints and the key/value pairs are written; keys come out through getKey,
        // so the null sentinel is written as null.
        out.writeInt(table.length);
        out.writeInt(threshold);
        out.writeInt(size);
        for (Iterator iter = entrySet().iterator() ; iter.hasNext() ; ) {
            Map.Entry e = (Map.Entry)iter.next();
            out.writeObject(e.getKey());
            out.writeObject(e.getValue());
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // initialize rounds the stored length up to a power of two, and threshold is then taken
        // from the stream.
        initialize(in.readInt());
        threshold = in.readInt();
        int size = in.readInt();
        for (int i = 0 ; i < size ; i++)
            put(in.readObject(), in.readObject());
    }

}
