/*
 * Holds a double-ended queue in a circular array whose capacity is always a power of two, so that
 * any logical position i maps to slot (head + i) & mask without a division. Elements are added or
 * taken at the back with push and unpush, and at the front with pop and unpop. Peek, poke, insert
 * and remove reach them by their offset from the front. The Collection methods compare elements by
 * identity (==) and are built on these calls. Structural changes bump modCount, which
 * QueueIterator checks on each next.
 */
package org.galteza.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * A simple queue backed by a circular buffer that doubles in capacity as it
 * needs to grow. Elements are compared by identity.
 * <p>
 * Note that this object is <b>not</b> thread-safe.
 */
public class Queue implements Collection {
    /**
     * The elements occupy size slots starting at head, wrapping past the end of the array. Unused
     * slots are kept null.
     */
    private Object[] elements;
    private int head, size, capacity, mask, modCount;

    public Queue() {
        this(16);
    }
    public Queue(int size) {
        // The capacity is rounded up to a power of two, e.g. 10 gives 16 and mask 15.
        capacity = 1;
        while (capacity < size) capacity <<= 1;
        mask = capacity-1;
        elements = new Object[capacity];
    }
    /**
     * A Queue source has its array, head and mask copied as they are, so the two queues share no
     * storage. Any other collection gets at least 16 slots, doubled until its size fits: 40
     * elements give 64.
     */
    public Queue(Collection coll) {
        if (coll instanceof Queue) {
            Queue queue = (Queue)coll;
            mask = queue.mask;
            capacity = queue.capacity;
            head = queue.head;
            this.size = queue.size;
            this.elements = new Object[capacity];
            System.arraycopy(queue.elements, 0, this.elements, 0, capacity);
        }
        else {
            int count = coll.size();
            capacity = 16;
            while (count > capacity) capacity *= 2;
            mask = capacity-1;
            elements = new Object[capacity];
            addAll(coll);
        }
    }

    public boolean add(Object o) {
        push(o);
        return true;
    }

    /**
     * Every element is pushed, so the queue changed exactly when the source was not empty.
     */
    public boolean addAll(Collection coll) {
        Iterator i = coll.iterator();
        while (i.hasNext()) push(i.next());
        return !coll.isEmpty();
    }

    public boolean contains(Object o) {
        for (int i = 0; i < size; i++) {
            if (peek(i) == o) return true;
        }
        return false;
    }

    public boolean containsAll(Collection coll) {
        Iterator i = coll.iterator();
        while (i.hasNext()) {
            if (!contains(i.next())) return false;
        }
        return true;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Iterator iterator() {
        return new QueueIterator(modCount);
    }

    /**
     * Only the first element identical to o is removed.
     */
    public boolean remove(Object o) {
        for (int i = 0; i < size; i++) {
            if (peek(i) == o) {
                remove(i);
                return true;
            }
        }
        return false;
    }

    public boolean removeAll(Collection coll) {
        boolean modified = false;
        Iterator i = coll.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            while (remove(o)) modified = true;
        }
        return modified;
    }

    /**
     * Relies on QueueIterator.remove stepping back, so the element that slides into the removed
     * slot is still examined.
     */
    public boolean retainAll(Collection coll) {
        boolean modified = false;
        Iterator i = iterator();
        while (i.hasNext()) {
            if (!coll.contains(i.next())) {
                modified = true;
                i.remove();
            }
        }
        return modified;
    }

    public void clear() {
        // Only the occupied slots are cleared, wrapping through mask.
        for (int i = head; i < head + size; i++) {
            elements[i & mask] = null;
        }
        size = 0;
        head = 0;
        modCount++;
    }

    /**Add an element to the end of a queue*/
    public void push(Object o) {
        if (size == capacity) grow();
        modCount++;
        // With head 14, size 3 and capacity 16, the new element goes to slot 17 & 15 = 1.
        elements[(head + (size++)) & mask] = o;
    }

    /**
     * Grow is only called when the buffer is full, so every old slot is occupied. The copy unrolls
     * the ring so the front lands at index 0. With capacity 4 and head 2, old slots 2 and 3 become
     * 0 and 1, and old slots 0 and 1 become 2 and 3.
     */
    private void grow() {
        capacity = capacity == 0 ? 1 : capacity << 1;
        mask = capacity-1;
        Object[] tmp = new Object[capacity];
        int len = size - head;
        System.arraycopy(elements, head, tmp, 0, elements.length - head);
        if (head != 0) System.arraycopy(elements, 0, tmp, elements.length - head, head);
        head = 0;
        elements = tmp;
    }

