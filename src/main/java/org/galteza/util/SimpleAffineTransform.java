package org.galteza.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** 
 * Simple affine transform (usually containing scale and translation, with<br/> 
 * possibly some &quot;shear&quot;, and certainly no rotation)
 */
public class SimpleAffineTransform {
    
    /**
     * Same layout as java.awt.geom.AffineTransform: x' = scaleX*x + shearX*y + translateX and y' =
     * shearY*x + scaleY*y + translateY.
     */
    private float scaleX, scaleY;
    private float shearX, shearY;
    private float translateX, translateY;
    
    /**
     * DecimalFormat is not thread-safe, so toString locks this shared instance. US symbols keep
     * '.' as the separator whatever the default locale is. 0.5 prints as "0.5000".
     */
    private final static DecimalFormat decimalFormat = new DecimalFormat("#0.0000",new DecimalFormatSymbols(Locale.US));
        
    /**
     * Instantiate a new SimpleAffineTransform representing the identity transform
     */
    public SimpleAffineTransform() {
        // Shear and translation keep their default of zero.
        scaleX = scaleY = 1;
    }
    
    /**
     * Instantiate a new SimpleAffineTransform representing the standard affine
     * transform as described in the javadoc for {@link java.awt.geom.AffineTransform}
     */
    public SimpleAffineTransform(float scaleX, float shearY, float shearX, float scaleY, float translateX, float translateY) {
        // Arguments follow AffineTransform's constructor order (m00, m10, m01, m11, m02, m12), so
        // shearY comes before shearX.
        this.scaleX = scaleX;
        this.shearY = shearY;
        this.shearX = shearX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }
    
    /**
     * Instantiate a new SimpleAffineTransform with its matrix of scale, shear and
     * translation values taken from the 4-6 floats in the supplied array
     */
    public SimpleAffineTransform(float[] matrix) {
        // Fewer than four entries throws ArrayIndexOutOfBoundsException. Translation is read only
        // when there are at least six entries; with four or five it stays zero.
        scaleX = matrix[0];
        shearY = matrix[1];
        shearX = matrix[2];
        scaleY = matrix[3];
        if (matrix.length > 5) {
            translateX = matrix[4];
            translateY = matrix[5];
        }
    }
    
    
    /**
     * Instantiate a new SimpleAffineTransform with its matrix of scale, shear and
     * translation values taken from the supplied transform
     */
    public SimpleAffineTransform(SimpleAffineTransform t) {
        scaleX = t.scaleX;
        shearY = t.shearY;
        shearX = t.shearX;
        scaleY = t.scaleY;
        translateX = t.translateX;
        translateY = t.translateY;
    }
    
    /**
     * Return the matrix of scale, shear and translation values modelled by this SimpleAffineTransform
     * in var array, which should contain at least 4 (or 6) spaces
     * 
     * @param vars the array in which the values will be stored. If this has a length of 4, only the
     * scale and shear values will be written, with 6 entries, translation will
     * be written as well. 
     * @throws ArrayIndexOutOfBoundsException if var is less than 4 entries long
     */
    public void getMatrix(float[] vars) {
        vars[0]=scaleX;vars[1]=shearY;
        vars[2]=shearX;vars[3]=scaleY;
        // As in the array constructor, a four- or five-entry array receives only the scale and
        // shear values.
        if (vars.length>5) {
            vars[4]=translateX;vars[5]=translateY;
        }
    }
    
    /**
     * Return the scale x value of the transform
     */
    public float getScaleX() { return scaleX; }
    
    /**
     * Return the scale y value of the transform
     */
    public float getScaleY() { return scaleY; }
    
    /**
     * Return the shear x value of the transform
     */
    public float getShearX() { return shearX; }
    
    /**
     * Return the shear y value of the transform
     */
    public float getShearY() { return shearY; }
    
    /**
     * Return the translate x value of the transform
     */
    public float getTranslateX() { return translateX; }
    
    /**
     * Return the translate y value of the transform
     */
    public float getTranslateY() { return translateY; }
    
    /**
     * Concatenate the supplied transform with this instance. The values
     * of this instance are modified - the result is equivalent to calling
     * {@link java.awt.geom.AffineTransform#concatenate}
     * 
     * @param transform the transform to concatenate
     */
    public void concatenate(SimpleAffineTransform transform) {
        // The result is this × transform: the supplied transform is applied to a point first, then
        // this one. If this scales by 2 and the transform translates by (3,0), rtranslateX = 2*3 +
        // 0 = 6. All six results go to locals before any field changes, because every formula
        // reads the old values. This also keeps concatenate(this) correct.
        float rscaleX = scaleX*transform.scaleX + shearX*transform.shearY;
        float rshearX = scaleX*transform.shearX + shearX*transform.scaleY;
        float rtranslateX = scaleX*transform.translateX + shearX*transform.translateY + translateX;
        float rshearY = shearY*transform.scaleX + scaleY*transform.shearY;
        float rscaleY = shearY*transform.shearX + scaleY*transform.scaleY;
        float rtranslateY = shearY*transform.translateX + scaleY*transform.translateY + translateY;
        scaleX = rscaleX;
        shearX = rshearX;
        translateX = rtranslateX;
        shearY = rshearY;
        scaleY = rscaleY;
        translateY = rtranslateY;
        
    }
    
