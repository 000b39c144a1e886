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
 * A facility for storing large arrays of data indexed with a <strong>long</strong>, where
 * only a few items will need to be read from the array (although they may be
 * appear in many arrays), 
 */
public final class SparseArray implements Serializable, LongMap {

    /**
     * The length is always a power of two, so hash&mask selects a bucket.
     */
    private transient Node2[] buckets;
    /**
     * factor is the only field written by defaultWriteObject. readObject relies on it to rebuild
     * the threshold.
     */
    private float factor;
    private transient int size;
    private transient int modCount;
    private transient int threshold;
    private transient int mask;

    /**
     * An empty, read-only LongMap. The only supported methods for this object are 
     * {@link #get}, {@link #containsKey}, {@link #size} and {@link #clear}
	 */
    public static final SparseArray EMPTY = new SparseArray(false);

    /**
     * Keep this unchanged so previously serialized instances still load.
     */
    static final long serialVersionUID = -806555017536554509L;
	
    private SparseArray(boolean dummy) {
		buckets = new Node2[1];
		mask = 0;
		factor = 0;
		threshold = 0;
		modCount = 0;
	}
	
	/**
	 * Construct a new SparseArray with a default capacity of 64
	 */
	public SparseArray() {
	    this(64);
	}
	
	/**
	 * Returns true if the supplied object is a SparseArray of the same
	 * size with the same keys and values as this object
	 */
	public boolean equals(Object o) {
		if (o==this)
			return true;
		if (!(o instanceof SparseArray)|| size()!=((SparseArray)o).size())
			return false;
		// This is SparseArray.Iterator, not java.util.Iterator. Call next(), and read getKey and
		// getValue while it returns true.
		Iterator it = ((SparseArray)o).iterator();
		while(it.next()) {
			long key = it.getKey();
			// Values are compared with equals, so int[] values match only when they are the same
			// array.
			if (!it.getValue().equals(get(key))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Construct a new SparseArray with a supplied initial capacity
	 */
    public SparseArray(int initialCapacity) {
        this(initialCapacity,0.75);
    }

    /**
     * Returns a hash code consistent with {@link #equals}
     */
    public int hashCode() {
        int h = 0;
        Iterator it = iterator();
        while (it.next()) {
            long key = it.getKey();
            h += (int)(key ^ (key>>>32)) ^ it.getValue().hashCode();
        }
        return h;
    }

    /**
     * Construct a new SparseArray with a supplied initial capacity, and
     * load factor, which describes when the array should be resized.
     */
    public SparseArray(int initialCapacity, double loadFactor) {
        init(initialCapacity,(float)loadFactor);
    }

    private void init(int initialCapacity, float loadFactor) {
		// Rounds capacity up to a power of two: 100 becomes 128, with threshold 96 at load factor
		// 0.75.
		int b=1;
		while (b<initialCapacity)
			b<<=1;
		buckets = new Node2[b];
		factor = loadFactor;
		mask = b-1;
		threshold = (int)(b * factor);
		modCount = 0;
	}
	
	/**
	 * Construct a new SparseArray and populate from the specified LongMap
	 */
	public SparseArray(LongMap map) {
	    // Only SparseArray instances are accepted; any other LongMap throws ClassCastException.
	    SparseArray o = (SparseArray)map;
	    factor = o.factor;
		// factor must be set first because the capacity is divided by it. Sizing to size/factor
		// means copying never resizes: 48 entries at 0.75 gives 64 buckets and threshold 48.
		init((int)Math.ceil(o.size()/factor),factor);
		putAll(o);
	}

	public void putAll(LongMap m) {
	    Iterator e = ((SparseArray)m).iterator();
	    while(e.next()) {
			put(e.getKey(),e.getValue());
		}
	}

	/**
	 * Bucket choice uses only the low bits, so the upper bits of the key are folded down first.
	 * Each node stores its hash so resize need not recompute it.
	 */
	private static final int hash(long key) {
		int h = (int)(key ^ (int)(key>>16) ^ (int)(key>>48));
		h = ~h + (h << 15);
		h ^=  (h >> 11);
		h += (h << 3);
		return h;
	}
	
    /**
     * Get the value for the specified key from this array, or null
     * if no value is set for the key
     * 
     * @param key the key
     */
    public Object get(long key) {
        int index = hash(key)&mask;
        for (Node2 node=buckets[index];node!=null;node=node.next) {
            if (node.key == key) {
                return node.value;
            }
        }
        return null;
    }
	
    /**
     * Return true if there is a value set for the given key
     * 
     * @param key the key
     */
	public boolean containsKey(long key) {
		// Null values are never stored, so a null from get means the key is absent.
		return get(key)!=null;
	}

    /**
     * Set the value for the specified key in this array, returning any
     * previous value
     * 
     * @param key the key
     * @param value the value, may be null
     */
    public Object set(long key, Object value) {
        return put(key,value);
    }
    
    /**
     * Set the value for the specified key in this array, returning any
     * previous value
     * 
     * @param key the key
     * @param value the value, may be null
     */
	public Object put(long key, Object value) {
		if (this==EMPTY)
			throw new UnsupportedOperationException();
        // Storing null removes the key, which keeps null values out of the table.
        if (value==null) {
            return remove(key);
        }
		int hash = hash(key);
		int index = hash&mask;
		Node2 node = buckets[index];
		// Filling an empty bucket does not check the threshold. A resize happens only when a chain
		// is extended.
		if (node==null) {
			modCount++;
			size++;
			buckets[index]=new Node2(key,value,hash);
			return null;
		}
		while (node.key!=key) {
			if (node.next==null) {
				modCount++;
				size++;
				node.next = new Node2(key,value,hash);
				if (size>threshold)
					resize();
				return null;
			}
			node = node.next;
		}
		// Replacing a value leaves modCount unchanged, so open iterators keep working.
		Object old = node.value;
		node.value=value;
		return old;	
	}
	
	/**
	 * Remove the value for the specified key in this array, returning any
	 * previous value
	 * 
	 * @param key the key
	 */
	public Object remove(long key) {
		int index = hash(key)&mask;
		Node2 node = buckets[index];
		if (node!=null) {
			if (node.key==key) {
				buckets[index] = node.next;
				size--;
				modCount++;
				return node.value;
			}
			else {
				Node2 next = node.next;
				while (next != null) {
					if (next.key==key) {
						node.next=next.next;
						size--;
						modCount++;
						return next.value;
					}
					// node trails next by one, so it is always the predecessor needed for
					// unlinking.
					node = node.next;
					next = node.next;
				}
			}
		}
		return null;
	}
	
	/**
	 * Doubles the table. Nodes are relinked by their cached hash, and a chain's order may come out
	 * reversed.
	 */
	private void resize() {
		Node2[] oldbuckets = buckets;
		int len = oldbuckets.length;
		Node2[] newbuckets = new Node2[len<<1];
		int mask = newbuckets.length - 1;
		for (int i=0;i<len;i++) {
			Node2 node = oldbuckets[i];
			if (node != null) {
				oldbuckets[i] = null;
				do {
					Node2 temp = node.next;
					int index = (node.hash)&mask;
					node.next = newbuckets[index];
					newbuckets[index] = node;
					node = temp;
				} while (node != null);
			}
		}
		buckets = newbuckets;
		this.mask = mask;
		this.threshold = (int)(newbuckets.length * factor);
	}
	
    /**
     * No action is required to allow this array to be garbage collected
     */
    public void close() {
    }
	
    /**
     * Return the number of items in this array
     */
	public int size() {
		return size;
	}

    /**
     * Return true if {@link #size} would return 0
     */
	public boolean isEmpty() {
		return size==0;
	}

    /**
     * Remove all the items from this array
     */
	public void clear() {
		// Capacity is kept; only the slots are emptied.
		for (int i=0;i<=mask;i++)
			buckets[i]=null;
		size=0;
		modCount++;
	}

    /** 
     * Return the keys in this array in an arbitrary order. See {@link #keySet} 
     * for a similar method that returns a Set.
     * 
     * @see #keySet
     */
	public long[] keyArray() {
		// Keys come out in bucket order, which changes after a resize.
		long[] a = new long[size()];
		int i=0;
	    Iterator e = iterator();
	    while(e.next()) {
			a[i++] = e.getKey();
		}
		return a;
	}
	
    /** 
     * Return the keys in this array as a Set of Longs. See {@link #keyArray} 
     * for a similar method that returns an array.
	 *
     * @see #keyArray 
     */
	public Set keySet() {
		long[] a = keyArray();
		Set keys = new HashSet();
		for (int i=0;i<a.length;i++)
			keys.add(new Long(a[i]));
		return keys;
	}
	
	/**
	 * Return a string representation of this array.
	 */
	public String toString() {
		long[] a = keyArray();
		Arrays.sort(a);
		String s="";
		for (int i=0;i<a.length;i++)
			s += a[i] + "=" + get(a[i])+" ";
		return a.length==0?"{}":"{"+s.substring(0,s.length()-1)+"}";
	}
	
    /**
     * Returns a copy of this array
     */
    public Object clone() {
        // The new instance shares the value objects with this one.
        return new SparseArray(this);
    }
	
    /**
     * Return an iterator that can be used to iterate through
     * the items in this array. The iterator provides read, set
     * and remove access and does not require
     * creation of complex objects to store the values. 
     */
	public Iterator iterator() {
		return new Iterator(modCount); 
	}
	
    /**
     * Return a readonly list of the values that have been set for this array,
     * in the same order that the keys would appear in {@link #keyArray}
     */
	public Collection values() {
		List list = new ArrayList(size());
	    Iterator e = iterator();
	    while(e.next()) {
			list.add(e.getValue());
		}
		return Collections.unmodifiableList(list);
	}
	
	// Keys are written in runs of consecutive values: each run is a length byte,
	// the first key of the run and then the values of the run.
	private void writeObject(ObjectOutputStream out) throws IOException {
	    // Stream layout is: default fields (factor), bucket count, size, key width byte, value
	    // type byte, the runs, then a zero run length. readObject must read in this same order.
	    out.defaultWriteObject();
		out.writeInt(buckets.length);
		out.writeInt(size);
		long[] keys = keyArray();
		Arrays.sort(keys);
		long minkey = Long.MAX_VALUE;
		long maxkey = Long.MIN_VALUE;
		int[] runs = new int[keys.length];
		int types = 0;
		int r=0;
		for (int i=0;i<keys.length;i++) {
			if (keys[i]<minkey)
				minkey=keys[i];
			if (keys[i]>maxkey)
				maxkey=keys[i];
			// Keys are sorted, so consecutive keys extend a run. r stops at 254, so a run holds at
			// most 255 keys and its length fits in an unsigned byte. Keys 5,6,7,10 give a run of 3
			// starting at 5 and a run of 1 starting at 10.
			if (i>0 && r<254 && keys[i]==keys[i-1]+1)
				r++;
			else
				r=0;
			// Each key counts toward the run that starts r places earlier.
			runs[i-r]++;
			Object o = get(keys[i]);
            // Bits are 1 for String, 2 for Integer, 4 for Character and 8 for int[], with 255 for
            // anything else. Mixed types combine bits (String plus Integer gives 3). That matches
            // no single-type case, so every value goes through writeObject. get never returns null
            // here, since null values are never stored.
            if (o.getClass()==(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass)) {
                types |= 1;
            }
            else if (o.getClass()==(integerClass==null?(integerClass=classForName("java.lang.Integer")):integerClass)) {
                types |= 2;
            }
            else if (o.getClass()==(characterClass==null?(characterClass=classForName("java.lang.Character")):characterClass)) {
                types |= 4;
            }
            else if (o.getClass().isArray() && o.getClass().getComponentType()==int.class && Array.getLength(o)<255) {
                types |= 8;
            }
            else {
                types = 255;
            }
		}
		for (int i=0;i<keys.length;i++) {
		}
		int keysize=0;
		// Picks the smallest width that holds every key. 1 and 2 byte keys are unsigned; 4 byte
		// keys are signed. Keys 300..400 use 2 bytes. An empty map leaves minkey at MAX and maxkey
		// at MIN, which selects 1.
		if (minkey>=0 && maxkey<=255)
			keysize=1;
		else if (minkey>=0 && maxkey<=65535)
			keysize=2;
		else if ((int)minkey==minkey && (int)maxkey==maxkey)
			keysize=4;
		else
			keysize=8;
		out.writeByte(keysize);
		out.writeByte(types);
		int i=0;
		while (i<keys.length) {
			int run = runs[i];
			long key = keys[i];
			out.writeByte(run);
			switch (keysize) {
				case 1: out.writeByte((int)key); break;
				case 2: out.writeShort((int)key); break;
				case 4: out.writeInt((int)key); break;
				default: out.writeLong(key); break;
			}
			while (run-->0) {
				Object value = get(keys[i++]);
	            // writeUTF throws UTFDataFormatException if a string's encoded form exceeds 65535
	            // bytes.
	            if (types==1)
                    out.writeUTF((String)value);
	            else if (types==2)
                    out.writeInt(((Integer)value).intValue());
	            else if (types==4)
                    out.writeChar(((Character)value).charValue());
	            else if (types==8) {
                    int[] array = (int[])value;
                    out.writeByte(array.length);
                    for (int j=0;j<array.length;j++) {
                        out.writeInt(array[j]);
                    }
                }
				else
					out.writeObject(value);
			}
		}
		// A zero run length marks the end of the data.
		out.writeByte(0);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int length = in.readInt();
		buckets = new Node2[length];
		mask = length-1;
		// factor has already been restored by defaultReadObject, so the threshold can be rebuilt
		// from it.
		threshold = (int)(length * factor);
		// The stored size is skipped because put recounts the entries.
		in.readInt(); // size
		int keysize = in.readUnsignedByte();
		int types = in.readUnsignedByte();
		int run = in.readUnsignedByte();
		while (run>0 ) {
			long key;
			switch (keysize) {
				// Unsigned reads match the non-negative ranges chosen for 1 and 2 byte keys.
				case 1: key = in.readUnsignedByte(); break;
				case 2: key = in.readUnsignedShort(); break;
				case 4: key = in.readInt(); break;
				default: key = in.readLong(); break;
			}
			for (int i=0;i<run;i++) {
				Object o;
				if (types==1)
					o=in.readUTF();
				else if (types==2)
                    o=new Integer(in.readInt());
				else if (types==4)
                    o=new Character(in.readChar());
                else if (types==8) {
                    int ilen = in.readUnsignedByte();
                    int[] a = new int[ilen];
                    for (int j=0;j<ilen;j++) {
                        a[j] = in.readInt();
                    }
                    o = a;
                }
				else
					o=in.readObject();
				// Keys in a run are consecutive from the first, so key+i rebuilds each one.
				put(key+i,o);
			}
			run = in.readUnsignedByte();
		}
	}
    
    /**
     * Class objects are cached on first use. A concurrent first use just looks the class up again.
     */
    static Class stringClass;
    static Class integerClass;
    static Class characterClass;
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
	private class Node2 {
		/**
		 * Caches hash(key) so resize can relink without rehashing.
		 */
		final long key;
		final int hash;
		Object value;
		Node2 next;
		Node2(long key,Object value,int hash) {
			this.key=key;
			this.value=value;
			next=next;
			this.hash=hash;
		}
		public String toString() {
			return "["+key+"="+value+" h="+Integer.toHexString(hash)+" next="+next+"]";
		}
	}
	
    /**
     * Instances of this interface are returned from the {@link #iterator} method
     */
	public final class Iterator {
		
        private int expectedModCount;
        private int index;
        private Node2 nextNode;
        
        Iterator(int modCount) {
            this.expectedModCount=modCount;
            index=-1;
        }
		
		public long getKey() {
			return nextNode.key;
		}
		
		public Object getValue() {
			return nextNode.value;
		}
		
        public void setValue(Object value) {
            if (modCount!=expectedModCount)
                throw new ConcurrentModificationException();
            // Setting null removes the entry, which keeps null values out of the table.
            if (value==null) {
                remove();
                return;
            }
            nextNode.value = value;
        }
		
        public boolean next() {
            if (modCount!=expectedModCount)
                throw new ConcurrentModificationException();
			// Advance along the current chain first, then to the next non-empty bucket.
			if (nextNode!=null)
				nextNode=nextNode.next;
			while (nextNode==null) {
				if (index==mask)
					return false;
				nextNode=buckets[++index];
			}
			return true;
		}
		
        public void remove() {
            // Unlinks the current node without touching modCount, so iteration can continue. The
            // removed node keeps its next link, so the following next() still reaches its
            // successor.
            int bucketIndex = nextNode.hash&mask;
            Node2 p = buckets[bucketIndex];
            if (p==nextNode) {
                buckets[bucketIndex] = nextNode.next;
            }
            else {
                while (p.next!=nextNode) 
                    p=p.next;
                p.next = nextNode.next;
            }
            size--;
        }
        
    }

}
