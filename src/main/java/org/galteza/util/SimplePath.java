package org.galteza.util;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;

/**
 * A general path in float coordinates, used for glyph outlines and for the
 * outlines of text and structure elements on a page.
 */
public class SimplePath extends Path2D.Float {

    /**
     * Create an empty path with the non-zero winding rule.
     */
    public SimplePath() {
        super(WIND_NON_ZERO);
    }

    /**
     * Create a path that holds the outline of the supplied Shape.
     */
    public SimplePath(Shape shape) {
        super(shape);
    }

    /**
     * The path as PDF path operators, for example "0 0 m 10 0 l h". Quadratic
     * segments are written as the equal cubic curve.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        float[] c = new float[6];
        float x = 0, y = 0;
        for (PathIterator i = getPathIterator(null); !i.isDone(); i.next()) {
            int type = i.currentSegment(c);
            if (type == PathIterator.SEG_QUADTO) {
                c[4] = c[2]; c[5] = c[3];
                c[2] = c[4] + (c[0] - c[4]) * 2 / 3; c[3] = c[5] + (c[1] - c[5]) * 2 / 3;
                c[0] = x + (c[0] - x) * 2 / 3; c[1] = y + (c[1] - y) * 2 / 3;
                type = PathIterator.SEG_CUBICTO;
            }
            int n = type == PathIterator.SEG_CUBICTO ? 6 : type == PathIterator.SEG_CLOSE ? 0 : 2;
            for (int j = 0; j < n; j++) {
                sb.append(c[j]).append(' ');
            }
            if (n > 0) {
                x = c[n - 2]; y = c[n - 1];
            }
            sb.append(type == PathIterator.SEG_MOVETO ? "m " : type == PathIterator.SEG_LINETO ? "l " : type == PathIterator.SEG_CUBICTO ? "c " : "h ");
        }
        return sb.toString().trim();
    }
}
