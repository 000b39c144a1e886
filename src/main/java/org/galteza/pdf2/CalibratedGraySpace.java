package org.galteza.pdf2;

import static java.lang.Math.abs;
import static java.lang.Math.pow;
import static java.lang.Math.round;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
* A calibrated single-component ColorSpace defined by a white point and a gamma.
*/
final class CalibratedGraySpace extends ColorSpace implements ColorConverter {

  /**
   * The D65 and D50 white points as XYZ triples with Y normalised to 1.
   */
  static final float[] WHITE_POINT_D65 = new float[] {0.95047f, 1.00000f, 1.08883f};
  static final float[] WHITE_POINT_D50 = new float[] {0.96420f, 1.00000f, 0.82490f};
  /**
   * sRGB to XYZ, stored row-major and applied as a row vector times the matrix by transformVector.
   * XYZ_TO_SRGB below is its inverse.
   */
  static final float[] SRGB_TO_XYZ = new float[] {
      0.43606f, 0.22245f, 0.01390f,
      0.38515f, 0.71693f, 0.09708f,
      0.14309f, 0.06063f, 0.71400f};
  static final float[] XYZ_TO_SRGB = new float[] {
      3.1338f, -0.9785f, 0.072f,
      -1.6171f, 1.916f, -0.229f,
      -0.4907f, 0.0334f, 1.4056f};

  /**
   * The Bradford cone-response matrix and its inverse, in the same row-major, row-vector layout as
   * the matrices above.
   */
  private static final float[] BRADFORD_CONE = new float[] {
      0.8951f, -0.7502f, 0.0389f, 0.2664f, 1.7135f, -0.0685f, -0.1614f, 0.0367f, 1.0296f};
  private static final float[] BRADFORD_CONE_INVERSE = new float[] {
      0.986993f, 0.432305f, -0.008529f, -0.147054f, 0.51836f, 0.040043f, 0.159963f, 0.049291f, 0.968487f};
  /**
   * This must be declared before BLACK_COLOR and WHITE_COLOR. Static fields initialise in source
   * order, so otherwise getInstance() would still return null when those colors are built.
   */
  private static final CalibratedGraySpace defaultInstance = new CalibratedGraySpace(WHITE_POINT_D50, null, 2.2f);

  static final Color BLACK_COLOR = new Color(getInstance(), new float[] {0}, 1f);
  static final Color WHITE_COLOR = new Color(getInstance(), new float[] {1}, 1f);

  static CalibratedGraySpace getInstance() {
    return defaultInstance;
  }

  /**
   * Return a gray Color in this default space. The values 0 and 1 return the
   * shared black and white instances.
   */
  static Color grayColor(float v) {
    // The comparison is exact. Only exactly 0 and exactly 1 return the shared instances; any other
    // value gets a new Color.
    return (v == 0) ? BLACK_COLOR : (v == 1) ? WHITE_COLOR : new Color(defaultInstance, new float[] {v}, 1);
  }

  private final float[] whitePoint;
  private final float[] toXYZMatrix;
  private final float[] fromXYZMatrix; // Inverse of the above
  private final float gamma;
  private final float[][] rgbTable;
  private final float[][] xyzTable; // Cache of XYZ values for each 8bit value
  private final int[][] intRgbTable; // Cache of 8bit rgb values 0-255

  /**
   * Construct a color space.
   * @param whitePoint the white point in XYZ colorspace
   * @param blackPoint not used
   * @param gamma the gamma
   */
  CalibratedGraySpace(float[] whitePoint, float[] blackPoint, float gamma) {
    super(ColorSpace.TYPE_GRAY, 1);

    this.whitePoint = whitePoint;
    this.gamma = gamma;

    // Maps this space's white point to D50, so the XYZ values produced here are always relative to
    // D50. fromXYZMatrix maps back the other way.
    this.toXYZMatrix = bradfordAdapt(whitePoint, WHITE_POINT_D50);
    this.fromXYZMatrix = bradfordAdapt(WHITE_POINT_D50, whitePoint);

    float[][] xyzTable = new float[256][];
    this.rgbTable = new float[256][];
    this.intRgbTable = new int[256][];

    // Each table holds one entry per 8-bit gray level. Entry i is computed from the input i/255.
    for (int i = 0; i < 256; i++) {
      // The xyzTable field is still null at this point, so toCIEXYZ computes the value directly
      // instead of reading the table it is filling. The field is only assigned after the loop.
      xyzTable[i] = toCIEXYZ(new float[] {(float) i / 255f});
      rgbTable[i] = xyzToRGB(xyzTable[i]);
      this.intRgbTable[i] = new int[3];
      for (int j = 0; j < 3; j++) {
        this.intRgbTable[i][j] = Math.round(rgbTable[i][j] * 255);
      }
    }
    this.xyzTable = xyzTable;
  }

