package org.galteza.util;

import java.io.Serializable;

/**
 * A class which just stores a number of objects in immutable form
 *
 */
public final class Tuple implements Comparable,Serializable {
    private static final long serialVersionUID = -3587466187567334911L;
    /**
     * Its length is fixed by the constructor, and the array reference cannot change.
     */
    public final Object[] o;
    
    /**
     * Create a new tuple of two Objects
     */
    public Tuple(Object o1, Object o2) {
        o = new Object[]{o1,o2};
    }
    /**
     * Create a new tuple of three Objects
     */
    public Tuple(Object o1, Object o2, Object o3) {
        o = new Object[]{o1,o2,o3};
    }
    /**
     * Create a new tuple of four Objects
     */
    public Tuple(Object o1, Object o2, Object o3, Object o4) {
        o = new Object[]{o1,o2,o3,o4};
    }
    /**
     * Create a new tuple of five Objects
     */
    public Tuple(Object o1, Object o2, Object o3, Object o4, Object o5) {
        o = new Object[]{o1,o2,o3,o4,o5};
    }
    /**
     * Create a new tuple of six Objects
     */
    public Tuple(Object o1, Object o2, Object o3, Object o4, Object o5, Object o6) {
        o = new Object[]{o1,o2,o3,o4,o5,o6};
    }
    public boolean equals(Object o) {
        boolean out;
        if (o == this) {
            out = true;
        }
        else if (o instanceof Tuple) {
            Tuple key = (Tuple)o;
            if (key.o.length != this.o.length) {
                out = false;
            }
            else {
                out = true;
                for (int x=0; out && x<this.o.length; x++) {
                    // Two elements match when both are null, or when equals holds.
                    if ((this.o[x] == null && key.o[x] != null) || (this.o[x] != null && !this.o[x].equals(key.o[x]))) {
                        out = false;
                    }
                }
            }
        }
        else {
            out = false;
        }
        return out;
    }
    public int hashCode() {
        // XOR of the element hashes, seeded with the length; nulls add nothing. Order is ignored,
        // so <a,b> and <b,a> share a hash, and equals tells them apart.
        int out = o.length;
        for (int x=0; x < o.length; x++) {
            if (o[x] != null) {
                out ^= o[x].hashCode();
            }
        }
        return out;
    }
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int x=0; x < o.length; x++) {
            sb.append(x == 0 ? "<" : ",");
            sb.append(o[x] == null ? "null" : o[x].toString());
        }
        sb.append(">");
        return sb.toString();
    }
    public int compareTo(Object o) {
        if (o == this) {
            return 0;
        }
        else if (o == null) {
            return 1;
        }
        else if (o instanceof Tuple) {
            Tuple tuple = (Tuple)o;
            int lim = Math.min(this.o.length, tuple.o.length);
            for (int x=0; x<lim; x++) {
                // A null element sorts before a non-null one.
                if (this.o[x] == null && tuple.o[x] != null) {
                    return -1;
                }
                else if (this.o[x] != null && tuple.o[x] == null) {
                    return 1;
                }
                else if (this.o[x] instanceof Comparable) {
                    int rc = ((Comparable)this.o[x]).compareTo(tuple.o[x]);
                    if (rc != 0) {
                        return rc;
                    }
                }
            }
            // If the shared prefix ties, the shorter tuple sorts first.
            if (this.o.length < tuple.o.length) {
                return -1;
            }
            else if (this.o.length > tuple.o.length) {
                return 1;
            }
            else {
                // Tuples of the same length whose elements tie fall back on comparing
                // their hash codes.
                return hashCode() < tuple.hashCode() ? -1 : (hashCode() > tuple.hashCode() ? 1 : 0);
            }
        }
        else {
            // Non-tuples are rejected with a ClassCastException, as Comparable allows.
            throw new ClassCastException(o.getClass().getName());
        }
    }
    /**
     * Return the number of values in the tuple
     */
    public int size() {
        return o.length;
    }
    /**
     * Return the object at the specified offset
     */
    public Object get(int offset) {
        return o[offset]; 
    }
}
