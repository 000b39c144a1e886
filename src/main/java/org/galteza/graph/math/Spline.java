package org.galteza.graph.math;

/**
 * A Spline is a {@link org.galteza.graph.math.Curve Curve} that represents a Spline, or curve
 * defined by a set of points (a {@link org.galteza.graph.math.DataCurve DataCurve})
 * and a 4x4 transformation (or "basis") matrix.
 */
public class Spline extends FunctionCurve {

    /**
     * Control points, padded with one extrapolated point at each end when built from a DataCurve.
     * get() and steps() rely on that padding and on ascending x values.
     */
    double[] xValues, yValues;
    /**
     * These infinities stay in place when the spline is built from arrays, so getMin() then
     * exceeds getMax().
     */
    double minimum = Double.POSITIVE_INFINITY, maximum = Double.NEGATIVE_INFINITY;
    Matrix basis;
    int rows;

    /**
     * A Matrix containing the values for a CatmullRom interpolating spline function.
     */
    static public final Matrix CATMULLROM = new Matrix(4,4);
    static {
        // A tension of 0.5 gives the standard Catmull-Rom spline, which passes through every
        // control point.
        float c = 0.5f;
        CATMULLROM.set(0, 0, -c);  CATMULLROM.set(1, 0, 2-c);  CATMULLROM.set(2, 0, c-2);  CATMULLROM.set(3, 0, c);
        CATMULLROM.set(0, 1, 2*c); CATMULLROM.set(1, 1, c-3);  CATMULLROM.set(2, 1, 3-2*c);CATMULLROM.set(3, 1, -c);
        CATMULLROM.set(0, 2, -c);  CATMULLROM.set(1, 2, 0);    CATMULLROM.set(2, 2, c);    CATMULLROM.set(3, 2, 0);
        CATMULLROM.set(0, 3, 0);   CATMULLROM.set(1, 3, 1);    CATMULLROM.set(2, 3, 0);    CATMULLROM.set(3, 3, 0);
    }
    /**
     * A Matrix containing the values for a B-Spline approximating spline function.
     */
    static public final Matrix BSPLINE = new Matrix(4,4);
    static {
        // B-spline weights smooth the curve so it generally misses the control points. This is why
        // point() only reports points for CATMULLROM.
        BSPLINE.set(0, 0, -1f/6); BSPLINE.set(1, 0, 1f/2); BSPLINE.set(2, 0, -1f/2); BSPLINE.set(3, 0, 1f/6);
        BSPLINE.set(0, 1, 1f/2);  BSPLINE.set(1, 1, -1f);  BSPLINE.set(2, 1, 1f/2);  BSPLINE.set(3, 1, 0);
        BSPLINE.set(0, 2, -1f/2); BSPLINE.set(1, 2, 0);    BSPLINE.set(2, 2, 1f/2);  BSPLINE.set(3, 2, 0);
        BSPLINE.set(0, 3, 1f/6);  BSPLINE.set(1, 3, 2f/3); BSPLINE.set(2, 3, 1f/6);  BSPLINE.set(3, 3, 0);
    }
    /** The basis matrix for calculating Bezier curves */
    static private final Matrix bezierBasis = new Matrix(4,4);
    static {
        bezierBasis.set(0, 0, -1);  bezierBasis.set(1, 0, 3); bezierBasis.set(2, 0, -3); bezierBasis.set(3, 0, 1);
        bezierBasis.set(0, 1, 3);   bezierBasis.set(1, 1, -6);bezierBasis.set(2, 1, 3);  bezierBasis.set(3, 1, 0);
        bezierBasis.set(0, 2, -3);  bezierBasis.set(1, 2, 3); bezierBasis.set(2, 2, 0);  bezierBasis.set(3, 2, 0);
        bezierBasis.set(0, 3, 1);   bezierBasis.set(1, 3, 0); bezierBasis.set(2, 3, 0);  bezierBasis.set(3, 3, 0);
    }

