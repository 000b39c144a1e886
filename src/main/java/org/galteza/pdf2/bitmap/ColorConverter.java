package org.galteza.pdf2.bitmap;

/**
 * A ColorSpace that converts its integer samples to RGB quickly, without the float
 * conversion of {@link java.awt.color.ColorSpace#toRGB}.
 */
public interface ColorConverter {

    /**
     * Convert the 8-bit samples in <code>in</code> to 8-bit RGB values, stored in
     * <code>out</code> if it is not null, and return them
     */
    public int[] toRGB(int[] in, int[] out);

}
