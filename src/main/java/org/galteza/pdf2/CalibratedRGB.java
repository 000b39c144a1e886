package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

import org.galteza.pdf2.bitmap.ColorConverter;

/**
 * A single-component calibrated ColorSpace defined by a white point and a gamma value.
 * Values are converted to CIEXYZ, adapted to the D50 white point with the Bradford
 * transform, and to sRGB, using lookup tables built for each of the 256 input levels.
 * The class also provides static helpers for color conversion and for measuring
 * the difference between colors.
 */
final class CalibratedRGB extends ColorSpace implements ColorConverter {
    private final float[] whitePoint;  // Scale factors for each component of the CIEXYZ result
    private final float[] deviceToXyz; // 3x3 matrix adapting from this white point to D50
    private final float[] xyzToDevice; // 3x3 matrix adapting from D50 to this white point
    private final float gamma; // Gamma correction
    private final float[][] srgbTable; // Table of sRGB values for each of the 256 input levels
    private final float[][] xyzTable; // Table of CIEXYZ values for each of the 256 input levels, null while being built
    private final int[][] rgbBytes; // As srgbTable, but to nearest byte
    
    /**
     * This constant specifies white in the D65 white point, the default for sRGB, Adobe RGB and most other RGB color spaces
     */
    final static float[] whitePointD65 = new float[] { 0.950470f, 1.0f, 1.088830f };
    /**
     * This constant specifies white in the D50 white point
     */
    final static float[] whitePointD50 = new float[] { 0.964200f, 1.0f, 0.824900f };

    /**
     * This constant specifies the matrix to transform from linear RGB to CIEXYZ.
     */
    final static float[] rgbToXyzMatrix = new float[] {
        0.436060f, 0.222450f, 0.013900f,
        0.385150f, 0.716930f, 0.097080f,
        0.143090f, 0.060630f, 0.714000f
    };
    final static float[] xyzToRgbMatrix = new float[] {
        3.133800f,-0.978500f, 0.072000f,
       -1.617100f, 1.916000f,-0.229000f,
       -0.490700f, 0.033400f, 1.405600f
    };

    /* 
     * This constant specifies the Bradford cone response domain matrix to transform XYZ to LMS and back 
     */
    private final static float[] bradfordMatrix = new float[] {
        0.8951f, -0.7502f, 0.0389f,
        0.2664f,  1.7135f,-0.0685f,
       -0.1614f,  0.0367f, 1.0296f
    };
    private final static float[] bradfordInverse = new float[] {
        0.986993f, 0.432305f,-0.008529f,
       -0.147054f, 0.518360f, 0.040043f,
        0.159963f, 0.049291f, 0.968487f
    };
	
    private static final CalibratedRGB instance;
	static final Color black, white;
    
    static {
    	instance = new CalibratedRGB(whitePointD50, null, 2.2f);
        black = new Color(sharedInstance(),new float[]{0},1.0f);
        white = new Color(sharedInstance(),new float[]{1},1.0f);
    }
	
    /* Return the shared instance of this colorspace */
    static CalibratedRGB sharedInstance() {
    	return instance;
    }

    /**
     * The white point serves for both adaptation matrices and is kept by reference. The black
     * point is not used.
     */
    CalibratedRGB(float[] whitePoint, float[] blackPoint, float gamma) {
        super(ColorSpace.TYPE_GRAY, 1);
        this.whitePoint = whitePoint;
        this.gamma = gamma;
        this.deviceToXyz = adaptationMatrix(whitePoint, whitePointD50);
        this.xyzToDevice = adaptationMatrix(whitePointD50, whitePoint);
        
        // Precompute the CIEXYZ and sRGB values for each of the 256 input levels
        srgbTable = new float[256][];
        rgbBytes = new int[256][];
        // Filled in a local array and published only after the loop, so toCIEXYZ sees a null
        // xyzTable here and computes every level directly instead of reading unfilled entries.
        float[][] xyzTable = new float[256][];
        for (int i=0;i<256;i++) {
            xyzTable[i] = this.toCIEXYZ(new float[] { i/255f });
            srgbTable[i] = xyzToSrgb(xyzTable[i]);
            rgbBytes[i] = new int[3];
            for (int k=0;k<3;k++) {
                // Rounds to nearest: a component of 0.5 gives 127.5 + 0.5, stored as 128.
                // srgbTable values are already clamped to 0..1, so entries stay within 0..255.
                rgbBytes[i][k] = (int)(srgbTable[i][k]*255f + 0.5f);
            }
        }
        this.xyzTable = xyzTable;
    }
    
