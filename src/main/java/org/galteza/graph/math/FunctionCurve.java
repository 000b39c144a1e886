package org.galteza.graph.math;

/**
 * A curve given by a function, defined for every X and made from no points.
 */
public abstract class FunctionCurve extends Curve {

    public boolean point(double x) { return false; }
    public double getMin() { return Double.NEGATIVE_INFINITY; }
    public double getMax() { return Double.POSITIVE_INFINITY; }
    public double[] steps() { return null; }
}
