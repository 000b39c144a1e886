package org.galteza.util;

import java.awt.Paint;

/**
 * A Paint that can return a lighter or darker copy of itself.
 * @see ShadablePaintFactory
 */
public interface ShadablePaint
{
    /**
     * Return this paint with amount added to its brightness, keeping the brightness
     * between minbri and maxbri. An amount of 0 returns the paint unchanged.
     */
    public Paint getShaded(float amount, float minbri, float maxbri);
}
