/*
 * Holds sampled points sorted by x and tracks the smallest and largest x ever set. get() reads the
 * curve by straight-line interpolation between neighbouring samples and returns NaN outside that
 * range. getForFit() and steps() export the samples in ascending x order.
 */
package org.galteza.graph.math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DataCurve extends Curve {
	/**
	 * Keys are Double x values in ascending order, so every keySet array built below is sorted by
	 * x.
	 */
	private SortedMap values=new TreeMap();
	/**
	 * Both start as infinities so the first set() replaces them; with no points, any finite x is
	 * below min and get() returns NaN.
	 */
	private double min=Double.POSITIVE_INFINITY, max=Double.NEGATIVE_INFINITY;

	public double getMin() { return min; }
	public double getMax() { return max; }

	public boolean point(double x) { return values.containsKey(new Double(x)); }

	/** Set the value at X, regardless of
	 *  where else we're defined (assuming there's
	 *  no conflict, of course) */
	public void set(double x, double y) {
		if (x<min) min=x;
		if (x>max) max=x;
		values.put(new Double(x),new Double(y));
	}

	public double[][] getForFit() {
		Double[] x=(Double[]) values.keySet().toArray(new Double[0]);
		double[][] result=new double[2][x.length];
		for (int i=0;i<x.length;i++) {
			result[0][i]=x[i].doubleValue();
			result[1][i]=((Double) values.get(x[i])).doubleValue();
		}
		return result;
	}

	/**
	 * Example with samples (0,10) and (2,20): get(0.5) finds 0 <= 0.5 < 2 and returns 10 +
	 * (0.5/2)*10 = 12.5. With a single sample the loop never runs, and the fall-through returns
	 * that sample's value.
	 */
	public double get(double x) {
		Double[] p=(Double[]) values.keySet().toArray(new Double[0]);
		if (x<min || x>max) {
			return Double.NaN;
		} else for (int i=0;i<p.length-1;i++) {
			if (p[i].doubleValue() == x) {
				return ((Double) values.get(p[i])).doubleValue();
			} else if (p[i+1].doubleValue() == x) {
				return ((Double) values.get(p[i+1])).doubleValue();
			} else if (x >= p[i].doubleValue() && x < p[i+1].doubleValue()) {
				// Interpolate
				double y1=((Double) values.get(p[i])).doubleValue();
				double y2=((Double) values.get(p[i+1])).doubleValue();
				return y1 + (x-p[i].doubleValue())/(p[i+1].doubleValue()-p[i].doubleValue()) * (y2-y1);
			}
		}
		return ((Double) values.get(p[p.length-1])).doubleValue();
	}

	public double[] steps() {
		List l=new ArrayList(values.keySet());
		double[] result=new double[l.size()];
		for (int i=0;i<result.length;i++)
			result[i]=((Double) l.get(i)).doubleValue();
		return result;
	}

	public String toString() {
		String s="[DC: ";
		Iterator i=values.keySet().iterator();
		while (i.hasNext()) {
			Object o=i.next();
			s+=o + "=" + values.get(o) + " ";
		}
		return s+"]";

	}
}
