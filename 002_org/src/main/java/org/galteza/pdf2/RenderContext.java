package org.galteza.pdf2;

import java.awt.GraphicsConfiguration;
import java.awt.geom.AffineTransform;

/**
 * Internal interface that describes the environment required for rendering.
 *
 */
interface RenderContext {
    public GraphicsConfiguration getGraphicsConfiguration();
    ColorSpace2 getColorSpace(String name);
    ColorSpace2 fixColorSpace(ColorSpace2 colorspace);
    RenderCache getRenderCache();
    AffineTransform getTransformAtStartOfXObject();
}
