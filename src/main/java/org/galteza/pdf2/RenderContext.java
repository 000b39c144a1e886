package org.galteza.pdf2;

import java.awt.GraphicsConfiguration;
import java.awt.geom.AffineTransform;

/**
 * Internal interface that describes the environment required for rendering.
 *
 */
interface RenderContext {
    public GraphicsConfiguration getGraphicsConfiguration();
    PDFColorSpace getColorSpace(String name);
    PDFColorSpace fixColorSpace(PDFColorSpace colorspace);
    RenderCache getRenderCache();
    AffineTransform getTransformAtStartOfXObject();
}
