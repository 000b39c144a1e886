/*
 * Groups six values, each of which may be null, in public final fields. Equality checks each
 * component with a null-aware equals, the hash XORs the component hashes, and ordering compares
 * components in order from a to f.
 */
package org.galteza.util;

import java.io.Serializable;

/** Represents a group of six objects. */
public class Tuple6<A,B,C,D,E,F> implements Comparable<Tuple6<A,B,C,D,E,F>>, Serializable {

    private static final long serialVersionUID = -216144826043587443L;
    public final A a;
    public final B b;
    public final C c;
    public final D d;
    public final E e;
    public final F f;

    public Tuple6(A a, B b, C c, D d, E e, F f) {
        this.a=a; this.b=b; this.c=c; this.d=d; this.e=e;
        this.f=f;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Tuple6))
            return false;
        Tuple6 x = (Tuple6)o;
        // The cast is raw, so components are compared whatever the generic types of the other
        // tuple are; two null components count as equal.
        return (a==null ? x.a==null : a.equals(x.a))
            && (b==null ? x.b==null : b.equals(x.b))
            && (c==null ? x.c==null : c.equals(x.c))
            && (d==null ? x.d==null : d.equals(x.d))
            && (e==null ? x.e==null : e.equals(x.e))
            && (f==null ? x.f==null : f.equals(x.f));
    }

    public int hashCode() {
        // A null component contributes 0, and XOR ignores position, so swapping two component
        // values leaves the hash unchanged.
        return (a==null?0:a.hashCode()) ^
               (b==null?0:b.hashCode()) ^
               (c==null?0:c.hashCode()) ^
               (d==null?0:d.hashCode()) ^
               (e==null?0:e.hashCode()) ^
               (f==null?0:f.hashCode());
    }

    public String toString() {
        return "<"+a+","+b+","+c+","+d+","+e+","+f+">";
    }

    public int compareTo(Tuple6<A,B,C,D,E,F> o) {
        // A null argument sorts before this tuple.
        if (o==null) return 1;
        int value;
        // Each component is checked in turn: a null sorts before a non-null, and a Comparable
        // result is kept only when it is nonzero (the empty block just keeps value). A
        // non-Comparable pair counts as equal. For example, with a equal on both sides and b=2
        // against 5, value becomes negative at b. Only when f is not Comparable do the hash codes
        // decide.
        if (a==null && o.a!=null) value=-1;
        else if (a!=null && o.a==null) value=1;
        else if (a instanceof Comparable && (value=((Comparable)a).compareTo(o.a))!=0) {}
        else if (b==null && o.b!=null) value=-1;
        else if (b!=null && o.b==null) value=1;
        else if (b instanceof Comparable && (value=((Comparable)b).compareTo(o.b))!=0) {}
        else if (c==null && o.c!=null) value=-1;
        else if (c!=null && o.c==null) value=1;
        else if (c instanceof Comparable && (value=((Comparable)c).compareTo(o.c))!=0) {}
        else if (d==null && o.d!=null) value=-1;
        else if (d!=null && o.d==null) value=1;
        else if (d instanceof Comparable && (value=((Comparable)d).compareTo(o.d))!=0) {}
        else if (e==null && o.e!=null) value=-1;
        else if (e!=null && o.e==null) value=1;
        else if (e instanceof Comparable && (value=((Comparable)e).compareTo(o.e))!=0) {}
        else if (f==null && o.f!=null) value=-1;
        else if (f!=null && o.f==null) value=1;
        else if (f instanceof Comparable) value=((Comparable)f).compareTo(o.f);
        else value=Integer.compare(hashCode(), o.hashCode());
        return value;
    }
}
