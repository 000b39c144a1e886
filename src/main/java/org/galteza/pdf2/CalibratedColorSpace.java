/*
 * Converts calibrated RGB component values to and from CIE XYZ. It also converts to and from RGB
 * through CalibratedGraySpace's xyzToRGB and rgbToXYZ. The constructor adapts the matrix from the
 * given white point to D50 and computes its inverse once, so fromCIEXYZ can undo toCIEXYZ without
 * inverting on every call. toCIEXYZ clamps each component to 0..1, applies its gamma, then
 * multiplies by the matrix. fromCIEXYZ applies the inverse matrix, then the reciprocal gamma, then
 * clamps.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;

import org.galteza.util.Matrix;

/**
 * A calibrated RGB colorspace, defined by a white point, a gamma for each
 * component and a conversion matrix.
 */
final class CalibratedColorSpace extends ColorSpace {

	private final float whitePoint[];
	private final float matrix[];
	private final float gamma[];
	private final float inverseMatrix[];

	CalibratedColorSpace(float whitePoint[], float blackpoint[], float matrix[], float gamma[]) {
		super(ColorSpace.TYPE_RGB, 3);
		this.whitePoint = whitePoint;
		if (matrix==null)
			matrix = new float[] { 1,0,0,  0,1,0,  0,0,1 };
		// The supplied matrix, or the identity when null, is multiplied by bradfordAdapt(whitePoint,
		// WHITE_POINT_D50).
		this.matrix = CalibratedGraySpace.multiplyMatrices(matrix, CalibratedGraySpace.bradfordAdapt(whitePoint, CalibratedGraySpace.WHITE_POINT_D50));
		// A gamma of 1 makes Math.pow return its input, so a null gamma leaves the components
		// linear.
		this.gamma = gamma!=null ? gamma : new float[] { 1,1,1 };
		Matrix m = new Matrix(this.matrix,3);
		Matrix inverse = m.inverse();
		this.inverseMatrix = new float[9];
		inverseMatrix[0] = (float)inverse.get(0,0);
		inverseMatrix[1] = (float)inverse.get(0,1);
		inverseMatrix[2] = (float)inverse.get(0,2);
		inverseMatrix[3] = (float)inverse.get(1,0);
		inverseMatrix[4] = (float)inverse.get(1,1);
		inverseMatrix[5] = (float)inverse.get(1,2);
		inverseMatrix[6] = (float)inverse.get(2,0);
		inverseMatrix[7] = (float)inverse.get(2,1);
		inverseMatrix[8] = (float)inverse.get(2,2);
	}

	/**
	 * Both RGB paths go through XYZ, so their results depend on the adapted matrix and its
	 * inverse.
	 */
	public float[] toRGB(float[] colorvalue) {
		return CalibratedGraySpace.xyzToRGB(toCIEXYZ(colorvalue));
	}

	public float[] fromRGB(float[] rgbvalue) {
		return fromCIEXYZ(CalibratedGraySpace.rgbToXYZ(rgbvalue));
	}

	public float[] toCIEXYZ(float[] colorvalue) {
		// The clamping writes into the caller's array, so out-of-range values are changed in place
		// and are not only copied.
		if (colorvalue[0]<0)
			colorvalue[0] = 0;
		else if (colorvalue[0]>1)
			colorvalue[0] = 1;
		if (colorvalue[1]<0)
			colorvalue[1] = 0;
		else if (colorvalue[1]>1)
			colorvalue[1] = 1;
		if (colorvalue[2]<0)
			colorvalue[2] = 0;
		else if (colorvalue[2]>1)
			colorvalue[2] = 1;
		float ret[] = new float[3];
		// For example, a component of 0.5 with gamma 2.2 becomes about 0.218 before the matrix is
		// applied.
		float r = (float)Math.pow(colorvalue[0], gamma[0]);
		float g = (float)Math.pow(colorvalue[1], gamma[1]);
		float b = (float)Math.pow(colorvalue[2], gamma[2]);
		// Each output row uses matrix indices row, row+3 and row+6, so X = matrix[0]*r +
		// matrix[3]*g + matrix[6]*b.
		ret[0] = matrix[0+0] * r + matrix[0+3] * g + matrix[0+6] * b;
		ret[1] = matrix[1+0] * r + matrix[1+3] * g + matrix[1+6] * b;
		ret[2] = matrix[2+0] * r + matrix[2+3] * g + matrix[2+6] * b;
		return ret;
	}

	public float[] fromCIEXYZ(float[] xyzvalue) {
		float ret[] = new float[3];
		float r = inverseMatrix[0] * xyzvalue[0] + inverseMatrix[3] * xyzvalue[1] + inverseMatrix[6] * xyzvalue[2];
		float g = inverseMatrix[1] * xyzvalue[0] + inverseMatrix[4] * xyzvalue[1] + inverseMatrix[7] * xyzvalue[2];
		float b = inverseMatrix[2] * xyzvalue[0] + inverseMatrix[5] * xyzvalue[1] + inverseMatrix[8] * xyzvalue[2];
		// A negative value is raised to zero first, because Math.pow of a negative base with a
		// fractional exponent gives NaN.
		ret[0] = (float)Math.pow(Math.max(r, 0), 1 / gamma[0]);
		ret[1] = (float)Math.pow(Math.max(g, 0), 1 / gamma[1]);
		ret[2] = (float)Math.pow(Math.max(b, 0), 1 / gamma[2]);
		if (ret[0]<0)
			ret[0] = 0;
		else if (ret[0]>1)
			ret[0] = 1;
		if (ret[1]<0)
			ret[1] = 0;
		else if (ret[1]>1)
			ret[1] = 1;
		if (ret[2]<0)
			ret[2] = 0;
		else if (ret[2]>1)
			ret[2] = 1;
		return ret;
	}

	/**
	 * These getters return copies, so changes to the result cannot alter the arrays the
	 * conversions use.
	 */
	float[] getWhitePoint() {
		float ret[] = new float[whitePoint.length];
		System.arraycopy(whitePoint, 0, ret, 0, ret.length);
		return ret;
	}

	float[] getMatrix() {
		float ret[] = new float[matrix.length];
		System.arraycopy(matrix, 0, ret, 0, ret.length);
		return ret;
	}

	float[] getGamma() {
		float ret[] = new float[gamma.length];
		System.arraycopy(gamma, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Two spaces are equal when their white point, matrix and gamma arrays match.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof CalibratedColorSpace) {
			CalibratedColorSpace o = (CalibratedColorSpace)obj;
			return obj==this || CalibratedGraySpace.arraysEqual(whitePoint,o.whitePoint) && CalibratedGraySpace.arraysEqual(matrix,o.matrix) && CalibratedGraySpace.arraysEqual(gamma,o.gamma);
		} else {
			return false;
		}
	}

	public int hashCode() {
		int h1 = CalibratedGraySpace.hashArray(whitePoint);
		int h2 = CalibratedGraySpace.hashArray(matrix);
		int h3 = CalibratedGraySpace.hashArray(gamma);
		// Each hash is rotated by its own amount (white point by 9 bits, gamma by 12), so equal
		// hashes in different roles do not cancel under XOR.
		return h2 ^ (h1<<9) ^ (h1>>>23) ^ (h3<<12) ^ (h3>>>20);
	}
}
