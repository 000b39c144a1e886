/*
 * Strips PFB framing from a font file. Each segment starts with 0x80, a type byte and a four-byte
 * little-endian length. Bytes of type 1 and 2 segments pass through unchanged, and type 3 ends the
 * stream.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class PfbInputStream extends FilterInputStream {
	/**
	 * Bytes left in the current segment; zero means the next read must parse a header first.
	 */
	private int segmentLength = 0;
	
	PfbInputStream(InputStream in) {
		super(in);
	}
	
	public String toString() {
		return "pfb("+in+")";
	}
	
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Loops over read() so headers inside the range are skipped; returns -1 only when no byte was
	 * read.
	 */
	public int read(byte[] b, int o, int l) throws IOException {
		if (l==0) {
			return 0;
		}
		int i = 0;
		while (i<l) {
			int ch = read();
			if (ch<0) {
				break;
			}
			b[o+(i++)] = (byte)ch;
		}
		return i==0 ? -1 : i;
	}
	
	public boolean markSupported() {
		return false;
	}

  /**
   * Example: 80 01 0A 00 00 00 yields the next 10 bytes. A zero-length segment loops straight to
   * the next header.
   */
  public int read() throws IOException {
		while (segmentLength==0) {
			int i = in.read();
			if (i < 0) {
				return -1;
			} else if (i != 0x80) {
				throw new IOException("Missing 0x80 marker: "+Integer.toHexString(i));
			}
			int segmentType = in.read();
			if (segmentType==1 || segmentType==2) {
				// Segment length is four bytes, little-endian
				int ch = in.read();
				segmentLength |= ch;
				if (ch<0) {
					throw new EOFException();
				}
				ch = in.read();
				segmentLength |= ch << 8;
				if (ch<0) {
					throw new EOFException();
				}
				ch = in.read();
				segmentLength |= ch << 16;
				if (ch<0) {
					throw new EOFException();
				}
				ch = in.read();
				segmentLength |= ch << 24;
				if (ch<0) {
					throw new EOFException();
				}
			} else if (segmentType==3) {
				return -1;
			} else {
				throw new IOException("Unknown PFB block "+segmentType);
			}
		}
		segmentLength--;
		return in.read();
	}

}
