package org.galteza.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A specialized <code>Map</code> implementation optimised for long keys, performance and compactness.
 * At a glance it's a fairly normal <code>HashMap</code>, but with a few ultra-optimisations.
 * In particular, it offers a {@link #close close()} method that will render the SparseArray
 * immutable, and dump the key/value pairs in a compact array. After close is called, both
 * {@link #get get()} and {@link #containsKey containsKey()} are a binary search.
 * <p>
 * The name comes from the fact that, unlike <code>TIntObjectHashMap</code> for example, it accepts
 * any <code>long</code> key
 */
public final class SparseArray<V> implements Serializable, Cloneable {

    private transient Node2[] buckets;
    private float factor;
    private transient int size;
    private transient int modCount;
    private transient int threshold;
    private transient int mask;
    private transient long[] sortedKeys;
    private transient Object[] sortedValues;

    static final long serialVersionUID = -806555017536554509L;
    
    /**
     * Initialise an empty SparseArray with an initial capacity of <code>64</code>
     */
    public SparseArray() {
        this(64);
    }

    /**
     * Initialise an empty SparseArray with an initial capacity of <code>initialCapacity</code>
     */
    public SparseArray(int initialCapacity) {
        this(initialCapacity, .75d);
    }

    /**
     * Initialise an empty SparseArray with an initial capacity of <code>initialCapacity</code>
     * and the given load factor
     * @param initialCapacity the initial number of buckets
     * @param factor the load factor, the ratio of the number of keys to the number of buckets before resizing
     */
    public SparseArray(int initialCapacity, double factor) {
        initTable(initialCapacity, (float) factor);
    }

    /**
     * Create a clone of an existing SparseArray
     * @param src the SparseArray to copy keys/values from
     */
    public SparseArray(SparseArray<? extends V> src) {
        factor = src.factor;
        // Sizing by size / factor keeps the copy under its threshold: 100 entries at .75 ask for
        // 134, rounded up to 256 buckets with threshold 192, so putAll() never resizes.
        initTable((int) Math.ceil(src.size() / factor), factor);
        putAll(src);
    }
    
    /**
     * Add all the keys and values from the specified map to this 
     * @param map map to copy entries from
     */
    public void putAll(SparseArray<? extends V> map) {
        // Entries are added through the hashtable, so a closed map is reopened first.
        if (sortedKeys != null) {
            unpack();
        }
        for (Iterator<? extends V> i=map.iterator();i.next();) {
            put(i.getKey(), i.getValue());
        }
    }
    
    /**
     * Return the long's hashcode
     */
    private static final int hash(long k) {
        // The high bits of the key are folded into the low 32, so keys that differ only above bit
        // 31 still spread across buckets once masked.
        int h = (int) (k ^ ((int)(k >> 16)) ^ ((int)(k >> 48)));
        h = ~h + (h << 15);
        h ^= (h >> 11);
        h += (h << 3);
        return h;
    }

    /**
     * Initialize the internal hashtable.
     */
    private void initTable(int initialCapacity, float factor) {
        // Capacity is rounded up to a power of two so that hash & mask selects a bucket: 100 gives
        // 128 buckets, mask 127 and threshold 96 at a factor of .75. A capacity of 0 or less gives
        // a single bucket.
        int cap = 1;
        while (cap < initialCapacity) {
            cap= cap << 1;
        }
        this.buckets = new Node2[cap];
        this.factor = factor;
        this.mask = cap - 1;
        this.threshold = (int) (cap * factor);
        modCount = 0;
    }

    public int hashCode() {
        int h = 0;
        for (Iterator<V> i=iterator();i.next();) {
            long key = i.getKey();
            Object value = i.getValue();
            // XOR makes the result independent of iteration order, which differs between the
            // hashtable and the sorted arrays.
            h = h ^ hash(key) ^ value.hashCode();
        }
        return h;
    }
    
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Sizes must match, and every entry of o must then be found here with an equal value.
        if (o instanceof SparseArray && size() == ((SparseArray<?>)o).size()) {
            for (Iterator<?> i=((SparseArray<?>)o).iterator();i.next();) {
                long key = i.getKey();
                Object value = i.getValue();
                if (!value.equals(get(key))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the value that is associated with the passed key in the hashtable.
     */
    public V get(long key) {
        if (sortedKeys != null) {
            int pos = Arrays.binarySearch(sortedKeys, key);
            return (pos >= 0 ? (V)sortedValues[pos] : null);
        } else {
            int bucket = hash(key) & mask;
            Node2 current = buckets[bucket];
            while (current != null) {
                if (current.key == key) {
                    return (V)current.value;
                }
                current= current.next;
            }
            return null;
        }
    }

    /**
     * Returns <code>true</code> if there is a value associated with the passed key
     * in the hashtable.
     */
    public boolean containsKey(long key) {
        if (sortedKeys != null) {
            return Arrays.binarySearch(sortedKeys, key) >= 0;
        } else {
            int bucket = hash(key) & mask;
            Node2 current = buckets[bucket];
            while (current != null) {
                if (current.key == key) {
                    return true;
                }
                current= current.next;
            }
            return false;
        }
    }
    /**
     * Adds the specified (key, value) pair to this map.
     * <p>
     * Note that if <code>value</code> is <code>null</code> then
     * {@link #remove remove(key)} is called; null entries are not stored
     *
     * @param key the key with which the value should be associated.
     * @param value the value to add.
     * @return the value previously associated with key
     * @see #remove
     */
    public V put(long key, V value) {
        if (sortedKeys != null) {
            unpack();
        }
        // Null values are never stored, so a null from get() always means the key is absent, and
        // equals() and hashCode() can call methods on values without a null check.
        if (value == null) {
            return remove(key);
        }

        final int hcode = hash(key);
        final int bucket = hcode & mask;
        Node2 current = buckets[bucket];

        if (current == null) {
            modCount++;
            size++;
            buckets[bucket] = new Node2(key, value, hcode);
            return null;
        } else {
            while(true) {
                // Replacing a value changes neither size nor modCount, so iterators already open
                // stay usable.
                if (current.key == key) {
                    V ret = (V)current.value;
                    current.value = value;
                    return ret;
                } else if (current.next == null) {
                    modCount++;
                    size++;
                    current.next = new Node2(key, value, hcode);
                    if (size > threshold) {
                        resize();
                    }
                    return null;
                } else {
                    current= current.next;
                }
            }
        }
    }

    /**
     * Removes the value associated with the passed key from this map. Previous
     * contents are lost.
     */
    public V remove(long key) {
        if (sortedKeys != null) {
            unpack();
        }
        int bucket= hash(key) & mask;
        Node2 current = buckets[bucket];
        if (current != null) {
            if (current.key == key) {
                buckets[bucket] = current.next;
                size--;
                modCount++;
                return (V)current.value;
            }
            Node2 next = current.next;
            while (next != null) {
                if (next.key == key) {
                    current.next = next.next;
                    size--;
                    modCount++;
                    return (V)next.value;
                } else {
                    current= current.next;
                    next = current.next;
                }
            }
        }
        return null;
    }
    
    /**
     * Doubles the size of the hashtable. Called when the number of entries
     * exceeds the threshold set by the load factor.
     */
    private void resize() {
        Node2[] oldBuckets= buckets;
        int oldSize= oldBuckets.length;
        Node2[] newBuckets = new Node2[oldSize << 1];
        int mask = newBuckets.length - 1;

        for (int n= 0; n < oldSize; n++) {
            Node2 current = oldBuckets[n];
            if (current != null) {
                oldBuckets[n] = null;
                do {
                    Node2 next= current.next;
                    // Each node keeps its hash, so moving it needs only the wider mask rather than
                    // rehashing the key. Chains are relinked in reverse order.
                    int newBucket= current.hash & mask;
                    current.next= newBuckets[newBucket];
                    newBuckets[newBucket]= current;
                    current= next;
                } while (current != null);
            }
        }
        buckets = newBuckets;
        this.mask = mask;
        threshold = (int) (newBuckets.length * factor);
    }

    /**
     * Decompress out the sorted cache when a writing op is made
     */
    private void unpack() {
        // mask survives close(), so the table is rebuilt at its size before closing; size is
        // recounted as each entry is re-added.
        buckets = new Node2[mask + 1];
        int ns = size;
        size = 0;

        // Now regenerate the hashtable
        for (int i=0;i<ns;i++) {
            long key = sortedKeys[i];
            Object value = sortedValues[i];
            int hcode = hash(key);
            final int bucket = hcode & mask;
            Node2 current = buckets[bucket];

            if (current == null) {
                size++;
                buckets[bucket] = new Node2(key, value, hcode);
            } else {
                while(true) {
                    if (current.key == key) {
                        break;
                    } else if (current.next == null) {
                        size++;
                        current.next = new Node2(key, value, hcode);
                        if (size > threshold) {
                            resize();
                        }
                        break;
                    } else {
                        current= current.next;
                    }
                }
            }
        }
        sortedKeys = null;
        sortedValues = null;
        modCount++;
    }

    /**
     * Closing a SparseArray is fairly expensive, as is mutating the map afterwards, so performance-wise
     * it's only a win if you're not expecting more than one of {@link #get get()},
     * {@link #containsKey containsKey()} or {@link #toString toString()} to be called.
     */
    public void close() {
        if (sortedKeys == null) {
            long[] keys = keyArray();
            Arrays.sort(keys);
            sortedValues = new Object[size];
            for (int i=0;i<keys.length;i++) {
                // sortedKeys is assigned only after this loop, because get() switches to binary
                // search as soon as it is non-null.
                sortedValues[i] = get(keys[i]);
            }
            sortedKeys = keys;
            // Dropping the table frees its nodes; mask is kept, so clear() and unpack() can
            // recreate the table at the same size.
            buckets = null;
        }
    }

    /**
     * Return the number of keys currently in the map.
     */
    public int size() {
        return size;
    }

    /**
     * Returns true if there are no keys on the map
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Removes all entries from the map
     */
    public void clear() {
        // buckets is null after close(), so it is recreated at the same size from mask.
        if (buckets == null) {
            buckets = new Node2[mask + 1];
        } else {
            for (int i = 0; i <= mask; i++) {
                buckets[i] = null;
            }
        }
        sortedKeys = null;
        sortedValues = null;
        size = 0;
        modCount++;
    }

    /**
     * Returns an array of all the keys in the map
     */
    public long[] keyArray() {
        if (sortedKeys != null) {
            // Returned as a copy so callers cannot alter the sorted keys that get() searches.
            return (long[])sortedKeys.clone();
        }
        long[] ret = new long[size()];
        int n=0;
        for (Iterator<V> i=iterator();i.next();) {
            ret[n++] = i.getKey();
        }
        return ret;
    }

    /**
     * Returns a set of all the keys in the map
     */
    public Set<Long> keySet() {
        long[] keys = keyArray();
        Set<Long> set = new HashSet<Long>();
        for (int i=0;i<keys.length;i++) {
            set.add(keys[i]);
        }
        return set;
    }

    /**
     * Returns a space-separated key=value string of all the entries in the list.
     * the key/value pairs are sorted into ascending order.
     */
    public String toString() {
        long[] keys = keyArray();
        if (keys.length == 0) {
            return "{}";
        }
        Arrays.sort(keys);
        StringBuilder buf = new StringBuilder();
        for (int i=0;i<keys.length;i++) {
            buf.append(i==0?'{':' ');
            buf.append(keys[i]);
            buf.append('=');
            buf.append(get(keys[i]));
        }
        buf.append('}');
        return buf.toString();
    }

    /**
     * Returns a (cloned) SparseArray that contains all the same (key, value) pairs
     * as this SparseArray
     */
    @SuppressWarnings("unchecked")
    public Object clone() {
        return new SparseArray<V>(this);
    }

    /**
     * A <code>SparseArray</code> specialization of <code>java.util.Iterator</code>
     */
    public interface Iterator<V> {
        /**
         * Return the key for the current element in the iteration
         * @return the key for the current element in the iteration
         */
        public long getKey();
        /**
         * Return the value for the current element in the iteration
         * @return the value for the current element in the iteration
         */
        public V getValue();
        /**
         * Set the value for the current element in the iteration
         */
        public void setValue(V value);
        /**
         * Move this iterator to the next element. If there are no more elements,
         * return <code>false</code>
         */
        public boolean next();
        /**
         * Remove this element from the map. Not supported once the map has
         * been closed, in which case an Exception is thrown
         */
        public void remove();
    }

    /**
     * Returns an <code>Iterator</code> over the keys and values in this SparseArray
     */
    public Iterator<V> iterator() {
        // Iterators record modCount when created; a later put, remove or clear that adds or
        // removes entries makes next() and setValue() throw.
        if (sortedKeys != null) {
            return new ArrayIterator(modCount);
        } else {
            return new HashIterator(modCount);
        }
    }

    /**
     * Return a <code>Collection</code> over the values contained
     * in this SparseArray
     */
    public Collection<V> values() {
        if (sortedKeys != null) {
            // This list reads the sorted values directly; the wrapper only blocks changes made
            // through the list itself.
            return Collections.unmodifiableList(Arrays.asList((V[])sortedValues));            
        } else {
            List<V> list = new ArrayList<V>(size());
            for (Iterator<V> i=iterator();i.next();) {
                list.add(i.getValue());
            }
            return Collections.unmodifiableList(list);
        }
    }


    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // We are not guaranteed factor is the same, so output our current table length
        // in order to account for it
        out.writeInt(mask + 1);
        out.writeInt(size);

        long[] keys = keyArray();
        Arrays.sort(keys);

        long max = Long.MIN_VALUE;
        long min = Long.MAX_VALUE;
        int[] typeCount = new int[keys.length];
        int rangeSize = 0; // position of this key within the current run of consecutive keys
        int types = 0; // set of bits indicating which types are used

        for (int k=0;k<keys.length;k++) {
            if (keys[k] < min) {
                min = keys[k];
            }
            if (keys[k] > max) {
                max = keys[k];
            }
            // A run ends at a gap or after 255 keys (rangeSize 0 to 254), so its count always fits
            // in an unsigned byte and is never 0, which leaves 0 free as the end mark.
            if (k > 0 && rangeSize < 254 && keys[k] == keys[k-1]+1) {
                rangeSize ++;
            } else {
                rangeSize = 0;
            }
            // Each run's length is tallied at the index of its first key, so typeCount[k] is
            // nonzero only where a run starts. Keys 5,6,7,10 give typeCount[0]=3 and
            // typeCount[3]=1, written as count 3, key 5, three values, then count 1, key 10, one
            // value.
            typeCount[k - rangeSize]++;
            Object value = get(keys[k]);
            if (value.getClass() == String.class) {
                types = types | 0x01;
            } else if (value.getClass() == Integer.class) {
                types = types | 0x02;
            } else if (value.getClass() == Character.class) {
                types = types | 0x04;
            } else if (value.getClass().isArray() && value.getClass().getComponentType() == int.class && Array.getLength(value) < 255) {
                types = types | 0x08;
            } else {
                // Any other class, or a mix of classes, sets every bit so that none of the
                // single-type branches below match and every value goes through writeObject().
                types = 0xFF;
            }
        }

        final int keybytes;
        // The narrowest width that holds every key from min to max; 1 and 2 bytes are used only
        // when no key is negative.
        if (min >= 0 && max <= 0xFF) {
            keybytes = 1;
        } else if (min >= 0 && max <= 0xFFFF) {
            keybytes = 2;
        } else if ((int)min == min && (int)max == max) {
            keybytes = 4;
        } else {
            keybytes = 8;
        }

        out.writeByte(keybytes);               // Type of keys (1=byte,2=short,4=int,8=long)
        out.writeByte(types);                  // Set of types (bit 0x01=String, 0x02 int, 0x04 char, 0x08 int[]). Unless exactly one bit is set, values are written with writeObject()

        int k=0;
        while (k < keys.length) {
            final int count = typeCount[k];
            long k0 = keys[k];
            out.writeByte(count);              // Number of consecutive keys in this run
            switch(keybytes) {
                case 1: out.writeByte((int)k0); break;
                case 2: out.writeShort((int)k0); break;
                case 4: out.writeInt((int)k0); break;
                default: out.writeLong(k0);
            }
            for (int i=0;i<count;i++) {
                Object value = get(keys[k++]);
                if (types == 0x01) {
                    out.writeUTF((String)value);
                } else if (types == 0x02) {
                    out.writeInt(((Integer)value).intValue());
                } else if (types == 0x04) {
                    out.writeChar(((Character)value).charValue());
                } else if (types == 0x08) {
                    int[] array = (int[])value;
                    out.writeByte(array.length);
                    for (int a=0;a<array.length;a++) {
                        out.writeInt(array[a]);
                    }
                } else {
                    out.writeObject(value);
                }
            }
        }
        out.writeByte(0);     // End mark: no more keys
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int bucketcount = in.readInt();
        this.buckets = new Node2[bucketcount];
        this.mask = buckets.length - 1;
        // factor is a non-transient field restored by defaultReadObject() above, so the threshold
        // can only be computed after that call.
        this.threshold = (int) (buckets.length * factor);
        in.readInt();                                    // size, recounted by put()

        int keybytes = in.readUnsignedByte();
        int types = in.readUnsignedByte();               // Set of types used for the values
        int count = in.readUnsignedByte();
        while (count > 0) {
            long k0;
            switch(keybytes) {
                // Widths 1 and 2 are chosen only for keys that are not negative, so they are read
                // back unsigned.
                case 1: k0 = in.readUnsignedByte(); break;
                case 2: k0 = in.readUnsignedShort(); break;
                case 4: k0 = in.readInt(); break;
                default: k0 = in.readLong();
            }
            for (int i=0;i<count;i++) {
                final Object o;
                if (types == 0x01) {
                    o = in.readUTF();
                } else if (types == 0x02) {
                    o = in.readInt();
                } else if (types == 0x04) {
                    o = in.readChar();
                } else if (types == 0x08) {
                    int[] array = new int[in.readUnsignedByte()];
                    for (int a=0;a<array.length;a++) {
                        array[a] = in.readInt();
                    }
                    o = array;
                } else {
                    o = in.readObject();
                }
                // Keys of a run are rebuilt as start + offset, matching the consecutive keys
                // grouped by writeObject(). Entries are re-added with put(), so the map comes back
                // open rather than closed.
                put(k0+i, (V)o);
            }
            count = in.readUnsignedByte();
        }
    }

    /**
     * An iterator which iterates over the contents of the sorted arrays
     */
    final class ArrayIterator<E> implements Iterator<E> {
        private int index;
        private int expectedModCount;

        ArrayIterator(int expectedModCount) {
            this.expectedModCount = expectedModCount;
            index = -1;
        }

        public long getKey() {
            return sortedKeys[index];
        }
        public E getValue() {
            return (E)sortedValues[index];
        }
        public void setValue(E e) {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // Setting null removes the entry, which a closed map refuses.
            if (e == null) {
                remove();
            }
            sortedValues[index] = e;
        }
        public boolean next() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // Bounded by size, which cannot change while the map is closed. Index starts at -1, so
            // next() must be called before getKey().
            if (index < size - 1) {
                index++;           
                return true;
            } else {
                return false;
            }
        }
        public void remove() {
            throw new IllegalStateException("Closed");
        }
    }
    
    /**
     * An iterator which iterates over the contents of the hashtable
     */
    final class HashIterator<E> implements Iterator<E> {

        private Node2 current;
        private int bucketIndex;
        private int expectedModCount;

        HashIterator(int expectedModCount) {
            this.expectedModCount = expectedModCount;
            bucketIndex= -1;
        }

        public long getKey() {
            return (long)current.key;
        }
        public E getValue() {
            return (E)current.value;
        }
        public void setValue(E e) {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // Setting null removes the entry, which keeps null values out of the table.
            if (e == null) {
                remove();
                return;
            }
            current.value = e;
        }
        public boolean next() {
            if (modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (current != null) {
                current = current.next;
            }
            // Skips empty buckets; returns false once the last bucket, at index mask, has been
            // passed.
            while (current == null) {
                if (bucketIndex == mask) {
                    return false;
                } else {
                    current = buckets[++bucketIndex];
                }
            }
            return true;
        }
        public void remove() {
            int bucket = current.hash & mask;
            Node2 b = buckets[bucket];
            if (b == current) {
                buckets[bucket] = current.next;
            } else {
                while (b.next != current) {
                    b = b.next;
                }
                b.next = current.next;
            }
            size--;
        }
    }

    static private class Node2 { 
        
        final long key;
        Object value;
        Node2 next;
        final int hash;

        Node2(long key, Object value, int hashCode) {
            this.key = key;
            this.value = value;
            this.hash = hashCode;
        }

        public String toString() {
            StringBuilder buf = new StringBuilder(30);
            buf.append('[');
            buf.append(key);
            buf.append('=');
            buf.append(value);
            buf.append(" h=");
            buf.append(Integer.toHexString(hash));
            buf.append(" next=");
            buf.append(next);
            buf.append(']');
            return buf.toString();

        }
    }   

}
