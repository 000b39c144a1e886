/*
 * Converts YCbCr pixel data from the source stream to RGB bytes. For each pixel it reads Y, Cb and
 * Cr from the source, computes red, green and blue, and then hands those bytes out one at a time
 * from a small buffer; when alpha is present, a fourth source byte follows the colour bytes
 * unchanged.
 */
package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that converts YCbCr samples to RGB, passing an
 * optional alpha sample through unchanged
 */
class YCbCrInputStream extends InputStream {

    private InputStream source;
    private int[] pixels;
    private double[] coefficients;
    private int pixelIndex;
    private boolean hasAlpha;

    YCbCrInputStream(InputStream source, boolean hasAlpha, double[] coefficients) {
        this.source = source;
        this.coefficients = coefficients;
        this.hasAlpha = hasAlpha;
        pixels = new int[hasAlpha ? 4 : 3];
    }

    @Override
    public int read() throws IOException {
        // A new pixel is decoded only after each byte of the previous one has been returned.
        if (pixelIndex % pixels.length == 0) {
            int y = source.read();
            if (y < 0) {
                return -1;
            }
            // Subtracting 0x80 centres chroma on zero, so 0x90 becomes +16.
            int cb = source.read() - 0x80;
            int cr = source.read() - 0x80;
            // Each channel is clamped to 0..255; with cr at zero, red equals y.
            pixels[0] = (int)Math.max(Math.min(255, y + (2 - 2 * coefficients[0]) * cr), 0);
            pixels[1] = (int)Math.max(Math.min(255, y - coefficients[2] * cb * (2 - 2 * coefficients[2]) / coefficients[1] - coefficients[0] * cr * (2 - 2 * coefficients[0]) / coefficients[1]), 0);
            pixels[2] = (int)Math.max(Math.min(255, y + (2 - 2 * coefficients[2]) * cb), 0);
            if (hasAlpha) {
                pixels[3] = source.read();
            }
        }
        return pixels[(pixelIndex++) % pixels.length];
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