  public float[] fromCIEXYZ(float[] val) {
    return new float[] { (float)pow(transformVector(val, fromXYZMatrix)[1], 1f / gamma) };
  }

  public float[] toCIEXYZ(float[] val) {
    // The input is clamped to [0,1], raised to gamma, then scaled to 0..255. With gamma 2.2, an
    // input of 0.5 gives about 0.2176, so v is about 55.5. The input level 0.5 * 255 = 127.5 is
    // not near a whole number, so the value is computed.
    float v = (float)(pow(Math.max(Math.min(val[0], 1f), 0f), gamma) * 255);
    float u = Math.max(Math.min(val[0], 1f), 0f) * 255f;
    // When the input level u lies within 0.01 of a whole number, the cached row is returned. That
    // row is shared, so callers must not modify it.
    return (abs(u - round(u)) > 0.01 || xyzTable == null) ? transformVector(new float[] { v / 255f * whitePoint[0], v / 255f * whitePoint[1], v / 255f * whitePoint[2]}, toXYZMatrix) : xyzTable[round(u)];
  }

  public float[] fromRGB(float[] rgb) {
    return fromCIEXYZ(rgbToXYZ(rgb));
  }

  public float[] toRGB(float[] val) {
    float v = Math.max(Math.min(val[0], 1f), 0f) * 255f;
    // An input of 1.0 gives v = 255 and returns the shared rgbTable[255] row. An input of 0.5
    // gives 127.5, which is recomputed.
    return (abs(v - round(v)) < 0.01) ? rgbTable[round(v)] : xyzToRGB(toCIEXYZ(val));
  }

  /**
   * in[0] must be an 8-bit value from 0 to 255. out must be non-null with room for three entries;
   * it is filled and returned.
   */
  public int[] toRGB(int[] in, int[] out) {
    out[0] = intRgbTable[in[0]][0];
    out[1] = intRgbTable[in[0]][1];
    out[2] = intRgbTable[in[0]][2];
    return out;
  }

  float[] getWhitePoint() {
    float[] v = new float[whitePoint.length];
    System.arraycopy(whitePoint, 0, v, 0, v.length);
    return v;
  }

  float getGamma() {
    return gamma;
  }

  /**
   * Treats the vector as a row and multiplies it by a row-major 3x3 matrix, so res[j] is the dot
   * product of the vector with column j.
   */
  static float[] transformVector(float[] vector, float[] matrix) {
    float[] res = new float[3];
    res[0] = vector[0] * matrix[0] + vector[1] * matrix[3] + vector[2] * matrix[6];
    res[1] = vector[0] * matrix[1] + vector[1] * matrix[4] + vector[2] * matrix[7];
    res[2] = vector[0] * matrix[2] + vector[1] * matrix[5] + vector[2] * matrix[8];
    return res;
  }

