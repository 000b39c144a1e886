/*
 * Walks a PDF object graph depth first with an explicit stack instead of recursion. Subclasses
 * seed the stack through pushEntry or pushIndex, then call run, which expands arrays and
 * dictionaries and offers each child to accept before pushing it. run also keeps an ancestor path
 * of alternating objects and keys, shown read-only to accept, and the shared visited set lets each
 * object enter the stack at most once.
 */
package org.galteza.pdf2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks a tree of PDF objects, letting subclasses decide which children are traversed.
 * <p/>
 * Each object is visited at most once, judged by adding it to the visited Set.
 */
abstract class PdfTreeWalker implements Runnable {
    /**
     * Markers are compared by identity; keys and children are consumed inside the PUSH branch, so
     * they are never tested against these.
     */
    private static final Object PUSH_MARK = "PUSH", POP_MARK = "POP";
    private Set<Object> visited = new HashSet();
    private List<Object> stack = new ArrayList();
    private List<Object> output = new ArrayList();

    /**
     * Construct a new PdfTreeWalker
     */
    PdfTreeWalker() {
        this(new HashSet());
    }

    /**
     * Construct a new PdfTreeWalker with the specified Set
     */
    PdfTreeWalker(Set<Object> visited) {
        this.visited = visited;
    }

    /**
     * Pushes five tokens so that popping yields PUSH_MARK, the child, its key, the child again to
     * expand, and finally POP_MARK after all its descendants. A child already in visited is
     * skipped, even when reached under another key.
     */
    void pushEntry(String key, PDFObject child) {
        if (visited.add(child)) {
            stack.add(POP_MARK);
            stack.add(child);
            stack.add(key);
            stack.add(child);
            stack.add(PUSH_MARK);
        }
    }

    void pushIndex(int pos, PDFObject child) {
        if (visited.add(child)) {
            stack.add(POP_MARK);
            stack.add(child);
            stack.add(pos);
            stack.add(child);
            stack.add(PUSH_MARK);
        }
    }

    /**
     * Determine whether a child object should be traversed
     */
    abstract boolean accept(List<Object> ancestors, PDFObject child);

    @Override
    public void run() {
        List<Object> anc = Collections.unmodifiableList(output);
        // Index of the output slot holding the key or index of the child being examined; output
        // reads [obj0, key1, obj1, key2, ...], so path is odd once set.
        int path = -1;
        while (!stack.isEmpty()) {
            Object t = stack.remove(stack.size() - 1);
            if (t instanceof PDFWrapperObject)
                t = ((PDFWrapperObject) t).getValue();
            if (t == PUSH_MARK) {
                output.add(stack.remove(stack.size() - 1));
                Object o = stack.remove(stack.size() - 1);
                // The loop over the parent has moved this slot on to later keys, so it is reset to
                // this child's own key. On the first push output becomes [child, null] and path
                // goes from -1 to 1.
                if (path > 0)
                    output.set(path, o);
                output.add(null);
                path += 2;
            }
            else if (t == POP_MARK) {
                // Drops this object's key slot and the object itself, restoring the parent's path.
                output.remove(path--);
                output.remove(path--);
            }
            else if (t instanceof PDFArray) {
                PDFArray arr = (PDFArray) t;
                for (int i = 0; i < arr.size(); i++) {
                    output.set(path, i);
                    PDFObject v = arr.get(i);
                    if (accept(anc, v))
                        pushIndex(i, v);
                }
            }
            else if (t instanceof PDFDictionary) {
                Iterator<Map.Entry<String, PDFObject>> it = ((PDFDictionary) t).cursor().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, PDFObject> entry = it.next();
                    String key = entry.getKey();
                    PDFObject value = entry.getValue();
                    // Dictionary values are resolved before accept and the visited check, so the
                    // target object, not the reference, is what gets tracked.
                    if (value instanceof IndirectReference)
                        value = ((IndirectReference) value).resolve();
                    output.set(path, key);
                    if (accept(anc, value))
                        pushEntry(key, value);
                }
            }
        }
    }
}
