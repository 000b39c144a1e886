/*
 * Halves a bitmap's width and height by averaging neighbouring samples, making one output row from
 * each pair of source rows. downsample first makes the input non-indexed and 8 bits per component,
 * so every channel is one byte. fillOutBuffer reads two source rows into srcBuffer and writes the
 * averaged row into outBuffer; read, read(byte[]) and skip serve bytes from outBuffer and call it
 * again once readPos reaches the end of the row. With an odd width or height, the last column or
 * row is averaged only with the neighbours that exist.
 */
package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Class to halve a bitmap in width and height by averaging neighbouring pixels.
 */
public class BiLinearStream extends FilterStream {

    private final int rowBytes;
    private final int srcLimit;
    private final int outRowLength;
    private final int channels;
    private int readPos;
        
    private final byte[] srcBuffer;
    private final byte[] outBuffer;
    private final boolean oddWidth;

    public static BitmapStream downsample(BitmapStream in) {
        if (in.isIndexed()) {
            in = DeIndexFilter.deIndexIfNeeded(in);
        }
        if (in.getBitsPerComponent() != 8) {
            in = Depth8Converter.convert(in);
        }
        return new BiLinearStream(in);
    }
        
    private BiLinearStream(BitmapStream a) {
        super(a);
        this.channels = a.getChannelCount();
        this.oddWidth = ((a.getWidth() & 1) == 1);
        this.rowBytes = a.getRowStride();
        // Output row size rounded up to whole pixels: width 5 with 3 channels and stride 15 gives
        // ((5 + 1) / 2) * 3 = 9 bytes.
        this.outRowLength = (((a.getRowStride() / channels) + 1) / 2) * channels;
        // Byte index where the paired pixels end: width 5 or 4 with 3 channels gives (4 - 1) * 3 =
        // 9, so the averaging loops stop after the last complete pair.
        this.srcLimit = ((a.getWidth() & ~1) - 1) * channels;
        this.srcBuffer = new byte[rowBytes*2];
        this.outBuffer = new byte[outRowLength];
        // Starting at the end of the empty buffer makes the first read fill it.
        this.readPos = outBuffer.length;
    }
    
    @Override
    public int getWidth() {
        return (source.getWidth()+1)/2;
    }
    
    @Override
    public int getHeight() {
        return (source.getHeight()+1)/2;
    }

    private boolean fillOutBuffer() throws IOException {
		int n = 0;
		// Loops because one read may return fewer bytes than asked for, and stops at the end of
		// the input.
		for (;n < srcBuffer.length;) {
			int r = source.read(srcBuffer, n, srcBuffer.length-n);
            if (r < 0) {
				break;
			}
            n += r;
        }
        // Less than one full source row means there are no more output rows.
        if (n < rowBytes) {
            return false;
        }
        if (n < rowBytes*2) {
            // Handle case where the final row is lonely
            int i=0, j=0;
            for (;i<srcLimit;) {
                outBuffer[j++] = (byte)(((0xFF & srcBuffer[i]) + (0xFF & srcBuffer[i+channels])) >> 1);
                i++;
                // After each pixel's channels, i jumps over the partner pixel: with 3 channels i
                // runs 0, 1, 2, then 6, 7, 8, averaging pixel 0 with 1 and pixel 2 with 3.
                if (i%channels == 0) {
                    i += channels;
                }
            }
            if (oddWidth) {
                // Copy the final, unpaired pixel
                while (i < rowBytes) {
                    outBuffer[j++] = srcBuffer[i++];
                }
            }
        } else {
            // Average each 2x2 block of source pixels
            int i=0, j=0, l=rowBytes+channels;
            for (;i<srcLimit;) {
                // l is the offset of the diagonal partner in the second row; samples 10, 20, 30
                // and 41 sum to 101, which shifts down to 25.
                outBuffer[j++] = (byte)(((0xFF & srcBuffer[i]) + (0xFF & srcBuffer[i+channels]) + (0xFF & srcBuffer[i+rowBytes]) + (0xFF & srcBuffer[i+l])) >> 2);
                i++;
                if (i%channels == 0) {
                    i += channels;
                }
            }
            if (oddWidth) {
                // Average the final, unpaired pixel of both rows
                while (i<rowBytes) {
                    outBuffer[j++] = (byte)(((0xFF & srcBuffer[i]) + (0xFF & srcBuffer[i++ + rowBytes])) >> 1);
                }
            }
        }
        readPos = 0;
        return true;
    }
    
    @Override
    public int read() throws IOException  {
        if (readPos == outRowLength) {
            if (!fillOutBuffer()) {
                return -1;
            }
        }
        return (0xFF & outBuffer[readPos++]);
    }
    
    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            throw new Error();
        }
        // Returns at most the rest of the current output row, refilling the row first if it is
        // used up.
        if (readPos == outRowLength && !fillOutBuffer()) {
            return -1;
        }
        len = Math.min(len, outRowLength - readPos);
        System.arraycopy(outBuffer, readPos, buf, off, len);
        readPos += len;
        return len;
    }
    
    @Override
    public long skip(long n) throws IOException  {
        if (n < 0) {
            return 0;
        }
        if (readPos != outRowLength) {
            // Skip within the current output row
            n = Math.min(n, outRowLength - readPos);
            readPos += n;
            return n;
        }
        // At a row boundary, a larger skip discards two source rows and reports one whole output
        // row if at least one full source row was skipped; otherwise it reports 0.
        if (n > outRowLength) {
            // Skip the two source rows making up one output row
            long remain=rowBytes*2;
            for (;remain > 0;) {
                long r = source.skip(remain);
                if (r <= 0) {
                    break;
                }
                remain -= r;
            }
            return remain <= rowBytes ? outRowLength : 0;
        }
        // Otherwise do it expensively
        return super.skip(n);
    }
    
    @Override
    public String toString() {
        return "[BiLinear("+source.toString()+")="+super.toString()+"]";
    }

}
