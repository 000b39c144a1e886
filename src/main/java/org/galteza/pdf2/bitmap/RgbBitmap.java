/*
 * Converts a bitmap's colors to RGB, optionally with its color samples premultiplied by alpha.
 * convert() picks the route. It returns the source as it is when the space and premultiplication
 * already match or when no conversion applies. It rebuilds the palette for indexed sources and
 * wraps them in ConvertedBitmap. Otherwise it expands the source to 8 bits and wraps it in an
 * RgbBitmap. That class's read() loads one source pixel at a time and undoes any input
 * premultiplication. It then maps the pixel through a ColorConverter when needed and applies
 * output premultiplication. It then returns the 3 or 4 output samples one per call.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * A Bitmap that wraps another one, but converts all colors into RGB.
 */
public class RgbBitmap extends DelegatingBitmap {

    /**
     * The sRGB space of a java.awt.Color constant, reported as the color space of every RgbBitmap.
     */
    private final static ColorSpace rgbSpace = Color.red.getColorSpace();

    /**
     * Convert <i>source</i> to <i>rgbColorSpace</i>. If <i>expandToThreeBands</i> is true and the source
     * image has an alpha channel, the color samples of the returned {@link Bitmap} are premultiplied by alpha.
     * <p>
     * If no conversion is needed, or the source can't be converted, <i>source</i> itself is returned,
     * so may not be of the correct type.
     */
    public static Bitmap convert(Bitmap source, ColorSpace rgbColorSpace, boolean expandToThreeBands) {
        boolean premultiplied = source.isAlphaPremultiplied();
        // Premultiplied output is required only when expanding to three bands and the source
        // carries alpha.
        boolean requiredAlphaPremultiplied = expandToThreeBands && source.hasAlpha();
        boolean alphaPremultipliedOk = (premultiplied == requiredAlphaPremultiplied);
        boolean colorSpaceOk = source.getColorSpace().equals(rgbColorSpace);
        if (colorSpaceOk && alphaPremultipliedOk)
            return source;
        if (source.isIndexed()) {
            // Convert the palette rather than the samples
            int n = rgbColorSpace.getNumComponents() + (source.hasAlpha() ? 1 : 0);
            int[][] abgr = new int[source.getPaletteSize()][n];
            float[] f = new float[source.getColorSpace().getNumComponents()];
            for (int i=0;i<abgr.length;i++) {
                int alpha = 255;
                if (source.hasAlpha())
                    alpha = abgr[i][n-1] = source.getSample(i, f.length);
                for (int q = 0;q<f.length;q++) {
                    f[q] = source.getSample(i, q) / 255f;
                    // Un-premultiplies. For example, a sample of 64 with alpha 128 gives 64/255 ×
                    // 255/128 = 0.5.
                    if (alpha != 0 && alpha != 255 && premultiplied)
                        f[q] *= 255f / alpha;
                }
                // An sRGB target uses toRGB directly; any other target goes through CIE XYZ.
                float[] c = rgbColorSpace.isCS_sRGB() ? source.getColorSpace().toRGB(f) : rgbColorSpace.fromCIEXYZ(source.getColorSpace().toCIEXYZ(f));
                for (int q=0;q<c.length;q++)
                    abgr[i][q] = Math.round(c[q] * (requiredAlphaPremultiplied ? alpha : 255));
            }
            return new ConvertedBitmap(source, rgbColorSpace, requiredAlphaPremultiplied, n, abgr);
        }
        // Non-indexed conversion is done only for sRGB targets; otherwise the source comes back
        // unconverted.
        if (!rgbColorSpace.isCS_sRGB())
            return source;
        if (source.getColorSpace() instanceof ColorConverter || 
            source.getColorSpace().getType() == ColorSpace.TYPE_GRAY || 
            colorSpaceOk) { 
            // Expansion to 8 bits is needed because read() treats each source read as one sample,
            // and the gray table has 256 entries.
            source = EightBitStream.expand(source);
            return new RgbBitmap(source, requiredAlphaPremultiplied);
        }
        return source;
    }

