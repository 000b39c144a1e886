package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns rows of 2, 4 or 16 bit samples into 8 bit samples. Each input row holds
 * samplesPerRow samples and starts on a byte boundary. 16 bit samples keep their
 * high byte. When scale is true, 2 and 4 bit samples are stretched to 0..255
 * (4 bit 0xF gives 0xFF); when false, as for palette indexes, their value is kept.
 */
class BitDepthInputStream extends DelegatingInputStream {

	private final int bitDepth, samplesPerRow, mask;
	private final boolean scale;
	private int sample, current, bitsLeft;

	BitDepthInputStream(InputStream in, int bitDepth, int samplesPerRow, boolean scale) {
		super(in);
		this.bitDepth = bitDepth;
		this.samplesPerRow = samplesPerRow;
		this.scale = scale;
		this.mask = (1 << Math.min(bitDepth, 8)) - 1;
	}

	public int read() throws IOException {
		if (sample == samplesPerRow) {
			// The rest of the last byte of a row is padding
			sample = 0;
			bitsLeft = 0;
		}
		if (bitDepth == 16) {
			int hi = in.read();
			int lo = in.read();
			if (hi < 0 || lo < 0)
				return -1;
			sample++;
			return hi;
		}
		if (bitsLeft == 0) {
			current = in.read();
			if (current < 0)
				return -1;
			bitsLeft = 8;
		}
		bitsLeft -= bitDepth;
		int v = (current >> bitsLeft) & mask;
		sample++;
		return scale ? v * 255 / mask : v;
	}
}
