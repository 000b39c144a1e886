/*
 * Reverses horizontal differencing on packed image rows: each sample read from the wrapped stream
 * is added to the previous sample of the same component in that row, modulo 2^bitsPerSample. The
 * per-component running values live in previousSamples and are zeroed whenever position reaches a
 * row boundary. Samples under 8 bits are unpacked, summed and repacked within one byte. 16-bit
 * samples are read as two bytes, high byte first, and returned high byte then low byte, with the
 * low byte held in pendingByte between calls.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ResettableFilterInputStream;

public class PredictorInputStream extends InputStream implements ResettableFilterInputStream {

    private final int rowBytes, samplesPerPixel, bitsPerSample, mask;
    private InputStream in;
    private int position, pendingByte;
    private int[] previousSamples;

    public PredictorInputStream(InputStream in, int width, int bitsPerSample, int samplesPerPixel) {
        this.in = in;
        // Row length rounded up to whole bytes: for width 3 and one 4-bit sample per pixel,
        // (12+7)>>3 = 2.
        this.rowBytes = (width * samplesPerPixel * bitsPerSample + 7) >> 3;
        this.samplesPerPixel = samplesPerPixel;
        this.bitsPerSample = bitsPerSample;
        // Keeps sums modulo 2^bitsPerSample; for 8 bits the mask is 0xFF, so 200+100 becomes 44.
        this.mask = ((1 << bitsPerSample) - 1);
        this.previousSamples = new int[samplesPerPixel];
        this.pendingByte = -1;
    }

    public int read() throws IOException {
       // position counts output bytes, so this is true at the first byte of every row.
       if (position % rowBytes == 0) {
            for (int i = 0; i < samplesPerPixel; i++) {
                previousSamples[i] = 0;
            }
        }

        int r;
        if (pendingByte == -1) {
            r = in.read();
            if (r >= 0) {
                if (bitsPerSample == 16) {
                    r = ((r << 8) + in.read()) & mask;
                }
                if (bitsPerSample < 8) {
                    // A byte packs 8/bitsPerSample samples, high bits first; n counts samples
                    // from the row start.
                    int v = 0, n = (position % rowBytes) * (8 / bitsPerSample);
                    for (int s = 8 - bitsPerSample; s >= 0; s -= bitsPerSample, n++) {
                        previousSamples[n % samplesPerPixel] = (previousSamples[n % samplesPerPixel] + (r >> s)) & mask;
                        v = (v << bitsPerSample) | previousSamples[n % samplesPerPixel];
                    }
                    r = v;
                } else {
                    // position counts bytes, two to a 16-bit sample
                    int k = (bitsPerSample == 16 ? position / 2 : position) % samplesPerPixel;
                    r = (r + previousSamples[k]) & mask;
                    previousSamples[k] = r;
                }
                if (bitsPerSample == 16) {
                    // Keeps the whole 16-bit sum; its low byte is returned by the next call
                    // without reading input.
                    pendingByte = r;
                    r = r >> 8;
                }
            }
        } else {
            r = pendingByte & 0xff;
            pendingByte = -1;
        }
        position++;
        return r;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int i;
        for (i = 0; i < len; i++) {
            int r = read();
            if (r < 0) {
                // Gives -1 only when no byte was read, otherwise the count read so far.
                return i == 0 ? r : i;
            } else {
                b[off + i] = (byte)r;
            }
        }
        return len;
    }

    public void close() throws IOException {
        in.close();
    }

    public void reset(InputStream in) {
        ((ResettableFilterInputStream)(this.in)).reset(in);
        this.position = 0;
        for (int i = 0; i < previousSamples.length; i++) {
            previousSamples[i] = 0;
        }
    }
}
