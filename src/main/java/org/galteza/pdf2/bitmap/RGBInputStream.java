/*
 * Converts an image to sRGB with 8-bit components, giving 3 components, or 4 when the source has
 * alpha. For an indexed source the constructor converts the palette once into a lookup table and
 * the index bytes pass through unchanged. Otherwise read() pulls one source pixel at a time,
 * converts it through a PracticalColorSpace or a precomputed gray table, and emits R, G and B
 * followed by the alpha byte. getInstance is the only way in, and it first widens non-indexed
 * sources to 8 bits.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.EOFException;
import java.io.IOException;

/**
 * Forces a lossy conversion of components to RGB, returning 3 or 4 components
 * in an 8 bit stream.
 */

public class RGBInputStream extends ImageFilterInputStream {
    private static final ColorSpace RGB_SPACE = Color.red.getColorSpace();
    private final PracticalColorSpace converter;
    private final int[] lookup;
    private int[] pixel, rgb;
    private final int outputComponents, sourceComponents;
    private int position;

    public static boolean canConvert(ImageInputStream in) {
        return in.isIndexed() || (in.getColorSpace() instanceof PracticalColorSpace) || in.getNumComponents() == 1;
    }

    public static ImageInputStream getInstance(ImageInputStream in) {
        // A source already in this exact sRGB instance is returned as is, with no wrapper.
        if (in.getColorSpace() == RGB_SPACE) return in;
        if (!in.isIndexed() && in.getBitsPerComponent() != 8) {
            in = EightBitInputStream.getInstance(in);
        }
        return new RGBInputStream(in);
    }

	private RGBInputStream(ImageInputStream in) {
        super(in);
        ColorSpace cs = in.getColorSpace();
        if (in.isIndexed()) {
            pixel = rgb = null;
            // The table stores outputComponents values per palette entry, and alpha comes from the
            // source's component after the colour ones.
            outputComponents = in.isAlpha() ? 4 : 3;
            lookup = new int[in.getIndexSize()*outputComponents];
            float[] fpixel = new float[cs.getNumComponents()];
            int[] pixel = new int[cs.getNumComponents()];
            int[] rgb = new int[3];

            int p = 0;
            for (int i=0;i<in.getIndexSize(); i++) {
                for (int j=0;j<pixel.length;j++) {
                    if (fpixel != null) {
                        fpixel[j] = in.getIndexComponent(i, j) / 255f;
                    } else {
                        pixel[j] = in.getIndexComponent(i,j);
                    }
                }
                if (fpixel != null) {
                    float[] frgb = cs.toRGB(fpixel);
                    // Rounds to nearest, so a converted 0.5 becomes 128.
                    lookup[p++] = (int)(255f * frgb[0] + 0.5f);
                    lookup[p++] = (int)(255f * frgb[1] + 0.5f);
                    lookup[p++] = (int)(255f * frgb[2] + 0.5f);
                } else {
                    ((PracticalColorSpace)cs).toRGB(pixel, rgb);
                    lookup[p++] = rgb[0];
                    lookup[p++] = rgb[1];
                    lookup[p++] = rgb[2];
                }
                if (in.isAlpha()) { lookup[p++] = in.getIndexComponent(i, pixel.length); }
            }
            sourceComponents = 0;
            converter = null;
        } else {
            lookup = null;
            if (cs instanceof PracticalColorSpace) {
                converter = (PracticalColorSpace)cs;
            } else if (in.getNumComponents() != 1) {
                throw new IllegalArgumentException("Can't convert "+in.getNumComponents()+"-raster to RGB");
            } else {
                // Precompute the RGB value of every possible gray level
                final int[][] colors = new int[256][3];
                float[] gray =  new float[1];
                for (int i=0;i<256;i++) {
                    gray[0] = (float)i/255;
                    float[] frgb = cs.toRGB(gray);
                    colors[i][0] = (int)(255f * frgb[0] + 0.5f);
                    colors[i][1] = (int)(255f * frgb[1] + 0.5f);
                    colors[i][2] = (int)(255f * frgb[2] + 0.5f);
                }
                converter = new PracticalColorSpace() {
                    public int[] toRGB(int[] components, int[] output) {
                        return colors[components[0]];
                    }
                };
            }
            pixel = new int[cs.getNumComponents()];
            // Starting at the end of a pixel makes the first read() fetch and convert one.
            position = outputComponents = in.isAlpha() ? 4 : 3;
            sourceComponents = pixel.length;
            rgb = new int[3];
        }
	}
    public int getNumComponents() {
        return outputComponents;
    }
	public ColorSpace getColorSpace() {
        return RGB_SPACE;
    }
	protected boolean isStreamModified() {
        return lookup == null;
    }

	public int read() throws IOException {
        // Indexed sources pass their index bytes through, and the converted palette is exposed by
        // getIndexComponent.
        if (lookup != null) return in.read();
		if (position == outputComponents) {
            position = 0;
            // End of stream at a pixel boundary is a normal -1, but a stream that ends partway
            // through a 3- or 4-component pixel raises EOFException.
            if ((pixel[0] = in.read()) < 0) {
                return -1;
            } else if (sourceComponents == 4) {
                pixel[1] = in.read();
                pixel[2] = in.read();
                if ((pixel[3] = in.read()) < 0)
                    throw new EOFException();
            } else if (sourceComponents == 3) {
                pixel[1] = in.read();
                if ((pixel[2] = in.read()) < 0)
                    throw new EOFException();
            }
            // The gray converter returns a shared row of its table instead of filling rgb, so the
            // returned array is only ever read.
            rgb = converter.toRGB(pixel, rgb);
        } else if (position == 3) {
			// Reached only when alpha is present: the alpha byte follows the colour bytes in the
			// source and is returned unchanged. For example, 8-bit CMYK with alpha uses 5 source
			// bytes for every 4 output bytes.
			position++;
			return in.read();
		}
		return rgb[position++];
	}

	/**
	 * Entries are outputComponents apart, so with alpha the blue of entry 2 is lookup[10].
	 */
	public int getIndexComponent(int color, int comp) {
        if (color >= in.getIndexSize() || color < 0) throw new IllegalArgumentException("color="+color);
        if (comp >= outputComponents || comp < 0) throw new IllegalArgumentException("comp="+comp);
        return lookup[color*outputComponents + comp];
	}

    public String toString() {
        return "[RGB("+in.toString()+")="+super.toString()+"]";
    }
}
