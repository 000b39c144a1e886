package org.galteza.util;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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
 * An object map with <tt>long</tt> keys and object values. This class provides a subset of
 * the <tt>Map</tt> interface, with support for <tt>long</tt> keys instead of <tt>Object</tt>
 * (to avoid boxing / unboxing when hitting the map), and an additional {@link #close()} method
 * which converts the map into a compact, sorted structure.
 * <p>
 * This class also uses a custom {@link Iterator}
 * interface, which has no <tt>hasNext()</tt> method. Instead, you must call
 * <tt>next</tt> to advance the iterator (which will return true if there
 * was another item to move to).
 * <p>
 * Once {@link #close()} has been called, lookups are done by a binary search
 * over a sorted array of keys. Any later modification expands the structure again.
 * <p>
 * This class is not thread safe.
 */
public final class SparseArray<V>
                implements java.io.Serializable, Cloneable
{
    private transient Entry[] buckets;
    private float factor;
    private transient int count, modCount, threshold, mask;
    /**
     * When packedKeys is non-null the map is closed: buckets is null, packedKeys is sorted and
     * packedValues is parallel to it.
     */
    private transient long[] packedKeys;
    private transient Object[] packedValues;
    static final long serialVersionUID = -806555017536554509L;

    /**
     * Construct a new SparseArray with some defaults
     * (factor=0.75, initialSize=64)
     */
    public SparseArray() {
        this(64);
    }

    /**
     * Construct a new SparseArray with a factor of 0.75 and
     * a specific initial bucket count.
     */
    public SparseArray(int initialSize) {
        this(initialSize,0.75);
    }
    
    /**
     * Construct a new SparseArray with a specific factor and initialSize
     */
    public SparseArray(int initialSize,double factor) {
        init(initialSize,(float)factor);
    }
    
    private void init(int size,float factor) {
        // The size is rounded up to a power of two so that hash&mask picks a bucket. 100 becomes
        // 128, with mask 127 and threshold 96. A size of 0 or less gives a single bucket.
        int i=1;    // Sizes must be a power of two
        while (i<size)
            i=i<<1;
        buckets = new Entry[i];
        this.factor = factor;
        mask=i-1;
        threshold = (int)(i * factor);
        modCount=0;
    }
            

    /**
     * Create a new SparseArray with the same content as the specified one.
     * The original is unaffected by modifications to the new instance.
     */
    public SparseArray(SparseArray<? extends V> org) {
        factor = org.factor;
        // An org of 48 entries with factor 0.75 gets 64 buckets and threshold 48, so copying it
        // never triggers a resize.
        init((int)Math.ceil(org.size()/factor),factor);
        putAll(org);
    }

    /**
     * Returns the hashcode for the Map. This is built from the XOR of the hashcode
     * of each key/value pair assigned to it.
     */
    public int hashCode() {
        int hash=0;
        Iterator iterator = iterator();
        while (iterator.next()) {
            long key = iterator.getKey();
            V o = (V)iterator.getValue();
            // XOR does not depend on order, so equal maps give the same hash whether bucket order
            // differs or one of them is closed.
            hash = hash ^ hash(key) ^ o.hashCode();
        }
        return hash;
    }

    /**
     * Returns whether two maps are the same, ie whether they have the same size
     * and each key in the other map is assigned an equal value in this one.
     */
    public boolean equals(Object o) {
        if (o==this)
            return true;
        if (!(o instanceof SparseArray) || size()!=((SparseArray)o).size())
            return false;
        Iterator iterator = ((SparseArray)o).iterator();
        while (iterator.next()) {
            long key = iterator.getKey();
            Object v1 = iterator.getValue();
            Object v2 = get(key);
            // v1 is never null, because put and setValue remove instead of storing null.
            if (!v1.equals(v2))
                return false;
        }
        return true;
    }

    /**
     * Put all key/value pairs in the given SparseArray into this one. 
     * If this happens to be compact already, it is automatically decompacted.
     *
     * @param map SparseArray to copy entries from
     */
    public void putAll(SparseArray<? extends V> map) {
        if (packedKeys!=null)
            unpack();
        Iterator iterator = map.iterator();
        while (iterator.next())
            put(iterator.getKey(),(V)iterator.getValue());
    }

    /**
     * Folds the upper key bits into the low bits, which are the only ones the bucket mask keeps.
     */
    private static final int hash(long key) { 
        int h = (int)(key ^ (int)(key >> 16) ^ (int)(key >> 48));
        h = ~h + (h << 15);
        h ^= (h >> 11);
        return h + (h << 3);
    }
    

    /**
     * Retrieve the value assigned to the specified key.
     *
     * @param key key to retrieve
     */
    public V get(long key) {
        if (packedKeys!=null) {
            int i = Arrays.binarySearch(packedKeys,key);
            return (i>=0)?(V)packedValues[i]:null;
        }
        else {
            int m = hash(key)&mask;
            Entry e = buckets[m];
            while (e!=null) {
                if (e.key==key)
                    return (V)e.value;
                e=e.next;
            }
            return null;
        }
    }
    
    /**
     * Return true if the specified key is assigned an object.
     *
     * @return true if key is assigned to an object.
     */
    public boolean containsKey(long key) {
        if (packedKeys!=null) {
            return Arrays.binarySearch(packedKeys,key)>=0;
        }
        else {
            int m = hash(key)&mask;
            Entry e = buckets[m];
            while (e!=null) {
                if (e.key==key)
                    return true;
                e=e.next;
            }
            return false;
        }
    }

    /**
     * Set the value assigned to the specified key.
     *
     * @param key long to assign value to
     * @param value Object to assign to key
     * @return the previous object assigned to the key, or null
     */
    public V put(long key,V value) {
        if (packedKeys!=null)
            unpack();
        // Null is never stored. Putting null removes the key.
        if (value==null) {
            return remove(key);
        }
        int hashCode = hash(key);
        int q = hashCode&mask;
        Entry e = buckets[q];
        if (e==null) {
            modCount++;
            count++;
            buckets[q] = new Entry(key,value,hashCode);
            return null;
        }
        while (e.key!=key) {
            if (e.next==null) {
                modCount++;
                count++;
                e.next = new Entry(key,value,hashCode);
                // Only an insert into an occupied bucket checks the threshold. Filling an empty
                // bucket can leave count above threshold until the next chained insert.
                if (count>threshold) {
                    resize();
                }
                return null;
            }
            e=e.next;
        }
        V oldvalue = (V) e.value;
        e.value = value;
        return oldvalue;
    }

    /**
     * Remove an entry from the array and return the object
     * assigned to it, or null if the key is not assigned.
     *
     * @param key the key to remove
     * @return the object assigned to the key (or null)
     */
    public V remove(long key) {
        if (packedKeys!=null)
            unpack();
        int q = hash(key)&mask;
        Entry e = buckets[q];
        if (e!=null) {
            if (e.key==key) {
                buckets[q]=e.next;
                count--;
                modCount++;
                return (V)e.value;
            }
            Entry prev = e;
            e = e.next;
            while (e!=null) {
                if (e.key==key) {
                    prev.next = e.next;
                    count--;
                    modCount++;
                    return (V)e.value;
                }
                prev = e;
                e = e.next;
            }
        }
        return null;
    }

    private void resize() {
        // Double bucket count and rehash
        Entry[] newbuckets = buckets;
        int newbucketcount = newbuckets.length;
        Entry[] oldbuckets = new Entry[newbucketcount<<1];
        int newmask = oldbuckets.length-1;
    
        for (int i=0;i<newbucketcount;i++) {
            Entry e = newbuckets[i];
            if (e!=null) {
                newbuckets[i]=null;
                do {
                    Entry next = e.next;
                    // The stored hash is reused, so keys are not hashed again. Each chain is
                    // rebuilt in reverse order.
                    int q = e.hash&newmask;
                    e.next = oldbuckets[q];
                    oldbuckets[q]=e;
                    e = next;
                } while (e!=null);
            }
        }
    
        buckets = oldbuckets;
        mask = newmask;
        threshold=(int)(oldbuckets.length*factor);
    }

    private void unpack() {
        // The packed keys are unique, so the key-match loop below only walks to the end of a chain
        // and then appends. count is rebuilt from 0 as entries go back in.
        buckets = new Entry[mask+1];
        int l = count;
        count = 0;
        for (int i=0;i<l;i++) {
            long key = packedKeys[i];
            Object value = packedValues[i];
            int hashCode = hash(key);
            int q = hashCode&mask;
            Entry e = buckets[q];
            if (e==null) {
                count++;
                buckets[q] = new Entry(key,value,hashCode);
            }
            else {
                while (e.key!=key) {
                    if (e.next==null) {
                        count++;
                        e.next = new Entry(key,value,hashCode);
                        if (count>threshold) {
                            resize();
                        }
                        break;
                    }
                    else {
                        e=e.next;
                    }
                }
            }
        }
        packedKeys = null;
        packedValues = null;
        modCount++;
    }
    

    /**
     * Compact the SparseArray as much as we can. The keys are stored in a sorted
     * array, and any later modification expands the structure again.
     */
    public void close() {
        // keyArray and get must run while packedKeys is still null so they use the buckets.
        // packedKeys is assigned only after the loop, so get never binary-searches a half-filled
        // array.
        if (packedKeys==null) {
            long[] k = keyArray();
            Arrays.sort(k);
            Object[] v = new Object[count];
            for (int i=0;i<k.length;i++) {
                v[i] = get(k[i]);
            }
            packedKeys = k;
            packedValues = v;
            // mask is kept, so unpack can rebuild a table of the same size.
            buckets = null;
        }
    }
        
    /**
     * Return the number of key/value pairs in the structure
     */
    public int size() {
        return count;
    }

    /**
     * Return true if this SparseArray is empty
     */
    public boolean isEmpty() {
        return count==0;
    }
    
    /**
     * Reset the SparseArray to have no entries.
     * Does not close.
     */
    public void clear() {
        // After close the buckets are null, so a table of the previous size is recreated.
        if (buckets==null)
            buckets = new Entry[mask+1];
        for (int i=0;i<=mask;i++)       // GC of the old nodes
            buckets[i] = null;
        packedKeys = null;
        packedValues = null;
        count=0;
        modCount++;
    }
    
    /**
     * Return an array of all the keys in the SparseArray
     * in no specified order. Writing to the array is safe.
     */
    public long[] keyArray() {
        if (packedKeys!=null) {
            // The copy lets callers write to the result without affecting the closed map. This
            // copy is sorted, but the bucket path below returns keys in bucket order.
            return packedKeys.clone();
        }
        else {
            long[] ka = new long[size()];
            int i=0;
            Iterator iterator = iterator();
            while (iterator.next()) {
                ka[i++]=iterator.getKey();
            }
            return ka;
        }
    }
    
    /**
     * Return a set of all the keys in the SparseArray.
     */
    public Set<Long> keySet() {
        long[] keys = keyArray();
        Set<Long> set = new HashSet<Long>();
        for (int i=0;i<keys.length;i++)
            set.add(keys[i]);
        return set;
    }
    
    /**
     * Return a String representation of the Array,
     * suitable only for debugging. Do not rely on
     * the format staying the same in future versions.
     */
    public String toString() {
        long ka[] = keyArray();
        if (ka.length==0)
            return "{}";

        // Sorting makes the output independent of bucket layout.
        Arrays.sort(ka);
    
        StringBuilder sb = new StringBuilder();
        for (int i=0;i<ka.length;i++) {
            sb.append((i==0)?'{':' ');
            sb.append(ka[i]);
            sb.append('=');
            sb.append(get(ka[i]));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Return a shallow copy of this SparseArray
     */
   public Object clone() {
       return new SparseArray<V>(this);
   }
   
   /**
    * Return an Iterator object over all the keys and values
    * in the SparseArray.
    */
    public Iterator<V> iterator() {
        // The implementation is chosen by the state at creation, and it captures modCount to
        // detect later changes.
        return packedKeys!=null ? new PackedIterator<V>(modCount) : new BucketIterator<V>(modCount);
    }

    /**
     * Return a read-only collection representing all the values
     * in the SparseArray.
     */
    public Collection<V> values() {
        if (packedKeys!=null) {
            // Arrays.asList is backed by packedValues, so a value set through a PackedIterator
            // shows in this list.
            return Collections.unmodifiableList(Arrays.asList((V[])packedValues));
        }
        else {
            List<V> l = new ArrayList<V>(size());
            Iterator iterator = iterator();
            while (iterator.next())
                l.add((V)iterator.getValue());
            return Collections.unmodifiableList(l);
        }
    }

    private void writeObject(ObjectOutputStream oos) throws java.io.IOException {
        oos.defaultWriteObject();
        oos.writeInt(mask+1);
        oos.writeInt(count);

        long[] k = keyArray();
        Arrays.sort(k);
        long max=Long.MIN_VALUE;
        long min=Long.MAX_VALUE;
        int len=1;
        // lens[n] is the length of the run of consecutive keys starting at index n
        int[] lens = new int[k.length];
        int flags=0;
        for (int i=0;i<k.length;i++) {
            if (k[i]<min)
                min=k[i];
            if (k[i]>max)
                max=k[i];
            // A run grows only while each key is one more than the previous and it has fewer than
            // 255 entries, so every run length fits in one unsigned byte and is never 0. Keys
            // 5,6,7,10 give lens[0]=3 and lens[3]=1.
            if (len<254 && i>0 && k[i]==k[i-1]+1) {
                len++;
            }
            else
                len=0;
            lens[i-len]++;
            Object o = get(k[i]);
            // Each value type sets its own bit and any other type sets 255. The compact per-value
            // encodings below are used only when flags is exactly one bit, meaning every value has
            // that type. Mixed types such as String plus Integer give 3 and fall back to
            // writeObject.
            if (o.getClass()==String.class)
                flags|=0x01;
            else if (o.getClass()==Integer.class)
                flags|=0x02;
            else if (o.getClass()==Character.class)
                flags|=0x04;
            else if (o.getClass().isArray() && o.getClass().getComponentType()==Integer.TYPE && Array.getLength(o)<255)
                flags|=0x08;
            else {
                flags=255;
            }
        }
        // The 1- and 2-byte key widths need min>=0 because readObject reads them back with
        // readUnsignedByte and readUnsignedShort.
        int bytes = min>=0 && max<=255 ? 1 : min>=0 && max<=65535 ? 2 : (int)min==min && (int)max==max ? 4 : 8;
        oos.writeByte(bytes);
        oos.writeByte(flags);
        // Each run is written as its length, its first key and then its values
        int i=0;
        while (i<k.length) {
            int l = lens[i];
            long off = k[i];
            oos.writeByte(l);
            switch (bytes) {
                case 1: oos.writeByte((int)off); break;
                case 2: oos.writeShort((int)off); break;
                case 4: oos.writeInt((int)off); break;
                default: oos.writeLong(off); break;

            }
            while (l-->0) {
                Object o = get(k[i++]);
                if (flags==1) // String
                    oos.writeUTF((String)o);
                else if (flags==2) // Integer
                    oos.writeInt(((Integer)o).intValue());
                else if (flags==4) // Character
                    oos.writeChar(((Character)o).charValue());
                else if (flags==8) { // int[]
                    int[] ia = (int[])o;
                    oos.writeByte(ia.length);
                    for (int j=0;j<ia.length;j++)
                        oos.writeInt(ia[j]);
                }
                else
                    oos.writeObject(o);
            }
        }
        // A zero run length ends the stream. readObject stops on it, and an empty map writes only
        // this terminator after the width and flags.
        oos.writeByte(0);
    }

    private void readObject(ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException {
        ois.defaultReadObject();
        int bc = ois.readInt();
        buckets = new Entry[bc];
        mask = bc-1;
        // factor is not transient, so defaultReadObject must run first for it to be restored
        // before the threshold is computed. bc is a power of two because it was written as mask+1.
        threshold = (int)(bc * factor);

        // count starts at 0 here and put counts each entry again as it is added.
        ois.readInt();      // entry count, rebuilt by put
        int bytes = ois.readUnsignedByte();
        int flags = ois.readUnsignedByte();
        int len = ois.readUnsignedByte();
        while (len>0) {
            long off;
            switch (bytes) {
                case 1: off = ois.readUnsignedByte(); break;
                case 2: off = ois.readUnsignedShort(); break;
                case 4: off = ois.readInt(); break;
                default: off = ois.readLong();
            }
            for (int i=0;i<len;i++) {
                Object o;
                if (flags==1) // String
                    o=ois.readUTF();
                else if (flags==2) // Integer
                    o = Integer.valueOf(ois.readInt());
                else if (flags==4) // Character
                    o = Character.valueOf(ois.readChar());
                else if (flags==8) { // int[]
                    int ia[] = new int[ois.readUnsignedByte()];
                    for (int j=0;j<ia.length;j++)
                        ia[j] = ois.readInt();
                    o=ia;
                }
                else
                    o = ois.readObject();
                // Keys in a run are consecutive, so the i-th value belongs to off+i.
                put(off+i,(V)o);
            }
            len=ois.readUnsignedByte();
        }
    }

    private static class Entry {
        final long key;
        /**
         * Stored so resize can place the entry without calling hash again.
         */
        final int hash;
        Object value;
        Entry next;
        Entry(long key,Object value,int hash) {
            this.key=key;
            this.value=value;
            this.hash=hash;
        }
        public String toString() {
            StringBuilder sb = new StringBuilder(30);
            sb.append('[');
            sb.append(key);
            sb.append('=');
            sb.append(value);
            sb.append(" h=");
            sb.append(Integer.toHexString(hash));
            sb.append(" next=");
            sb.append(next).append(']');
            return sb.toString();
        }
    }
    
    /**
     * This interface is used to iterate over all the Keys/Values in
     * the SparseArray. There is no <code>hasNext()</code> method; to
     * iterate over the entries in a SparseArray, do:<br>
     * <blockquote><code> Iterator iterator=array.iterator();
     * <br>while (iterator.next()) {<br>
     * &nbsp;&nbsp;long key = iterator.getKey();<br>
     * &nbsp;&nbsp;Object value = iterator.getValue();<br>
     * }</code></blockquote>
     */
    public static interface Iterator<V> {
        /**
         * Return the key of the current entry.
         */
        public long getKey();
        /**
         * Return the value of the current entry.
         */
        public V getValue();
        /**
         * Set the current value
         */
        public void setValue(V value);
        /**
         * Move to the next entry, returning true if there was one.
         */
        public boolean next();
        
        public void remove();
    }

    final class PackedIterator<V> implements Iterator<V> {
        private int expectedModCount;
        private int index;

        PackedIterator(int modcount) {
            this.expectedModCount = modcount;
            // Starts before the first entry. getKey or getValue before a successful next() fails.
            index=-1;
        }
        public long getKey() {
            return packedKeys[index];
        }

        public V getValue() {
            return (V)packedValues[index];
        }

        public void setValue(V value) {
            if (modCount!=expectedModCount)
                throw new ConcurrentModificationException();
            // Setting null removes the entry, which a closed map refuses.
            if (value==null) {
                remove();
            }
            packedValues[index]=value;
        }

        public boolean next() {
            if (modCount!=expectedModCount)
                throw new ConcurrentModificationException();
            if (index<count-1) {
                index++;
                return true;
            }
            else {
                return false;
            }
        }

        public void remove() {
            throw new IllegalStateException("Closed");
        }
    }    

    final class BucketIterator<V> implements Iterator<V> {
        private int expectedModCount;
        /**
         * This holds the current entry, not the following one.
         */
        private Entry next;
        private int bucket;
        
        BucketIterator(int modcount) {
            this.expectedModCount = modcount;
            // Starts before bucket 0. next() returns false once bucket reaches mask with no entry
            // left.
            this.bucket = -1;
        }

        public long getKey() {
            return next.key;
        }

        public V getValue() {
            return (V)next.value;
        }

        public void setValue(V value) {
            if (modCount!=expectedModCount)
                throw new ConcurrentModificationException();
            // Setting null removes the entry, which keeps null values out of the table.
            if (value==null) {
                remove();
                return;
            }
            next.value = value;
        }

        public boolean next() {
            if (modCount!=expectedModCount)
                throw new ConcurrentModificationException();
            if (next!=null)
                next = next.next;
            while (next==null) {
                if (bucket==mask)
                    return false;
                bucket++;
                next = buckets[bucket];
            }
            return true;
        }

        public void remove() {
            // The removed entry keeps its next link, so a later next() still carries on from it.
            // modCount is not changed, so this iterator stays valid.
            int q = next.hash&mask;
            Entry e = buckets[q];
            if (e==next)
                buckets[q]=next.next;
            else {
                while (e.next!=next)
                    e = e.next;
                e.next=next.next;
            }
            SparseArray.this.count--;
        }
    }
    
}
