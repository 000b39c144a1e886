package org.galteza.graph.math;

/**
 * A curve: a value of Y for each value of X over the range the curve covers.
 */
public abstract class Curve {

    /** The value at x, or NaN where the curve is not defined */
    public abstract double get(double x);

    /** Whether x is one of the points the curve was made from */
    public abstract boolean point(double x);

    /** The lowest X the curve covers, or negative infinity */
    public abstract double getMin();

    /** The highest X the curve covers, or positive infinity */
    public abstract double getMax();

    /** The X values where the curve has points or changes course, or null if it has none */
    public abstract double[] steps();
}
