package org.galteza.graph.math;

import java.text.DecimalFormat;

/*

   This class represents a polynomial, in the form:

   y = (a) + (b*x^1) + (c*x^2) + (d*x^3)

   The static method fit() will, given a set of points,
   generate an instance of a polynomial which is a best fit
   for the given data.

*/

public class Polynomial extends FunctionCurve {

	private int degree;
	/**
	 * coefficients[i] multiplies x^i.
	 */
	private double[] coefficients;

	public Polynomial(int degree, double[] coefficients) {
		this.degree=degree;
		// Only the first degree+1 entries are copied. A shorter array throws.
		this.coefficients=new double[degree+1];
		for (int i=0;i<this.coefficients.length;i++)
			this.coefficients[i]=coefficients[i];
	}

	public String toString() {
		String s="";
		for (int i=degree;i>=0;i--) {
			s+="("+coefficients[i];
			if (i>1) s+="*X^" + i;
			if (i==1) s+="*X";
			s+=") + ";
		}
		// Strips the trailing " + ".
		return "[Poly " + degree + ": " + s.substring(0,s.length()-3) + " ]";
	}

	public double get(double x) {
		double y=0;
		for (int i=0;i<=degree;i++)
			y+=coefficients[i] * Math.pow(x,i);
		return y;
	}

	/**
	 * Largest relative error fit(x,y) accepts.
	 */
	private static double fitTolerance=0.05;

	public static void setFitTolerance(double tolerance) { fitTolerance=tolerance; }

	public static Polynomial fit(DataCurve data) {
		double[][] points=data.getForFit();
		return fit(points[0],points[1]);
	}

	/**
	 * Raises the degree from 1 until the tolerance is met. The last degree tried is 29.
	 */
	public static Polynomial fit(double[] x, double[] y) {
		double max_error=1;
		int degree=1;
		Polynomial f;
		do {
			f=fit(degree++,x,y);
			max_error=f.maxMatchError(x,y);
		} while (max_error > fitTolerance && degree < 30);
		return f;
	}

	public static Polynomial fit(int degree, double[] x, double[] y) {
		// Least-squares fit via the normal equations, which are
		// then handed to solve().
		int size=x.length;
		double sums[], results[];

		// sums[j] holds the sum of x^(j+1), results[j] the sum of y*x^j
		sums=new double[degree*2];
		results=new double[degree+1];
		double sys[][]=new double[degree+1][degree+1];
		for (int i=0;i<sums.length;i++) sums[i]=0;
		for (int i=0;i<results.length;i++) results[i]=0;
		dumpSystem("-3",degree,sys,results,sums);
		for (int i=0;i<size;i++) {
			double item=x[i], result=y[i], power=x[i];
			for (int j=0;j<sums.length;j++) {
				sums[j]+=item;
				item*=power;
				if (j<=degree) {
					results[j]+=result;
					result*=power;
				}
			}
		}
		dumpSystem("-2",degree,sys,results,sums);
		for (int i=0;i<results.length;i++) for (int j=0;j<results.length;j++) {
			sys[i][j] = (i+j==0) ? size : sums[i+j-1];
		}
		dumpSystem("-1",degree,sys,results,sums);
		// The coefficients overwrite sums. This needs degree of at least 1, since sums has
		// 2*degree slots.
		solve(degree,sys,results,sums);
		return new Polynomial(degree,sums);
	}

	public double maxMatchError(double[] x,double[] y) {
		double max=0;
		for (int i=0,l=x.length;i<l;i++) {
			// Relative error; a y of zero uses the absolute error instead.
			max=Math.max(max,Math.abs( (get(x[i])-y[i]) / (y[i]==0 ? 1 : y[i]) ));
		}
		return max;
	}

	// Solve a*x=b by Gaussian elimination with partial pivoting.
	// a is (size2+1)x(size2+1) and b has size2+1 elements; both are
	// overwritten, and the solution is written into x.
	private static void solve(int size2, double[][] a, double[] b, double[] x) {
		int n2 = size2;
		int max_row;
		double tmp;
		double pivot_max, pivot;
		for (int k=0;k<=n2 - 1;k++) {
			max_row = k;
			pivot_max = Math.abs(a[k][k]);
			for (int i=k+1;i<=n2;i++) {
				if (Math.abs(a[i][k]) > pivot_max) {
					max_row = i;
					pivot_max = Math.abs(a[i][k]);
				}
			}
			if (pivot_max == 0) {
				// Thrown as Error, not Exception.
				throw new Error("Coefficient Matrix is Singular");
			} else if (max_row != k) {
				for (int j=k;j<=n2;j++) {
					tmp = a[k][j];
					a[k][j] = a[max_row][j];
					a[max_row][j] = tmp;
				}
				tmp = b[k];
				b[k] = b[max_row];
				b[max_row] = tmp;
			}
			pivot = a[k][k];
			// Only entries right of the diagonal are scaled. a[k][k] keeps its old value, and
			// back-substitution treats it as 1.
			for (int j=k+1;j<=n2;j++) {
				a[k][j] /= pivot;
			}
			b[k] /= pivot;
			for (int i=k+1;i<=n2;i++) {
				for (int j=k+1;j<=n2;j++) {
					// Column k below the diagonal is never zeroed, and it is never read again.
					a[i][j] = a[i][j] - a[i][k]*a[k][j];
				}
				b[i] = b[i] - a[i][k]*b[k];
			}
		}
		// The last row was never normalised, so it divides by its own diagonal.
		x[n2]=b[n2]/a[n2][n2];
		for (int k=n2-1;k>=0;k--) {
			tmp = 0.0;
			for (int j=k+1;j<=n2;j++) {
				tmp += x[j]*a[k][j];
			}
			x[k]=b[k]-tmp;
		}
	}

	private static String formatNumber(double val) {
		return new DecimalFormat(" #00000.000;-#00000.000").format(val);
	}

	// Builds a text dump of the system; the text is not output anywhere
	private static void dumpSystem(String id,int degree,double[][] a, double[] b, double[] sums) {
		String s=id + ": ";
		for(int i=0;i<degree;i++) {
			for(int j=0;j<degree;j++) {
				s += formatNumber(a[i][j]) + " ";
			}
			s += "       " + formatNumber(b[i]) + "\n" + id + ": ";
		}
		s+=" --> ";
		for (int j=0;j<(degree-1)*2;j++) {
			s+= j + "=" + formatNumber(sums[j]) + " ";
		}
	}

}