  /**
   * Row-major product m1 x m2. With row vectors, v x (m1 x m2) applies m1 first.
   */
  static float[] multiplyMatrices(float[] m1, float[] m2) {
    float[] res = new float[9];
    res[0] = m1[0] * m2[0] + m1[1] * m2[3] + m1[2] * m2[6];
    res[1] = m1[0] * m2[1] + m1[1] * m2[4] + m1[2] * m2[7];
    res[2] = m1[0] * m2[2] + m1[1] * m2[5] + m1[2] * m2[8];
    res[3] = m1[3] * m2[0] + m1[4] * m2[3] + m1[5] * m2[6];
    res[4] = m1[3] * m2[1] + m1[4] * m2[4] + m1[5] * m2[7];
    res[5] = m1[3] * m2[2] + m1[4] * m2[5] + m1[5] * m2[8];
    res[6] = m1[6] * m2[0] + m1[7] * m2[3] + m1[8] * m2[6];
    res[7] = m1[6] * m2[1] + m1[7] * m2[4] + m1[8] * m2[7];
    res[8] = m1[6] * m2[2] + m1[7] * m2[5] + m1[8] * m2[8];
    return res;
  }

  // Bradford chromatic adaptation matrix from the source to the dest white point
  static final float[] bradfordAdapt(float[] source, float[] dest) {
    float[] sourceCone = transformVector(source, BRADFORD_CONE);
    float[] destCone = transformVector(dest, BRADFORD_CONE);
    float[] coneScale = new float[] {
        destCone[0] / sourceCone[0], 0, 0,
        0, destCone[1] / sourceCone[1], 0,
        0, 0, destCone[2] / sourceCone[2]
    };

    return multiplyMatrices(multiplyMatrices(BRADFORD_CONE, coneScale), BRADFORD_CONE_INVERSE);
  }

  // XYZ to sRGB, with the sRGB companding applied
  static final float[] xyzToRGB(float[] vector) {
    float[] res = transformVector(vector, XYZ_TO_SRGB);
    for (int i = 0; i < 3; i++) {
      if (res[i] >= 1f) {
        res[i] = 1f;
      } else if (res[i] > 0.0031308) {
        res[i] = (float)(1.055 * pow(res[i], 1.0 / 2.4) - 0.055);
      } else if (res[i] <= 0f) {
        res[i] = 0f;
      } else {
        res[i] = (float)(12.92 * res[i]);
      }
    }
    return res;
  }

  // sRGB to XYZ, with the sRGB companding removed first
  static final float[] rgbToXYZ(float[] vector) {
    float[] res = new float[3];
    for (int i = 0; i < 3; i++) {
      if (vector[i] >= 1f) {
        res[i] = 1f;
      } else if (vector[i] > 0.04045) {
        res[i] = (float)pow((vector[i] + 0.055) / 1.055, 2.4);
      } else if (vector[i] <= 0) {
        res[i] = 0f;
      } else {
        res[i] = vector[i] / 12.92f;
      }
    }

    return transformVector(res, SRGB_TO_XYZ);
  }

  /**
   * Two arrays count as equal when each pair differs by less than about 0.00005. Two nulls are
   * equal; a null and a non-null are not.
   */
  static boolean arraysEqual(float[] a, float[] b) {
    if (a == null && b == null) {
      return true;
    } else if (a == null || b == null || a.length != b.length) {
      return false;
    } else {
      for (int i = 0; i < a.length; i++) {
        if (round(a[i] * 10000 - b[i] * 10000) != 0) {
          return false;
        }
      }
      return true;
    }
  }

  static int hashArray(float[] a) {
    int hash = 0;
    if (a != null) {
      for (int i = 0; i < a.length; i++) {
        int z = round(a[i] * 10000);
        // Rotates each rounded value left by its index, so that reordering the same values changes
        // the hash. When i is 0, Java masks the shift to 0 and the term is just z.
        hash += (z << i) | (z >>> (32 - i));
      }
    }
    return hash;
  }

  public boolean equals(Object obj) {
    if (obj instanceof CalibratedGraySpace) {
      CalibratedGraySpace cs = (CalibratedGraySpace)obj;
      // Gamma uses the same four-decimal tolerance as the white point. The black point is not
      // stored, so it never affects equality.
      return obj == this || (arraysEqual(whitePoint, cs.whitePoint) && round(gamma*10000 - cs.gamma*10000) == 0);
    } else {
      return false;
    }
  }

  public int hashCode() {
    int h = hashArray(whitePoint);
    int g = round(gamma * 10000);
    return h ^ (g << 16) ^ (g >>> 16);
  }

}