    private final boolean premultiplied, outputPremultiplied;
    private final int sourceBands, outBands;
    private final int[] samples;
    private final ColorConverter colorMapper;

    private int pixelPos;
    private int[] pixelRgb;
    private int alphaValue;

    /**
     * If <i>outputPremultiplied</i> is true the color samples returned are premultiplied by alpha.
     * An RGBA bitmap will be returned if the source image has an alpha channel, otherwise RGB.
     */
    private RgbBitmap(Bitmap source, boolean outputPremultiplied) {
        super(source);
        ColorSpace space = source.getColorSpace();
        // sRGB or RGB-type sources need no mapping, so their samples pass straight through.
        if (!(space.isCS_sRGB() || space.getType() == ColorSpace.TYPE_RGB)) {
            if (space instanceof ColorConverter) {
                colorMapper = (ColorConverter)space;
            } else if (source.getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
                // Precompute the RGB value of each gray level
                final int[][] colors = new int[256][3];
                float[] f = new float[1];
                // Each gray level i maps to rounded RGB values, so read() only needs a table
                // lookup.
                for (int i=0;i<256;i++) {
                    f[0] = i / 255f;
                    float[] fx = space.toRGB(f);
                    colors[i][0] = (int)(fx[0] * 255 + 0.5f);
                    colors[i][1] = (int)(fx[1] * 255 + 0.5f);
                    colors[i][2] = (int)(fx[2] * 255 + 0.5f);
                }
                colorMapper = new ColorConverter() {
                    public int[] toRGB(int[] i, int[] o) {
                        System.arraycopy(colors[i[0]], 0, o, 0, 3);
                        return o;
                    }
                };
            } else {
                // Only ColorConverter, gray and RGB sources are supported by this constructor.
                throw new IllegalArgumentException("Can't convert "+source.getNumBands()+"-raster to RGB");
            }
        } else {
            colorMapper = null;
        }
        premultiplied = source.isAlphaPremultiplied();
        this.outputPremultiplied = outputPremultiplied;
        sourceBands = source.getNumBands();
        // With pixelPos equal to outBands, the first read() loads a pixel.
        pixelPos = outBands = source.hasAlpha() ? 4 : 3;
        samples = new int[sourceBands];
        // Without a mapper, pixelRgb is the samples array itself, so source samples are returned
        // directly.
        pixelRgb = colorMapper == null ? samples : new int[outBands];
    }

    public int getNumBands() {
        return outBands;
    }

    public ColorSpace getColorSpace() {
        return rgbSpace;
    }
 
    public int read() throws IOException {
        if (pixelPos==outBands) {
            pixelPos = 0;
            samples[0] = source.read();
            if (samples[0] < 0) {
                // Keeping pixelPos at outBands makes every later read() try the source again and
                // return -1 at end.
                pixelPos = outBands;
                return -1;
            }
            for (int c=1;c<sourceBands;c++) {
                int j = source.read();
                // A short read leaves the earlier value of that band in place.
                if (j >= 0) 
                    samples[c] = j;
            }
            if (outBands != 3)
                alphaValue = samples[sourceBands-1];
            // Undoes input premultiplication. For example, 64×255/128 gives 127.
            if (premultiplied && alphaValue != 0 && alphaValue != 255) { // input is premultiplied
                for (int c=sourceBands-1;c>=0;c--)
                    samples[c] = samples[c] * 255 / alphaValue & 0xff;
            }
            if (colorMapper != null)
                pixelRgb = colorMapper.toRGB(samples, pixelRgb);
            if (outputPremultiplied) {
                // Only the three color bands are scaled. For example, 200 with alpha 128 gives
                // 100.
                for (int c=0;c<3;c++)
                    pixelRgb[c] = pixelRgb[c] * alphaValue / 255 & 0xff;
            }
        } else if (pixelPos == 3) {
            pixelPos++;
            return alphaValue;
        }
        return pixelRgb[pixelPos++];
    }

    /**
     * Reports the premultiplication of this output, not of the source.
     */
    public boolean isAlphaPremultiplied() {
        return outputPremultiplied;
    }

    public String toString() {
        return "[RGB("+source.toString()+")="+super.toString()+"]";
    }
    
}
