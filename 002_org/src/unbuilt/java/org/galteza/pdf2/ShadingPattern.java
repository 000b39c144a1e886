/*
 * Turns a java.awt.GradientPaint into a PDF pattern dictionary that holds an axial shading with a
 * linear two-color function. One instance per paint is handed out through a synchronized, weakly
 * keyed cache. The constructor copies the paint's points and colors into fields, and equals
 * compares those fields, so patterns built separately for the same gradient match.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.WeakHashMap;

/**
 * Used to represent a GradientPaint. Multiple identical instances
 * will be equal. Instances are cached for each GradientPaint.
 */
final class ShadingPattern extends PDFDictionary2 {

    /**
     * Weak keys let an entry go once its GradientPaint is no longer referenced elsewhere.
     */
    private static final WeakHashMap<GradientPaint, ShadingPattern> CACHE
        = new WeakHashMap<GradientPaint, ShadingPattern>();

    static synchronized ShadingPattern get(GradientPaint paint) {
        ShadingPattern s = CACHE.get(paint);
        if (s==null) {
            s = new ShadingPattern(paint);
            CACHE.put(paint, s);
        }
        return s;
    }

    private final Color color1, color2;
    private final float x1, y1, x2, y2;

    // Only accessible through the factory
    private ShadingPattern(final GradientPaint paint) {
        super("Pattern");
        color1 = paint.getColor1();
        color2 = paint.getColor2();
        x1 = (float) paint.getPoint1().getX();
        y1 = (float) paint.getPoint1().getY();
        x2 = (float) paint.getPoint2().getX();
        y2 = (float) paint.getPoint2().getY();

        final PDFArray juncture = new PDFArray(2);
        juncture.add(PDFBoolean.TRUE);
        juncture.add(PDFBoolean.TRUE);
        
        final PDFDictionary2 function = new PDFDictionary2();
        function.put("FunctionType", PdfNumber.ofInt(2));
        final PDFArray domain = new PDFArray(2);
        domain.add(PdfNumber.ofInt(0)); 
        domain.add(PdfNumber.ofInt(1));
        function.put("Domain", domain);
        // An exponent of 1 over the domain 0 to 1 makes the color change linearly from C0 to C1.
        function.put("N", PdfNumber.ofInt(1));
        function.put("C0", colorArray(this.color1));
        function.put("C1", colorArray(this.color2));

        final PDFDictionary2 shading = new PDFDictionary2();
        shading.put("ShadingType", PdfNumber.ofInt(2));
        shading.put("Coords", new PDFArray(this.x1, this.y1, this.x2, this.y2));
        // Both values are true, so the end colors continue past the two points.
        shading.put("Extend", juncture);
        shading.put("Function", function);
        // The color space comes from color1 alone; color2 is written in the same component form.
        shading.put("ColorSpace", ColorSpace2.get(color1.getColorSpace()));

        this.put("PatternType", PdfNumber.ofInt(2));
        this.put("Shading", shading);
        lock();
    }

    private static final PDFArray colorArray(final Color c) {
        // Color.red's color space is sRGB, so sRGB colors use the PDFArray(Color) form. Colors in
        // other spaces give one number per component, for example four for a CMYK color.
        if (c.getColorSpace() == Color.red.getColorSpace()) {
            return new PDFArray(c);
        } else {
            float[] rgb = c.getColorComponents(null);
            PDFArray arr = new PDFArray(rgb.length);
            for (int i=0;i<rgb.length;i++)
                arr.add(PdfNumber.ofFloat(rgb[i]));
            return arr;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof ShadingPattern) {
            final ShadingPattern p = (ShadingPattern)o;
            return p.x1==x1 && p.y1==y1 && p.x2==x2 && p.y2==y2 && p.color1.equals(color1) && p.color2.equals(color2);
        }
        return false;
    }
}
