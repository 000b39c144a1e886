package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;
import org.galteza.pdf2.bitmap.RGBConverter;

/**
 * <p>A spot colorspace, suitable for use as the colorspace of a Graphics2D. Each SpotColorSpace
 * operates on a Color object defined in another colorspace, like Color.red.</p>
 *
 * <p>Internally, SpotColorSpace is implemented as an instance of DeviceNColorSpace, with a 
 * Type 2 function, or a Type 0 (sampled) function if the "SampledSpotColorFunction" property is set.</p>
 */
public final class SpotColorSpace extends DeviceNColorSpace implements RGBConverter {

    /**
     * Built on first use by toRGB(int[], int[]), one row per 8-bit tint value.
     */
    private int[][] sampledRgbTable;

    /**
     * Four zeros match CMYK and three ones match sRGB. The arrays are shared constants and must
     * not be modified.
     */
    private static final float[] zeroComponents = new float[] { 0, 0, 0, 0 };
    private static final float[] whiteComponents = new float[] { 1, 1, 1 };
    private static final float[] singleComponent = new float[] { 1 };

    /**
     * Create a new SpotColorSpace
     * @param name the name of the SpotColor
     * @param baseline a Color representing the "ink color" that is 100% of the spotcolor
     */
    public SpotColorSpace(String name, Color baseline) {
        // When the property is set at all, whatever its value, an 11-sample function is used.
        // Otherwise a Type 2 interpolation is used.
        this(name, baseline.getColorSpace(), 
	     PDF.getPropertyManager().getProperty("SampledSpotColorFunction") != null ? 
	     createSampledFunction(11, baseline) :
	     createExponentialFunction(baseline));
    }

    SpotColorSpace(String name, ColorSpace base, PDFObject function) {
        super(new String[] { name }, base, function);
    }

    /**
     * color[0] must be in the range 0 to 255, otherwise this throws. The rgb argument is not
     * written. The cached table row is returned and shared by every caller.
     */
    public synchronized int[] toRGB(int[] color, int[] rgb) {
	if(sampledRgbTable==null) {
	    sampledRgbTable = new int[256][3];
	    for(int i=0;i<256;i++) {
		float[] c = toRGB(new float[] { ((float)i)/255.0f });
		// The +0.5 rounds to nearest, so a component of 0.5 gives 128.
		this.sampledRgbTable[i][0]=(int) (c[0]*255.0f+0.5f);
		this.sampledRgbTable[i][1]=(int) (c[1]*255.0f+0.5f);
		this.sampledRgbTable[i][2]=(int) (c[2]*255.0f+0.5f);
	    }
	}
	return this.sampledRgbTable[color[0]];
    }

    /**
     * Return the name of the color represented by this SpotColorSpace
     */
    public String getName() {
        return super.getName(0);
    }

    /**
     * Return a Color representing 100% of the ink
     */
    public Color getColor() {
        return getColor(1f);
    }

    /**
     * Return a Color representing a percentage of the ink.
     * If the SpotColorSpace represents a "None" ink, the returned
     * Color will have an alpha of 0 to represent no ink at all
     * @param gray a value between 0.0 and 1.0 representing the brightness of the spot ink
     */
    public Color getColor(float gray) {
        return getColor(gray, 1);
    }

    /**
     * Return a Color representing a percentage of the ink
     * @param gray a value between 0.0 and 1.0 representing the brightness of the spot ink
     * @param alpha a value between 0.0 and 1.0 representing the alpha
     */
    public Color getColor(float gray, float alpha) {
        if (gray < 0 || gray > 1)
            throw new IllegalArgumentException("Color intensity must be between 0.0 and 1.0, not "+gray);
        // A "None" ink always gets alpha 0, whatever alpha was passed.
        if (getName().equals("None"))
            alpha = 0;
        return new Color(this, new float[] { gray }, alpha);
    }