    /**
     * Construct a spline from a {@link org.galteza.graph.math.DataCurve DataCurve} and a basis Matrix.<p>
     * Matrix <code>tm</code> must have 4 rows; {@link #BSPLINE BSPLINE}
     * and {@link #CATMULLROM CATMULLROM} are such matrices.<p>
     * An extra point is extrapolated before the first and after the last point of the curve.
     * @param tm a Matrix containing the transposed basis matrix for this curve
     * @param c a set of Points that will be used to build the spline
     */
    public Spline(Matrix tm, DataCurve c) {
        if ((tm.getRows()) != 4) {
            throw new IllegalArgumentException("Matrix must have 4 rows");
        }
        // Needs at least one point; an empty curve fails at d[0][0] with
        // ArrayIndexOutOfBoundsException.
        double[][] d = c.getForFit();
        xValues = new double[d[0].length + 2];
        yValues = new double[d[0].length + 2];
        int e = d[0].length;
        for (int i=0; i<e; i++) {
            xValues[i+1] = d[0][i];
            yValues[i+1] = d[1][i];
        }
        // Each end point is mirrored through its neighbour, so x values 1, 2, 4 become 0, 1, 2, 4,
        // 6. With a single point, the padding repeats that point.
        xValues[0] = d[0][0] - (d[0][e==1 ? 0 : 1] - d[0][0]);
        xValues[xValues.length - 1] = d[0][d[0].length - 1] + (d[0][d[0].length - 1] - d[0][e==1 ? 0 : d[0].length - 2]);
        yValues[0] = d[1][0] - (d[1][e==1 ? 0 : 1] - d[1][0]);
        yValues[yValues.length - 1] = d[1][d[1].length - 1] + (d[1][d[1].length - 1] - d[1][e==1 ? 0 : d[1].length - 2]);
        this.basis = tm;
        this.rows = basis.getRows();
        minimum = c.getMin();
        maximum = c.getMax();
    }
    /**
     * A constructor that takes a transform Matrix and two arrays of x and y values,
     * used as given (no points are extrapolated and the range is left unset).
     */
    public Spline(Matrix m, double[] x, double[] y) {
        if ((m.getRows()) != 4) {
            throw new IllegalArgumentException("Matrix must have 4 rows");
        }
        this.xValues = x;
        this.yValues = y;
        this.basis = m;
        this.rows = basis.getRows();
     }

    /**
     * The infimum on the range of X values covered by all the curves in this Spline.
     */
    public double getMin() {
        return minimum;
    }

    /**
     * The supremum on the range of X values covered by all the curves in this Spline.
     */
    public double getMax() {
        return maximum;
    }

    /**
     * Return the X coordinates where this Spline changes between two of its curves.<p>
     * A Curve that was constructed from a DataCurve with <i>n</i> points will return
     * <i>n</i> points with this method.
     */
    public double[] steps() {
        // Drops the first and last entries, which are the padding. Arrays given to the other
        // constructor lose their own end values here.
        double[] retval = new double[xValues.length - 2];
        System.arraycopy(xValues, 1, retval, 0, retval.length);
        return retval;
    }
    /**
     * Return true if this is a CatmullRom spline and <code>xval</code> is one of its control points.
     */
    public boolean point(double xval) {
        // Compared by identity, so a separate Matrix holding the same values is not recognised.
        if (basis == CATMULLROM)
            for (int i=0; i<xValues.length; i++)
                if (xValues[i] == xval)
                    return true;
        return false;
    }
    /**
     * Return the <i>y</i> value of this Spline at the given <i>x</i> value,
     * or NaN if <i>x</i> is outside the range of the control points.
     */
    public double get(double xval) {
        // With 4 rows the upper bound is the last real point, xValues[length - 2]. For x values 0,
        // 1, 2, 4, 6 the valid range is 1 to 4.
        if (xval < xValues[1] || xval > xValues[xValues.length - rows + 2])
            return Double.NaN;
        // Segment i spans xValues[i] to xValues[i+1] and uses entries i-1 to i+2. For x = 3 above,
        // segment 1 (1 to 2) is skipped and segment 2 (2 to 4) is used.
        for (int i=1; i<xValues.length - rows + 2; i++) {
            if (xval > xValues[i + 1])
                continue;
            return interpolate(xval, i);
        }
        // Reached only when there is no segment at all, as for a curve built from a single point
        // (three padded entries).
        return Double.NaN;
    }

    private double interpolate(final double xval, final int offset) {
        // Fraction of the way through the segment: x = 3 in 2..4 gives 0.5. Equal neighbouring x
        // values make this NaN or infinite.
        double t = (xval - xValues[offset]) / (xValues[offset + 1] - xValues[offset]);
        Matrix powers = new Matrix(rows, 1);
        // Powers t^3, t^2, t, 1; for t = 0.5 these are 0.125, 0.25, 0.5, 1.
        for (int i=0; i<rows; i++)
            powers.set(i, 0, Math.pow(t, rows - i - 1));
        Matrix xyval = new Matrix(2, rows);
        for (int i=0; i<rows; i++) {
            xyval.set(0, i, xValues[i + offset - 1]);
            xyval.set(1, i, yValues[i + offset - 1]);
        }
        // Entry (1,0) is the y result, matching row 1 of xyval. The x values are blended too but
        // not returned.
        return powers.mul(basis).mul(xyval).get(1, 0);
    }
}
