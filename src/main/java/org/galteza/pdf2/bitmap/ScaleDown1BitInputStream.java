/*
 * Shrinks a 1-bit image with one sample per pixel by 2, 4 or 8 in each direction into 8-bit gray.
 * Each output value is the share of set bits in its block, scaled to 0-255. fill() reads scale
 * source rows into block and reduces them into row, which read, read(byte[]) and skip then
 * consume. position marks the next unread output byte, and when it reaches width the next fill
 * starts. getInstance wraps indexed sources with their two palette colours, because this stream
 * itself reports no index.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Scales down a 1 bit, single component image to 1/2, 1/4 or 1/8 of
 * its size in each direction, averaging each block of source pixels
 * into one 8 bit value.
 */

public class ScaleDown1BitInputStream extends ImageFilterInputStream {
	private final int sourceWidth, sourceRowSpan, width, scale, padMask;
	private final byte[] block, row;
	private int position;


    public static ImageInputStream getInstance(ImageInputStream in, int scale) {
        ImageInputStream newin = new ScaleDown1BitInputStream(in, scale);
        if (in.isIndexed()) {
            newin = TintInputStream.getInstance(newin, in.getIndexColor(0), in.getIndexColor(1));
        }
        return newin;
    }

	private ScaleDown1BitInputStream(ImageInputStream in, int scale) {
		super(in);
        if (in.getBitsPerComponent() != 1) {
            throw new IllegalArgumentException("bpc!=1");
        }
        if (in.getNumScanComponents() != 1) {
            throw new IllegalArgumentException("alpha & !indexed");
        }
        if (scale != 2 && scale != 4 && scale != 8) {
            throw new IllegalArgumentException("scale!=2, 4 or 8");
        }
		this.scale = scale;
		this.sourceRowSpan = in.getRowSpan();
		this.sourceWidth = in.getWidth();
		// Masks the padding bits of a row's last byte: a width of 10 leaves 10&7 = 2 used bits,
		// which gives 0x3f.
		this.padMask = (sourceWidth & 7) == 0 ? 0 : (0xff >> (sourceWidth & 7));
		this.width = (int)Math.ceil((float)sourceWidth / scale);
		this.block = new byte[sourceRowSpan * scale];
		this.row = new byte[width];
		this.position = row.length;
	}

    public boolean isIndexed() {
        return false;
    }
    public int getWidth() {
        return width;
    }
    public int getBitsPerComponent() {
        return 8;
    }
    public int getNumComponents() {
        return 1;
    }
    public int getHeight() {
        return (in.getHeight() + scale - 1) / scale;
    }
    private boolean fill() throws IOException {
        int amount = 0, a;
        // Keeps reading until the block is full or the source ends; any trailing partial row is
        // dropped by the division below.
        while (amount < block.length && (a = in.read(block, amount, block.length - amount)) >= 0) {
            amount += a;
        }
        int numrows = amount / sourceRowSpan;
        if (numrows == 0) return false;
        // Set the unused padding bits at the end of each row
        for (int p=1;p<=numrows; p++) {
            // Padding bits count as set, so a partial last column block is averaged as if filled
            // with set pixels.
            block[p*sourceRowSpan-1] |= padMask;
        }
        // Rows missing from the last block count as set bits
        int extra = 255 * scale * (scale-numrows);
        // extra counts the rows missing from a short final block as set pixels: a height of 10 at
        // scale 4 leaves 2 rows and adds 255*4*2 = 2040. At scale 8 each source byte is an 8x8
        // block of 64 pixels, so dividing the sum by 64 keeps it within 0-255.
        if (scale == 8) {
            for (int p=0;p<sourceRowSpan;p++) {
                int b = extra;
                for (int y=0;y<numrows;y++) {
                    b += BIT_SUMS[block[(y*sourceRowSpan)+p] & 255];
                }
                row[p] = (byte)(b >> 6);
            }
        } else if (scale == 4) {
            // Each byte splits into two 4-pixel nibbles, and the width check drops a half that
            // lies past the image.
            for (int p=0, i=0; p<sourceRowSpan; p++) {
                int b1 = extra, b2 = extra;
                for (int y=0;y<numrows;y++) {
                    byte b = block[(y*sourceRowSpan)+p];
                    b1 += BIT_SUMS[b & 240];
                    b2 += BIT_SUMS[b & 15];
                }
                row[i++] = (byte)(b1 >> 4);
                if (i<width) row[i++] = (byte)(b2 >> 4);
            }
        } else if (scale == 2) {
            for (int p=0, i=0; p<sourceRowSpan; p++) {
                // Only rows 0 and 1 exist at this scale; each byte yields four 2-pixel pairs, each
                // summed over 4 pixels and shifted right by 2.
                byte b = block[p];
                int b1 = BIT_SUMS[b & 192];
                int b2 = BIT_SUMS[b & 48];
                int b3 = BIT_SUMS[b & 12];
                int b4 = BIT_SUMS[b & 3];
                if (numrows == 2) {
                    b = block[p+sourceRowSpan];
                    b1 += BIT_SUMS[b & 192];
                    b2 += BIT_SUMS[b & 48];
                    b3 += BIT_SUMS[b & 12];
                    b4 += BIT_SUMS[b & 3];
                } else {
                    b1 += extra;
                    b2 += extra;
                    b3 += extra;
                    b4 += extra;
                }
                row[i++] = (byte)(b1 >> 2);
                if (i<width) row[i++] = (byte)(b2 >> 2);
                if (i<width) row[i++] = (byte)(b3 >> 2);
                if (i<width) row[i++] = (byte)(b4 >> 2);
            }
        }
        position = 0;
        return true;
    }

	public int read() throws IOException {
		if (position == width) {
            if (!fill()) return -1;
        }
		return row[position++] & 255;
	}

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) throw new Error();
		if (position == width) {
            if (!fill()) return -1;
        }
        // Copies no further than the current output row, so a call can return fewer bytes than
        // were asked for.
        int toCopy = Math.min(len, width-position);
        System.arraycopy(row, position, buf, off, toCopy);
        position += toCopy;
        return toCopy;
    }

	public long skip(long n) throws IOException {
		if (n < 0) return 0;
		long skipped;
		if (position == width) {
			// At a row boundary a large skip discards one whole source block and reports one
			// output row, or 0 if less than a source row was skipped, so callers loop for more.
			if (n > width) {
				long skipAmount = n;
				long toSkip = sourceRowSpan * scale;
				while (toSkip > 0 && ((skipped = in.skip(toSkip)) > 0)) {
					toSkip -= skipped;
				}
				if (toSkip > (sourceRowSpan * (scale-1))) return 0;
				return width;
			}
			return super.skip(n);
		}
		skipped = Math.min(n, width-position);
		position += skipped;
		return skipped;
	}

    // 255 times the number of set bits in each byte value
    private static final int[] BIT_SUMS = new int[256];
    static {
        for (int i=0;i<256;i++) {
            // Each entry is 255 times its count of set bits, and filling in ascending order means
            // i>>1 is already set; 240 has 4 bits and gives 1020.
            BIT_SUMS[i] = ((i&1) * 255) + BIT_SUMS[i>>1];
        }
    }

    public String toString() {
        return "[ScaleDown("+scale+","+in.toString()+")="+super.toString()+"]";
    }
}