    @Override
    public float[] fromCIEXYZ(float XYZ[]) {
        // Only the Y of the adapted value is used, then the gamma is undone: with gamma 2.2, Y 0.5
        // gives about 0.73.
        float[] c = multiplyVector(XYZ, xyzToDevice);
        float v = (float)Math.pow(c[1],1f/gamma); // Use the Y component
        return new float[]{v};
    }
    
    @Override
    public float[] toCIEXYZ(float R[]) {
        // Input is clamped to 0..1 and scaled to a level, so 0.5 becomes 127.5.
        float v = Math.max(Math.min(R[0], 1f), 0f) * 255f;
        int iv = (int)(v + 0.5f);
        // Only values within 0.01 of a whole level use the table, so 127.5 is computed. The
        // table's own array is returned, so callers must not modify it.
        if (xyzTable != null && Math.abs(v - iv) < .01) {
            return xyzTable[iv]; // Value falls on one of the precomputed levels
        }
        float[] c = new float[3];
        // Gamma is applied first, then each component is scaled by the white point and adapted to
        // D50.
        float v2 = (float)Math.pow(v/255f, gamma);
        c[0] = v2 * whitePoint[0];
        c[1] = v2 * whitePoint[1];
        c[2] = v2 * whitePoint[2];
        return multiplyVector(c, deviceToXyz);
    }

    @Override
    public float[] fromRGB(float[] rgb) {
        return fromCIEXYZ(srgbToXyz(rgb));
    }
    
    @Override
    public float[] toRGB(float[] R) {
        float v = Math.max(Math.min(R[0], 1f), 0f) * 255f;
        int iv = (int)(v + 0.5f);
        // srgbTable entries are returned directly, so callers must not modify them.
        if (Math.abs(v - iv) < .01) {
            return srgbTable[iv]; // Value falls on one of the precomputed levels
        }
        return xyzToSrgb(toCIEXYZ(R));
    }
    
    /**
     * input[0] must be a level from 0 to 255. The three bytes are written into out, which is
     * returned.
     */
    public int[] toRGB(int[] input, int[] out) {
        out[0] = rgbBytes[input[0]][0];
        out[1] = rgbBytes[input[0]][1];
        out[2] = rgbBytes[input[0]][2];
        return out;
    }

    /*
     * Return a Color in the shared instance of this colorspace for the specified value,
     * reusing the black and white constants where possible
     */
    static Color grayColor(float a) {
        // Exact comparisons: only 0 and 1 reuse the constants, and any other value builds a new
        // Color.
        if (a == 0) {
            return black;
        } else if (a == 1) {
            return white;
        } else {
            return new Color(instance, new float[]{a}, 1.0f);
        }
    }
    
    float[] getWhitePoint() {
        // A copy, so callers cannot change the white point used by equals and hashCode.
        float[] d = new float[whitePoint.length];
        System.arraycopy(whitePoint,0,d,0,d.length);
        return d;
    }
    
    float getGamma() {
        return gamma;
    }
    
    /* Multiply a 3-element vector by a 3x3 matrix stored as 9 elements, giving a 3-element vector */
    static float[] multiplyVector(float[] x, float[] m) {
        float[] r = new float[3];
        // Row vector times a row-major matrix: r[j] is the sum of x[i]*m[3i+j].
        r[0] = x[0]*m[0] + x[1]*m[3] + x[2]*m[6];
        r[1] = x[0]*m[1] + x[1]*m[4] + x[2]*m[7];
        r[2] = x[0]*m[2] + x[1]*m[5] + x[2]*m[8];
        return r;
    }
    /* Multiply two 3x3 matrices stored as 9 elements, giving a 9-element matrix */
    static float[] multiplyMatrix(float[] x, float[] m) {
        float[] r = new float[9];
        // Row-major product x*m, matching multiplyVector so that v*(x*m) equals (v*x)*m.
        r[0] = x[0]*m[0] + x[1]*m[3] + x[2]*m[6];
        r[1] = x[0]*m[1] + x[1]*m[4] + x[2]*m[7];
        r[2] = x[0]*m[2] + x[1]*m[5] + x[2]*m[8];
        r[3] = x[3]*m[0] + x[4]*m[3] + x[5]*m[6];
        r[4] = x[3]*m[1] + x[4]*m[4] + x[5]*m[7];
        r[5] = x[3]*m[2] + x[4]*m[5] + x[5]*m[8];
        r[6] = x[6]*m[0] + x[7]*m[3] + x[8]*m[6];
        r[7] = x[6]*m[1] + x[7]*m[4] + x[8]*m[7];
        r[8] = x[6]*m[2] + x[7]*m[5] + x[8]*m[8];
        return r;
    }

