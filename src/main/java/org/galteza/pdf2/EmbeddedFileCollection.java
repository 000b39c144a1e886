/*
 * Presents the AF array of a dictionary as a collection of EmbeddedFile values. The constructor
 * drops anything that is not an EmbeddedFile or that repeats an earlier entry. add and iterator
 * removal keep the array, the parent's AF entry and each file's owner set in step, and they call
 * the empty onAdd and onRemove hooks for subclasses.
 */
package org.galteza.pdf2;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

class EmbeddedFileCollection extends AbstractCollection<EmbeddedFile>
{

    private final PDFDictionary parent;
    private final PDFArray subtypes;

    EmbeddedFileCollection(PDFDictionary parent) {
        this.parent = parent;
        PDFArray subtypes = parent.getArray("AF");
        if (subtypes == null) {
            subtypes = new PDFArray(1);
            // With no AF entry, a direct empty array is used; it is stored in the parent only once
            // add puts something into it.
            subtypes.setDirect();
        }
        this.subtypes = subtypes;

        /*
         * Remove anything that isn't an EmbeddedFile, or that appears
         * more than once in the list.
         */
        if (subtypes != null) {
            for (int i=0;i<subtypes.size();i++) {
                PDFObject obj = subtypes.get(i);
                boolean remove = true;
                // indexOf finds the first occurrence, so later duplicates fail this test and are
                // removed.
                if (obj instanceof EmbeddedFile && subtypes.indexOf(obj) == i) remove = false;
                if (remove) {
                    // Decrementing i rechecks the element that shifted into this slot.
                    subtypes.remove(i--);
                }
            }
        }
    }

    /**
     * Create a new EmbeddedFileCollection with the contents of the specified collection.
     */
    EmbeddedFileCollection(PDFDictionary parent, Collection<? extends EmbeddedFile> list) {
        this(parent);
        addAll(list);
    }

    public int size() {
        return subtypes.size();
    }

    public Iterator<EmbeddedFile> iterator() {
        return new Iterator<EmbeddedFile>() {
            EmbeddedFile current;
            private int i = -1;
            public boolean hasNext() {
                return i + 1 < subtypes.size();
            }
            public EmbeddedFile next() {
                i++;
                // throws CCE, that's OK
                current = (EmbeddedFile)subtypes.get(i);
                return current;
            }
            public void remove() {
                if (current != null) {
                    // The decrement makes the next call to next return the element that moved down
                    // into this slot.
                    subtypes.remove(i--);
                    onRemove(current);
                    // An emptied array is removed from the parent instead of leaving an empty AF
                    // entry.
                    if (subtypes.size() == 0) {
                        parent.remove("AF");
                    }
                    current.getOwners().remove(parent);
                    current = null;
                }
            }
        };
    }

    /**
     * Add a file to the list of EmbeddedFiles.
     * @throws IllegalArgumentException if <tt>file</tt> is null, or is
     * a folder.
     */
    public boolean add(EmbeddedFile file) {
        if (file == null) {
            throw new IllegalArgumentException("File is null");
        }
        if (file.isFolder()) {
            throw new IllegalArgumentException("File is a folder");
        }
        if (subtypes.contains(file)) {
            return false;
        }
        subtypes.add(file);
        // Stores the array in the parent on the first add when the constructor created it fresh.
        if (parent.get("AF") != subtypes) {
            parent.put("AF", subtypes);
        }
        file.getOwners().add(parent);
        onAdd(file);
        return true;
    }

    void onAdd(EmbeddedFile newFile) {
    }

    void onRemove(EmbeddedFile removedFile) {
    }

}
