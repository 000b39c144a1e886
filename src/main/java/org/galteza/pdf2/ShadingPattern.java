/*
 * Turns a Java GradientPaint into a PDF axial shading pattern dictionary. forPaint returns the
 * instance already built for that paint, caching it in a synchronized weak map, or builds and
 * stores a new one. The constructor copies the paint's colours and endpoints, builds the function
 * and shading dictionaries, and seals the result.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.color.ColorSpace;
import java.util.WeakHashMap;

/**
 * Represents a Shading Pattern object.
 * Only types which are convertable from Java gradients are supported.
 */
final class ShadingPattern extends PDFDictionary {
    private static final WeakHashMap<GradientPaint,ShadingPattern> instances = new WeakHashMap<GradientPaint,ShadingPattern>();
    
    private final Color color1, color2;
    private final float x1,y1,x2,y2;


    static synchronized ShadingPattern forPaint(GradientPaint g) {
        ShadingPattern p = instances.get(g);
        if (p == null) {
            p = new ShadingPattern(g);
            instances.put(g, p);
        }
        return p;
    }

    private ShadingPattern(GradientPaint g) {
        super("Pattern");
        color1 = g.getColor1();
        color2 = g.getColor2();
        x1 = (float)g.getPoint1().getX();
        y1 = (float)g.getPoint1().getY();
        x2 = (float)g.getPoint2().getX();
        y2 = (float)g.getPoint2().getY();

        // Both Extend flags are true, so the end colours keep being painted beyond the two points.
        PDFArray exta = new PDFArray(2);
        exta.add(PDFBoolean.TRUE);
        exta.add(PDFBoolean.TRUE);

        PDFDictionary func = new PDFDictionary();
        func.put("FunctionType", PDFNumber.valueOf(2));
        PDFArray dom = new PDFArray(2);
        dom.add(PDFNumber.valueOf(0));
        dom.add(PDFNumber.valueOf(1));
        func.put("Domain", dom);

        // FunctionType 2 with N=1 interpolates linearly, so t=0.5 in the Domain [0,1] yields the
        // midpoint of C0 and C1.
        func.put("N", PDFNumber.valueOf(1));
        func.put("C0", colorToArray(color1));
        func.put("C1", colorToArray(color2));

        PDFDictionary shading = new PDFDictionary();
        shading.put("ShadingType", PDFNumber.valueOf(2));
        shading.put("Coords", new PDFArray(x1,y1,x2,y2));
        shading.put("Extend", exta);
        shading.put("Function", func);
        // The colour space comes from color1 alone, so color2's components are written as if they
        // used the same space.
        shading.put("ColorSpace", PDFColorSpace.forColorSpace(color1.getColorSpace()));

        put("PatternType", PDFNumber.valueOf(2));
        put("Shading", shading);
        setImmutable();
    }

    private static final PDFArray colorToArray(Color c) {
        ColorSpace cspace = c.getColorSpace();
        // Color.red is sRGB, so this identity test picks out sRGB colours, which go through
        // PDFArray's Color constructor.
        if (cspace == Color.red.getColorSpace()) {
            return new PDFArray(c);
        } else {
            float[] col = c.getColorComponents(null);
            // Lab components are passed through the space's denormalize before they are written.
            if (cspace instanceof LabColorSpace)
                col = ((LabColorSpace)cspace).denormalize(col);
            PDFArray arr = new PDFArray(col.length);
            for (int i=0;i<col.length;i++) {
                arr.add(PDFNumber.valueOf(col[i]));
            }
            return arr;
        }
    }
    
    @Override
    public boolean equals(Object o) {
        // Patterns are equal when their copied endpoints and colours match, regardless of the rest
        // of the dictionary.
        return (o instanceof ShadingPattern) 
         && ((ShadingPattern)o).x1==x1
         && ((ShadingPattern)o).y1==y1
         && ((ShadingPattern)o).x2==x2
         && ((ShadingPattern)o).y2==y2
         && ((ShadingPattern)o).color1.equals(color1)
         && ((ShadingPattern)o).color2.equals(color2);
    }
}
