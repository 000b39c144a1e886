/*
 * A Set that compares elements by reference (==) and hashes them with System.identityHashCode,
 * keeping them in one open-addressed table with linear probing. add, contains and remove each walk
 * the probe run from the hash slot until they meet the element or an empty slot. null is stored as
 * the NULL_KEY sentinel and turned back into null by the iterator. remove refills the hole through
 * shiftBack so later lookups don't stop early, grow doubles the table once size reaches threshold,
 * and modCount lets the iterator fail fast.
 */
package org.galteza.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class IdentitySet implements Set {

    private Object table[];
    private int size, modCount, threshold;

    /**
     * Stands in for null so that an empty slot, which holds null, still marks the end of a probe
     * run.
     */
    private static final Object NULL_KEY = new Object() { public int hashCode() { return 0; } };

    public IdentitySet() {
	this(128);
    }

    public IdentitySet(int expectedMaxSize) {
	// Threshold is 1.5 times the expected size, and the table is twice the smallest power of two
	// at or above it. With 128 this gives a threshold of 192 and a 512-slot table, so the table is
	// at most 37.5% full.
	threshold = expectedMaxSize+(expectedMaxSize>>1);
	int len = 4;
	while (len<threshold) len<<=1;
	table = new Object[len<<1];
	size = 0;
    }

    private static int hashIndex(Object x, int len) {
	int h = System.identityHashCode(x);
        // The mask only works because len is a power of two, which the constructor and grow keep.
        return ((h<<1) - (h<<8)) & (len-1);
    }

    private static int nextIndex(int i, int len) {
	return ((i+1) & (len-1));
    }

    public boolean add(Object x) {
	if (x==null) x=NULL_KEY;
	Object tab[] = table;
	int len = tab.length;
	int i = hashIndex(x, len);
	Object item;
	while ( (item=tab[i]) != null) {
	    if (item == x) 
		return false;
	    i = nextIndex(i, len);
	}
	modCount++;
	tab[i] = x;
	// Growing right after the insert keeps empty slots in the table, so every probe loop ends.
	if (++size >= threshold) 
	    grow();
	return true;
    }

    public boolean contains(Object x) {
	if (x==null) x=NULL_KEY;
	Object tab[] = table;
	int len = tab.length;
	int i = hashIndex(x, len);
	Object item;
	while ( (item=tab[i]) != null) {
	    if (item == x) 
		return true;
	    i = nextIndex(i, len);
	}
	return false;
    }

    public boolean remove(Object x) {
	if (x==null) x=NULL_KEY;
	Object tab[] = table;
	int len = tab.length;
	int i = hashIndex(x, len);
	Object item;
	while ( (item=tab[i]) != null) {
	    if (item == x) {
		tab[i] = null;
		size--;
		modCount++;
		shiftBack(i);
		return true;
	    }
	    i = nextIndex(i, len);
	}
	return false;
    }

    // Closes the gap left at pos by moving later entries of the probe run back
    private void shiftBack(int pos) {
	Object tab[] = table;
	int len = tab.length;
	int slot = nextIndex(pos,len);
	Object item;
	while ( (item=tab[slot]) != null) {
	    int currentHashPos = hashIndex(item,len);
	    // Moves the item back unless its home slot lies cyclically in (pos, slot], since in that
	    // case a lookup would reach it before the hole. With len 8, a hole at 2 and an item at 3
	    // whose home is 1, 1<=2<=3 holds and the item moves to 2; an item at 3 whose home is 3
	    // stays put.
	    if ((slot<currentHashPos && (currentHashPos<=pos || pos<slot))
	     || (currentHashPos<=pos && pos<=slot)) {
		tab[pos] = item;
		tab[slot] = null;
		pos = slot;
	    }
	    slot = nextIndex(slot,len);
	}
    }

    public void clear() {
	modCount++;
	Object tab[] = table;
	int len = tab.length;
	for (int i=0;i<len;i++)
	    tab[i] = null;
	size = 0;
    }

    public boolean addAll(Collection c) {
	boolean change = false;
	for (Iterator i = c.iterator();i.hasNext();) 
	    change |= add(i.next());
	return change;
    }
    
    public boolean removeAll(Collection c) {
        boolean change = false;
        for (Iterator i = c.iterator();i.hasNext();) 
            change |= remove(i.next());
	return change;
    }
    
    public boolean retainAll(Collection c) {
	throw new UnsupportedOperationException();
    }
    
    public boolean containsAll(Collection c) {
	boolean ret=true;
	for (Iterator i=c.iterator();ret && i.hasNext();)
	    ret &= contains(i.next());
	return ret;
    }

    public boolean isEmpty() { return size==0; }
    public int size() { return size; }

    public Object[] toArray() {
	return toArray(null);
    }
    
    public Object[] toArray(Object[] a) {
	if (a==null)
	    a = new Object[size];
        else if (a.length<size)
            a = (Object[])Array.newInstance(a.getClass().getComponentType(), size); 
	Iterator i = iterator();
	for (int n=0;n<size;n++)
	    a[n] = i.next();
	// As with List.toArray, an array that is longer than the set gets a null right after the last
	// element.
	if (a.length>size) 
	    a[size] = null;
	return a;
    }
    
    public Iterator iterator() {
	return new IdentityIterator();
    }

    private void grow() {
	Object tab[] = table;
	int len = tab.length;
	int nlen = (len<<1);
	Object ntab[] = new Object[nlen];
	// Doubling both the table and the threshold keeps their ratio fixed.
	threshold <<= 1;
	// Each entry is rehashed with the new length, because the larger mask can change its slot.
	for (int i=0;i<len;i++) {
            Object x = tab[i];
	    if (x!=null) {
		int pos = hashIndex(x,nlen);
		while (ntab[pos] != null)
		    pos = nextIndex(pos,nlen);
		ntab[pos] = x;
	    }
	}
	table = ntab;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
	for (int i=0;i<table.length;i++) {
	    Object x = table[i];
	    if (x!=null)
		buf.append(", "+x);
	}
	return (buf.length()==0) ? "[]" : "["+buf.toString().substring(2)+"]";
    }

    private class IdentityIterator implements Iterator {
	
	private int i;
	private final int expectedModCount;

	/**
	 * Starts at the first filled slot; on an empty set i ends at table.length, so hasNext is
	 * false.
	 */
	IdentityIterator() {
	    this.expectedModCount = modCount;
	    while (i<table.length && table[i] == null)
		i++;
	}

	public boolean hasNext() {
	    return (i != table.length);
	}
	    
	public Object next() {
	    if (!hasNext())
		throw new NoSuchElementException();
	    // Any add, remove or clear made after the iterator was created bumps modCount, including
	    // an add that grew the table, and makes this throw.
	    if (modCount != expectedModCount)
		throw new ConcurrentModificationException();
	    Object x = table[i++];
	    while (i<table.length && table[i]==null)
		i++;
	    return (x == NULL_KEY) ? null : x;
	}

	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }
}
