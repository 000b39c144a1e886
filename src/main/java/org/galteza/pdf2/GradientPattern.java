/*
 * Turns an AWT GradientPaint into a PDF pattern dictionary of PatternType 2 holding an axial
 * shading (ShadingType 2) between the paint's two points. The shading is coloured by a type 2
 * function that runs from the first colour to the second with exponent 1 over the domain 0 to 1.
 * getInstance caches one referenceable pattern per paint, so a paint used repeatedly yields the
 * same object each time.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.WeakHashMap;

/**
 * A special pattern to replicate a GradientPaint.
 */    
final class GradientPattern extends PDFDictionary {
    /**
     * Weak keys let an entry go once its GradientPaint is no longer referenced elsewhere; lookups
     * use the paint's own equals and hashCode.
     */
    private static final WeakHashMap cache = new WeakHashMap();

    private final Color color1;
    private final Color color2;
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;
 
    private GradientPattern(GradientPaint paint) {
        super("Pattern");
        this.color1 = paint.getColor1();
        this.color2 = paint.getColor2();
        this.x1 = (float)paint.getPoint1().getX();
        this.y1 = (float)paint.getPoint1().getY();
        this.x2 = (float)paint.getPoint2().getX();
        this.y2 = (float)paint.getPoint2().getY();

        // Extend set to true at both ends makes the shading carry the end colours on past both
        // points instead of stopping at them.
        PDFArray extend = new PDFArray(2);
        extend.add(PDFBoolean.TRUE);
        extend.add(PDFBoolean.TRUE);

        PDFDictionary function = new PDFDictionary();
        function.put("FunctionType",new PDFNumber(2));
        PDFArray domain = new PDFArray(2);
        domain.add(new PDFNumber(0)); domain.add(new PDFNumber(1));
        function.put("Domain",domain);
        function.put("N",new PDFNumber(1));
        function.put("C0",colorToArray(color1));
        function.put("C1",colorToArray(color2));

        PDFDictionary shading = new PDFDictionary();
        shading.put("ShadingType",new PDFNumber(2));
        shading.put("Coords",new PDFArray(x1,y1,x2,y2));
        shading.put("Extend",extend);
        shading.put("Function",function);
        // The colour space comes from the first colour only, while colorToArray writes each colour
        // in its own space, so both colours are expected to share a space for C0 and C1 to be read
        // correctly.
        shading.put("ColorSpace",PDFColorSpace.forColorSpace(color1.getColorSpace()));

        put("PatternType",new PDFNumber(2));
        put("Shading", shading);
        makeReferenceable();
    }

    /**
     * Synchronized because the static cache is shared by all callers.
     */
    static synchronized GradientPattern getInstance(GradientPaint paint) {
        GradientPattern found = (GradientPattern)cache.get(paint);
        if (found==null) { 
            found = new GradientPattern(paint); 
            cache.put(paint,found); 
        }
        return found;
    }

    /**
     * Convert a Java Color to a PDF array, by component unless it is in the default RGB space
     */
    private final static PDFArray colorToArray(Color c) {
        if (c.getColorSpace()==Color.red.getColorSpace()) {
            return new PDFArray(c);
        } else {
            float f[] = c.getColorComponents(null);
            if (c.getColorSpace() instanceof LabColorSpace)
                f = ((LabColorSpace)c.getColorSpace()).denormalize(f);
            PDFArray attr = new PDFArray(f.length);
            for (int i=0;i<f.length;i++) {
                attr.add(new PDFNumber(f[i]));
            }
            return attr;
        }
    }

    /**
     * Compares the stored points and colours, not the dictionary contents.
     */
    public boolean equals(Object o) {
        if (o instanceof GradientPattern) {
            GradientPattern other = (GradientPattern)o;
            return other.x1==x1 && other.y1==y1 && other.x2==x2 && other.y2==y2 &&
                   other.color1.equals(color1) && other.color2.equals(color2);
        } else {
            return false;
        }
    }

}
