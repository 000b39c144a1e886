/*
 * Models a PDF outline item as a dictionary whose children form a doubly linked chain through
 * First, Last, Next, Prev and Parent entries, and exposes those children as a java.util.List.
 * getBookmarks builds the list view on its first call: it walks the chain, wraps plain child
 * dictionaries as PDFBookmark, repairs links and recomputes Count and a Size entry. BookmarkList
 * then edits the chain directly and keeps Size and the signed Count in step. BookmarkIterator
 * walks the same links and checks the list's modCount to detect changes made outside it. The sign
 * of Count records open (positive) or closed (negative) state, which isOpen and setOpen read and
 * carry up to ancestors.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A bookmark which links to a {@link PDFAction}.
 */
public final class PDFBookmark extends PDFDictionary {
    /**
     * View of the child chain, created on first use. It is null until getBookmarks first runs;
     * after that the same BookmarkList is returned, and all edits go through it.
     */
    private List bookmarks;
        
    /**
     * Wraps an existing dictionary without changing its open state; getBookmarks uses this to
     * convert plain children found in the chain.
     */
    PDFBookmark(PDFDictionary dictionary) {
        super(dictionary,null);
        init();
    }

    /**
     * New bookmarks start open; with no Count yet, setOpen records this as an Open entry.
     */
    PDFBookmark() {
        init();
        setOpen(true);
    }

    public PDFBookmark(String name, PDFAction action) {
        this(name, action, false);
    }
    
    /**
     * this() marks the bookmark open and setOpen(visible) then overrides that, so the two-argument
     * form ends up closed.
     */
    public PDFBookmark(String name, PDFAction action, boolean visible) {
        this();
        setName(name);
        setAction(action);
        setOpen(visible);
    }

    /** Return the total number of open bookmarks underneath this one in the hierachy **/
    private int visibleCount() {
        // Calling getBookmarks first wraps every child in the chain as a PDFBookmark, which the
        // cast in the loop relies on.
        List bookmarks = getBookmarks();
        // A closed bookmark shows nothing below it. An open one shows its direct children plus
        // each child's own visible count. For example, an open bookmark with two kids, one open
        // with three kids, gives 3 + 2 = 5.
        if (!isOpen()) {
            return 0;
        }
        int count = 0;
        for (Iterator i=bookmarks.iterator();i.hasNext();) {
            PDFBookmark bm = (PDFBookmark)i.next();
            count += bm.visibleCount();
        }
        if (isOpen()) {
            count += bookmarks.size();
        }
        return count;
    }
    
    /**
     * Return the bookmarks underneath this one in the hierachy, as a modifiable <code>List</code> of
     * {@link PDFBookmark} objects. Changes to the contents of this list will be reflected in
     * the bookmark.
     */
    public synchronized List getBookmarks() {
        // The walk runs once. It counts the kids in count, adds their own visible counts into
        // openCount, and repairs the chain as it goes.
        if (bookmarks == null) {
            int count = 0;
            int openCount = 0;
            if (has("First") && get("First") instanceof PDFDictionary) {
                PDFBookmark prev = null;
                PDFDictionary kid = getDictionary("First");
                while (kid != null) {
                    count++;
                    // A child that is already a PDFBookmark only needs its visible count added
                    // before the walk moves on along Next.
                    if (! (kid instanceof PDFBookmark)) {
                        if (kid.has("Title")) {
                            // Swap the plain dictionary for a bookmark wrapping it
                            PDFBookmark bookmark = new PDFBookmark(kid);
                            // The wrapper replaces the plain dictionary in the document's object
                            // table, and the link that pointed at the old dictionary (the previous
                            // kid's Next, or this bookmark's First) is redirected to it.
                            getDocument().getObjects().replace(kid, bookmark);
                            if (prev != null) {
                                prev.putEntry("Next",bookmark,false);
                            } else {
                                putEntry("First",bookmark,false);
                            }
                            // Parent and Prev are rewritten only when they do not already point at
                            // this bookmark and the previous kid, so the chain agrees in both
                            // directions.
                            if (bookmark.get("Parent") != this) {
                                bookmark.put("Parent", this);
                            }
                            if (bookmark.get("Prev") != prev) {
                                bookmark.put("Prev", prev);
                            }
                            PDFObject next = bookmark.get("Next");
                            // A missing or non-dictionary Next ends the chain here, so this kid
                            // becomes Last and the loop stops.
                            if (next == null || ! (next instanceof PDFDictionary)) {
                                bookmark.remove("Next");
                                putEntry("Last", bookmark, get("Last") != kid);
                                next = null;
                            }
                            openCount += bookmark.visibleCount();
                            prev = bookmark;
                            kid = (PDFDictionary)next;
                        } else {
                            // A child with no Title is dropped together with everything after it.
                            // The chain is cut at the previous kid, or emptied if the child was
                            // first, and the kid is taken back out of count.
                            PDF.logger.warning("BM1", "Deleting corrupt bookmark "+kid);
                            count--;
                            if (prev != null) {
                                prev.put("Next", (PDFObject)null);
                                put("Last", prev);
                            } else {
                                put("First", (PDFObject)null);
                                put("Last", (PDFObject)null);
                                remove("Count");
                            }
                            kid = null;
                        }
                    } else {
                        prev = (PDFBookmark)kid;
                        openCount += prev.visibleCount();
                        kid = kid.getDictionary("Next");
                    }
                }
            } else {
                // A First entry that is not a dictionary leaves no usable chain, so the outline
                // under this bookmark is cleared.
                if (has("First")) {
                    PDF.logger.warning("BM1", "Deleting corrupt bookmark "+get("First"));
                    put("First", (PDFObject)null);
                    put("Last", (PDFObject)null);
                    remove("Count");
                }
            }
            if (count == 0) {
                remove("Count");
            } else {
                // Count is rewritten only when its magnitude is wrong, and it keeps its sign so
                // the open state survives; a missing or zero Count comes out negative. For
                // example, three kids where one shows two of its own give 5, stored as 5 or -5.
                int visible = count + openCount;
                int total = get("Count") instanceof PDFNumber ? getNumber("Count").intValue() : 0;
                if (Math.abs(total) != visible) {
                    put("Count", PDFNumber.valueOf(total>0 ? visible : -visible));
                }
            }
            // Size holds the number of direct kids; BookmarkList reads its size from this entry
            // rather than walking the chain.
            put("Size", PDFNumber.valueOf(count));
            bookmarks = new BookmarkList(this);
        }

        return bookmarks;
    }