	// Build a matrix adapting colors from the sourceColor white point to the
	// destinationColor white point with the Bradford transform: both white points
	// are converted to the cone response domain, the ratio between them is
	// applied as a diagonal matrix, and the result is converted back
    static final float[] adaptationMatrix(float[] sourceColor, float[] destinationColor) {
        // A zero in a source cone response gives an infinite scale factor.
        float[] srcLMS = multiplyVector(sourceColor, bradfordMatrix);
        float[] destLMS = multiplyVector(destinationColor, bradfordMatrix);
        // In row-vector form a color goes to the cone domain, is scaled per channel, then comes
        // back, so the factors must stay in this order.
        return multiplyMatrix(multiplyMatrix(
            bradfordMatrix,
            new float[] {
                destLMS[0]/srcLMS[0], 0, 0, 
                0, destLMS[1]/srcLMS[1], 0, 
                0, 0, destLMS[2]/srcLMS[2]
            }), bradfordInverse);
    }

    // Convert CIEXYZ to sRGB, clamping each component to the range 0..1
    final static float[] xyzToSrgb(float XYZ[]) {
        float[] rgb = multiplyVector(XYZ, xyzToRgbMatrix);
        for (int i=0;i<3;i++) {
            // 0.0031308 is the sRGB breakpoint between the linear segment and the 1/2.4 power
            // curve. Results below 0 or above 1 are pinned.
            if (rgb[i] >= 1f) {
                rgb[i] = 1f;
            } else if (rgb[i] > 0.0031308) {
                rgb[i] = (float)(1.055 * Math.pow(rgb[i],1/2.4) - 0.055);
            } else if (rgb[i] <= 0f) {
                rgb[i] = 0f;
            } else {
                rgb[i] = (float)(rgb[i]*12.92);
            }
        }
        return rgb;
    }
    
    // Convert sRGB to CIEXYZ, clamping each component to the range 0..1 first
    final static float[] srgbToXyz(float RGB[]) {
        float[] c = new float[3];
        for (int i=0;i<3;i++) {
            // 0.04045 is the encoded-side sRGB breakpoint, matching the 0.0031308 threshold in
            // xyzToSrgb.
            if (RGB[i] >= 1f) {
                c[i] = 1f;
            } else if (RGB[i] > 0.04045) {
                c[i] = (float)Math.pow(((RGB[i]+0.055) / 1.055), 2.4);
            } else if (RGB[i] <= 0f) {
                c[i] = 0f;
            } else {
                c[i] = RGB[i]/12.92f;
            }
        }
        return multiplyVector(c, rgbToXyzMatrix);
    }
        
    /*
     * Compare two arrays of values for approximate equality, to four decimal places.
     */
    static boolean approximatelyEqual(float[] a, float[] b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else if (a.length != b.length) {
            return false;
        } else {
            for (int i=0;i<a.length;i++) {
                // The difference is scaled by 10000 and rounded: values 0.00004 apart count as
                // equal, 0.00005 apart do not.
                if (Math.round(a[i]*10000f - b[i]*10000f) != 0) {
                    return false;
                }
            }
            return true;
        }
    }
    
    static int hashArray(float[] f) {
        int hash = 0;
        if (f != null) {
            for (int i=0;i<f.length;i++) {
                int v = Math.round(f[i]*10000f);
                // Each scaled value is rotated left by its index. For index 0, Java masks the
                // shift of 32 to 0, so the term is v itself.
                hash += v << i | v >>> (32-i);
            }
        }
        return hash;
    }

