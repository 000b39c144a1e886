package org.galteza.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * An implementation of the <code>java.util.Collection</code> interface backed by
 * a circular array. Adding and removing elements at the head of the queue is fast,
 * which makes it suitable for use as a first-in-first-out queue for large numbers
 * of elements.
 * <p>
 * Removing elements from the middle of the queue is slower than removing from the
 * start (these operations take time O(n)).
 */
public class Queue implements Collection {
    /**
     * The array length is kept at mask+1, a power of two for positive capacities, so the slot for
     * logical offset i is (head+i)&mask and occupied slots run from head for size entries,
     * wrapping round.
     */
    private Object[] elements;
    private int size, head, mask, modCount, capacity;
    /**
     * It is compared through Object.equals, so it matches only itself, and equals can be called on
     * every occupied slot.
     */
    private Object nullMarker = new Object(); // used to store nulls in the collection

    /**
     * Create a new queue with a minimum capacity of 16. This method,
     * in common with the other construtors, sizes the initial array
     * size to be a (nearest) power of 2, as this allows several useful
     * optimisations
     */
    public Queue() {
        this(16);
    }

    /**
     * Create a new queue with a minimum capacity of <code>initialCapacity</code>
     */
    public Queue(int initialCapacity) {
        // Subtracting one first keeps an exact power of two unchanged: 16 gives mask 15. 10 gives
        // 9, and the shifts by 1, 2, 4, 8 and 16 smear its top bit down to 15, so both give
        // capacity 16.
        int mask = initialCapacity - 1;
        for (int x=1; x < 32; x <<= 1) mask |= (mask >> x); // round up to a power of two, minus one
        this.mask = mask;
        this.capacity = mask+1;
        this.elements = new Object[capacity];
    }

    /**
     * Construct a new <code>Queue</code> containing the elements of the specified Collection.
     * The elements in the collection are stored in the order they are iterated in. If the 
     * specified Collection is an instance of <code>Queue</code>, its internal array is copied.
     */
    public Queue(Collection input) {
        if (input instanceof Queue) {
            Queue queue = (Queue)input;
            this.mask = queue.mask;
            this.capacity = queue.capacity;
            this.head = queue.head;
            this.size = queue.size;
            this.nullMarker = queue.nullMarker;
            this.elements = new Object[capacity];
            // The whole array is copied with head unchanged, so a wrapped layout stays valid. Only
            // references are copied; the elements are shared.
            System.arraycopy(queue.elements, 0, this.elements, 0, capacity);
        }
        else {
            this.capacity = 16;
            // Doubles from 16 until the input fits, so addAll below never grows the array. For
            // example, 40 elements give capacity 64.
            while (input.size() > capacity) {
                capacity *= 2;
            }
            this.mask = capacity-1;
            this.elements = new Object[capacity];
            addAll(input);
        }
    }

    /**
     * Inserts the specified element into the Collection (specifically, adds it
     * to the end of the queue).
     * @return true
     */
    public boolean add(Object o) {
        // A null is stored as nullMarker so searches can call equals on every slot.
        push(o == null ? nullMarker : o);
        return true;
    }

    /**
     * Adds all elements in the specified collection. The elements in the collection are
     * stored in the order they are iterated in.
     */
    public boolean addAll(Collection c) {
        Iterator i = c.iterator();
        while (i.hasNext()) add(i.next());
        // Reports true for any non-empty collection, since every element is appended.
        return !c.isEmpty();
    }

    /**
     * Compares the specified object with the elements of this Collection. Returns
     * true if the specified object is somewhere in the queue, false otherwise.
     * @param o the element to be searched for.
     * @return true if o is an element in the queue, false otherwise.
     */
    public boolean contains(Object o) {
        // A null argument is looked up as the marker that add stored for it.
        if (o == null) o = nullMarker;
        for (int x=0; x < size; x++) {
            if (elementAt(x).equals(o)) return true;
        }
        return false;
    }

