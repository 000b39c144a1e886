package org.galteza.util;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
 * A "Stack" implementation that wraps a List. The top of the stack is the
 * end of the list.
 *
 * <p>The underlying list can be passed in (e.g. an ArrayList) so the stack
 * can also be accessed as the list.
 */
public class ListStack {

    /**
     * The list passed in is used as is, not copied. Changes made through getList or elsewhere show
     * up in the stack.
     */
    private final List list;
    
    /**
     * Create a new Stack with an initial capacity of 16
     * @see #ListStack(int)
     */
    public ListStack() {
        this(16);
    }
    
    /**
     * Create a new Stack with the given initial capacity.
     * @param initialCapacity the initial capacity
     * @see #ListStack(java.util.List) 
     */
    public ListStack(int initialCapacity) {
        this(new ArrayList(initialCapacity));
    }
    
    /**
     * Create a new Stack backed by the provided list.
     * @param list the list implementation for this stack.
     * @see #push(java.lang.Object) 
     * @see #pop() 
     * @see #peek() 
     */
    public ListStack(List list) {
        this.list = list;
    }

    /**
     * Adds an item to the end of the list and returns that item.
     */
    public Object push(Object o) {
        list.add(o);
        return o;
    }
    
    /**
     * @return the current size of this stack
     */
    public int size() {
        return list.size();
    }
    
    /**
     * Removes and returns the element that is at the end of the list.
     * @return the removed item
     * @throws EmptyStackException if the stack is empty
     */
    public Object pop() {
        if (list.isEmpty()) {
            throw new EmptyStackException();
        }
        // Removing the last element means an ArrayList has no elements to shift.
        return list.remove(list.size() - 1);
    }
    
    /**
     * @see #pop() 
     * @return the item that would be returned on pop
     * @throws EmptyStackException if the stack is empty
     */
    public Object peek() {
        if (list.isEmpty()) {
            throw new EmptyStackException();
        }        
        return list.get(list.size() - 1);
    }
    
    /**
     * Remove the item at the given index, as per the underlying list implementation.
     * @param ix
     * @return removed element at the given index 
     */
    public Object remove(int ix) {
        // Index 0 is the bottom of the stack, not the top.
        return list.remove(ix);
    }

    /**
     * Returns the item at the given index, as per the underlying list implementation.
     * @param ix
     * @return list element at the given index 
     */    
    public Object get(int ix) {
        // Index 0 is the bottom of the stack; the top is at size() - 1.
        return list.get(ix);
    }
    
    /**
     * Clear the stack
     */
    public void clear() {
        list.clear();
    }

    /**
     * @return true if the stack is empty (implies nothing left to pop)
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * @param obj the item to find its position
     * @return 1-based distance of the item from the top of the stack, or -1 if it does not exist
     */
    public int search(Object obj) {
        // lastIndexOf finds the occurrence nearest the top, comparing with equals. In [a, b, c],
        // search(c) is 1 and search(a) is 3.
        int ix = list.lastIndexOf(obj);
        if (ix >= 0) {
            return list.size() - ix;
        }
        return -1;
    }

    /**
     * @return the list backing this stack implementation
     */
    public List getList() {
        return list;
    }

    /**
     * Return the string form of the underlying list.
     * @return "[a, b, c, ...]"
     */
    public String toString() {
        return list.toString();
    }

}
