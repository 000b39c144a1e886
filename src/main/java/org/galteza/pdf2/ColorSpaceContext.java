/*
 * Supplies color-space code with a graphics configuration, a color model, color spaces looked up
 * by name, and a fixColorSpace step that takes and returns a color space.
 */
package org.galteza.pdf2;

import java.awt.GraphicsConfiguration;
import java.awt.image.ColorModel;

interface ColorSpaceContext {
    public GraphicsConfiguration getGraphicsConfiguration();
    public ColorModel getColorModel();
    public PDFColorSpace getColorSpace(String name);
    public PDFColorSpace fixColorSpace(PDFColorSpace cs);
}