    /**Return an object <i>i</i> entries from the front of the Queue*/
    public Object peek(final int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException("Index "+i+" out of range 0 to "+(size-1));
        }
        else {
            return elements[(head + i) & mask];
        }
    }

    public int indexOf(Object o) {
        for (int i = 0; i < size; i++) {
            if (peek(i) == o) return i;
        }
        return -1;
    }

    /**Poke an object to the position <i>i</i> entries from the front of the Queue*/
    public void poke(final int i, Object o) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException("Index "+i+" out of range 0 to "+(size-1));
        }
        else {
            elements[(head + i) & mask] = o;
        }
    }

    /**Insert an object into the <i>i</i> entries from the front of the Queue*/
    public void insert(final int i, Object o) {
        if (i == size) {
            push(o);
            return;
        }
        else if (i < 0 || i > size) {
            throw new ArrayIndexOutOfBoundsException("Index "+i+" out of range 0 to "+size);
        }
        if (size == capacity) grow();
        modCount++;
        // The shift runs from the back towards i, so each element moves into the slot after it
        // before that slot is overwritten. Growing first guarantees the extra slot exists.
        for (int j = size-1; j >= i; j--) elements[(head + j + 1) & mask] = elements[(head + j) & mask];
        elements[(head + i) & mask] = o;
        size++;
    }

    /**Remove the <i>i</i>th element from the Queue*/
    public void remove(final int i) {
        if (i < 0 || i >= size) {
            throw new ArrayIndexOutOfBoundsException("Index "+i+" out of range 0 to "+size);
        }
        size--;
        modCount++;
        // The branch is chosen by whether head + i stays inside the array. In that case the i
        // elements before the removed one move one slot back, and the front advances.
        if (head + i < capacity) {
            System.arraycopy(elements, head, elements, head + 1, i);
            elements[head++] = null;
        }
        else {
            System.arraycopy(elements, (head + i + 1) & mask, elements, (head + i) & mask, size - i);
            elements[(head + size) & mask] = null;
        }
    }

    /**Return the first element on a Queue, and remove it*/
    public Object pop() {
        if (size == 0) throw new ArrayIndexOutOfBoundsException("Trying to pop from empty queue");
        Object o = elements[head & mask];
        elements[head & mask] = null;
        // Head is masked after the step, so popping from the last slot wraps to 0.
        head = (head+1) & mask;
        size--;
        modCount++;
        return o;
    }

    /**Place an object on the front of a Queue*/
    public void unpop(Object o) {
        if (size == elements.length) grow();
        size++;
        modCount++;
        // Adding mask steps head back one slot modulo capacity. Head 0 with capacity 16 becomes
        // 15.
        head = (head+mask) & mask;
        elements[head] = o;
    }

    /**Return the last element on a Queue, and remove it*/
    public Object unpush() {
        if (size == 0) throw new ArrayIndexOutOfBoundsException("Trying to unpush from empty queue");
        int pos = (head + (--size)) & mask;
        Object o = elements[pos];
        elements[pos] = null;
        modCount++;
        return o;
    }

    public int size() {
        return size;
    }
    
    public String toString() {
        if (size == 0) return "[]";
        String out = "";
        for (int i = 0; i < size; i++) {
            out += (i == 0 ? "[" : " ") + peek(i);
        }
        return out + "]";
    }

    public Object[] toArray() {
        return toArray(null);
    }

    public Object[] toArray(Object[] a) {
        if (a == null) {
            a = new Object[size];
        }
        else if (a.length < size) {
            a = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
        }
        // Len1 counts the slots from head to the array's end, or all of size if there is no wrap.
        // With mask 15, head 14 and size 5, len1 is 2 and len2 is 3: slots 14 and 15 are copied
        // first, then 0 to 2.
        int len1 = mask - head < size ? (mask - head) + 1 : size;
        int len2 = size - len1;
        System.arraycopy(elements, head, a, 0, len1);
        System.arraycopy(elements, 0, a, len1, len2);
        // As with the Collection contract, a larger array gets a null just after the last element.
        if (a.length > size) a[size] = null;
        return a;
    }

    public Object clone() {
        return new Queue(this);
    }

    private class QueueIterator implements Iterator {
        private int expectedModCount;
        private int index;

        QueueIterator(int expectedModCount) {
            this.expectedModCount = expectedModCount;
            this.index = 0;
        }

        public boolean hasNext() {
            return index != Queue.this.size();
        }

        public Object next() {
            if (expectedModCount != modCount) throw new ConcurrentModificationException();
            return Queue.this.peek(index++);
        }

        /**
         * Index is stepped back so the element that moved into the removed position is returned
         * next. Resyncing expectedModCount keeps this iterator usable after its own change.
         */
        public void remove() {
            Queue.this.remove(--index);
            expectedModCount = modCount;
        }
    }
}
