package org.galteza.pdf2;

import java.awt.Color;
import java.util.AbstractList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * <p>A single bookmark in a PDF document.</p>
 *
 * <p>The child bookmarks of this bookmark are available as a <code>List</code> from
 * {@link #getBookmarks}, so you can add and remove bookmarks, get their index, etc.
 * However there are some differences:
 * <ul>
 * <li>The <code>remove(Object)</code> removes the item only if it has this object
 *     as a parent.</li>
 * <li><code>add</code> and <code>addAll</code> move the object from the current
 *     parent if it has one.</li>
 * </ul>
 * </p>
 *
 */
public final class PDFBookmark extends PDFDictionary {

    private List bookmarks;
    
    PDFBookmark(PDFDictionary d) {
        super(d, null);
    }

    PDFBookmark() {
        super();
        init();
        // A new bookmark has no children, so this only sets the "Open" extra. The public
        // constructors then apply their own open state.
        setOpen(true);
    }

    // A bookmark points at its parent and its parent at it, so it must be an indirect object
    private void init() {
        makeReferenceable();
    }

    /**
     * Create a new bookmark, with the specified name and action
     */
    public PDFBookmark(String text, PDFAction action) {
        // Bookmarks start closed unless the open flag is given.
        this(text,action,false);
    }

    /**
     * Create a new bookmark, with the specified name, action and open state
     */
    public PDFBookmark(String text, PDFAction action, boolean open) {
        this();
        setName(text);
        setAction(action);
        setOpen(open);
    }
    
    /**
     * Return the List of child bookmarks (see above).
     */
    public synchronized List getBookmarks() {
        // Counts the children once by walking First/Next and caches the total in the "Size" extra.
        // size(), get() and add() read that value, so no BookmarkList may be used before this
        // runs.
        if (bookmarks==null) {
            int size = 0;
            PDFDictionary kid = getDictionary("First");
            while (kid!=null) {
                size++;
                kid = kid.getDictionary("Next");
            }
            // Count is left unchanged here. Only the number of children is stored.
            putExtra("Size", new PDFNumber(size));
            bookmarks = new BookmarkList(this);
        }
        return bookmarks;
    }

    /**
     * Set the color to use for text in this Bookmark.
     */
    public void setColor(Color c) {
        put("C", new PDFArray(c));
    }

    /**
     * Return the color of this Bookmark (see <code>setColor</code>), or null for the default
     * color.
     */
    public Color getColor() {
        PDFArray ff = getArray("C");
        if (ff==null)
            return null;
        // The first three entries of C are read as red, green and blue floats.
        return new Color(ff.getNumber(0).getFloat(), ff.getNumber(1).getFloat(), ff.getNumber(2).getFloat()); 
    }
    
    /**
     * Set the italic and bold state of this Bookmark.
     * @see #isBold
     * @see #isItalic
     */
    public void setStyle(boolean italic, boolean bold) {
        // Bit 1 is italic and bit 2 is bold. Both together give 3.
        put("F", new PDFNumber((italic ? 1 : 0) + (bold ? 2 : 0)));
    }

    /**
     * Return true if the Bookmark text should be bold.
     * @see #setStyle
     * @see #isItalic
     */
    public boolean isBold() {
        PDFNumber ff = getNumber("F");
        return ff==null ? false : (ff.getInt() & 2)!=0;
    }

    /**
     * Return true if the Bookmark text should be italic.
     * @see #setStyle
     * @see #isBold
     */
    public boolean isItalic() {
        PDFNumber ff = getNumber("F");
        return ff==null ? false : (ff.getInt() & 1)!=0;
    }
    
    /**
     * Return true if the Bookmark is open, or false if it is closed.
     */
    public boolean isOpen() {
        int c = containsKey("Count") ? getNumber("Count").getInt() : 0;
        if (c>0)
            return true;
        else if (c<0)
            return false;
        else
            return (getExtra("Open")==PDFBoolean.TRUE);
    }

    /**
     * Set whether this bookmark is open or closed.
     */
    public void setOpen(boolean open) {
        int c = containsKey("Count") ? getNumber("Count").getInt() : 0;
        // With no Count there are no shown children to flip, so the open state is kept in the
        // "Open" extra that isOpen falls back to.
        if (c==0) {
            if (open)
                putExtra("Open", PDFBoolean.TRUE);
            else
                removeExtra("Open");
        } else if ((c<0) == open) {
            put("Count", new PDFNumber(-c));
            // Count is positive while a bookmark is open and negative while closed, and its size
            // is the number of descendants shown. Opening a child with Count -3 shows 3 more
            // entries above it, closing one with Count 3 hides them.
            PDFBookmark parent = (PDFBookmark)getDictionary("Parent");
            if (parent!=null)
                parent.addShown(-c);
        }
    }
    
    /**
     * Set the action to occur when the user clicks on a bookmark.
     *
     * <br><b>Note:</b> this method will remove the destination.
     */
    public void setAction(PDFAction action) {
        if (action!=null)
            put("A", action);
        else
            remove("A");
        // Any Dest is dropped so that only the new action applies. getAction falls back to Dest
        // only when there is no A.
        remove("Dest");
    }

    /**
     * Return the current action for this bookmark, or null if there isn't one
     */    
    public PDFAction getAction() {
        PDFAction action = getAction("A");
        if (action==null)
            action = getAction("Dest");
        return action;
    }
    
    /**
     * Set the displayed name for this bookmark
     */
    public void setName(String text) {
        if (text==null)
            throw new IllegalArgumentException("Bookmark name cannot be null");
        put("Title", new PDFString(text, TextEncoding.UCS));
    }

    /**
     * Return the displayed name for this bookmark
     */
    public String getName() {
        PDFString name = getString("Title");
        return name == null ? null : name.decode(TextEncoding.UCS);
    }
    
    // The entries this bookmark adds to its parent's Count: itself, and its own Count while open
    private int shownSize() {
        int c = containsKey("Count") ? getNumber("Count").getInt() : 0;
        return Math.max(c, 0) + 1;
    }

    // Changes the Count by the entries shown or hidden below this bookmark, and carries the
    // change up through the open ancestors. A closed bookmark holds a negative Count, so it
    // takes the change the other way (-5 and 3 more give -8), and the walk stops there because
    // nothing above it is visible.
    private void addShown(int n) {
        for (PDFBookmark b = this; b!=null; ) {
            int c = b.containsKey("Count") ? b.getNumber("Count").getInt() : 0;
            boolean open = b.isOpen();
            b.put("Count", new PDFNumber(open ? c + n : c - n));
            b = open ? (PDFBookmark)b.getDictionary("Parent") : null;
        }
    }

    private static class BookmarkList extends AbstractList {

        // The bookmark whose children this list holds
        private final PDFBookmark owner;
        private int modCount;

        private BookmarkList(PDFBookmark owner) {
            this.owner = owner;
            modCount = 0;
        }

        public boolean remove(Object remove) {
            if (!(remove instanceof PDFBookmark && ((PDFBookmark)remove).getDictionary("Parent")==owner))
                return false;
            PDFBookmark child = (PDFBookmark)remove;
            int size = size();
            owner.addShown(-child.shownSize());
            // Removing the only child leaves the owner with no First, Last or Count.
            if (size==1) {
                owner.remove("Count");
                owner.remove("First");
                owner.remove("Last");
            }
            else {
                PDFDictionary prev = child.getDictionary("Prev");
                PDFDictionary next = child.getDictionary("Next");
                if (next!=null)
                    next.put("Prev", prev!=null ? prev : PDFObject.NULL);
                if (prev!=null)
                    prev.put("Next", next!=null ? next : PDFObject.NULL);
                if (owner.getDictionary("First")==child)
                    owner.put("First", next);
                if (owner.getDictionary("Last")==child)
                    owner.put("Last", prev);
            }
            owner.putExtra("Size", new PDFNumber(size-1));
            child.remove("Prev");
            child.remove("Next");
            child.remove("Parent");
            modCount++;
            return true;
        }

        public boolean addAll(Collection newBookmarks) {
            for (Iterator i = newBookmarks.iterator(); i.hasNext();) {
                PDFBookmark b = (PDFBookmark)i.next();
                // Each bookmark is taken out of the source collection before it is added, so the
                // source must support Iterator.remove and ends up empty.
                i.remove();
                add(b);
            }
            return true;
        }

        public void add(int index, Object newBookmark) {
            if (newBookmark==null)
                throw new NullPointerException();
            if (!(newBookmark instanceof PDFBookmark))
                throw new ClassCastException(newBookmark.getClass().toString());
            PDFBookmark child = (PDFBookmark)newBookmark;
            // Detaches the child from its current parent first, which may be this list. The size
            // is read afterwards, so moving a bookmark within the same list sees the reduced size.
            if (child.getDictionary("Parent")!=null)
                ((PDFBookmark)child.getDictionary("Parent")).getBookmarks().remove(child);
            int size = size();
            if (index<0 || index>size)
                throw new ArrayIndexOutOfBoundsException();
            if (index==0) {
                // The first child of an empty list is also its Last.
                if (size==0)
                    owner.put("Last", child);
                else {
                    child.put("Next", owner.getDictionary("First"));
                    owner.getDictionary("First").put("Prev", child);
                }
                owner.put("First", child);
            }
            else if (index==size) {
                child.put("Prev", owner.getDictionary("Last"));
                owner.getDictionary("Last").put("Next", child);
                owner.put("Last", child);
            }
            else {
                // Walks from First to the node now at index. The child goes in front of it, and
                // index is never 0 or size here, so that node always has a Prev.
                PDFDictionary pos = owner.getDictionary("First");
                while (index>0) {
                    index--;
                    pos = pos.getDictionary("Next");
                }
                child.put("Next", pos);
                child.put("Prev", pos.getDictionary("Prev"));
                pos.getDictionary("Prev").put("Next", child);
                pos.put("Prev", child);
            }
            // Keeps the cached "Size" in step with the link chain. The Count change below mirrors
            // the one in remove.
            owner.putExtra("Size", new PDFNumber(((PDFNumber)owner.getExtra("Size")).getInt() + 1));
            child.put("Parent", owner);
            owner.addShown(child.shownSize());
            modCount++;
        }
        
        public Object get(int index) {
            int size = ((PDFNumber)owner.getExtra("Size")).getInt();
            if (index<0 || index >=size)
                throw new ArrayIndexOutOfBoundsException();
            // The first and last positions are read directly, so only middle indexes walk the
            // chain.
            if (index==0)
                return owner.getDictionary("First");
            else if (index==size-1)
                return owner.getDictionary("Last");
            PDFDictionary pos = owner.getDictionary("First");
            while (index>0) {
                index--;
                pos = pos.getDictionary("Next");
            }
            return pos;
        }
        
        public void clear() {
            PDFDictionary next = null;
            PDFDictionary current = owner.getDictionary("First");
            // Now loop through all the nodes and completely "unhook" them
            while (current != null) {
                // Next is read before it is removed, otherwise the walk would stop at the first
                // node.
                next = current.getDictionary("Next");
                current.remove("Prev");
                current.remove("Next");
                current.remove("Parent");
                current = next;
            }
            owner.addShown(1 - owner.shownSize());
            owner.remove("First");
            owner.remove("Last");
            owner.remove("Count");
            owner.putExtra("Size", new PDFNumber(0));
            modCount++;
        }

        public Object set(int index, Object element) {
            Object old = get(index);
            remove(old);
            add(index, element);
            modCount++;
            return old;
        }
        
        public Iterator iterator() {
            return listIterator();
        }

        public ListIterator listIterator() {
            return listIterator(0);
        }

        public ListIterator listIterator(final int index) {
            if (index<0 || index >size())
                throw new IndexOutOfBoundsException("Index: "+index+" Size+"+size());
            // The iterator is an inner instance of owner, so its getDictionary calls read the
            // owner's First and Last.
            return owner.new BookmarkIterator(this, index);
        }


        public Object[] toArray() {
            return toArray((Object[])null);
        }
        
        public int size() {
            return ((PDFNumber)owner.getExtra("Size")).getInt();
        }

        public Object[] toArray(Object[] array) {
            if (array == null)
                array = new Object[size()];
            else if (array.length < size())
                array = (Object[])java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size());
            int pos = 0;
            for (Iterator i = iterator(); i.hasNext(); pos++)
                array[pos] = i.next();
            return array;
        }
    }

    private class BookmarkIterator implements ListIterator {

        private BookmarkList list;
        private int cursor;
        private int expectedModCount;
        private PDFDictionary lastReturned = null;
        /**
         * nextNode is the node at position cursor, or null once cursor reaches the end.
         */
        private PDFDictionary nextNode = getDictionary("First");
        
        private BookmarkIterator(BookmarkList list, int index) {
            this.list = list;
            this.expectedModCount = list.modCount;
            int i = 0;
            while (i<index) {
                nextNode = nextNode.getDictionary("Next");
                i++;
            }
            cursor = i;
        }

        public boolean hasNext() {
            return cursor != list.size();
        }

        public Object next() {
            if (list.modCount != expectedModCount)
                throw new ConcurrentModificationException();
            if (cursor == list.size())
                throw new NoSuchElementException();
            lastReturned = nextNode;
            nextNode = nextNode.getDictionary("Next");
            cursor++;
            return lastReturned;
        }

        public boolean hasPrevious() {
            return cursor != 0;
        }

        public Object previous() {
            if (list.modCount != expectedModCount)
                throw new ConcurrentModificationException();
            if (cursor == 0)
                throw new NoSuchElementException();

            cursor--;
            // From the end position (nextNode null), stepping back starts at Last.
            nextNode = nextNode==null ? getDictionary("Last") : nextNode.getDictionary("Prev");
            lastReturned = nextNode;
            return nextNode;
        }

        public int nextIndex() {
            return cursor;
        }

        public int previousIndex() {
            return cursor-1;
        }

        public void remove() {
            if (list.modCount != expectedModCount)
                throw new ConcurrentModificationException();
            PDFDictionary next = lastReturned==null ? getDictionary("First") : lastReturned.getDictionary("Next");
            try {
                list.remove(lastReturned);
            }
            catch (NoSuchElementException impossible) {
                throw PDFObject.wrapException(impossible);
            }
            // After previous(), the removed node was also nextNode, so nextNode moves on and
            // cursor stays. After next(), the removed node sat before the cursor, so cursor drops
            // by one.
            if (nextNode==lastReturned)
                nextNode = next;
            else
                cursor--;
            lastReturned = null;
            // list.remove adds one to modCount, so this keeps the iterator valid.
            expectedModCount++;
        }

        public void set(Object o) {
            if (list.modCount != expectedModCount)
                throw new ConcurrentModificationException();
            list.set(nextNode==lastReturned ? cursor : cursor-1, o);
            if (nextNode==lastReturned)
                nextNode = (PDFDictionary)o;
            lastReturned = (PDFDictionary)o;
            // add bumps the list's modCount, so the expected value is taken again to keep this
            // iterator usable.
            expectedModCount = list.modCount;
        }

        public void add(Object o) {
            if (list.modCount != expectedModCount)
                throw new ConcurrentModificationException();
            list.add(cursor, o);
            cursor++;
            expectedModCount = list.modCount;
        }
    }
}
