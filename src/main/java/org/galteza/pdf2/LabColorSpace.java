/*
 * Implements java.awt.color.ColorSpace for CIE L*a*b* relative to a given white point, with a* and
 * b* limited to a configurable range. Components seen by ColorSpace callers are normalized to
 * 0..1, and normalize and denormalize convert between that and L* 0..100 with a* and b* inside the
 * range. Conversions pass through CIEXYZ, adapting between this white point and D50 with
 * precomputed matrices. RGB goes through CalibratedRGB's sRGB helpers, and two shared instances
 * back the static getColor methods.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * Colorspace class for handling the CIE L*a*b* colourspace.
 */

public final class LabColorSpace extends ColorSpace {

    private float[] whitePoint;
    /**
     * Order is a* min, a* max, b* min, b* max; a null range in the constructor gives -100..100 for
     * both.
     */
    private float[] range;
    /**
     * adaptation maps XYZ from this white point to D50, and adaptationInverse maps back, so the
     * XYZ values exchanged with callers are D50-relative.
     */
    private float[] adaptationInverse;
    private float[] adaptation;

    // Constants for getColor() methods, not needed anywhere else
    private static final LabColorSpace D50Space = new LabColorSpace(CalibratedRGB.whitePointD50, null, null);
    private static final LabColorSpace D65Space = new LabColorSpace(CalibratedRGB.whitePointD65, null, null);
    
    LabColorSpace(float[] wp, float[] bp, float[] range) {
        super(ColorSpace.TYPE_Lab, 3);
        
        this.whitePoint = wp;
        this.range = ( range==null ? new float[] { -100, 100, -100, 100 } : range );
        this.adaptation = CalibratedRGB.adaptationMatrix(wp, CalibratedRGB.whitePointD50);
        this.adaptationInverse = CalibratedRGB.adaptationMatrix(CalibratedRGB.whitePointD50, wp);
    }

    @Override
    public String toString() {
        return "[LabColorSpace: wp=["+whitePoint[0]+" "+whitePoint[1]+" "+whitePoint[2]+"] range=["+range[0]+" "+range[1]+" "+range[2]+" "+range[3]+"]]";
    }

    /**
     * Clamps in place, then scales to 0..1 and returns the same array. With the default range,
     * a*=50 gives (50+100)/200 = 0.75, and L*=150 clamps to 100 and becomes 1.
     */
    float[] normalize(float[] lab) {
        if (lab[0]<0) lab[0]=0; else if (lab[0]>100) lab[0]=100;
        if (lab[1]<range[0]) lab[1]=range[0]; else if (lab[1]>range[1]) lab[1]=range[1];
        if (lab[2]<range[2]) lab[2]=range[2]; else if (lab[2]>range[3]) lab[2]=range[3];
        lab[0] = lab[0]/100;
        lab[1] = (lab[1]-range[0])/(range[1]-range[0]);
        lab[2] = (lab[2]-range[2])/(range[3]-range[2]);
        return lab;
    }

    /**
     * Inverse of normalize, also in place and clamped: with the default range, 0.75 becomes
     * 0.75*200-100 = 50.
     */
    float[] denormalize(float[] lab) {
        lab[0] = Math.max(Math.min(1, lab[0]), 0) * 100;
        lab[1] = Math.max(Math.min(range[1], lab[1] * (range[1]-range[0]) + range[0]),range[0]);
        lab[2] = Math.max(Math.min(range[3], lab[2] * (range[3]-range[2]) + range[2]),range[2]);
        return lab;
    }

    @Override
    public float[] toRGB(float[] lab) {
        return CalibratedRGB.xyzToSrgb(toCIEXYZ(lab));
    }

    @Override
    public float[] fromRGB(float[] rgb) {
        return fromCIEXYZ(CalibratedRGB.srgbToXyz(rgb));
    }

