/*
 * Converts colours between L*a*b* components scaled to 0..1 and CIE XYZ, and reaches RGB through
 * XYZ using CalibratedRGBSpace helpers. normalize puts raw L (0..100) and a*, b* (within range) on
 * the 0..1 scale, and toCIEXYZ undoes that scaling. The white point and range fixed at
 * construction drive the conversions, equality and hashing, and the adaptation matrices are
 * applied at the XYZ end of each conversion.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;

/**
 * A CIE L*a*b* ColorSpace with a white point and a range for the a* and b* components
 */
final class LabColorSpace extends ColorSpace {

    /**
     * Stored without copying, so the caller's array stays shared; toString and the conversions
     * read entries 0..2.
     */
    private float[] whitePoint;
    /**
     * Four entries: the minimum and maximum of a*, then the minimum and maximum of b*.
     */
    private float[] range;
    private float[] fromXyzMatrix, toXyzMatrix;

    LabColorSpace(float[] whitePoint, float[] blackPoint, float[] range) {
        super(TYPE_Lab, 3);
        this.whitePoint = whitePoint;
        // A null range falls back to -100..100 for both a* and b*; the black point argument is not
        // kept.
        this.range = range != null ? range : new float[] {-100,100,-100,100};

        // Adaptation matrices between the white point and D50
        toXyzMatrix = CalibratedRGBSpace.bradfordAdapt(whitePoint, CalibratedRGBSpace.WHITE_POINT_D50);
        fromXyzMatrix = CalibratedRGBSpace.bradfordAdapt(CalibratedRGBSpace.WHITE_POINT_D50, whitePoint);
    }
        
    public String toString() {
        return "[LabColorSpace: wp=["+whitePoint[0]+" "+whitePoint[1]+" "+whitePoint[2]+"] range=["+range[0]+" "+range[1]+" "+range[2]+" "+range[3]+"]]";
    }
    
    /**
     * Clamps in place and returns the same array: L to 0..100 and a*, b* to their ranges, then
     * scales each to 0..1. With the default range, L=50, a*=25, b*=-100 become 0.5, 0.625, 0.
     */
    float[] normalize(float[] lab) {
        if (lab[0] < 0)
            lab[0] = 0;
        else if (lab[0] > 100)
            lab[0] = 100;
        if (lab[1] < range[0])
            lab[1] = range[0];
        else if (lab[1] > range[1])
            lab[1] = range[1];
        if (lab[2] < range[2])
            lab[2] = range[2];
        else if (lab[2] > range[3])
            lab[2] = range[3];
        lab[0] /= 100;
        lab[1] = (lab[1]-range[0]) / (range[1]-range[0]);
        lab[2] = (lab[2]-range[2]) / (range[3]-range[2]);
        return lab;
    }
    
    public float[] toRGB(float[] lab) {
        return CalibratedRGBSpace.xyzToRGB(toCIEXYZ(lab));
    }
    
    public float[] fromRGB(float[] rgb) {
        return fromCIEXYZ(CalibratedRGBSpace.rgbToXYZ(rgb));
    }

    public float[] fromCIEXYZ(float[] xyz) {
        // First correct xyz based on wp
        xyz = CalibratedRGBSpace.multiplyMatrices(xyz, fromXyzMatrix);
        float[] t = new float[3];
        // These ratios to the white point feed the cube-root curve, which switches to its linear
        // segment at or below (6/29)^3.
        double a = xyz[0] / whitePoint[0];
        double b = xyz[1] / whitePoint[1];
        double c = xyz[2] / whitePoint[2];
        // 0.008856451679035631 is (6/29)^3, 903.2962962962963 is (29/3)^3
        double d = a > 0.008856451679035631 ? Math.pow(a, 1.0/3) : (903.2962962962963*a+16)/116;
        double e = b > 0.008856451679035631 ? Math.pow(b, 1.0/3) : (903.2962962962963*b+16)/116;
        double f = c > 0.008856451679035631 ? Math.pow(c, 1.0/3) : (903.2962962962963*c+16)/116;
        t[0] = (float)(116 * e - 16);
        t[1] = (float)(500 * (d - e));
        t[2] = (float)(200 * (e - f));
        if (t[1] < range[0])
            t[1] = range[0];
        else if (t[1] > range[1])
            t[1] = range[1];
        if (t[2] < range[2])
            t[2] = range[2];
        else if (t[2] > range[3])
            t[2] = range[3];
        // normalize writes into t, turning L, a*, b* into the 0..1 components that callers
        // receive.
        normalize(t);
        return t;
    }
    
    public float[] toCIEXYZ(float[] lab) {
        // Undoes normalize: with the default range, a component of 0.625 becomes a* =
        // 0.625*200-100 = 25, which is then clamped back into range.
        float l = Math.max(Math.min(1,lab[0]), 0) * 100;
        float a = Math.max(Math.min(range[1], lab[1]*(range[1]-range[0])+range[0]), range[0]);
        float b = Math.max(Math.min(range[3], lab[2]*(range[3]-range[2])+range[2]), range[2]);
        float[] xyz = new float[3];
        // At L = 8, (L+16)/116 = 24/116 = 6/29, the same boundary as the constant; L = 100 gives r
        // = 1, so Y equals the white point's Y.
        double r = l > 8 ? Math.pow(((l + 16f)/116),3) : l / 903.2962962962963;
        // Both branches yield (l+16)/116, because in the lower branch r is l/903.296.
        double f2 = r > 0.008856451679035631 ? (l + 16f)/116 : (903.2962962962963*r+16)/116;
        double fx = a/500 + f2;
        double fz = f2 - b/200;
        double x = fx * fx * fx > 0.008856451679035631 ? fx * fx * fx : (116*fx-16)/903.2962962962963;
        double z = fz * fz * fz > 0.008856451679035631 ? fz * fz * fz : (116*fz-16)/903.2962962962963;

        xyz[0] = (float)(whitePoint[0] * x);
        xyz[1] = (float)(whitePoint[1] * r);
        xyz[2] = (float)(whitePoint[2] * z);
        return CalibratedRGBSpace.transformVector(xyz, toXyzMatrix);
    }
    
    float[] getWhitePoint() { 
        float[] c = new float[whitePoint.length];
        System.arraycopy(whitePoint, 0, c, 0, c.length);
        return c;
    }
    
    float[] getRange() {
        float[] c = new float[range.length];
        System.arraycopy(range, 0, c, 0, c.length);
        return c;
    }

    public boolean equals(Object o) {
        // Only the white point and range are compared, element by element.
        return o == this || o instanceof LabColorSpace && CalibratedRGBSpace.arraysEqual(((LabColorSpace)o).whitePoint, whitePoint) && CalibratedRGBSpace.arraysEqual(((LabColorSpace)o).range, range);
    }
    
    public int hashCode() {
        int h = CalibratedRGBSpace.hashArray(whitePoint);
        int h2 = CalibratedRGBSpace.hashArray(range);
        // The range hash is rotated by 16 bits before mixing, so identical white point and range
        // hashes do not cancel to zero.
        return h ^ (h2<<16) ^ (h2>>>16);
    }
}
