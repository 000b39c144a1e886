/*
 * Turns a byte stream of Y, Cb, Cr samples, with an optional alpha sample, into R, G, B (and
 * alpha) samples. Each source pixel is decoded into a small buffer, which read() then hands out
 * one component per call.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

class YCbCrInputStream extends InputStream {
    private InputStream source;
    private double[] coefficients;
    private boolean hasAlpha;
    private int[] pixels;
    private int pixelIndex;

    YCbCrInputStream(InputStream source, boolean hasAlpha, double[] coefficients) {
        this.source = source;
        this.coefficients = coefficients;
        this.hasAlpha = hasAlpha;
        pixels = new int[hasAlpha ? 4 : 3];
    }

    public int read() throws IOException {
        if (pixelIndex % pixels.length == 0) {
            int y = source.read(); if (y<0) return -1;
            int cb = source.read() - 128;
            int cr = source.read() - 128;
            // Chroma is shifted to centre on zero before use. With Cb=Cr=128 both become 0, so all
            // three channels equal Y, each clamped to 0..255.
            pixels[0] = (int)Math.max(Math.min(255, y + (2 - 2 * coefficients[0]) * cr), 0);
            pixels[1] = (int)Math.max(Math.min(255, y - coefficients[2] * cb * (2 - 2 * coefficients[2]) / coefficients[1] - coefficients[0] * cr * (2 - 2 * coefficients[0]) / coefficients[1]), 0);
            pixels[2] = (int)Math.max(Math.min(255, y + (2 - 2 * coefficients[2]) * cb), 0);
            if (hasAlpha)
                pixels[3] = source.read();
        }
        return pixels[pixelIndex++ % pixels.length];
    }

    public void close() throws IOException {
        source.close();
    }
}
