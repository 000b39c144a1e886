package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class modelling a set of ASN1 objects, similar to {@link ASN1Sequence}.
 */
public class ASN1Set extends ASN1Object {

    private static final long serialVersionUID = -2459432545526583867L;
    /**
     * May be the caller's own list when built with the List constructor, so changes are shared.
     */
    protected final List<ASN1Object> values;
    
    /**
     * Create an empty ASN1Set
     */
    public ASN1Set() {
        this(new ArrayList());
    }
    
    /**
     * Create an ASN1Set containing one element
     * @param v1 the first element
     */
    
    public ASN1Set(ASN1Object v1) {
        values = new ArrayList(1);
        values.add(v1);
    }
    
    /**
     * Create an ASN1Set containing a number of new elements
     * @param values the new elements
     */
    public ASN1Set(ASN1Object[] values) {
        this.values = new ArrayList(values.length);
        this.values.addAll(Arrays.asList(values));
    }
    
    /**
     * Create an ASN1Set backed by a list of values. Elements can be added and
     * removed to the original list and they'll be reflected in the returned Set.
     * @param values the backing list
     */
    public ASN1Set(List values) {
        this.values = values;
    }
    
    public int getType() {
        // Elements are written in list order and never sorted here.
        return TYPE_SET;
    }
    
    boolean isConstructed() { 
        return true; 
    }
    
    /**
     * "Cast" an ASN1TaggedObject to ASN1Set, if possible. If the object is
     * explicitly tagged, its contents are wrapped in a new ASN1Set. Otherwise
     * if its an ASN1Set return it, or if its an ASN1Sequence, convert it.
     * @throws ClassCastException if the object can't be represented by
     * an ASN1Set
     */
    public static ASN1Set cast(ASN1TaggedObject value) {
        // A null tagged object gives null rather than an exception.
        if (value == null) {
            return null;
        }
        ASN1Object el = value.get();
        // Explicit contents are one complete object, so that object becomes the only element of
        // the new set.
        if (value.isExplicit()) {
            return new ASN1Set(el);
        }
        if (el instanceof ASN1Set) {
            return (ASN1Set) el;
        }
        if (el instanceof ASN1Sequence) {
            // This set is backed by an unmodifiable view of the sequence's list, so adding to or
            // removing from the result throws UnsupportedOperationException.
            return new ASN1Set(((ASN1Sequence) el).all());
        }
        throw new ClassCastException(el.getClass().toString());
    }
    
    int contentLength() {
        int total = 0;
        for (int i = 0; i < values.size(); i++) {
            total += get(i).totalLength();
        }
        return total;
    }

    void writeContent(OutputStream out) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            values.get(i).write(out);
        }
    }

    static ASN1Object readElements(ASN1InputStream in, int length) throws IOException {
        ASN1Set set = new ASN1Set();
        int start = in.tell();
        // The same termination rules apply as in ASN1Sequence.readElements.
        while (length == -1 || in.tell() - start < length) {
            ASN1Object ao = in.readObject();
            if (ao != null) {
                set.values.add(ao);
            } else {
                break;
            }
        }
        return set;
    }

    /**
     * Unlike all(), this returns the live list, which callers can modify.
     */
    List<ASN1Object> getValues() {
        return values;
    }
    
    /**
     * Return the number of elements in this set.
     */
    public int size() {
        return values.size();
    }

    /**
     * Return the element at the specified index
     * @param index the index of the element to return
     * @throws IllegalArgumentException if the index is out of bounds
     */
    public ASN1Object get(int index) {
        // Out-of-range indexes raise IllegalArgumentException here, not IndexOutOfBoundsException.
        if (index < 0 || index >= values.size()) {
            throw new IllegalArgumentException("ASN1Set: " + index + " outside range 0.." + (values.size() -1));
        }
        return values.get(index);
    }

    /**
     * Return all the elements in this set
     */
    public Collection<? extends ASN1Object> all() {
        return Collections.unmodifiableCollection(values);
    }

    public String toString() {
        String str = values.toString();
        // This turns List.toString output such as "[a, b]" into "{a, b}".
        return "{" + str.substring(1, str.length() - 1) + "}";
    }
}
