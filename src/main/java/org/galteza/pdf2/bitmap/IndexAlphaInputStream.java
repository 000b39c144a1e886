package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Adds an alpha channel to an ImageInputStream that has none.
 * The range table holds a min and a max value for each scan component.
 * The alpha is 0 for pixels where every component lies within its range,
 * and 255 otherwise.
 */

public class IndexAlphaInputStream extends ImageFilterInputStream {

    /**
     * mask[c][v] is true when value v of scan component c lies inside its range. There are 256
     * slots because non-indexed input is forced to 8 bits.
     */
    private final boolean[][] mask;
    private boolean opaque;
    private final int baseComponents;
    private final boolean indexed;
    private int position;

    public static ImageInputStream getInstance(ImageInputStream stream, int[] rangeTable) {
        // Converting to 8 bits makes each read() return one whole component value, which can then
        // index the mask.
        if (!stream.isIndexed() && stream.getBitsPerComponent() != 8) {
            int bpc = stream.getBitsPerComponent();
            if (rangeTable != null) {
                // The range is given in source sample units, so bring it to the 8-bit scale
                int[] scaled = new int[rangeTable.length];
                for (int i = 0; i < rangeTable.length; i++) {
                    scaled[i] = bpc > 8 ? rangeTable[i] >> (bpc - 8) : rangeTable[i] * 255 / ((1 << bpc) - 1);
                }
                rangeTable = scaled;
            }
            stream = EightBitInputStream.getInstance(stream);
        }
        return new IndexAlphaInputStream(stream, rangeTable);
    }

	public IndexAlphaInputStream(ImageInputStream stream, int[] range) {
		super(stream);
		// range holds a min and max pair per scan component, so RGB needs 6 entries.
		if (range != null && range.length != stream.getNumScanComponents()*2) throw new IllegalArgumentException("Mask array should be "+(stream.getNumScanComponents() * 2));
        if (stream.isAlpha()) throw new IllegalArgumentException("Input has alpha already");

        mask = new boolean[stream.getNumScanComponents()][256];
        if (range != null) {
            for (int i = 0; i < range.length; i+=2) {
                for (int j=range[i]; j<=range[i+1]; j++) {
                    mask[i/2][j] = true;
                }
            }
        }
        opaque = true;
        indexed = stream.isIndexed();
        baseComponents = stream.getNumComponents();
	}

    public boolean isAlpha() { 
        return true;
    }

	public int getNumComponents() {
		return baseComponents + 1;
	}

    /**
     * Indexed data passes through unchanged. The alpha comes from the index entries instead.
     */
    public boolean isStreamModified() {
        return !indexed;
    }

    public int read() throws IOException {
        if (indexed) return in.read();

        // After the color components of each pixel, emit its alpha
        int c;
        if (position == baseComponents) {
            // Alpha is 0, fully transparent, only when every component was inside its range. The
            // flag is then reset for the next pixel.
            c = opaque ? 0 : 255;
            opaque = true;
            position = 0;
        } else {
            c = in.read();
            // If the stream ends partway through a pixel, -1 is returned and no alpha is emitted
            // for that pixel.
            if (c < 0) return c;
            if (opaque) {
                opaque = opaque & mask[position][c];
            }
            position++;
        }
        return c;
	}
	
    public int getIndexComponent(int color, int comp) {
        // For indexed input the range is applied to the index value itself. For example, range
        // {3,3} makes entry 3 transparent.
        return comp == baseComponents ? (mask[0][color] ? 0 : 255) : super.getIndexComponent(color, comp); 
    }

    public String toString() {
        return "[IndexAlpha("+in.toString()+")="+super.toString()+"]";
    }
}
