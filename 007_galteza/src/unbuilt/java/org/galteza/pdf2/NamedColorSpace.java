/*
 * Gives a PDF colour space with separately named components a java.awt ColorSpace form. Component
 * values reach RGB or CIEXYZ in two steps: a transform built from the source PDF object maps them
 * into the alternate space, and that space then converts them. Conversion from RGB or CIEXYZ back
 * into this space throws UnsupportedOperationException. Two instances are equal when their names,
 * alternate and transform are all equal.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.util.Arrays;

class NamedColorSpace extends ColorSpace {
    
    private final ColorSpace alternate;
    private final String[] names;
    private final PDFObject source;
    private final ColorTransformFactory transform;

    NamedColorSpace(String[] names, ColorSpace alternate, PDFObject source) {
        // The AWT type follows the name count. One name gives TYPE_XYZ, 2 to 14 names give the
        // matching TYPE_nCLR, and 15 or more give TYPE_FCLR. For example, 4 names give TYPE_4CLR
        // with 4 components.
        super(names.length==1 ? TYPE_XYZ :
                names.length==2 ? TYPE_2CLR :
                names.length==3 ? TYPE_3CLR :
                names.length==4 ? TYPE_4CLR :
                names.length==5 ? TYPE_5CLR :
                names.length==6 ? TYPE_6CLR :
                names.length==7 ? TYPE_7CLR :
                names.length==8 ? TYPE_8CLR :
                names.length==9 ? TYPE_9CLR :
                names.length==10 ? TYPE_ACLR :
                names.length==11 ? TYPE_BCLR :
                names.length==12 ? TYPE_CCLR :
                names.length==13 ? TYPE_DCLR :
                names.length==14 ? TYPE_ECLR : TYPE_FCLR,
                names.length);            // kludge!
        this.names = names;
        this.alternate = alternate;
        this.source = source;
        // Built once from the source object and reused by every toRGB and toCIEXYZ call.
        transform = ColorTransformFactory.create(source);
    }

    @Override
    public String getName(int idx) {
        return names[idx];
    }

    @Override
    public int getNumComponents() {
        return names.length;
    }

    PDFObject getSource() {
        return source;
    }

    ColorSpace getAlternate() {
        return alternate;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(super.toString()+"[");
        for (int i=0;i<names.length;i++) {
            s.append(getName(i));
            // Every name except the last is followed by a space, and the last closes the bracket.
            // For example, names {"A","B"} give the superclass text followed by "[A B]".
            s.append(i==names.length-1 ? ']' : ' ');
        }
        return s.toString();
    }

    private float[] convertToAlternate(float[] value) {
        // The output array is sized by the alternate space, not by this space's name count. A
        // 1-name space with a 4-component alternate therefore gets 4 values from the transform.
        float[] value2 = new float[alternate.getNumComponents()];
        transform.transform(value, value2);
        // Alternates that implement TintTransformable may correct the transformed values before
        // converting them.
        if (alternate instanceof TintTransformable) {
            ((TintTransformable)alternate).adjust(value2);
        }
        return value2;
    }

    @Override
    public float[] toRGB(float[] value) { 
        return alternate.toRGB(convertToAlternate(value));
    }

    @Override
    public float[] toCIEXYZ(float[] value) {
        return alternate.toCIEXYZ(convertToAlternate(value));
    }

    @Override
    public float[] fromRGB(float[] value) { 
        throw new UnsupportedOperationException("Can't convert from RGB to Device"+getNumComponents());
    }

    @Override
    public float[] fromCIEXYZ(float[] value) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Device"+getNumComponents());
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NamedColorSpace) {
            NamedColorSpace n = (NamedColorSpace)o;
            return Arrays.equals(names, n.names) && alternate.equals(n.alternate) && transform.equals(n.transform);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // XORs each name's hash onto the alternate's hash, with null names adding 0, so the order
        // of the names does not change the result. Objects that are equal have equal names and
        // alternates, so they hash alike.
        int c = alternate.hashCode();
        for (int i=0;i<names.length;i++) {
            c ^= names[i] == null ? 0 : names[i].hashCode();
        }
        return c;
    }

}
