package org.galteza.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An ordered map for very small numbers of elements that can also
 * be cloned cheaply.
 */
public final class TinyOrderedMap extends AbstractMap implements Cloneable {

  
	/**
	 * Stands in for a null key so lookups can call key.equals. getKey maps it back to null, and
	 * its hash code 0 matches the Map.Entry rule for null keys.
	 */
	private static final Object NULL_KEY = new Object() {
		public String toString() { return "null"; }
		public int hashCode() { return 0; }
	};
	
	/**
	 * For internal use only
	 */
	MapEntry entries[];
	/**
	 * Created on first use. The anonymous set is bound to this map, so clone must clear it.
	 */
	private Set entrySetView;
	/**
	 * For internal use only
	 */
	short size;
	/**
	 * For internal use only
	 */
	short modCount;
	
	/**
	 * Construct an object with a default size of 8
	 */
	public TinyOrderedMap() {
		this(8);
	}
	
	/**
	 * Return a clone of this map
	 */
	public Object clone() {
		try {
			// super.clone copies fields shallowly, so entries must be replaced. putAll then
			// creates fresh MapEntry objects, while the keys and values stay shared.
			TinyOrderedMap o = (TinyOrderedMap)super.clone();
			o.entries = new MapEntry[entries.length];
			o.modCount = 0;
			o.size = 0;
			o.entrySetView = null;
			o.putAll(this);
			return o;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
	
	/**
	 * Construct an object and populate it from an existing map. The map <i>m</i>
	 * may be null.
	 */
	public TinyOrderedMap(Map m) {
		// A null or empty source gets the default capacity of 8.
		if (m==null || m.size()==0)
			entries = new MapEntry[8];
		else {
			entries = new MapEntry[m.size()];
			putAll(m);
		}
	}
	
	/**
	 * Constructs a new tiny map, with the specified
	 * initial size
	 *
	 * @param size the initial size of the map
	 */
	public TinyOrderedMap(int size) {
		// A size of 0 is allowed; the first put grows the array to 4.
		this.entries = new MapEntry[size];
	}
	
    /**
     * Returns true if this map contains the given key
     *
     * @param key the key to retrieve
     */
	public boolean containsKey(Object key) {
		if (key==null)
			key=NULL_KEY;
		for (int i=0;i<size;i++) {
			// Linear scan, so lookups are O(n).
			if (key.equals(entries[i].key))
				return true;
		}
		return false;
	}
	
    /**
     * Returns the object stored for this key, or null if
     * the key does not appear
     *
     * @param key the key to retrieve
     */
	public Object get(Object key) {
		if (key==null)
			key=NULL_KEY;
		for (int i=0;i<size;i++)
			if (key.equals(entries[i].key))
				return entries[i].value;
		return null;
	}
	
	public int size() {
		return size;
	}
	
    /**
     * Associate an object with the given key, returning
     * any previously stored object or null
     *
     * @param key the key to store
     * @param value the value to store, permitted to be null
     */
	public Object put(Object key, Object value) {
		if (key==null)
			key=NULL_KEY;
		for (int i=0;i<size;i++) {
			// Replacing a value keeps its position and does not change modCount.
			if (key.equals(entries[i].key)) {
				Object oldval = entries[i].value;
				entries[i].value=value;
				return oldval;
			}
		}
		if (size==entries.length) {
			// Grows by half, and to at least 4: 8 becomes 12, then 18.
			int newsize = size + (size>>1);
			if (newsize<4)
				newsize = 4;
			MapEntry[] newEntries = new MapEntry[newsize];
			System.arraycopy(entries,0,newEntries,0,size);
			entries = newEntries;
		}
		modCount++;
		// New keys are appended, which preserves insertion order.
		entries[size++] = new MapEntry(key,value);
		return null;
	}
	
	public String toString() {
		if (size==0)
			return "{}";
		String s = "";
		for (int i=0;i<size;i++)
			s += " " + entries[i];
		return "{"+s.substring(1)+"}";
	}
	
	public Object remove(Object key) {
		if (key==null)
			key=NULL_KEY;
		for (int i=0;i<size;i++) {
			if (key.equals(entries[i].key)) {
				modCount++;
				Object value = entries[i].value;
				size--;
				// Shifting keeps the remaining entries in order, and the freed last slot is nulled
				// to drop its reference.
				if (i!=size) {
					System.arraycopy(entries,i+1,entries,i,size-i);
				}
				entries[size] = null;
		    	return value;
			}
		}
		return null;
	}
	
	public Set entrySet() {
		if (entrySetView==null) {
			entrySetView = new AbstractSet() {
			
				public int size() { return size; }
				public Iterator iterator() { return new OrderedIterator(); }
			
				// Identity comparison, so only entries from this map match.
				public boolean contains(Object o) {
					for (int i=0;i<size;i++)
						if (entries[i]==o)
							return true;
					return false;
				}
			
				public boolean remove(Object o) {
					for (int i=0;i<size;i++) {
						if (entries[i]==o) {
							modCount++;
							size--;
							if (i!=size) {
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
						entries[i]=null;
					}
					size=0;
				}
				
			};
		}
		return entrySetView;
	}
	
    
    static final class MapEntry implements Map.Entry {
        
		private final Object key;
		private Object value;
		
    	MapEntry(Object key, Object value) {
    		this.key = key;
    		this.value = value;
    	}
    	    	
    	public Object getKey() {
    		return key==NULL_KEY?null:key;
    	}
    	
    	public Object getValue() {
    		return value;
    	}
    	
    	public Object setValue(Object newValue) {
    		Object oldValue = this.value;
    		this.value = newValue;
    		return oldValue;
    	}
    	
		public int hashCode() {
			return key.hashCode() ^ (value==null?0:value.hashCode());
		}
	
		public String toString() {
			return "["+key+"="+value+"]";
		}
    	
    	public boolean equals(Object o) {
    		if (o==this)
    			return true;
    		if (o==null || !(o instanceof Map.Entry))
    			return false;
    		Map.Entry e = (Map.Entry)o;
    		return (key==NULL_KEY ? e.getKey()==null : key.equals(e.getKey())) && 
                   (value==null?e.getValue()==null:value.equals(e.getValue()));
    	}
    	
    }

	class OrderedIterator implements Iterator {

		private short expectedModCount;
		private short i;
		
		OrderedIterator() {
			expectedModCount = modCount;
			i=0;
		}

		public boolean hasNext() {
			return i!=size;
		}
		
		public Object next() {
			if (expectedModCount!=modCount)
				throw new ConcurrentModificationException();
			return entries[i++];
		}
		
		/**
		 * Steps back so that the entry shifted into slot i is returned by the next call to next().
		 * modCount is left unchanged, so this iterator stays valid.
		 */
		public void remove() {
			size--;
			i--;
			if (size!=i) {
			  System.arraycopy(entries,i+1,entries,i,size-i);
			}
			entries[size] = null;
		}
		
	}

}