    /**
     * Returns true if the queue contains all of the elements in the specified
     * collection, false otherwise.
     * @param c, the collection of elements to be checked for.
     * @return true if the queue contains all the elements of c, false otherwise.
     */
    public boolean containsAll(Collection c) {
        Iterator i = c.iterator();
        while (i.hasNext()) {
            if (!contains(i.next())) return false;
        }
        return true;
    }

    /**
     * Returns true if the queue contains no elements, false otherwise. If false is
     * returned, then pop() will succeed.
     * @return true if pop() would throw an exception, false otherwise
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Returns an iterator over the elements in this queue (from the start
     * to the end).
     */
    public Iterator iterator() {
        return new QueueIterator(modCount);
    }

    /**
     * Removes a single instance of the specified element from this Collection, if it is present. 
     * This method is O(n).
     * @param the element to be removed from the colleciton.
     * @return true if the specified object was removed successfully, false otherwise.
     */
    public boolean remove(Object o) {
        if (o == null) o = nullMarker;
        for (int x=0; x<size; x++) {
            if (elementAt(x).equals(o)) {
                remove(x);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all of this queue's elements that are also in the specified collection.
     * After this call returns, this Collection will contain no elements in common with the 
     * specified Collection.
     * This method is O(n*m) where n is the size of this queue, and m the size of 
     * specified collection. You should choose the specified collection carefully
     * for optimum performance.
     */
    public boolean removeAll(Collection c) {
        boolean found = false;
        Iterator i=c.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            while (remove(o)) found = true;
        }
        return found;
    }

    /**
     * Retains only the elements in this Collection that are contained in the specified 
     * Collection. In other words, removes from this queue all of its elements that are not 
     * contained in the specified Collection. 
     * <p>
     * This method is O(n*m) where n is the size of this queue, and m the size of 
     * specified collection. You should choose the specified collection carefully
     * for optimum performance.
     * @param c the collection of elements to be retained
     * @return true if this queue was changed as a result of the call.
     */
    public boolean retainAll(Collection c) {
        boolean changed = false;
        for (Iterator i = iterator() ; i.hasNext() ; ) {
            if (!c.contains(i.next())) {
                changed = true;
                i.remove();
            }
        }
        return changed;
    }

    /**
     * Removes all of the elements in this queue. This method is O(n)
     */
    public void clear() {
        // Only occupied slots are cleared, walking from head and wrapping through the mask, so no
        // removed element stays referenced.
        for (int x=head; x < head + size; x++) elements[x & mask] = null; // Removes garbage collection 'gotchas'
        size = 0;
        head = 0;
        modCount++;
    }

    /**
     * Stores an element to the end of the queue, which
     * will result in it being the last item to be <em>pop</em>'ed.
     */
    public void push(Object o) {
        if (size == capacity) grow();
        modCount++;
        // The write index wraps: with capacity 16, head 14 and size 3, the element lands in slot
        // 1.
        elements[(head+size++)&mask] = o;
    }

    /**
     * Doubles the array and unrolls the ring so the oldest element sits at index 0.
     */
    private void grow() {
        capacity = capacity == 0 ? 1 : capacity << 1;
        mask = capacity - 1;
        Object[] newElements = new Object[capacity];
        // This runs only when the array is full, so slots head to the end, then 0 to head-1, hold
        // the elements in order. With old length 4 and head 2, slots 2,3,0,1 move to new slots
        // 0,1,2,3.
        System.arraycopy(elements, head, newElements, 0, elements.length-head); 
        if (head != 0) System.arraycopy(elements, 0, newElements, elements.length-head, head); 
        this.head = 0;
        this.elements = newElements;
    }

    /**
     * Bounds are checked against the logical size, not the array length, because the other slots
     * hold no element.
     */
    private Object elementAt(int offset) {
        if (offset < 0 || offset >= size)
            throw new ArrayIndexOutOfBoundsException("Index "+offset+" out of range 0 to "+(this.size-1));
        return elements[(head+offset)&mask];
    }

    /**
     * Examines an element <em>offset</em> places from the head queue
     * (0 for head, 1 for the next one, etc...) but does not remove it from 
     * the queue.
     *
     * @throws ArrayIndexOutOfBoundsException if offset is < 0 or >= queue size.
     */
    public Object peek(int offset) {
        Object o = elementAt(offset);
        // Turns the stored marker back into null for callers.
        return o == nullMarker ? null : o;
    }

    /**
     * Returns the index in the queue of the specified object. Searches through
     * the queue, returning the first element that produces true in a call to
     * <em>element.equals(o)</em>. 
     * <p>
     * Note that the amount of time this call takes is O(n). For
     * situations in which you know the index of the specified element,
     * use of {@link #peek} will be more efficient.
     */
    public int indexOf(Object o) {
        if (o == null) o = nullMarker;
        for (int x=0; x < size; x++) {
            if (elementAt(x).equals(o)) return x;
        }
        return -1;
    }

    /**
     * Changes the <em>offset</em>'th element from the start of the queue
     * (0 = first element, which is also the first <code>pop</code>()'ed)
     * 
     * @throws ArrayIndexOutOfBoundsException if offset is < 0 or >= queue size.
     */
    public void poke(int index, Object o) {
        if (index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException("Index "+index+" out of range 0 to "+(this.size-1));
        elements[(head+index)&mask] = o;
    }

    /**
     * Inserts an element <em>offset</em> places from the start of the queue.
     * If offset==0 then this is the same as {@link #unpop}, if offset==size() this
     * is the same as {@link #push}. In general, this call will allow a queue of n 
     * elements to contain objects at offset 0 through n inclusive, ie it is
     * still possible to insert an element into, but <em>not</em> remove 
     * from, the queue when it's size is zero.
     * 
     * @throws ArrayIndexOutOfBoundsException if offset is < 0 or > queue size.
     */
    public void insert(int index, Object o) {
        // Appending at size is handled before the range check, so index == size is accepted even
        // on an empty queue.
        if (index == size) {
            push(o);
        }
        else {
            if (index < 0 || index > size)
                throw new ArrayIndexOutOfBoundsException("Index "+index+" out of range 0 to "+size);
            // Room is made first so the shift below cannot run into the head.
            if (size == capacity) grow();
            modCount++;
            // The loop runs from the last element back toward index, so each slot is copied before
            // it is overwritten.
            for (int x=size-1; x >= index; x--) {
                elements[(head+x+1)&mask] = elements[(head+x)&mask];
            }
            elements[(head+index)&mask] = o;
            size++;
        }
    }

    /**
     * Discards an element <em>offset</em> places from the start of the queue.
     * This doesn't reach the same efficiency as {@link #pop}.
     * 
     * @throws ArrayIndexOutOfBoundsException if offset is < 0 or >= size
     * @see #pop
     */
    public void remove(int index) {
        if (index < 0 || index >= size)
            throw new ArrayIndexOutOfBoundsException("Index "+index+" out of range 0 to "+size);
        modCount++;
        if (index == 0) {
            pop();
        }
        else if (head+index < capacity) {
            size--;
            System.arraycopy(elements, head, elements, head+1, index); 
            // The old head slot is cleared before head moves past it.
            elements[head++] = null;
        }
        else {
            size--;
            // Otherwise the elements after index move one slot toward the head, and the last
            // occupied slot is cleared.
            System.arraycopy(elements, ((head+index+1)&mask), elements, ((head+index)&mask), size-index); 
            elements[(head+size)&mask] = null;
        }
    }

    /**
     * Retrieves and removes the first element from the queue.
     * 
     * @throws ArrayIndexOutOfBoundsException if the queue is empty.
     */
    public Object pop() {
        if (size == 0)
            throw new ArrayIndexOutOfBoundsException("Trying to pop from empty queue");

        Object elem = elements[head&mask];
        // The slot is cleared so the queue keeps no reference to a removed element. Head then
        // wraps through the mask.
        elements[head&mask] = null;
        head = (head+1)&mask;
        size--;
        modCount++;
        return elem == nullMarker ? null : elem;
    }

    /**
     * Stores an element to the start of the queue, which
     * will result in it being the first item to be popped, provided no
     * other items have been unpopped if multiple calls to unpop
     * are made. This is the same as {@link #insert(0, Object)}.
     */
    public void unpop(Object o) {
        if (size == elements.length) grow();
        size++;
        modCount++;
        // (head+mask)&mask steps head back by one with wraparound: head 0 with capacity 16 becomes
        // 15.
        head = (head+mask)&mask;
        elements[head] = o;
    }

    /**
     * Removes an element from the end of the queue. This is the same as remove( size()-1 ).
     *
     * @throws ArrayIndexOutOfBoundsException if the queue is empty.
     * @see #remove
     */
    public Object unpush() {
        if (size == 0)
            throw new ArrayIndexOutOfBoundsException("Trying to unpush from empty queue");
        // Size is decremented first so that x addresses the last element.
        int x = (head+(--size))&mask;
        Object elem = elements[x];
        elements[x] = null;
        modCount++;
        return elem == nullMarker ? null : elem;
    }

    /**
     * Returns the number of elements in the queue. Note that it is safe to call  
     * {@link #pop}, {@link #unpush} or {@link #peek} if size() >= 1 and it is safe to call
     * {@link #push} or {@link #unpop} if size() >= 0
     */
    public int size() {
        return size;
    }
    
    /**
     * A fairly unreadable way of converting the queue into a String.
     * Note that in the current implementation, elements are
     * separated by spaces.
     */
    public String toString() {
        if (size == 0) return "[]";
        StringBuffer sb = new StringBuffer();
        for (int x=0; x<size; x++) {
            // peek turns the null marker back into null for display.
            sb.append((x == 0 ? "[" : " ")+peek(x));
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Return an array containing all elements in the list, in the right order.
     */
    public Object[] toArray() {
        return toArray((Object[])null);
    }
    /**
     * Return an array containing all elements in the list, in right order, using
     * the supplied array if it is large enough. 
     * Syntactically identical to <code>List.toArray</code>.
     */
    public Object[] toArray(Object[] a) {
        if (a == null) 
            a = new Object[size];
        else if (a.length < size) 
            a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
        // mid counts the elements from head up to the array end. With capacity 16, head 14 and
        // size 5, mid is 2: two elements come from slots 14-15 and three from slots 0-2. Without
        // wrapping, mid is size and the second copy moves nothing.
        int mid = mask - head < size ? mask - head + 1 : size;
        System.arraycopy(elements, head, a, 0, mid); 
        System.arraycopy(elements, 0, a, mid, size - mid); 
        // As List.toArray specifies, a null follows the last element when the array is longer than
        // the queue.
        if (a.length > size) a[size] = null;
        for (int x=0; x<size; x++) if (a[x] == nullMarker) a[x] = null;
        return a;
    }

    /**
     * Return a shallow copy of the queue
     */
    public Object clone() {
        return new Queue(this);
    }

    /**
     * Walks by logical offset through peek, so stored nulls come back as null.
     */
    private class QueueIterator implements Iterator {
        private int expectedModCount, cursor;

        QueueIterator(int mc) {
            this.expectedModCount = mc;
            cursor = 0;
        }
        public boolean hasNext() {
            // Compares against the live size, so removals through this iterator shorten the walk.
            return cursor != size();
        }
        public Object next() {
            // Fails once modCount differs from the value captured at creation or at the last
            // remove through this iterator.
            if (expectedModCount != modCount) throw new ConcurrentModificationException();
            return peek(cursor++);
        }
        public void remove() {
            // Removes the element last returned by next, then resynchronises the expected count.
            Queue.this.remove(--cursor);
            expectedModCount = modCount;
        }
    }
}
