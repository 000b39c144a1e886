package org.galteza.tiff;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes TIFF data in big-endian ("MM") order, counting the bytes written so
 * that offsets within the file can be computed.
 */

final class TiffDataOutputStream extends FilterOutputStream {

	private int offset;

	TiffDataOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		offset++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		offset += len;
	}

	/** Return the number of bytes written so far */
	int getOffset() {
		return offset;
	}

	void putShort(int v) throws IOException {
		write(v>>8);
		write(v);
	}

	void putLong(int v) throws IOException {
		write(v>>24);
		write(v>>16);
		write(v>>8);
		write(v);
	}

	void putRational(int numerator, int denominator) throws IOException {
		putLong(numerator);
		putLong(denominator);
	}

	/** Write the string as ASCII followed by a zero byte */
	void putAscii(String s) throws IOException {
		for (int i=0;i<s.length();i++)
			write(s.charAt(i));
		write(0);
	}
}
