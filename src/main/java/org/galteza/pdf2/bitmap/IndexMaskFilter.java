/*
 * Adds an alpha channel taken from a colour-key mask, where each channel has a range of values and
 * a pixel whose samples all fall in their ranges becomes transparent. wrapWithMask first brings
 * non-indexed input to 8 bits and scales the ranges to match, so the constructor can build one
 * 256-entry table per channel. For direct colour, read inserts an alpha byte after each pixel. For
 * indexed input the index bytes pass through, and getSample supplies a palette entry's alpha.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

public class IndexMaskFilter extends FilterStream {

	/**
	 * Return a <code>BitmapStream</code> for the supplied
	 * <code>BitmapStream</code> with the supplied <code>Mask</code> array
	 * applied as an alpha channel. Non-indexed input is converted to
	 * 8 bits per component first.
	 */
	public static BitmapStream wrapWithMask(BitmapStream bi, int[] mask) {
		if (!bi.isIndexed() && bi.getBitsPerComponent() != 8) {
			int bits = bi.getBitsPerComponent();
			if (mask != null) {
				// The ranges are in source sample units, so bring them to the 8-bit scale
				int[] scaled = new int[mask.length];
				for (int i=0;i<mask.length;i++)
					scaled[i] = bits > 8 ? mask[i] >> (bits-8) : mask[i]*255/((1<<bits)-1);
				mask = scaled;
			}
			bi = Depth8Converter.convert(bi);
		}
		return new IndexMaskFilter(bi,mask);
	}

	private final boolean indexed;
	private final int components;
	private final boolean[][] mask;
	private boolean inMask;
	private int pixelIndex;

	public IndexMaskFilter(BitmapStream src, int[] mask) {
		super(src);
		if (mask != null && mask.length != src.getChannelCount()*2)
			throw new IllegalArgumentException("Mask array should be "+(src.getChannelCount()*2));
		if (src.hasAlpha())
			throw new IllegalArgumentException("Input has alpha already");
		this.mask = new boolean[src.getChannelCount()][256];
		if (mask != null) {
			for (int i=0;i<mask.length;i+=2) {
				int lo = Math.max(0, mask[i]);
				int hi = Math.min(this.mask[i/2].length-1, mask[i+1]);
				for (int j=lo;j<=hi;j++) {
					this.mask[i/2][j] = true;
				}
			}
		}
		inMask = true;
		indexed = src.isIndexed();
		components = src.getNumComponents2();
	}

	@Override
	public boolean hasAlpha() {
		return true;
	}

	@Override
	public int getNumComponents2() {
		return components+1;
	}

	@Override
	public boolean isDirectColor() {
		return !indexed;
	}

	@Override
	public int read() throws IOException {
		if (indexed) {
			return source.read();
		}
		int r;
		if (pixelIndex == components) {
			// The alpha byte is 0 (transparent) only when every sample of the pixel was in range,
			// and inMask is reset for the next pixel.
			r = inMask ? 0 : 255;
			inMask = true;
			pixelIndex = 0;
			return r;
		}
		r = source.read();
		if (r < 0) {
			return r;
		}
		if (inMask) {
			inMask = mask[pixelIndex][r];
		}
		pixelIndex++;
		return r;
	}

	@Override
	public int getSample(int index, int component) {
		if (component == components) {
			// A palette entry's alpha is judged against the first channel's range only.
			return mask[0][index] ? 0 : 255;
		} else {
			return super.getSample(index,component);
		}
	}

	@Override
	public String toString() {
		return "[IndexAlpha("+source.toString()+")="+super.toString()+"]";
	}

}
