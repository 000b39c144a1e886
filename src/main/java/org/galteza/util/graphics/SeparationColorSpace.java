package org.galteza.util.graphics;

import java.awt.color.ColorSpace;

/**
 * A ColorSpace of named inks (a PDF Separation or DeviceN space), whose colours
 * are converted to a fallback ColorSpace for display.
 */
public interface SeparationColorSpace {

    /**
     * Return the name of the ink for the specified component.
     */
    public String getName(int component);

    /**
     * Return the number of inks.
     */
    public int getNumComponents();

    /**
     * Return the ColorSpace that colours are converted to when the inks can't be used.
     */
    public ColorSpace getFallbackColorSpace();

    /**
     * Convert ink intensities to a colour in the fallback ColorSpace.
     */
    public float[] toFallback(float[] comps);
}