    /**
     * Return a new instance that represents the inverse of this transform
     */
    public SimpleAffineTransform getInverse() {
        // A zero determinant (e.g. scaleX 0 with no shear) throws nothing; float division gives
        // infinite or NaN values. Scale 2 with translation (4,4) gives det 4, rscaleX 0.5 and
        // rtranslateX (0 - 4*2)/4 = -2, so 8 maps back to 2.
        float det = (scaleX*scaleY - shearX*shearY);
        float rscaleX = scaleY / det;
        float rshearX = -shearX / det;
        float rshearY = -shearY / det;
        float rscaleY = scaleX / det;
        float rtranslateX = (shearX*translateY - translateX*scaleY) / det;
        float rtranslateY = (shearY*translateX - translateY*scaleX) / det;
        // Constructor order puts shearY before shearX.
        return new SimpleAffineTransform(rscaleX, rshearY, rshearX, rscaleY, rtranslateX, rtranslateY);
    }
    
    /**
     * Transform the supplied coordinate and return the x-value of the result
     * 
     * @param x the x-coordinate to translate
     * @param y the y-coordinate to translate
     */
    public float cx(float x, float y) {
        return x * scaleX + y * shearX + translateX;
    }
    
    /**
     * Transform the supplied coordinate and return the y-value of the result
     * 
     * @param x the x-coordinate to translate
     * @param y the y-coordinate to translate
     */
    public float cy(float x, float y) {
        return x * shearY + y * scaleY + translateY;
    }
    
    /**
     * Transform the supplied array of coordinate pairs, storing the results in dst.
     * Scale, shear and translation are all applied.
     * 
     * @param src the source coordinates
     * @param srcOffset the start position of the coordinates in <i>src</i>
     * @param dst the array to store the result in - may be the same as <i>src</i>.
     * @param dstOffset where to store the result in the array
     * @param pairCount number of pairs of coordinates to translate
     */
    public void deltaTransform(double[] src, int srcOffset, double[] dst, int dstOffset, int pairCount) {
        // Pair i is read as x from src[srcOffset+2i] and y from src[srcOffset+2i+1]. Translation
        // is applied as well as scale and shear.
        for (int i=0;i<pairCount;i++) {
            double x = src[srcOffset+(i*2)];
            double y = src[srcOffset+(i*2)+1];
            dst[dstOffset+(i*2)] = x * scaleX + y * shearX + translateX;
            dst[dstOffset+(i*2)+1] = x * shearY + y * scaleY + translateY;
        }
    }

    /**
     * Transform the supplied coordinate and store the results in the supplied 
     * array. This is a more convenient form of {@link #cx} and
     * {@link #cy} for user code that's interested in both the
     * x and y values
     * 
     * @param points the coordinates to translate - this array is modified
     * @param pairOffset the position of the x-coordinate to translate in the array
     * 
     * @see java.awt.geom.AffineTransform#transform
     */
    public void translateInline(float[] points, int pairOffset) {
        // Both results are computed before either is stored, since ry needs the original x.
        float rx = points[pairOffset] * scaleX + points[pairOffset+1] * shearX + translateX;
        float ry = points[pairOffset] * shearY + points[pairOffset+1] * scaleY + translateY;
        points[pairOffset] = rx;
        points[pairOffset+1] = ry;
    }
    
    /**
     * Return true if obj is a SimpleAffineTransform and represents the same transform
     * as this instance
     */
    public boolean equals(Object obj) {
        if (obj instanceof SimpleAffineTransform) {
            SimpleAffineTransform at = (SimpleAffineTransform)obj;
            // Exact float comparison: 0.0 and -0.0 match, NaN never matches, and values that
            // differ only by rounding are unequal.
            return scaleX == at.scaleX && shearX == at.shearX && translateX == at.translateX &&
                   shearY == at.shearY && scaleY == at.scaleY && translateY == at.translateY;
        }
        else {
            return false;
        }
    }
    
    /**
     * Return true if this instance is an identity transform, that is, one that
     * does not perform scale, shear or translation 
     */
    public boolean isIdentity() {
        // Exact comparison, so a scale of 0.99999 does not count as identity.
        return scaleX == 1 && shearY == 0 && shearX == 0 &&
               scaleY == 1 && translateX == 0 && translateY == 0;
    }
    
    /**
     * Return the values of this transform similar to {@link java.awt.geom.AffineTransform#toString}
     */
    public String toString() {
        // Locks the shared DecimalFormat so two threads never use it at once.
        synchronized(decimalFormat) {
            StringBuffer sb = new StringBuffer(18);
            // Whole values print without decimals (2.0 as "2") and others use four places. Values
            // outside int range never equal their int cast, so they go through the formatter.
            sb.append(scaleX==(int)scaleX?Integer.toString((int)scaleX):decimalFormat.format(scaleX));
            sb.append(' ');
            sb.append(shearY==(int)shearY?Integer.toString((int)shearY):decimalFormat.format(shearY));
            sb.append(' ');
            sb.append(shearX==(int)shearX?Integer.toString((int)shearX):decimalFormat.format(shearX));
            sb.append(' ');
            sb.append(scaleY==(int)scaleY?Integer.toString((int)scaleY):decimalFormat.format(scaleY));
            sb.append(' ');
            sb.append(translateX==(int)translateX?Integer.toString((int)translateX):decimalFormat.format(translateX));
            sb.append(' ');
            sb.append(translateY==(int)translateY?Integer.toString((int)translateY):decimalFormat.format(translateY));
            return sb.toString();
        }
    }
    
}