    /**
     * Walks the child chain through Next and Prev links. nextNode is the kid that next() would
     * return, or null past the end, and cursor is its index.
     */
    private class BookmarkIterator implements ListIterator {
        private BookmarkList list;
        private PDFDictionary nextNode, lastReturned;
        private int cursor, expectedModCount;

        /**
         * Starts at First and steps cursor times along Next; listIterator has already checked that
         * cursor lies within 0..size.
         */
        private BookmarkIterator(BookmarkList list, int cursor) {
            lastReturned = null;
            nextNode = getDictionary("First");
            this.list = list;
            expectedModCount = list.modCount;
            this.cursor = 0;
            while (this.cursor < cursor) {
                nextNode = nextNode.getDictionary("Next");
                this.cursor++;
            }
        }
        
        public boolean hasNext() {
            return cursor != list.size();
        }
        
        public Object next() {
            if (list.modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (cursor == list.size()) {
                throw new NoSuchElementException();
            }
            lastReturned = nextNode;
            nextNode = nextNode.getDictionary("Next");
            cursor++;
            return lastReturned;
        }
        
        public boolean hasPrevious() {
            return cursor != 0;
        }

        /**
         * Past the end nextNode is null, so stepping back starts from Last instead of following
         * Prev.
         */
        public Object previous() {
            if (list.modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            if (cursor == 0) {
                throw new NoSuchElementException();
            }
            cursor--;
            nextNode = (nextNode==null) ? getDictionary("Last") : nextNode.getDictionary("Prev");
            return (lastReturned = nextNode);
        }
            
        public int nextIndex() {
            return cursor;
        }
        
        public int previousIndex() {
            return cursor-1;
        }
        
        /**
         * The kid after lastReturned is read before removal, because the list's remove clears its
         * Next and Prev. After previous(), nextNode equals lastReturned, so nextNode moves to that
         * following kid and the cursor stays; after next(), the cursor drops by one.
         */
        public void remove() {
            if (this.list.modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            PDFDictionary previous = ((lastReturned == null) ? getDictionary("First") : lastReturned.getDictionary("Next"));
            try {
                this.list.remove(lastReturned);
            } catch (NoSuchElementException ex) {
                throw PDFObject.wrapException(ex);
            }
            if (nextNode == lastReturned) {
                nextNode = previous;
            } else {
                cursor--;
            }
            lastReturned = null;
            expectedModCount++;
        }
        
        public void set(Object o) {
            if (list.modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // The index of lastReturned is cursor after previous() and cursor-1 after next(); the
            // two cases are told apart by whether nextNode still equals it. For example, after
            // next() returns kid 2, the cursor is 3 and set replaces index 2.
            list.set(nextNode == lastReturned ? cursor : cursor-1, o);
            if (nextNode == lastReturned) {
                nextNode = (PDFDictionary)o;
            }
            lastReturned = (PDFDictionary)o;
            // set bumps modCount more than once, so the expected value is copied from the list
            // rather than incremented.
            expectedModCount = list.modCount;
        }
        public void add(Object o) {
            if (list.modCount != expectedModCount) {
                throw new ConcurrentModificationException();
            }
            // The new kid goes in before nextNode, so advancing the cursor keeps next() returning
            // the same kid as before.
            list.add(cursor, o);
            cursor++;
            expectedModCount = list.modCount;
        }
    }

    /**
     * List view over the owner's child chain. Every mutation edits the linked entries and the
     * owner's Size and Count directly, and bumps modCount so the iterators can detect it.
     */
    private static class BookmarkList extends AbstractList {
        
        private final PDFBookmark owner;
        private int modCount;

        private BookmarkList(PDFBookmark owner) {
            this.owner = owner;
            modCount = 0;
        }
 
        /**
         * Only a PDFBookmark whose Parent is the owner is removed; anything else returns false and
         * changes nothing.
         */
        public boolean remove(Object that) {
            if (that instanceof PDFBookmark && ((PDFDictionary)that).getDictionary("Parent") == owner) {
                PDFBookmark thatKid = (PDFBookmark)that;
                int size = size();
                // Removing the only kid leaves no chain, so First, Last and Count are dropped
                // rather than adjusted.
                if (size == 1) {
                    owner.remove("Count");
                    owner.remove("First");
                    owner.remove("Last");
                } else {
                    int count = owner.has("Count") ? owner.getNumber("Count").intValue() : 0;
                    int subCount = (thatKid.has("Count") ? thatKid.getNumber("Count").intValue() : 0);
                    int sign = owner.isOpen() ? 1 : -1;
                    // An open kid takes itself and its positive Count with it, and a closed kid
                    // counts as one entry. The result is signed by the owner's state, so an open
                    // owner with Count 7 that loses a kid with Count 3 is left with 3.
                    owner.put("Count", PDFNumber.valueOf(count - sign*(subCount>0 ? subCount+1 : 1)));
                    PDFDictionary prevObj = thatKid.getDictionary("Prev");
                    PDFDictionary nextObj = thatKid.getDictionary("Next");
                    if (nextObj != null) {
                        // Neighbours at the ends of the chain get an explicit PDFObject.NULL in
                        // place of the removed kid.
                        nextObj.put("Prev", prevObj != null ? prevObj : (PDFObject)PDFObject.NULL);
                    }
                    if (prevObj != null) {
                        prevObj.put("Next", nextObj != null ? nextObj : (PDFObject)PDFObject.NULL);
                    }
                    if (owner.getDictionary("First") == thatKid) {
                        owner.put("First", nextObj);
                    }
                    if (owner.getDictionary("Last") == thatKid) {
                        owner.put("Last", prevObj);
                    }
                }
                owner.put("Size", PDFNumber.valueOf(size-1));
                // The removed kid is fully detached, so it can be added under another parent.
                thatKid.remove("Prev");
                thatKid.remove("Next");
                thatKid.remove("Parent");
                modCount++;
                return true;
            }
            return false;
        }
        /**
         * Each element is removed from the source collection through its iterator and then
         * appended through add(Object), which AbstractList routes to add(size(), o). Moving kids
         * from another BookmarkList therefore unlinks them there first, and a collection whose
         * iterator cannot remove will throw. The result is true even for an empty collection.
         */
        public boolean addAll(Collection c) {
            for (Iterator i = c.iterator(); i.hasNext();) {
                PDFBookmark bm = (PDFBookmark)i.next();
                i.remove();
                add(bm);
            }
            return true;
        }
        public void add(int cursor, Object o) {
            if (o == null) {
                throw new NullPointerException();
            }
            if (! (o instanceof PDFBookmark)) {
                throw new ClassCastException(o.getClass().toString());
            }
            PDFBookmark bookmark = (PDFBookmark)o;
            if (bookmark.getDictionary("Parent") != null) {      // If it's already got a parent, remove it first
                ((PDFBookmark)bookmark.getDictionary("Parent")).getBookmarks().remove(bookmark);
            }
            // Size is read after any detach, because moving a kid within the same owner shrinks
            // the list first; the index is then checked against the new size.
            int size = size();
            if (cursor < 0 || cursor > size) {
                throw new ArrayIndexOutOfBoundsException();
            }
            // Index 0 on an empty list makes the kid both First and Last; otherwise the kid is
            // linked ahead of the old First.
            if (cursor == 0) {
                if (size == 0) {
                    owner.put("Last", bookmark);
                } else {
                    bookmark.put("Next", owner.getDictionary("First"));
                    owner.getDictionary("First").put("Prev", bookmark);
                }
                owner.put("First", bookmark);
            } else if (cursor == size) {
                bookmark.put("Prev", owner.getDictionary("Last"));
                owner.getDictionary("Last").put("Next", bookmark);
                owner.put("Last", bookmark);
            } else {
                // A middle index walks to the kid now at that position and links the new one
                // between it and its Prev. For example, index 2 of 4 lands between kids 1 and 2.
                PDFDictionary nextObj = owner.getDictionary("First");
                while (cursor > 0) {
                    cursor--;
                    nextObj = nextObj.getDictionary("Next");
                }
                bookmark.put("Next", nextObj);
                bookmark.put("Prev", nextObj.getDictionary("Prev"));
                nextObj.getDictionary("Prev").put("Next", bookmark);
                nextObj.put("Prev", bookmark);
            }
            // Size must already exist on the owner, as set by getBookmarks or clear, because it is
            // cast and incremented here.
            owner.put("Size", PDFNumber.valueOf(((PDFNumber)owner.getValue("Size")).intValue()+1));
            bookmark.put("Parent", owner);    
            // For example, an open owner with Count 2 that gains a kid with Count 3 ends with 2 +
            // 4 = 6. A closed owner with Count -2 that gains a kid with no Count ends with -3.
            int count = owner.has("Count") ? owner.getNumber("Count").intValue() : 0;
            int subCount = (bookmark.has("Count") ? bookmark.getNumber("Count").intValue() : 0);
            int sign = owner.isOpen() ? 1 : -1;
            // This is the mirror of remove(): an open kid adds its Count plus one for itself and
            // any other kid adds one, signed by whether the owner is open.
            owner.put("Count", PDFNumber.valueOf(count + sign*(subCount>0 ? subCount+1 : 1)));
            modCount++;
        }
        public Object get(int cursor) {
            // Index 0 and the last index are read straight from First and Last; any other index
            // walks Next from First, so access takes linear time.
            int count = ((PDFNumber)owner.getValue("Size")).intValue();
            if (cursor < 0 || cursor >= count) {
                throw new ArrayIndexOutOfBoundsException();
            }
            if (cursor == 0) {
                return owner.getDictionary("First");
            } else if (cursor == count - 1) {
                return owner.getDictionary("Last");
            } else {
                PDFDictionary bookmark = owner.getDictionary("First");
                while (cursor > 0) {
                    cursor--;
                    bookmark = bookmark.getDictionary("Next");
                }
                return bookmark;
            }
        }
        /**
         * Each kid's Next is read before it is removed, so the walk can go on while the links are
         * being cleared.
         */
        public void clear() {
            PDFDictionary kid = owner.getDictionary("First");
            for (PDFDictionary nextObj;kid!=null;kid=nextObj) {
                nextObj = kid.getDictionary("Next");
                kid.remove("Prev");
                kid.remove("Next");
                kid.remove("Parent");
            }
            owner.remove("First");
            owner.remove("Last");
            owner.remove("Count");
            owner.put("Size", PDFNumber.valueOf(0));
            modCount++;
        }
        /**
         * Removes the old kid and adds the new one at the same index. If it was the last kid, the
         * shrunken list makes that index equal to size, so add appends. modCount rises three times
         * in all.
         */
        public Object set(int cursor, Object o) {
            Object previous = get(cursor);
            remove(previous);
            add(cursor, o);
            modCount++;
            return previous; 
        }
        public Iterator iterator() {
            return listIterator();
        }
        public ListIterator listIterator() {
            return listIterator(0);
        }
        public ListIterator listIterator(int cursor) {
            if (cursor<0 || cursor > size()) {
                throw new IndexOutOfBoundsException("Index: "+cursor+" Size+"+size());
            }
            return owner.new BookmarkIterator(this, cursor);
        }
        public Object[] toArray() { 
            return toArray(null);
        }
        public int size() {
            return ((PDFNumber)owner.getValue("Size")).intValue();
        }
        /**
         * A null or too-short array is replaced by a new one of size() elements; for a too-short
         * array the new one is created reflectively with the caller's component type. Elements are
         * copied from the start, in chain order.
         */
        public Object[] toArray(Object a[]) {
            if (a == null) {
                a = new Object[size()];
            } else if (a.length < size()) {
                a = (Object[])Array.newInstance(a.getClass().getComponentType(), size());
            }
            int i=0; 
            for (Iterator itr=iterator();itr.hasNext();) {
                a[i++]=itr.next();
            }
            return a;
        }
    }
    
    /**
     * Set the bookmark color.
     */        
    public void setColor(Color c) {
        put("C", new PDFArray(c));
    }
    
    /**
     * Get the bookmark color, or {@code null} if not set.
     */        
    public Color getColor() {
        PDFArray o = getArray("C");
        if (o == null) {
            return null;
        } else {
            // The first three array entries are read as red, green and blue floats; java.awt.Color
            // rejects values outside 0 to 1 with IllegalArgumentException.
            return new Color(o.get(0).floatValue(), o.get(1).floatValue(), o.get(2).floatValue());
        }
    }

    /**
     * Set the bookmark style.
     */        
    public void setStyle(boolean bold, boolean italic) {
        // Bold is bit value 2 and italic bit value 1, so bold italic stores 3; isBold and isItalic
        // test the same bits.
        put("F", PDFNumber.valueOf((bold?2:0)+(italic?1:0)));
    }

    /**
     * Return true if the bookmark style is bold. If not set, returns false.
     */        
    public boolean isBold() {
        PDFNumber o = getNumber("F");
        return o==null ? false : (o.intValue() & 2) != 0;
    }

    /**
     * Return true if the bookmark style is italic. If not set, returns false.
     */        
    public boolean isItalic() {
        PDFNumber o = getNumber("F");
        return o==null ? false : (o.intValue() & 1) != 0;
    }

    /**
     * Return true if the bookmark is open.
     */        
    public boolean isOpen() {
        // The sign of Count decides first. Only when Count is absent or zero does the Open entry
        // matter, and it must be the PDFBoolean.TRUE instance.
        int count = has("Count") ? getNumber("Count").intValue() : 0;
        if (count > 0) {
            return true;
        } else if (count < 0) {
            return false;
        } else {
            return getValue("Open") == PDFBoolean.TRUE;
        }
    }

    /**
     * Set whether the bookmark is open.
     */        
    public void setOpen(boolean open) {
        // With no Count, the state lives in the Open entry. Otherwise Count is negated only when
        // its sign disagrees with the requested state, and the change in visible entries is
        // carried up the Parent chain.
        int count = has("Count") ? getNumber("Count").intValue() : 0;
        if (count == 0) {
            if (open) {
                put("Open", PDFBoolean.TRUE);
            } else {
                remove("Open");
            }
        } else if ((count<0)==open) {
            put("Count", PDFNumber.valueOf(-count));
            PDFBookmark bookmark = (PDFBookmark)getDictionary("Parent");
            // Open ancestors subtract the old count, so opening a kid whose Count was -3 raises
            // each of them by 3. The first closed ancestor takes the opposite change, which grows
            // or shrinks the magnitude of its negative Count. The walk stops there because nothing
            // above it sees the change.
            while (bookmark != null) {
                if (bookmark.isOpen()) {
                    bookmark.put("Count", PDFNumber.valueOf(bookmark.getNumber("Count").intValue()-count));
                    bookmark = (PDFBookmark)bookmark.getDictionary("Parent");
                } else {
                    bookmark.put("Count", PDFNumber.valueOf(bookmark.getNumber("Count").intValue()+count));
                    bookmark = null;
                }
            }
        }
    }

    /**
     * Set the action for this bookmark.
     */        
    public void setAction(PDFAction action) {
        if (action != null) {
            put("A", action);
            PDF pdf = getDocument();
            if (pdf != null) {
                // When the bookmark belongs to a document that has a basic output profile, the
                // action reports the features it uses to that profile.
                OutputProfile profile = pdf.getBasicOutputProfile();
                if (profile != null) {
                    action.reportFeatures(profile);
                }
            }
        } else {
            remove("A");
        }
        // Dest is removed in both branches, so getAction, which tries A before Dest, cannot return
        // a stale Dest.
        remove("Dest");
    }

    /**
     * Get the action for this bookmark. Returns null if no action has been set.
     */        
    public PDFAction getAction() {
        PDFAction action = getActionValue("A");
        if (action == null) {
            action = getActionValue("Dest");
        }   
        return action;
    }
    
    /**
     * Sets the bookmark name. 
     * 
     * @throws IllegalArgumentException if name is null
     */        
    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Bookmark name cannot be null");
        }
        // The title is stored with UCS encoding, and getName decodes it the same way.
        put("Title", new PDFString(name, TextEncoding.UCS));
    }

    /**
     * Gets the bookmark name
     */      
    public String getName() {
        PDFString name = getString("Title");
        return name==null ? null : name.decode(TextEncoding.UCS);
    }


}