    // Check if two instances are the same instance, or have the same
    // parameters - but to a reasonable tolerance
    @Override
    public boolean equals(Object o) {
        if (o instanceof CalibratedRGB) {
            CalibratedRGB sc = (CalibratedRGB)o;
            // Only the white point and gamma are compared, with the same four-decimal tolerance as
            // approximatelyEqual.
            return o == this ||
                   (approximatelyEqual(whitePoint, sc.whitePoint) && Math.round(gamma*10000f - sc.gamma*10000f)==0);
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        int hash = hashArray(whitePoint);
        // Gamma 2.2 becomes 22000. Its two halves are swapped and mixed into the white point hash.
        int ihash = (int)(gamma*10000f + 0.5f);
        hash ^= (ihash << 16) ^ ihash>>>16;
        return hash;
    }

    /* Convert XYZ --> L*a*b. */
    static float[] xyzToLab(float[] xyz, float[] whitepoint) {
    	float x, y, z;
    	double fx, fy, fz;
    	
    	x = xyz[0] / whitepoint[0];
    	y = xyz[1] / whitepoint[1];
    	z = xyz[2] / whitepoint[2];
    	// CIE L*a*b* constants: 0.00885645 is (6/29)^3, 7.7869 is (29/6)^2/3 and 0.13793103 is
    	// 4/29. A color equal to the white point gives L 100, a 0, b 0.
    	if (x > 0.00885645) {
    		fx = Math.pow(x, (1/3.0d));
    	} else {
    		fx = 7.7869 * x + 0.13793103;
    	}
    	if (y > 0.00885645) {
    		fy = Math.pow(y, (1/3.0d));
    	} else {
    		fy = 7.7869 * y + 0.13793103;
    	}
    	if (z > 0.00885645) {
    		fz = Math.pow(z, (1/3.0d));
    	} else {
    		fz = 7.7869 * z + 0.13793103;
    	} 

    	return new float[] {
    			(float)(116.0 * fy - 16.0), 
    			(float)(500.0 * (fx - fy)),
    			(float)(200.0 * (fy - fz))
    			};
    }
  
    /* Returns the result of comparing the two colors using the specified algorithm
     * where the index is the algorithm.
     * 0 = Euclidean difference
     * 1 = CIE94 difference
     * 2 = CIE2000 difference
     */
    static double colorDifference(ColorSpace cs1,float[] f1,ColorSpace cs2,float[] f2,int algo) {
    	// Each color goes through its own space's toCIEXYZ, and both are measured in Lab against
    	// D50.
    	float[] x1 = cs1.toCIEXYZ(f1);
    	float[] x2 = cs2.toCIEXYZ(f2);
    	float[] l1 = xyzToLab(x1, whitePointD50);
    	float[] l2 = xyzToLab(x2, whitePointD50);
        if (algo == 0) {
            float ld = l2[0] - l1[0];
            float ad = l2[1] - l1[1];
            float bd = l2[2] - l1[2];
            return Math.sqrt(ld*ld + ad*ad + bd*bd);
        } else if (algo == 1) {
        	float c1 = (float)Math.sqrt(l1[1]*l1[1] + l1[2]*l1[2]);
        	float c2 = (float)Math.sqrt(l2[1]*l2[1] + l2[2]*l2[2]);
        	float ld = l2[0] - l1[0];
        	float cd = (c1 - c2);
        	float ad = l2[1] - l1[1];
        	float bd = l2[2] - l1[2];
        	// Clamped at zero so float rounding cannot make the square root NaN when the hue
        	// difference is tiny.
        	float hd = (float)Math.sqrt(Math.max(0.0f,ad*ad + bd*bd - cd*cd));
            // The first color's chroma is the reference for the 0.045 and 0.015 weights.
            float cd2 = (c1 - c2) / (1.0f + c1*.045f);
            float hd2 = hd / (1.0f + c1*.015f);
            return Math.sqrt(ld * ld + cd2 * cd2 + hd2 * hd2);
        } else if (algo == 2) {
            /* de2000diff = Delta E based on the CIE2000 standard. */
            double c1 = Math.sqrt(l1[1]*l1[1] + l1[2]*l1[2]);
            double c2 = Math.sqrt(l2[1]*l2[1] + l2[2]*l2[2]);
            double meanc = (c1 + c2) / 2;
            double meanc7 = Math.pow(meanc, 7);
            // 6103515625 is 25^7, the CIEDE2000 chroma constant.
            double g = (1-Math.sqrt(meanc7 / (meanc7 + 6103515625d))) / 2;
            double aa1 = (1+g)*l1[1],aa2=(1+g)*l2[1];
            double cc1 = Math.sqrt(aa1*aa1 + l1[2]*l1[2]);
            double cc2 = Math.sqrt(aa2*aa2 + l2[2]*l2[2]);
            double hh1 = hueAngle(aa1,l1[2]);
            double hh2 = hueAngle(aa2,l2[2]);
            double ll = l2[0] - l1[0];
            double cc = cc2 - cc1;
            // If either chroma is zero the hue difference is zero. Otherwise it is wrapped into
            // -180..180 degrees.
            double hh = 2 * Math.sqrt(cc1*cc2) * Math.sin(Math.PI / 180.0d * (cc1*cc2!=0?(Math.abs(hh1 - hh2) <= 180? hh2 - hh1: (hh2 - hh1 > 180? hh2 - hh1 - 360:hh2 - hh1 + 360)):0d)/2);
            double lm = (l1[0] + l2[0]) / 2;
            double cm = (cc1 + cc2) / 2;
            // With a zero chroma the hue sum is used without halving, as CIEDE2000 specifies.
            double hm = cc1*cc2 == 0? hh1 + hh2 : (Math.abs(hh1 - hh2) > 180 ? ((hh2+hh1) < 360? hh1 + hh2 + 360 : hh1 + hh2 - 360) : hh1 + hh2) / 2;
            double lm50 = lm - 50;
            double lm502 = lm50*lm50;
            double tt = 1 - 0.17 * Math.cos(Math.PI / 180.0d * (hm - 30)) + 0.24 * Math.cos(Math.PI / 180.0d * (2 * hm)) + 0.32 * Math.cos(Math.PI / 180.0d * (3 * hm + 6)) - 0.2 * Math.cos(Math.PI / 180.0d * (4 * hm - 63));
            double dd = 30.0d * Math.exp(-((hm - 275)/25)*((hm - 275)/25));
            double cm7 = Math.pow(cm,7);
            double rc = 2 * Math.sqrt(cm7 / (cm7 + 6103515625d));
            double sl = 1 + 0.015 * lm502 / Math.sqrt(20.0d + lm502);
            double sc = 1 + 0.045 * cm;
            double sh = 1 + 0.015 * cm * tt;
            double rt = -Math.sin(Math.PI / 180.0d * (2 * dd)) * rc;
            ll = ll/sl;
            cc = cc/sc;
            hh = hh/sh;
            return Math.sqrt(ll*ll + cc*cc + hh*hh + rt*cc*hh);
        } else {
            // Only algorithms 0, 1 and 2 are accepted.
            throw new IllegalArgumentException("algo=" + algo);
        }
    }
    // Return the hue angle in degrees (0-360) of the point (a,b), adjusting the
    // result of atan for the quadrant
    private static double hueAngle(double a, double b) {
        // The axes are handled first so atan never divides by zero. When a and b are both zero the
        // result is 0.
        if (a >= 0 && b == 0) {
            return 0;
        }
        if (a < 0 && b == 0) {
            return 180;
        }
        if (a == 0 && b > 0) {
            return 90;
        }
        if (a == 0 && b < 0) {
            return 270;
        }

        double t = 0;
        if (a > 0 && b > 0) {
            t = 0;
        }
        // The offset moves atan's -90..90 result into the right quadrant: a=-1, b=-1 gives 180+45
        // = 225.
        if (a < 0) {
            t = 180;
        }
        if (a > 0 && b < 0) {
            t = 360;
        }
        return t + 180.0 / Math.PI * Math.atan(b/a);
    }

    // Return the average difference between two ColorSpaces across the full code range. 
    static double averageDifference(ColorSpace a,ColorSpace b,int samples,int algo) {
    	double diff = 0;
    	int total = 0;
        if (a.getNumComponents() != b.getNumComponents()) {
            throw new IllegalArgumentException("Component number mismatch");
        }
        int n = a.getNumComponents();
        float f[] = new float[n];
        // One point per combination of samples+1 steps in each component: 4 samples and 3
        // components give 125 points.
        int k = (int)Math.pow(samples + 1, n);
        for (int i=0;i<k;i++) {
        	// The index is written in base samples+1, so samples must not exceed 35, the largest
        	// radix Integer.toString accepts.
        	String s = Integer.toString(i, samples + 1);
        	for (int j=0;j<n;j++) {
        		if (j < s.length()) {
        			char c = s.charAt(s.length() - 1 - j);
        			f[j] = (c - (c <= '9' ? '0' : 'a' - 10)) / (float) samples;
        		} else {
        			f[j] = 0;
        		}
        	}
        	// Both spaces are given the same component values.
        	diff += colorDifference(a,f,b,f,algo);
        	total++;
        }
        return diff / (double)total;
    }    
}
