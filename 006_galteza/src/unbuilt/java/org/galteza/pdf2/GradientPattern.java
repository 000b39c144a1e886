/*
 * Turns a java.awt.GradientPaint into a PDF pattern dictionary holding an axial shading from the
 * paint's first point to its second. Colours are interpolated linearly between the two end colours
 * and continue past both ends. Instances are shared through a synchronized static cache keyed by
 * the paint, and each dictionary is sealed once built.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.util.WeakHashMap;

/**
 * Internal class representing a GradientPaint as a PDF shading pattern.
 */
final class GradientPattern extends PdfDictionary
{
    /**
     * Weak keys let an entry drop out once nothing else holds its paint; it is touched only inside
     * the synchronized getInstance, since WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap cache=new WeakHashMap();

    /**
     * Return a GradientPattern for the supplied GradientPaint, either by creating
     * a new one or finding one from the cache that matches.
     */
    static synchronized final GradientPattern getInstance(GradientPaint gp) {
        GradientPattern pdfgradient=(GradientPattern)cache.get(gp);
        if (pdfgradient==null) {
            pdfgradient=new GradientPattern(gp);
            cache.put(gp,pdfgradient);
        }
        return pdfgradient;
    }
    
    private final Color startColor;
    private final Color endColor;
    private final float x1;
    private final float y1;
    private final float x2;
    private final float y2;

    private GradientPattern(GradientPaint gp) {
        super("Pattern");
        startColor=gp.getColor1();
        endColor=gp.getColor2();
        x1=(float)gp.getPoint1().getX();
        y1=(float)gp.getPoint1().getY();
        x2=(float)gp.getPoint2().getX();
        y2=(float)gp.getPoint2().getY();

        PDFArray extend=new PDFArray(2);
        // Extend true at both ends makes the end colours continue beyond the two points.
        extend.add(BooleanObject.TRUE);
        extend.add(BooleanObject.TRUE);
        
        PdfDictionary function = new PdfDictionary(); // type 2 function
        function.put("FunctionType", NumberObject.fromInt(2)); 
        PDFArray domain=new PDFArray(2);
        domain.add(NumberObject.fromInt(0));
        domain.add(NumberObject.fromInt(1));
        function.put("Domain", domain);
        // Exponent 1 makes the type 2 function linear, so t = 0.5 gives the midpoint between C0
        // and C1.
        function.put("N", NumberObject.fromInt(1));
        function.put("C0", toPdfArray(startColor));
        function.put("C1", toPdfArray(endColor));

        PdfDictionary pdf=new PdfDictionary();// type 2 shading
        pdf.put("ShadingType", NumberObject.fromInt(2));
        pdf.put("Coords", new PDFArray(x1,y1,x2,y2));
        pdf.put("Extend", extend);
        pdf.put("Function", function);
        // The shading's colour space is taken from the start colour only.
        pdf.put("ColorSpace", DeviceObject.getInstance(startColor.getColorSpace()));
        put("PatternType", NumberObject.fromInt(2));
        put("Shading", pdf);
        seal();
    }
        
    private final static PDFArray toPdfArray(Color color) {
        // Colours in the same colour space as Color.red use the PDFArray(Color) constructor; other
        // colours are written as their raw components.
        if (color.getColorSpace()==Color.red.getColorSpace())
            return new PDFArray(color);
       float[] comp=color.getColorComponents(null);
       PDFArray out=new PDFArray(comp.length);
       for (int c=0;c<comp.length;c++)
           out.add(NumberObject.fromFloat(comp[c]));
       return out;
    }
    
    public @Override boolean equals(Object o) {
        if (o instanceof GradientPattern) {
            GradientPattern gp=(GradientPattern)o;
            // Two patterns are equal when their four coordinates and both colours match.
            return gp.x1==x1 && gp.y1==y1 && gp.x2==x2 && gp.y2==y2
                        && gp.startColor.equals(startColor) && gp.endColor.equals(endColor) ;
        }
        return false;
    }
}
