package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes room for an alpha channel: after every numComponents bytes of 8 bit
 * samples it inserts one byte of 0xFF (opaque), to be overwritten later from the
 * image's mask.
 */
class AlphaPaddingInputStream extends DelegatingInputStream {

	private final int numComponents;
	private int count;

	AlphaPaddingInputStream(InputStream in, int numComponents) {
		super(in);
		this.numComponents = numComponents;
	}

	public int read() throws IOException {
		if (count == numComponents) {
			count = 0;
			return 0xFF;
		}
		int v = in.read();
		if (v >= 0)
			count++;
		return v;
	}
}
