package org.galteza.pdf2;

import java.awt.geom.PathIterator;

/**
 * A PathIterator that wraps another one and replaces each cubic segment with
 * one or more quadratic segments approximating it.
 */
final class CubicToQuadraticIterator implements PathIterator {

    CubicToQuadraticIterator(PathIterator iterator, float minDistance) {
        this.iterator = iterator;
        this.minDistance = minDistance;
        coords = new double[6];
        loadSegment();
    }

    final PathIterator iterator;
    final float minDistance;
    public int getWindingRule() { return iterator.getWindingRule(); }

    public boolean isDone() {
        // Not done while pending quadratics remain.
        return quadPoints == null && iterator.isDone();
    }
    private double[] coords, quadPoints;
    private int quadIndex;
    private int segmentType;
    private double moveX, moveY;
    private void loadSegment() {
        if (quadPoints != null || iterator.isDone())
            return;
        // The start point of the new segment is the end point of the previous one
        double x0, y0;
        // Before the first segment, segmentType is 0, which is SEG_MOVETO, so the start point
        // reads as (0,0) from the zeroed coords.
        if (segmentType == SEG_CLOSE) {
            x0 = moveX;
        } else if (segmentType == SEG_MOVETO || segmentType == SEG_LINETO) {
            x0 = coords[0];
        } else if (segmentType == SEG_QUADTO) {
            x0 = coords[2];
        } else {
            x0 = coords[4];
        }
        if (segmentType == SEG_CLOSE) {
            y0 = moveY;
        } else if (segmentType == SEG_MOVETO || segmentType == SEG_LINETO) {
            y0 = coords[1];
        } else if (segmentType == SEG_QUADTO) {
            y0 = coords[3];
        } else {
            y0 = coords[5];
        }
        segmentType = iterator.currentSegment(coords);
        if (segmentType == SEG_CUBICTO) {
            // Squared, because dist is a squared distance.
            quadPoints = cubicToQuadratic(x0, y0, coords[0], coords[1], coords[2], coords[3], coords[4], coords[5], minDistance * minDistance);
            quadIndex = 0;
        } else if (segmentType == SEG_MOVETO) {
            moveX = coords[0];
            moveY = coords[1];
        }
    }

    public void next() {
        if (quadPoints != null) {
            // Each quadratic takes 4 doubles, control point then end point.
            quadIndex += 4;
            if (quadIndex == quadPoints.length)
                quadPoints = null;
        }
        if (quadPoints == null) {
            iterator.next();
            loadSegment();
        }
    }

    public int currentSegment(double[] d) {
        if (quadPoints != null) {
            System.arraycopy(quadPoints, quadIndex, d, 0, 4);
            return SEG_QUADTO;
        } else {
            System.arraycopy(coords, 0, d, 0, 6);
            return segmentType;
        }
    }

    public int currentSegment(float[] f) {
        if (quadPoints != null) {
            for (int i = 0; i < 4; i++) {
                f[i] = (float)quadPoints[quadIndex + i];
            }    
            return SEG_QUADTO;
        } else {
            for (int i = 0; i < 6; i++) {
                f[i] = (float)coords[i];
            }
            return segmentType;
        }
    }

    // Approximate a cubic with a quadratic whose control point is the intersection of the
    // cubic's end tangents. If the quadratic's midpoint is too far from the cubic's midpoint,
    // split the cubic in half and convert each half recursively.
    private double[] cubicToQuadratic(double x0, double y0, double cx0, double cy0, double cx1, double cy1, double x1, double y1, double minDistance) {
        // Cross product of the two end tangent directions; it is zero when they are parallel and
        // the tangent lines do not meet.
        double d = (x0 - cx0) * (cy1-y1) - (y0 - cy0) * (cx1-x1);
        double cx = ((x0 *cy0 - y0 * cx0) * (cx1-x1) - (x0 - cx0) * (cx1*y1 - cy1*x1)) / d;
        double cy = ((x0 *cy0 - y0 * cx0) * (cy1-y1) - (y0 - cy0) * (cx1*y1 - cy1*x1)) / d;
        // Quadratic point at t=0.5, weighted 1/4, 1/2, 1/4.
        double ccx0 = x0/4 + cx/2 + x1/4;
        double ccy0 = y0/4 + cy/2 + y1/4;
        // Cubic point at t=0.5, weighted 1/8, 3/8, 3/8, 1/8.
        double midx = x0/8 + cx0/8*3 + cx1/8*3 + x1/8;
        double midy = y0/8 + cy0/8*3 + cy1/8*3 + y1/8;
        double dist = ((midx-ccx0)*(midx-ccx0)) + ((midy-ccy0)*(midy-ccy0));
        // Split only while the midpoints differ by more than the tolerance, |d| is at least 0.001
        // and dist is not NaN (NaN != NaN); otherwise the single quadratic is returned.
        if (dist > minDistance && Math.abs(d) >= 0.001 && dist==dist) {
            // De Casteljau split at t=0.5; the a points control the first half and the b points
            // the second.
            double ax0 = (x0 + cx0) / 2, ay0 = (y0 + cy0) / 2;
            double bx0 = (x1 + cx1) / 2, by0 = (y1 + cy1) / 2;
            double ax1 = (ax0 + ((cx0+cx1)/2)) / 2, ay1 = (ay0 + ((cy0+cy1)/2)) / 2;
            double bx1 = ((cx0+cx1)/2 + bx0) / 2, by1 = ((cy0+cy1)/2 + by0) / 2;
        // When halving no longer changes any point, double precision is exhausted, so this throws
        // rather than recursing without end.
        if (ax0 == cx0 && ay0 == cy0 && ax1 == cx1 && ay1 == cy1 && midx == x1 && midy == y1)
            throw new IllegalStateException("cubicToQuadratic failed with params "+x0+" "+y0+" "+cx0+" "+cy0+" "+cx1+" "+cy1+" "+x1+" "+y1+" "+minDistance);
            double[] d0 = cubicToQuadratic(x0,y0, ax0, ay0, ax1, ay1, midx, midy, minDistance);
            double[] d1 = cubicToQuadratic(midx, midy, bx1, by1, bx0, by0, x1, y1, minDistance);
            double[] d2 = new double[d0.length + d1.length];
            System.arraycopy(d0, 0, d2, 0, d0.length);
            System.arraycopy(d1, 0, d2, d0.length, d1.length);
            return d2;
        } else {
            return new double[] { cx, cy, x1, y1 }; // control point and end point
        }
    }
}
