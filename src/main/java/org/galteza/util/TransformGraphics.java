package org.galteza.util;

import java.awt.Graphics2D;

/**
 * The Graphics2D a page is painted on. It passes every call on to the
 * Graphics2D it wraps, which the painter can reach through
 * {@link #getWrappedGraphics} to read the device transform.
 */
public class TransformGraphics extends GraphicsWrapper {

    public TransformGraphics(Graphics2D g) {
        super(g);
    }
}
