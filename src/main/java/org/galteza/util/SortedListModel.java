package org.galteza.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractListModel;

/**
 * This is a ListModel that stores objects in a TreeSet
 *
 * @see java.util.TreeSet
 */
public class SortedListModel extends AbstractListModel {
    
    /**
     * Ordered by natural ordering or by the Comparator. An element that compares equal to one
     * already present is not added.
     */
    private SortedSet elements;
    
    public SortedListModel() {
        // Without a Comparator, elements must be mutually Comparable, or add throws
        // ClassCastException.
        elements = new TreeSet();
    }

    /**
     * Construct a new SortedListModel with a specific Comparator
     */
    public SortedListModel(Comparator c) {
        elements = new TreeSet(c);
    }

    public int getSize() {
        return elements.size();
    }

    /** 
     * Get the element at the specified row index. Note this is a fairly
     * expensive operation for a TreeSet
     */
    public Object getElementAt(int index) {
        // toArray copies the whole set on every call, so fetching all n rows costs O(n²).
        return elements.toArray()[index];
    }
    
    /**
     * Add an element to the model
     */
    public void add(Object o) {
        // Events fire only when the set changed. The whole range is reported because the insertion
        // position is not known.
        if (elements.add(o))
            fireContentsChanged(this,0,getSize());
    }
    
   /**
    * Remove all elements from the model
	*/
    public void clear() {
        elements.clear();
        fireContentsChanged(this,0,getSize());
    }
    
    /**
     * Return true if this instance contains the specified object
     */
    public boolean contains(Object o) {
        return elements.contains(o);
    }
    
    /**
     * Return an iterator of the objects in this SortedListModel
     */
    public Iterator iterator() {
        return elements.iterator();
    }
    
    /**
     * Remove an element from the model, and return true if
     * it was removed (ie if it was previously present)
     */
    public boolean remove(Object o) {
        boolean r = elements.remove(o);
        if (r)
            fireContentsChanged(this,0,getSize());
        return r;
    }
    
}
