/*
 * Models a PDF Separation or DeviceN color space as an AWT ColorSpace whose named components are
 * mapped, by running the tint transform function, into an alternate fallback color space.
 * Conversions to RGB and CIEXYZ first go through toFallback and then through the fallback space's
 * own conversion. Conversions into this space are not supported and throw.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.util.Arrays;

import org.galteza.util.graphics.SeparationColorSpace;

/**
 * A Separation or DeviceN ColorSpace
 *
 */
class NamedColorSpace extends ColorSpace implements SeparationColorSpace {
    private final String[] componentNames;
    private final PDFObject tintTransform;
    private final ColorSpace fallbackColorSpace;
    private final PdfFunction converter;
    
    NamedColorSpace(String[] componentNames, ColorSpace fallbackColorSpace, PDFObject tintTransform) {
        // Chooses the AWT type constant from the component count: one component gives type 0, two
        // to fourteen give TYPE_2CLR through TYPE_ECLR, and any other count gives TYPE_FCLR.
        super(componentNames.length == 1 ? 0 : componentNames.length == 2 ? ColorSpace.TYPE_2CLR : componentNames.length == 3 ? ColorSpace.TYPE_3CLR : componentNames.length == 4 ? ColorSpace.TYPE_4CLR: componentNames.length == 5 ? ColorSpace.TYPE_5CLR: componentNames.length == 6 ? ColorSpace.TYPE_6CLR: componentNames.length == 7 ? ColorSpace.TYPE_7CLR: componentNames.length == 8 ? ColorSpace.TYPE_8CLR: componentNames.length == 9 ? ColorSpace.TYPE_9CLR: componentNames.length == 10 ? ColorSpace.TYPE_ACLR: componentNames.length == 11 ? ColorSpace.TYPE_BCLR: componentNames.length == 12 ? ColorSpace.TYPE_CCLR: componentNames.length == 13 ? ColorSpace.TYPE_DCLR: componentNames.length == 14 ? ColorSpace.TYPE_ECLR: ColorSpace.TYPE_FCLR, componentNames.length);
        this.componentNames = componentNames;
        this.tintTransform = tintTransform;
        this.fallbackColorSpace = fallbackColorSpace;
        // The function is built once from the tint transform and reused by every conversion.
        this.converter = PdfFunction.getInstance(tintTransform);
    }
    
    public String getName(int i) { 
        return componentNames[i];
    }
    
    public int getNumComponents() {
        return componentNames.length;
    }

    /**
     * Applications shouldn't need to use this method
     */
    PDFObject getTintTransform() {
        return tintTransform;
    }

    /**
     * Return the fallback, or alternate ColorSpace for colors of this kind
     */
    public ColorSpace getFallbackColorSpace() {
        return fallbackColorSpace;
    }

    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append(super.toString()+"[");
        for (int i=0;i<componentNames.length;i++)
            out.append(getName(i)+(i == componentNames.length-1 ? ']' : ' '));
        return out.toString();
    }

    public float[] toFallback(float[] tint) {
        float[] values = new float[fallbackColorSpace.getNumComponents()];
        // The tint is cloned so eval cannot alter the caller's array. The output length follows
        // the fallback space, e.g. four values for a four-component fallback.
        converter.eval(tint.clone(), values);
        if (fallbackColorSpace instanceof LabColorSpace) {
            ((LabColorSpace)fallbackColorSpace).normalize(values);
        }
        return values;
    }

    public float[] toRGB(float[] values) {
        return fallbackColorSpace.toRGB(toFallback(values));
    }
   
    public float[] toCIEXYZ(float[] values) {
        return fallbackColorSpace.toCIEXYZ(toFallback(values));
    }
   
    public float[] fromRGB(float[] values) {
        throw new UnsupportedOperationException("Can't convert from RGB to Device"+getNumComponents());
    }

    public float[] fromCIEXYZ(float[] values) {
        throw new UnsupportedOperationException("Can't convert from CIEXYZ to Device"+getNumComponents());
    }

    public boolean equals(Object f) {
        if (f == this)
            return true;
        else if (f instanceof NamedColorSpace) {
            NamedColorSpace s = (NamedColorSpace)f;
            // Equality compares names, fallback and the built function, not the raw tint transform
            // object.
            return Arrays.equals(componentNames, s.componentNames) && fallbackColorSpace.equals(s.fallbackColorSpace) && converter.equals(s.converter);
        }
        else
            return false;
    }

    public int hashCode() {
        // XORs the fallback hash with each name's hash, so name order does not matter and two
        // identical names cancel out. Equal spaces share names and fallback, so their hashes agree
        // with equals.
        int hash = fallbackColorSpace.hashCode();
        for (int i=0;i<componentNames.length;i++)
            hash ^= componentNames[i] == null ? 0 : componentNames[i].hashCode();
        return hash;
    }
}