    @Override
    public float[] fromCIEXYZ(float[] xyz) {
        // The input is first adapted to this white point. Each ratio to the white point then takes
        // the cube root above threshold e, or the linear segment below it.
        xyz = CalibratedRGB.multiplyVector(xyz, adaptationInverse);
        float[] lab = new float[3];
        double e = 216.0/24389;
        double k = 24389.0/27;
        double xt = xyz[0] / whitePoint[0], yt = xyz[1] / whitePoint[1], zt = xyz[2] / whitePoint[2];
        double fx = (xt > e) ? Math.pow(xt,1.0/3) : (k * xt + 16) / 116;
        double fy = (yt > e) ? Math.pow(yt,1.0/3) : (k * yt + 16) / 116;
        double fz = (zt > e) ? Math.pow(zt,1.0/3) : (k * zt + 16) / 116;
        lab[0] = (float)(116 * fy - 16);
        lab[1] = (float)(500 * (fx - fy));
        lab[2] = (float)(200 * (fy - fz));
        if (lab[1]<range[0]) lab[1]=range[0]; else if (lab[1]>range[1]) lab[1]=range[1];
        if (lab[2]<range[2]) lab[2]=range[2]; else if (lab[2]>range[3]) lab[2]=range[3];
        normalize(lab);
        return lab;
    }

    @Override
    public float[] toCIEXYZ(float[] in) {
        in = denormalize(in.clone());
        float l = in[0], a = in[1], b = in[2];
        float[] xyz = new float[3];
        double e = 216.0/24389;
        double k = 24389.0/27;
        // Example: L*=100 gives yr = (116/116)^3 = 1, so Y equals the white point's Y before
        // adaptation to D50.
        double yr = (l > 8) ? Math.pow((l + 16) / 116, 3d) : l / k;
        double fy = (yr > e) ? (l + 16) / 116 : (k*yr + 16)/116;
        double fx = a / 500F + fy;
        double fz = fy - b / 200F;
        double xr = (fx*fx*fx > e) ? fx*fx*fx : (116*fx - 16) / k;
        double zr = (fz*fz*fz > e) ? fz*fz*fz : (116*fz - 16) / k;
        xyz[0] = (float) (xr * whitePoint[0]);
        xyz[1] = (float) (yr * whitePoint[1]);
        xyz[2] = (float) (zr * whitePoint[2]);
        return CalibratedRGB.multiplyVector(xyz, adaptation);
    }

    /**
     * Returns a copy so callers cannot alter the space.
     */
    float[] getWhitePoint() {
        float[] rv = new float[whitePoint.length];
        System.arraycopy(whitePoint, 0, rv, 0, rv.length);
        return rv;
    }

    float[] getRange() {
        float[] rv = new float[range.length];
        System.arraycopy(range, 0, rv, 0, rv.length);
        return rv;
    }

    @Override
    public boolean equals(Object o) {
        if (o==this) return true;
        return (o instanceof LabColorSpace && (CalibratedRGB.approximatelyEqual(((LabColorSpace)o).whitePoint,whitePoint) && CalibratedRGB.approximatelyEqual(((LabColorSpace)o).range,range))); 
    }

    @Override
    public int hashCode() {
        int h1 = CalibratedRGB.hashArray(whitePoint);
        int h2 = CalibratedRGB.hashArray(range);
        // Swapping the two 16-bit halves of the range hash before the XOR mixes it with the
        // white-point hash.
        return h1 ^ ((h2<<16) ^ (h2>>>16));
    }
    
    /**
     * Return a Color in the D50 version of the Lab colourspace for the 
     * given L*, a* and b* values.
     */
    public static Color getColor(float l, float a, float b) {
        return D50Space.toColor(new float[] { l, a, b}, 1);
    }

    /**
     * Return a Color in the D65 version of the Lab colourspace for the 
     * given L*, a* and b* values.
     */
    public static Color getColorD65(float l, float a, float b) {
        return D65Space.toColor(new float[] { l, a, b}, 1);
    }

    /**
     * normalize works in place, so vals is overwritten with normalized components; the static
     * getColor methods pass fresh arrays.
     */
    Color toColor(float[] vals, float f) {
        return new Color(this, normalize(vals), f);
    }
}
