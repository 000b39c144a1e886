/*
 * Remaps each byte read from the wrapped stream through a 256-entry lookup table per channel. The
 * tables are built from consecutive (min, max) pairs of the decode array, and channelIndex cycles
 * through the channels one byte at a time.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

class DecodeArrayInputStream extends DelegatingInputStream {
	
	private final int channels;
	private final int[][] tables;
	private int channelIndex;

	DecodeArrayInputStream(InputStream in, PDFArray decode, boolean isFloat) {
		super(in);
		channels = decode.size() / 2;
		tables = new int[channels][256];
		int scale = isFloat ? 1 : 255;
		for (int i=0; i<channels; i++) {
			float d = decode.getNumber(i*2).getFloat();
			float r = decode.getNumber(i*2+1).getFloat() - d;
			tables[i] = new int[256];
			// Sample j is mapped linearly from d to d+r, scaled and clamped to 0..255. For
			// example, decode [1 0] with isFloat false gives d=1 and r=-1, so byte 0 becomes 255
			// and byte 255 becomes 0.
			for (int j=0; j<256; j++)
				tables[i][j] = Math.min(255,Math.max(0, Math.round((d+r*j/255.0f)*scale)));
		}
	}

	public int read() throws IOException {
		int v = in.read();
		if (v>=0) {
			v = tables[channelIndex++][v];
			if (channelIndex==channels) channelIndex = 0;
		}
		return v;
	}
}
