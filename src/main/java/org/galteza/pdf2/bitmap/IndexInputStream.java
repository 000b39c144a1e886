/*
 * Presents a one-component, non-indexed source as an indexed stream without altering its bytes:
 * each raw sample becomes an index into a table of 2^bpc entries built once in the constructor.
 * The table holds either the sample levels scaled to 0-255, in the source colorspace, or their RGB
 * equivalents, and getIndexComponent reads from it.
 */
package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Presents a single component inputstream as an indexed one, whose
 * index holds either the gray levels of the source colorspace or,
 * if <code>rgb</code> is true, the equivalent RGB colors.
 */

public class IndexInputStream extends ImageFilterInputStream {
    private final int[] lookup; 
    private final int numComponents, indexSize; 
    private ColorSpace colorSpace;

    public static ImageInputStream getInstance(ImageInputStream in, boolean rgb) {
        return new IndexInputStream(in, rgb);
    }

	private IndexInputStream(ImageInputStream in, boolean rgb) {
        super(in);
        if (in.isIndexed()) throw new IllegalArgumentException("indexed");
        if (in.getNumComponents() > 1) throw new IllegalArgumentException("numc != 1");

        // Every possible sample value gets its own entry, so 2 bits per component gives 4 entries.
        indexSize = 1 << in.getBitsPerComponent();
        if (rgb) {
            lookup = new int[indexSize*3];
            for (int i=0;i<indexSize;i++) {
                float[] comps = in.getColorSpace().toRGB(new float[] {(float)i / ((1<<in.getBitsPerComponent()) - 1) });
                for (int j=0;j<3;j++) {
                    lookup[i*3+j] = (int)(comps[j] * 255 + 0.5f);
                }
            }
            colorSpace = Color.red.getColorSpace();
            numComponents = 3;
        } else {
            lookup = new int[indexSize];
            for (int i=0;i<indexSize;i++) {
                // Rounds to the nearest level, so with 2 bits the entries are 0, 85, 170 and 255.
                lookup[i] = (int)(i * 255f / ((1<<in.getBitsPerComponent()) - 1) +0.5f);
            }
            colorSpace = in.getColorSpace();
            numComponents = 1;
        }
	}
	public boolean isIndexed() {
		return true;
	}
    public int getNumComponents() {
        return numComponents;
    }
    public int getIndexSize() {
        return indexSize;
    }
    public ColorSpace getColorSpace() {
        return colorSpace;
    }
	public int getIndexComponent(int color, int comp) {
        return lookup[color*numComponents + comp];
	}

    /**
     * False keeps reads and the data buffer passed straight through, because the samples are
     * already valid indices.
     */
    public boolean isStreamModified() {
        return false;
    }

    public String toString() {
        return "[Index("+in.toString()+")="+super.toString()+"]";
    }

}
