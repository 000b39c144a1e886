package org.galteza.pdf2.bitmap;

/**
 * This interface is implemented by any colorspace that can convert
 * a set of components to RGB values in the range 0-255.
 */

public interface PracticalColorSpace {
    /**
     * Callers must use the returned array, which need not be output.
     */
    public int[] toRGB(int[] components, int[] output);
}
