/*
 * Presents a PDFArray as a java.util.List by forwarding each operation to peer, so list edits
 * change the array itself; elements that are added or set must be PDFObjects, or the cast throws.
 */
package org.galteza.pdf2;

import java.util.AbstractList;

abstract class PdfArrayList extends AbstractList {
    final PDFArray peer;
    final Object owner;

    PdfArrayList(Object owner, PDFArray peer) { 
        if (peer == null) throw new NullPointerException("List peer is null");
        this.owner = owner;
        this.peer = peer; 
    }
    public int size() { return peer.size(); }
    public Object get(int position) { return peer.get(position); }
    public void add(int position, Object o) { peer.insert(position, (PDFObject)o); }
    public Object set(int position, Object o) { return peer.set(position, (PDFObject)o); }
    public Object remove(int position) { return peer.remove(position); }
}