    private static PDFObject createExponentialFunction(Color baseline) {
        ColorSpace base = baseline.getColorSpace();
        TypedDictionary dict = new TypedDictionary();
        dict.put("FunctionType", PdfNumber.forInt(2));
        PDFArray domain = new PDFArray(2);
        domain.add(PdfNumber.forInt(0));domain.add(PdfNumber.forInt(1));
        dict.put("Domain", domain);

        // Work out the "white" of the base colorspace, used as the function value at 0
        float[] c0;
        // sRGB is detected by identity with the space of Color.red.
        if (base == Color.red.getColorSpace()) // sRGB
            c0 = whiteComponents;
        else if (base instanceof CMYKColorSpace)
            c0 = zeroComponents;
        else if (base instanceof LabColorSpace)
            c0 = new float[] { 100, 0, 0 };
        else if (base instanceof ColorSpaceFactory)
            c0 = singleComponent;
        else
            c0 = Color.white.getColorComponents(base, null); // hope for the best

        PDFArray a = new PDFArray(c0.length);
        for(int i=0;i<c0.length;i++)
            a.add(PdfNumber.forFloat(c0[i]));
        dict.put("C0",a);

        float[] c1 = baseline.getColorComponents(null);
        a = new PDFArray(c1.length);
        for(int i=0;i<c1.length;i++)
            a.add(PdfNumber.forFloat(c1[i]));
        dict.put("C1",a);
        // N=1 makes the output vary linearly from C0 at 0 to C1 at 1.
        dict.put("N", PdfNumber.forInt(1));
        return dict;
    }

    private static PDFObject createSampledFunction(int ncolors, Color baseline) {
        ColorSpace base = baseline.getColorSpace();
        PDFStream dict = new PDFStream();
        dict.put("FunctionType", PdfNumber.forInt(0));
        dict.put("BitsPerSample", PdfNumber.forInt(8));
        dict.put("Order", PdfNumber.forInt(1));
        dict.put("Domain", new PDFArray(new int[]{0,1}));
        // Only bases with 1, 3 or 4 components can be sampled.
        if (base.getNumComponents() == 1)
            dict.put("Range", new PDFArray(new int[]{0,1}));
        else if (base.getNumComponents() == 3)
            dict.put("Range", new PDFArray(new int[]{0,1,0,1,0,1}));
        else if (base.getNumComponents() == 4)
            dict.put("Range", new PDFArray(new int[]{0,1,0,1,0,1,0,1}));
        else
            throw new IllegalArgumentException(base.toString());
        dict.put("Size", new PDFArray(new int[] { ncolors }));
        dict.putStreamEntry("SuggestedFilter", PDFName.forName("None"));

        // Work out the "white" of the base colorspace, used as the first sample
        float[] c0;
        if (base == Color.red.getColorSpace()) // sRGB
            c0 = whiteComponents;
        else if (base instanceof CMYKColorSpace)
            c0 = zeroComponents;
        else if (base instanceof ColorSpaceFactory)
            c0 = singleComponent;
        else
            c0 = Color.white.getColorComponents(base, null); // hope for the best

        float[] c1 = baseline.getColorComponents(null);
        SampleStreamWriter ssw = new SampleStreamWriter(dict);
        try {
            // After this decrement i runs 0 to 10, giving 11 samples and t=i/ncolors from 0 to 1.
            // For example, at i=5 with c0=1 and c1=0 the sample is round(127.5)=128.
            ncolors--;
            for (int i=0;i<=ncolors;i++) {
                // c0 is indexed by c1's length, so c0 must have at least as many components. The
                // value is clamped to 0..255 before the byte cast keeps its low 8 bits.
                for (int j=0;j<c1.length;j++)
                    ssw.write((byte)Math.min(255,Math.max(0,Math.round(255*(c0[j]+((c1[j]-c0[j]) * i / ncolors)))))); // c0 + ((c1-c0) * (i/ncolors))
            }
            ssw.complete();
        } finally {
            // The writer is closed even if writing or complete() throws.
            ssw.close();
        }
        return dict;
    }

    @Override
    public DeviceNColorSpace remap(ColorSpace cs) {
        // The tint is resampled at 256 steps through CIEXYZ into the new base space.
        float[][] samples = new float[256][cs.getNumComponents()];
        for (int i=0;i<256;i++)
            System.arraycopy(cs.fromCIEXYZ(toCIEXYZ(new float[] { ((float)i)/255f })),0,samples[i],0,samples[i].length);
        PDFObject newFunction = SampledFunctions.create(0f, 1f, samples);
        // The name is kept, and only the base space and function change.
        return new SpotColorSpace(this.getName(), cs, newFunction);
    }
}
