package org.galteza.pdf2;

import java.awt.geom.PathIterator;

/**
 * A PathIterator filter that replaces the cubic segments of another PathIterator
 * with quadratic approximations.
 */
final class FlatteningIterator implements PathIterator {

    final PathIterator source;
    final float minDistance;
    private int segmentType;
    /**
     * quadBuffer holds pending quadratics as four doubles each (control x, y, end x, y); it is
     * null when passing source segments straight through.
     */
    private double[] current, quadBuffer;
    private int bufferIndex;
    private double moveX, moveY;

    /**
     * The first segment is loaded at once, so isDone and currentSegment are valid before any call
     * to next.
     */
    FlatteningIterator(PathIterator pi, float minDistance) {
        this.source = pi;
        this.minDistance = minDistance;
        current = new double[6];
        loadNextSegment();
    }

    public int getWindingRule() {
        return source.getWindingRule();
    }

    public boolean isDone() {
        return quadBuffer==null && source.isDone();
    }

    private void loadNextSegment() {
        if (quadBuffer!=null || source.isDone())
            return;

        // The start point is taken from the previous segment before current is overwritten; moving
        // this below the currentSegment call would use the wrong point. After a close, the start
        // is the last moveto.
        double x0 = (segmentType==SEG_CLOSE) ? moveX : 
                    (segmentType == SEG_MOVETO || segmentType == SEG_LINETO) ? current[0] :
                     (segmentType == SEG_QUADTO) ? current[2] : current[4];

        double y0 = (segmentType==SEG_CLOSE) ? moveY :
                    (segmentType == SEG_MOVETO || segmentType == SEG_LINETO) ? current[1] :
                     (segmentType == SEG_QUADTO) ? current[3] : current[5];

        segmentType = source.currentSegment(current);
        if (segmentType==SEG_CUBICTO) {
            quadBuffer = subdivideCubic(x0,y0,current[0],current[1],current[2],current[3],current[4],current[5],minDistance*minDistance);
            bufferIndex = 0;
        } else if (segmentType==SEG_MOVETO) {
            moveX = current[0];
            moveY = current[1];
        }
    }

    public void next() {
        if (quadBuffer != null) {
            // The source is advanced only after the last buffered quadratic has been returned.
            bufferIndex += 4;
            if (bufferIndex == quadBuffer.length)
                quadBuffer = null;
        }
        if (quadBuffer == null) {
            source.next();
            loadNextSegment();
        }
    }

    public int currentSegment(double[] coords) {
        if (quadBuffer != null) {
            System.arraycopy(quadBuffer, bufferIndex, coords, 0, 4);
            return PathIterator.SEG_QUADTO;
        }
        // Six values are always copied, so the caller's array must hold at least six.
        System.arraycopy(current, 0, coords, 0, 6);
        return segmentType;
    }

    public int currentSegment(float[] coords) {
        if (quadBuffer != null) {
            for (int i=0;i<4;i++)
                coords[i] = (float)quadBuffer[bufferIndex + i];
            return PathIterator.SEG_QUADTO;
        }
        for (int i=0;i<6;i++)
            coords[i] = (float)current[i];
        return segmentType;
    }

    /**
     * Approximate a cubic curve with one or more quadratic segments, subdividing
     * until each is within maxSquareDistance of the cubic at its midpoint.
     */
    private double[] subdivideCubic(double x0, double y0, double cx0, double cy0, double cx1, double cy1, double x1, double y1, double maxSquareDistance) {
        // The quadratic control point is where the tangents at the two ends intersect.
        
        double denominator = (x0 - cx0) * (cy1 - y1) - (y0 - cy0) * (cx1 - x1);
        // This is the intersection of the tangent lines at the two ends. For the cubic
        // (0,0),(1,1),(2,1),(3,0) it is (1.5,1.5), with denominator -2.
        double qcx = ((x0 * cy0 - y0 * cx0) * (cx1 - x1) - (x0 - cx0) * (cx1 * y1 - cy1 * x1)) / denominator;
        double qcy = ((x0 * cy0 - y0 * cx0) * (cy1 - y1) - (y0 - cy0) * (cx1 * y1 - cy1 * x1)) / denominator;
        double qx =  x0/4 + qcx/2 + x1/4;
        double qy =  y0/4 + qcy/2 + y1/4;
        // These are the cubic and the quadratic at t=0.5. In the example both are (1.5,0.75), so
        // the error is 0.
        double cx =  x0/8 + cx0/8*3 + cx1/8*3 + x1/8; // the actual point midway
        double cy =  y0/8 + cy0/8*3 + cy1/8*3 + y1/8;
        double error = (cx - qx) * (cx - qx) + (cy - qy) * (cy - qy);
        // Stops when close enough, when the denominator's magnitude is below 0.001, or when the error is NaN
        // (error != error).
        if (error <= maxSquareDistance || Math.abs(denominator) < 0.001 || error != error) {
            return new double[] {qcx,qcy,x1,y1};
        }

        // The curve isn't accurate enough, so we subdivide by splitting the
        // curve into 2 segments and simply returning the chained segments
        // as returned by two recursive calls.
        double x01 = (x0+cx0)/2;
        double y01 = (y0+cy0)/2;
        double x23 = (cx1+x1)/2;
        double y23 = (cy1+y1)/2;
        double x01x12 = (x01+((cx0+cx1)/2))/2;
        double y01y12 = (y01+((cy0+cy1)/2))/2;
        double x12x23 = (x23+((cx0+cx1)/2))/2;
        double y12y23 = (y23+((cy0+cy1)/2))/2;
        
        // If splitting yields the same curve again, recursion would never end, so this fails
        // instead.
        if (x01==cx0 && y01==cy0 && x01x12==cx1 && y01y12==cy1 && cx==x1 && cy==y1) 
            throw new IllegalStateException("cubicToQuadratic failed with params " + x0 + " " + y0 + " " + cx0 + " " + cy0 + " " + cx1 + " " + cy1 + " " + x1 + " " + y1 + " " + maxSquareDistance);

        // De Casteljau split at t=0.5. Each half returns its own run of quadratics, and these are
        // joined in order.
        double[] s0 = subdivideCubic(x0, y0, x01, y01, x01x12, y01y12, cx, cy, maxSquareDistance);
        double[] s1 = subdivideCubic(cx, cy, x12x23, y12y23, x23, y23, x1, y1, maxSquareDistance);
        
        double[] result = new double[s0.length + s1.length];
        System.arraycopy(s0,0,result,0,s0.length);
        System.arraycopy(s1,0,result,s0.length,s1.length);
        return result;
    }
    
}
