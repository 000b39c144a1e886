package org.galteza.pdf2;

import java.awt.geom.PathIterator;

/**
 * An Iterator over a given path which approximates
 * all the cubic curves using quadratics which are within a
 * given tolerance.
 */
final class FlatteningPathIterator implements PathIterator {

    /* The Iterator over which this one decorates */
    final PathIterator iterator;

    /* The maximum deviance of the approximated segments */
    final float minDistance;

    /* The last segment processed by <code>advance()</code> */
    private int segmentType;

    /* If non-null, the result of current cubic subdivisions */
    private double[] curve;

    /* Points to the element of <code>curve</code> where the current quadratic starts */
    private int index;

    /* All the coordinates of the current source segment (in segmentType format) */
    private double[] coords;

    /* The point of the last "MOVETO", used as the current point after a "CLOSE" */
    private double startX,startY;

    FlatteningPathIterator(PathIterator iterator, float minDistance) {
        this.iterator = iterator;
        this.minDistance = minDistance;
        coords = new double[6];
        // Loads the first source segment, so isDone and currentSegment are valid before next() is
        // ever called.
        advance();
    }

    public int getWindingRule() {
        return iterator.getWindingRule();
    }

    public boolean isDone() {
        // Quadratics left over from a split cubic must all be returned before the source running
        // out counts as done.
        return curve == null && iterator.isDone();
    }

    private void advance() {
        if (curve == null && !iterator.isDone()) {
            // The current point is the end point of the previous segment
            double px = (segmentType == SEG_CLOSE ? startX : (segmentType == SEG_MOVETO || segmentType == SEG_LINETO) ? coords[0] : segmentType == SEG_QUADTO ? coords[2] : coords[4]);
            // The previous end point has to be read from coords before currentSegment overwrites
            // them below. On the first call segmentType is still 0, which is SEG_MOVETO, so the
            // start point comes from the newly allocated coords.
            double py = (segmentType == SEG_CLOSE ? startY : (segmentType == SEG_MOVETO || segmentType == SEG_LINETO) ? coords[1] : segmentType == SEG_QUADTO ? coords[3] : coords[5]);
            segmentType = iterator.currentSegment(coords);
            if (segmentType == SEG_CUBICTO) {
                // The tolerance is squared because subdivideCubic compares it with a squared
                // distance; a minDistance of 0.5 becomes 0.25.
                curve = subdivideCubic(px, py, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], minDistance*minDistance);
                index = 0;
            } else {
                if (segmentType==SEG_MOVETO) {
                    startX = coords[0];
                    startY = coords[1];
                }
            }
        }
    }

    public void next() {
        if (curve != null) {
            // Each quadratic takes four values: control x and y, then end x and y. Once the array
            // is used up, the source iterator moves on.
            index += 4;
            if (index == curve.length)
                curve = null;
        }
        if (curve == null) {
            iterator.next();
            advance();
        }
    }

    public int currentSegment(double[] coords) {
        if (curve != null) {
            System.arraycopy(curve, index, coords, 0, 4);
            return SEG_QUADTO;
        } else {
            // Six values are always copied whatever the segment type, so the caller's array needs
            // a length of 6. A quadratic from curve needs 4.
            System.arraycopy(this.coords, 0, coords, 0, 6);
            return segmentType;
        }
    }

    public int currentSegment(float[] coords) {
        if (curve != null) {
            for (int i=0;i<4;i++)
                coords[i] = (float)curve[index+i];
            return SEG_QUADTO;
        } else {
            for (int i=0;i<6;i++)
                coords[i] = (float)this.coords[i];
            return segmentType;
        }
    }

    /*
     * Recursively slice up the cubic curve defined by the parameters into quadratic curves,
     * until the squared distance between the midpoint of each quadratic and the midpoint
     * of the matching part of the cubic is no more than mindist.
     *
     * Returns the control and end points of each quadratic. If the cubic can't be
     * divided any further, an IllegalStateException is thrown.
     */
    private double[] subdivideCubic(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3, double mindist) {

        // The control point of the quadratic is the intersection of the line from (x0,y0)
        // to (x1,y1) and the line from (x2,y2) to (x3,y3)
        double denom = (x0-x1)*(y2-y3)-(y0-y1)*(x2-x3);
        // This is where the two tangent lines cross. A zero denom, from parallel tangents, gives
        // infinite or NaN coordinates.
        double px = ((x0*y1-y0*x1)*(x2-x3)-(x0-x1)*(x2*y3-y2*x3))/denom;
        double py = ((x0*y1-y0*x1)*(y2-y3)-(y0-y1)*(x2*y3-y2*x3))/denom;

        // This is the quadratic at t=0.5, (P0 + 2P + P3)/4.
        double qx = x0/4.0 + px/2.0 + x3/4.0;
        double qy = y0/4.0 + py/2.0 + y3/4.0;
        // Now, calculate the deviance of the (x0,y0)->(px,py)->(x3,y3) curve compared to the
        // original curve. This is the halfway point of the quadratic curve compared to the halfway
        // point of the cubic.
        double ax = x0/8.0 + x1/8.0*3.0 + x2/8.0*3.0 + x3/8;
        // This is the cubic at t=0.5, (P0 + 3P1 + 3P2 + P3)/8; x values 0, 0, 3, 3 give 1.5.
        double ay = y0/8.0 + y1/8.0*3.0 + y2/8.0*3.0 + y3/8;
        double deviance = (ax-qx)*(ax-qx)+(ay-qy)*(ay-qy);
        // deviance != deviance is true only for NaN. A denom within 0.001 of zero also ends the split, so
        // each of these cases yields a single quadratic.
        if (deviance <= mindist || Math.abs(denom) < 0.001 || deviance != deviance) {
            return new double[] { px, py, x3, y3 };
        } else {
            // Divide the cubic up about halfway, and render both halves separately
            double hx = (x0+x1)/2.0;
            // This is a de Casteljau split at t=0.5. h and b are the midpoints of the outer
            // control legs, l and r the second-level midpoints, and a is the point both halves
            // share.
            double hy = (y0+y1)/2.0;
            double bx = (x2+x3)/2.0;
            double by = (y2+y3)/2.0;

            double lx = (hx + (x1+x2)/2.0) / 2.0;
            double ly = (hy + (y1+y2)/2.0) / 2.0;
            double rx = ((x1+x2)/2.0 + bx) / 2.0;
            double ry = ((y1+y2)/2.0 + by) / 2.0;

            // If the left half equals the input, precision cannot shrink it any further and the
            // recursion would never end.
            if (hx==x1 && hy==y1 && lx==x2 && ly==y2 && ax==x3 && ay==y3) {
                throw new IllegalStateException("cubicToQuadratic failed with params "+x0+" "+y0+" "+x1+" "+y1+" "+x2+" "+y2+" "+x3+" "+y3+" "+mindist);
            }
            double[] a = subdivideCubic(x0, y0, hx, hy, lx, ly, ax, ay, mindist);
            double[] b = subdivideCubic(ax, ay, rx, ry, bx, by, x3, y3, mindist);
            // The left half's quadratics come first, so the output stays in path order.
            double[] c = new double[a.length+b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }
    }

}
