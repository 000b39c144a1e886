/*
 * Wraps a stream of color samples and returns each sample as three RGB bytes, one per read() call.
 * The constructor uses the color space itself as the ColorConverter when it implements that
 * interface. Otherwise the space must have one component, and a 256-entry table is built by
 * sampling its toRGB. Whenever pos reaches 3, read() fetches one sample of getNumComponents()
 * bytes, converts it, and then hands out rgb[0], rgb[1] and rgb[2] in turn.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

class IndexedColorInputStream extends DelegatingInputStream {
	
	private final ColorConverter converter;
	private int[] indexes,rgb;
	private int pos;
	
	IndexedColorInputStream(InputStream in, ColorSpace cs) {
		super(in);
		if (cs instanceof ColorConverter) {
			converter = (ColorConverter)cs;
		} else {
			int cc = cs.getNumComponents();
			if (cc != 1) {
				throw new IllegalArgumentException();
			}
			final int[][] colors = new int[256][3];
			float[] tmp = new float[1];
			for (int i=0;i<256;i++) {
				// Index i is sampled at i/255 (e.g. 128 gives about 0.502), and the returned RGB
				// floats are scaled back to 0..255 and rounded.
				tmp[0] = ((float)i)/255f;
				float[] rgbf = cs.toRGB(tmp);
				colors[i][0] = Math.round(rgbf[0]*255f);
				colors[i][1] = Math.round(rgbf[1]*255f);
				colors[i][2] = Math.round(rgbf[2]*255f);
			}
			converter = new ColorConverter() {
				public int[] toRGB(int[] in, int[] out) {
					return colors[in[0]];
				}
			};
		}
		indexes = new int[cs.getNumComponents()];
		rgb = new int[3];
		// Starting pos at 3 makes the first read() fetch and convert a sample before it returns
		// anything.
		pos=3;
	}
	
	public int read() throws IOException {
		if (pos==3) {
			int idx = in.read();
			if (idx<0) {
				return -1;
			}
			pos=0;
			indexes[0]=idx;
			for (int i=1;i<indexes.length;i++) {
				// A sample cut short by end of input is an error; -1 is returned only when the
				// input ends before a sample's first byte.
				if ((indexes[i]=in.read()) < 0) {
					throw new EOFException();
				}
			}
			rgb = converter.toRGB(indexes,rgb);
		}
		return rgb[pos++];
	}
}
