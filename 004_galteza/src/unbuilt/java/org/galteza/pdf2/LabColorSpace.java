package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * The CIE Lab colorspace.
 */
public final class LabColorSpace extends ColorSpace{

    private float[] whitePoint;
    private float[] range;
    private float[] fromD50Adapt;
    private float[] toD50Adapt;

    /**
     * Shared instances used by getColor and getColorD65. Those methods pass a fresh array on every
     * call, so the in-place normalize never touches caller data.
     */
    private static final LabColorSpace d50 = new LabColorSpace(ColorMath.whitePointD50,null,null);
    private static final LabColorSpace d65 = new LabColorSpace(ColorMath.whitePointD65, null, null);

    LabColorSpace(float[] whitePoint, float[] black, float[] range) {
        super(ColorSpace.TYPE_Lab,3);
        // The white point is stored by reference. getWhitePoint hands out copies.
        this.whitePoint = whitePoint;
        // A null range defaults to a* and b* each in -100..100. The range holds amin, amax, bmin,
        // bmax. amin must differ from amax, and bmin from bmax, or normalize divides by zero.
        this.range = range==null ? new float[] {-100,100,-100,100} : range;
        toD50Adapt = ColorMath.adaptationMatrix(whitePoint,ColorMath.whitePointD50);
        fromD50Adapt = ColorMath.adaptationMatrix(ColorMath.whitePointD50,whitePoint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "[LabColorSpace: wp=["+whitePoint[0]+" "+whitePoint[1]+" "+whitePoint[2]+"] range=["+range[0]+" "+range[1]+" "+range[2]+" "+range[3]+"]]";
    }

    // Normalize into Java colorspace
    float[] normalize(float[] f) {
        // Modifies f in place. L is clamped to 0..100 and a, b to the range, then each is mapped
        // to 0..1. With the default range, L=50, a=0, b=-100 gives 0.5, 0.5, 0.
        if (f[0]<0) { f[0]=0; } else if (f[0]>100) { f[0]=100; }
        if (f[1]<range[0]) { f[1]=range[0]; } else if (f[1]>range[1]) { f[1]=range[1]; }
        if (f[2]<range[2]) { f[2]=range[2]; } else if (f[2]>range[3]) { f[2]=range[3]; }
        f[0]=f[0]/100;
        f[1]=(f[1]-range[0])/(range[1]-range[0]);
        f[2]=(f[2]-range[2])/(range[3]-range[2]);
        return f;
    }

    /**
     * The inverse of normalize, also in place, with each input clamped to 0..1 first. With the
     * default range, 0.5, 0.5, 0 gives back 50, 0, -100.
     */
    float[] denormalize(float[] f) {
        f[0] = Math.max(Math.min(1,f[0]),0)*100;
        f[1] = Math.max(Math.min(range[1],f[1]*(range[1]-range[0])+range[0]),range[0]);
        f[2] = Math.max(Math.min(range[3],f[2]*(range[3]-range[2])+range[2]),range[2]);
        return f;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float[] toRGB(float[] f) {
        return ColorMath.xyzToRgb(toCIEXYZ(f));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public float[] fromRGB(float[] f) {
        return fromCIEXYZ(ColorMath.rgbToXyz(f));
    }

    @Override
    public float[] fromCIEXYZ(float[] f) {
        float[] c = new float[3];
        // Input XYZ is relative to D50 and is adapted to this space's white point.
        f = mul(fromD50Adapt, f);
        double xd = f[0] / whitePoint[0];
        double yd = f[1] / whitePoint[1];
        double zd = f[2] / whitePoint[2];
        // These are the CIE constants epsilon (216/24389) and kappa (24389/27). Below epsilon the
        // cube root is replaced by a linear segment.
        double fxd = (xd > 0.008856451679035631 ? Math.pow(xd,1./3) : (903.2962962962963*xd+16)/116);
        double fyd = (yd > 0.008856451679035631 ? Math.pow(yd,1./3) : (903.2962962962963*yd+16)/116);
        double fzd = (zd > 0.008856451679035631 ? Math.pow(zd,1./3) : (903.2962962962963*zd+16)/116);
        c[0] = (float)(116*fyd-16);
        c[1] = (float)(500*(fxd-fyd));
        c[2] = (float)(200*(fyd-fzd));
        if (c[1]<range[0]) { c[1]=range[0]; } else if (c[1]>range[1]) { c[1]=range[1]; }
        if (c[2]<range[2]) { c[2]=range[2]; } else if (c[2]>range[3]) { c[2]=range[3]; }
        normalize(c);
        return c;
    }

    @Override
    public float[] toCIEXYZ(float[] f) {
        // denormalize works in place, so it is given a copy of the caller's array.
        f = denormalize(f.clone());
        float l = f[0];
        float a = f[1];
        float b = f[2];
        float[] c = new float[3];
        // L=8 is where the two segments meet (kappa times epsilon). L=100 gives yd=1.
        double yd = (l>8 ? Math.pow((l+16)/116f,3) : l/903.2962962962963);
        double fyd = (yd > 0.008856451679035631 ? (l+16)/116f : (903.2962962962963*yd+16)/116);
        double fxd = fyd + a/500;
        double fzd = fyd - b/200;
        double xd = (fxd*fxd*fxd > 0.008856451679035631 ? fxd*fxd*fxd : (116*fxd-16)/903.2962962962963);
        double zd = (fzd*fzd*fzd > 0.008856451679035631 ? fzd*fzd*fzd : (116*fzd-16)/903.2962962962963);
        c[0] = (float)(whitePoint[0]*xd);
        c[1] = (float)(whitePoint[1]*yd);
        c[2] = (float)(whitePoint[2]*zd);
        return mul(toD50Adapt, c);
    }

    // Row vector times a row-major matrix, the form the adaptation matrices are built for.
    private static float[] mul(float[] m, float[] v) {
        return new float[] {
            v[0]*m[0]+v[1]*m[3]+v[2]*m[6],
            v[0]*m[1]+v[1]*m[4]+v[2]*m[7],
            v[0]*m[2]+v[1]*m[5]+v[2]*m[8]
        };
    }

    float[] getWhitePoint() {
        float[] f = new float[whitePoint.length];
        System.arraycopy(whitePoint,0,f,0,f.length);
        return f;
    }

    float[] getRange() {
        float[] f = new float[range.length];
        System.arraycopy(range,0,f,0,f.length);
        return f;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only the white point and the range.
        return (o==this || (o instanceof LabColorSpace && ColorMath.arraysEqual(((LabColorSpace)o).whitePoint,whitePoint) && ColorMath.arraysEqual(((LabColorSpace)o).range,range)));
    }

    @Override
    public int hashCode() {
        int h = ColorMath.arrayHash(whitePoint);
        int i = ColorMath.arrayHash(range);
        return h ^ (i<<16) ^ (i>>>16);
    }

    /**
     * Convert the L*a*b* values provided for the Lab "D50" white point into a
     * regular Java Color.
     *
     * @param lum the lightness as a floating-point number between 0 and 100
     * @param a the a* component
     * @param b the b* component
     */
    public static Color getColor(float lum, float a, float b) {
        return d50.toColor(new float[] {lum, a, b}, 1f);
    }
    
    /**
     * Convert the L*a*b* values provided for the Lab "D65" white point into a
     * regular Java Color.
     *
     * @param lum the lightness as a floating-point number between 0 and 100
     * @param a the a* component
     * @param b the b* component
     */
    public static Color getColorD65(float lum, float a, float b) {
        return d65.toColor(new float[] {lum, a, b}, 1f);
    }
    
    /**
     * f is normalized in place before the Color is built, so a caller passing its own array loses
     * its Lab values.
     */
    Color toColor(float[] f, float fa) {
        normalize(f);
        return new Color(this,f,fa);
    }
}
