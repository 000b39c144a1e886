/*
 * Holds a radial gradient's settings as a Paint that copies its inputs when built and compares by
 * value. The constructor copies the points, arrays and transform, and the array and transform
 * getters hand out copies. Each createContext call builds a new RadialGradientPaint from the
 * stored fields, so rendering always uses the values held here. equals and hashCode compare field
 * by field, with colors matched through FixedColor.equals, so two paints made from the same
 * settings count as equal.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.util.Arrays;

import org.galteza.util.FixedColor;

// Version of RadialGradientPaint that clones parameters
// in the constructor.
//
// Also provides equals() to compare these objects properly
class FixedRadialGradientPaint implements Paint {

    private final MultipleGradientPaint.ColorSpaceType colorSpace;
    private final MultipleGradientPaint.CycleMethod cycleMethod;
    private final AffineTransform transform;
    private final Color colors[];
    private final float fractions[];
    private final Point2D center;
    private final Point2D focus;
    private final float radius;
    private final float startOffset;

    /**
     * startOffset is set to 0 because RadialGradientPaint has no start offset to read.
     */
    FixedRadialGradientPaint(RadialGradientPaint paint) {
        this(paint.getCenterPoint(), paint.getRadius(), paint.getFocusPoint(), 0, paint.getFractions(), paint.getColors(), paint.getCycleMethod(), paint.getColorSpace(), paint.getTransform());
    }

    FixedRadialGradientPaint(Point2D center, float radius, Point2D focus, float startOffset, float[] fractions, Color[] colors, MultipleGradientPaint.CycleMethod cycleMethod, MultipleGradientPaint.ColorSpaceType colorSpace, AffineTransform transform) {
		this.center = (Point2D)center.clone();
		this.radius = radius;
		this.focus = (Point2D)focus.clone();
		this.startOffset = startOffset;
		this.fractions = (float[])fractions.clone();
		this.colors = (Color[])colors.clone();
		this.cycleMethod = cycleMethod;
		this.colorSpace = colorSpace;
		// A null transform becomes the identity, so hashCode, equals and getTransform can use it
		// without null checks.
		this.transform = (transform == null) ? new AffineTransform() : new AffineTransform(transform);
	}
	
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform transform, RenderingHints hints) {
		// this.transform is the gradient's own transform; the transform argument is the device
		// transform passed through unchanged. startOffset is not passed on, so it only affects
		// equality and hashing.
		return new RadialGradientPaint(center, radius, focus, fractions, colors, cycleMethod, colorSpace, this.transform).createContext(cm, deviceBounds, userBounds, transform, hints);
	}
	public int getTransparency() {
		// Reported as TRANSLUCENT whatever the colors' alpha values are.
		return Paint.TRANSLUCENT;
	}
	Point2D getCenter() {
        return center;
    }
	float getRadius() {
        return radius;
    }
	Point2D getFocus() {
        return focus;
    }
	float getStartOffset() {
        return startOffset;
    }
	Color[] getColors() {
        return (Color[])colors.clone();
    }
	MultipleGradientPaint.ColorSpaceType getColorSpace() {
        return colorSpace;
    }
	MultipleGradientPaint.CycleMethod getCycleMethod() {
        return cycleMethod;
    }
	float[] getFractions() {
        return (float[])fractions.clone();
    }
	AffineTransform getTransform() {
        return new AffineTransform(transform);
    }
	public int hashCode() {
		// Fractions and colors are folded in with XOR, which ignores order, so swapping two colors
		// leaves the hash unchanged while equals still tells the paints apart.
		int hash = (31 * center.hashCode() + focus.hashCode()) ^ Float.floatToIntBits(radius) ^ Float.floatToIntBits(startOffset);
		for (float f : fractions) {
            hash ^= Float.floatToIntBits(f);
        }
        for (Color color : colors) {
            hash ^= color.hashCode();
        }
		return hash ^ cycleMethod.hashCode() ^ colorSpace.hashCode() ^ transform.hashCode();
	}
    public boolean equals(Object o) {
		if (o instanceof FixedRadialGradientPaint) {
			FixedRadialGradientPaint p = (FixedRadialGradientPaint)o;
			if (!getCenter().equals(p.getCenter())) return false;
			if (!getFocus().equals(p.getFocus())) return false;
			if (getRadius()!=p.getRadius()) return false;
			if (getStartOffset()!=p.getStartOffset()) return false;
			if (!getColorSpace().equals(p.getColorSpace())) return false;
			if (!getCycleMethod().equals(p.getCycleMethod())) return false;
			// AffineTransform.equals compares the matrix values, so two separately built identity
			// transforms match.
			if (!getTransform().equals(p.getTransform())) return false;
			if (!Arrays.equals(getFractions(), p.getFractions())) return false;
			// Colors are compared one by one with FixedColor.equals, not Color.equals.
			if (getColors().length!=p.getColors().length) return false;
			for (int i=0;i<getColors().length;i++) {
				if (!FixedColor.equals(getColors()[i], p.getColors()[i])) return false;
			}
			return true;
		}
		return false;
	}
}
