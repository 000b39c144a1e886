package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A SpotColorSpace is used to implement a named Spot Color.
 * A simple tint-transform function is also constructed, which maps
 * the intensity of the spot colour linearly from the white point of
 * the ideal colour's ColorSpace to the ideal colour itself.
 * <p>
 * To create a SpotColorSpace for use in a document, pass the name and
 * a standard Java Color that represents the colour if the spot colour
 * is not available.
 */

public final class SpotColorSpace extends DeviceNColorSpace {

    private static final float[] zeroFourComponents = {0,0,0,0};
    private static final float[] whiteRgbComponents = {1,1,1};
    private static final float[] oneGrayComponent = {1};
    
    /**
     * Construct a new SpotColorSpace spanning from the white point to the ideal colour.
     * This passes in 0.0 and 1.0 as the domain of the tint function.
     * @param name the name of the spot colour, which may need to be indicated to
              users of the created file
     * @param ideal a colour representing the reasonable equivalent of the spot colour
     */
    public SpotColorSpace(String name, Color ideal) {
        this(name, ideal, 0.0, 1.0);
    }

    /**
     * Construct a new SpotColorSpace spanning from the white point to the ideal colour.
     * @param name the name of the spot colour, which may need to be indicated to
              users of the created file
     * @param ideal a colour representing the reasonable equivalent of the spot colour
     * @param from the start of the tint function's domain
     * @param to the end of the tint function's domain
     */
    SpotColorSpace(String name, Color ideal, double from, double to) {
        super(new String[] { name }, ideal.getColorSpace(), buildTintFunction(from, to, ideal));
    }

    SpotColorSpace(String name, ColorSpace cs, PDFObject tint) {
        super(new String[] { name }, cs, tint);
    }

    /**
     * Return the name of the SPOT colour
     */
    public String getName() { return getName(0); }
    
    /**
     * Return a standard Java Color that represents this SPOT Colour, which
     * is a reasonable visual representation of the colour that will be displayed,
     * at full intensity.
     */
    public Color getColor() { return getColor(1); }

    /**
     * Return a standard Java Color that represents this SPOT Colour, which
     * is a reasonable visual representation of the colour that will be displayed.
     * The Colour returned will be a tint of this colour, with an intensity between
     * 0.0 and 1.0.
     */
    public Color getColor(float intensity) { return getColor(intensity, 1); }

    /**
     * Return a standard Java Color that represents this SPOT Colour, which
     * is a reasonable visual representation of the colour that will be displayed.
     * The Colour returned will be a tint of this colour, with an intensity between
     * 0.0 and 1.0. A colour named "None" is always fully transparent.
     */
    public Color getColor(float intensity, float alpha) { 
        if (intensity < 0 || intensity > 1)
            throw new IllegalArgumentException("Color intensity must be between 0.0 and 1.0, not "+intensity);
        if (getName().equals("None"))
            alpha = 0;
        return new Color(this, new float[] { intensity }, alpha);
    }

    /**
     * Return this spot colour with its fallback colour converted to another ColorSpace.
     */
    public SpotColorSpace remap(ColorSpace cspace) {
        Color full = new Color(getFallbackColorSpace(), toFallback(new float[] { 1 }), 1.0f);
        return new SpotColorSpace(getName(), new Color(cspace, full.getColorComponents(cspace, null), 1.0f));
    }

    /** Build a tintTransform function for this spot colour */    
    static PDFDictionary buildTintFunction(double from, double to, Color ideal) {
        float[] c0, c1;
        ColorSpace cs0 = ideal.getColorSpace();
        PDFDictionary tintDict = new PDFDictionary();
        tintDict.put("FunctionType", new PDFNumber(2));
        PDFArray domainArray = new PDFArray(2);
        domainArray.add(new PDFNumber((float)from));
        domainArray.add(new PDFNumber((float)to));
        tintDict.put("Domain", domainArray);
        if (cs0 == Color.red.getColorSpace()) { // sRGB
            c0 = whiteRgbComponents;
        } else if (cs0 instanceof CMYKColorSpace) {
            c0 = zeroFourComponents;
        } else if (cs0 instanceof CalibratedGraySpace) {
            c0 = oneGrayComponent;
        } else {
            c0 = Color.white.getColorComponents(cs0, null);
        }
        PDFArray fc0 = new PDFArray(c0.length);
        for (int i=0;i<c0.length;i++)
            fc0.add(new PDFNumber(c0[i]));
        tintDict.put("C0", fc0);
        c1 = ideal.getColorComponents(null);
        if (cs0 instanceof LabColorSpace)
            c1 = ((LabColorSpace)cs0).denormalize(c1);
        PDFArray fc1 = new PDFArray(c1.length);
        for (int i=0;i<c1.length;i++)
            fc1.add(new PDFNumber(c1[i]));
        tintDict.put("C1", fc1);
        tintDict.put("N", new PDFNumber(1));
        return tintDict;
    }
}
