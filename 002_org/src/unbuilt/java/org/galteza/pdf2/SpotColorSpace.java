package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A colour space representing a single Spot Colour (a <code>Separation</code> colour space).
 * <p>
 * The tint transform created by this class interpolates between a default colour in the
 * parent colour space (where the intensity is 0, eg "white") and the colour passed to the
 * constructor (where the intensity is 1). By default an exponential interpolation function
 * is used; if the Property <code>SampledSpotColorFunction</code> is set, a sampled function
 * is used instead.
 */
public final class SpotColorSpace extends NamedColorSpace implements org.galteza.pdf2.bitmap.ColorConverter {
    
    /**
     * Built on first use, one RGB triple for each 8-bit tint value from 0 to 255.
     */
    private int[][] rgbCache;

    /**
     * Create a new SpotColorSpace
     * @param name the name of the spot colour
     * @param color the colour to return from a call to {@link #getColor()}
     */
    public SpotColorSpace(String name, Color color) {
        // Any value of the property, not just "true", selects the sampled function, here with 11
        // samples.
        this(name, color.getColorSpace(), PDF.getPropertyManager().getProperty("SampledSpotColorFunction")!=null ? createSampledFunction(11, color) : createExponentialFunction(color));
    }

    SpotColorSpace(String name, ColorSpace base, PDFObject func) {
        super(new String[] { name }, base, func);
    }

    /**
     * Synchronized so the table is filled only once. in[0] must lie in 0..255. The returned array
     * is the cached row itself, so callers must not modify it.
     */
    public synchronized int[] toRGB(int[] in, int[] out) {
        if (rgbCache==null) {
            rgbCache = new int[256][3];
            for (int i = 0; i < 256; i++) {
                float[] rgb = toRGB(new float[] { i / 255f });
                // This rounds to nearest: a component of 0.5 gives 127.5 + 0.5, which becomes 128.
                rgbCache[i][0] = (int) (rgb[0] * 255f + 0.5f);
                rgbCache[i][1] = (int) (rgb[1] * 255f + 0.5f);
                rgbCache[i][2] = (int) (rgb[2] * 255f + 0.5f);
            }
        }
        return rgbCache[in[0]];
    }
    
    /**
     * Get the name of this Spot Colour
     */
    public String getName() {
        return getName(0);
    }
    
    /**
     * Return the {@link Color} instance that represents 100% color in this ColorSpace
     */
    public Color getColor() {
        return getColor(1.0f);
    }
    
    /**
     * Return the color in this space with the given intensity (or "tint").
     *
     * @param tint the channel intensity, specified as a float between 0.0 and 1.0
     * @return a new Color object based on this space
     */
    public Color getColor(float tint) {
        return getColor(tint, 1.0f);
    }

    /**
     * Return the color in this space with the given intensity (or "tint") and alpha.
     * If the name of this colour is "None" the alpha is always 0.
     *
     * @param tint the channel intensity, specified as a float between 0.0 and 1.0
     * @param alpha a value between 0.0 and 1.0 representing the alpha (transparency)
     * @return a new Color object based on this space
     * @throws IllegalArgumentException if the tint is outside the range 0.0 to 1.0
     */
    public Color getColor(float tint, float alpha) {
        if (tint<0 || tint>1)
            throw new IllegalArgumentException("Color intensity must be between 0.0 and 1.0, not "+tint);
        if (getName().equals("None"))
            alpha = 0f;
        return new Color(this, new float[] { tint }, alpha);
    }
    
    private static final float[] cmykZero = new float[] { 0f, 0f, 0f, 0f }; 
    private static final float[] rgbWhite = new float[] { 1f, 1f, 1f }; 
    private static final float[] grayWhite = new float[] { 1f }; 
    
    private static PDFObject createExponentialFunction(Color color) {
        ColorSpace base = color.getColorSpace();
        PDFDictionary2 dict = new PDFDictionary2();
        dict.put("FunctionType", PdfNumber.ofInt(2));
        PDFArray domain = new PDFArray(2);
        domain.add(PdfNumber.ofInt(0));
        domain.add(PdfNumber.ofInt(1));
        dict.put("Domain", domain);
        
        // C0 is the tint-0 colour: white for sRGB, no ink for CMYK, and L=100, a=0, b=0 for Lab.
        float[] c0 = base==Color.red.getColorSpace()? rgbWhite : base instanceof CMYKColorSpace? cmykZero : base instanceof LabColorSpace? new float[] { 100f, 0f, 0f } : base instanceof CalibratedRGB? grayWhite : Color.white.getColorComponents(base, null);
        PDFArray c0a = new PDFArray(c0.length);
        for (int i = 0;i < c0.length;i++) {
            c0a.add(PdfNumber.ofFloat(c0[i]));
        }
        dict.put("C0", c0a);
        
        c0 = color.getColorComponents(null);
        c0a = new PDFArray(c0.length);
        for (int i = 0;i < c0.length;i++) {
            c0a.add(PdfNumber.ofFloat(c0[i]));
        }
        dict.put("C1", c0a);
        
        // N=1 makes the exponential function a straight linear blend from C0 to C1.
        dict.put("N", PdfNumber.ofInt(1));

        return dict;
    }
    
    private static PDFObject createSampledFunction(int size, Color color) {
        ColorSpace base = color.getColorSpace();
        PDFStream stream = new PDFStream();
        stream.put("FunctionType", PdfNumber.ofInt(0));
        stream.put("BitsPerSample", PdfNumber.ofInt(8));
        stream.put("Order", PdfNumber.ofInt(1));
        stream.put("Domain", new PDFArray(new int[] { 0, 1 }));

        // One 0..1 Range pair is needed per output component. Base spaces with any other component
        // count are rejected.
        if (base.getNumComponents()==1)
            stream.put("Range", new PDFArray(new int[] { 0, 1 }));
        else if (base.getNumComponents()==3)
            stream.put("Range", new PDFArray(new int[] { 0, 1, 0, 1, 0, 1 }));
        else if (base.getNumComponents()==4)
            stream.put("Range", new PDFArray(new int[] { 0, 1, 0, 1, 0, 1, 0, 1 }));
        else
            throw new IllegalArgumentException(base.toString());
        
        stream.put("Size", new PDFArray(new int[] { size }));
        stream.setEntry("SuggestedFilter", PDFName.of("None"));
        float[] c0 = base==Color.red.getColorSpace()? rgbWhite : base instanceof CMYKColorSpace? cmykZero : base instanceof CalibratedRGB? grayWhite : Color.white.getColorComponents(base, null);
        float[] c1 = color.getColorComponents(null);
        PDFStreamWriter w = new PDFStreamWriter(stream);
        try {
            // Dividing by size-1 makes the first sample exactly c0 and the last exactly c1. With
            // 11 samples the step is 0.1.
            size--;
            // Linearly interpolate each component from c0 to c1 over the samples
            for (int i = 0;i <= size;i++) {
                for (int j = 0;j < c1.length;j++) {
                    // For example, with c0=1, c1=0.2 and i=5: 1 - 0.8*5/10 = 0.6, which is written
                    // as 153.
                    float x = c0[j] + (c1[j] - c0[j]) * i / size;
                    // Clamped first because the byte cast would otherwise wrap, for example
                    // turning 256 into 0.
                    w.write((byte) Math.min(255, Math.max(0, Math.round(x * 255f))));
                }
            }
            w.complete();
        } finally {
            w.close();
        }
        
        return stream;
    }

}
