/*
 * Wraps Paint objects so they can be lightened or darkened by a brightness amount. getInstance
 * returns an existing ShadablePaint as is and otherwise picks a wrapper by runtime type. Colors
 * shift their HSB brightness within [minbri, maxbri], gradients shade both end colors the same
 * way, and textures add an offset to every pixel sample. Any other Paint comes back unchanged.
 * getColorAt separately gives the color a GradientPaint has at a fraction of the way from its
 * first color to its second.
 */
package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.image.RescaleOp;

/** 
 * Shades Paint objects.
 */
public final class ShadablePaintFactory
{

    /**
     * Return a ShadablePaint for the given Paint, which may be Color, GradientPaint or TexturePaint
     */
    public static ShadablePaint getInstance(Paint p) {
        if (p instanceof ShadablePaint)
            return ((ShadablePaint)p);
        else if (p instanceof Color)
            return new ShadableColor((Color)p);
        else if (p instanceof GradientPaint)
            return new ShadableGradient((GradientPaint)p);
        else if (p instanceof TexturePaint)
            return new ShadableTexture((TexturePaint)p);
        else
            return new WrappedPaint(p);
    }

    /**
     * dP is clamped to 0..1. When both colors share a ColorSpace, their components and alpha are
     * blended linearly in that space. Otherwise the RGBA values are blended and truncated toward
     * zero: red 200 to 100 at dP 0.5 gives dR = -50, so red is 150.
     */
    public static Color getColorAt(GradientPaint p,double dP) {
        Color c1 = p.getColor1();
        Color c2 = p.getColor2();
        ColorSpace cs = null;

        if (dP<0) dP = 0;
        if (dP>1) dP = 1;
        Color color;
        try {
            // The ColorSpace objects are compared by identity. A mismatch, or any error while
            // blending, falls through to the RGB path in the catch block.
            if (c1.getColorSpace()!=c2.getColorSpace())
                throw new Exception();
        
            float[] cmpa1 = c1.getColorComponents(null);
            float[] cmpa2 = c2.getColorComponents(null);

            for (int i=0;i<cmpa1.length;i++)
                cmpa1[i] += (cmpa2[i]-cmpa1[i]) * dP;
    
            // Alpha is blended on the 0..255 scale, then divided down to the 0..1 range this Color
            // constructor takes.
            float nalpha = ((float)(c1.getAlpha()+(c2.getAlpha()-c1.getAlpha())*dP)) / 255f;
            color = new Color(c1.getColorSpace(),cmpa1,nalpha);
        } catch (Throwable t) {
            int dR = (int)((c2.getRed()-c1.getRed())*dP);
            int dG = (int)((c2.getGreen()-c1.getGreen())*dP);
            int dB = (int)((c2.getBlue()-c1.getBlue())*dP);
            int dA = (int)((c2.getAlpha()-c1.getAlpha())*dP);
            color = new Color(c1.getRed()+dR,c1.getGreen()+dG,c1.getBlue()+dB,c1.getAlpha()+dA);
        }
        return color;
    }

    private final static class WrappedPaint implements ShadablePaint
    {
        private final Paint paint;

        WrappedPaint(Paint p) {
            paint = p;
        }

        /**
         * The amount and the brightness limits are ignored.
         */
        public Paint getShaded(float amount, float minbri, float maxbri) {
            return paint;
        }
    }

    private static class ShadableColor implements ShadablePaint
    {
        private final Color color;

        ShadableColor(Color c) {
            color = c;
        }

        public Paint getShaded(float amount, float minbri, float maxbri) {
            Color out = null;
            // A zero amount returns the very same Color without any conversion.
            if (amount==0)
                return color;

            ColorSpace cs;
            try {
                cs = color.getColorSpace();
                // The sRGB space is marked as null so the result is built straight from packed
                // ARGB below.
                if (cs==Color.red.getColorSpace()) // red is always sRGB
                    cs = null;
            } catch (Throwable t) { 
                cs = null; 
            }
            float[] hsb = new float[3];
            int ca = color.getAlpha();
            Color.RGBtoHSB(color.getRed(),color.getGreen(),color.getBlue(),hsb);
            // Brightness is on a 0..1 scale, and the limits are first clamped into it. For
            // example, brightness 0.5 with amount 0.3 and maxbri 0.7 ends at 0.7.
            hsb[2] += amount;
            if (maxbri>1)
                maxbri = 1;
            if (minbri<0)
                minbri = 0;
            if (hsb[2]>maxbri)
                hsb[2] = maxbri;
            if (hsb[2]<minbri)
                hsb[2] = minbri;
            
            int rgb = Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]);
                
            // We need to create a color in the correct ColorSpace
            // which means converting from RGB to this space.

            if (cs!=null) {
                try {
                    // The hsb array is reused to hold the normalized RGB triple that fromRGB
                    // expects.
                    hsb[0] = ((rgb>>16)&0xFF)/255f; // rgb actually holds the rgb values
                    hsb[1] = ((rgb>>8)&0xFF)/255f;
                    hsb[2] = (rgb&0xFF)/255f;
                    float[] cc = cs.fromRGB(hsb);
                    out = new Color(cs,cc,ca/255f);
                } catch (Throwable t) { 
                    cs = null; 
                }
            }
            if (cs==null)
                out = new Color((rgb&0x00FFFFFF)+(ca<<24),true);
            return out;
        }
    }

    private final static class ShadableGradient implements ShadablePaint
    {
        private final GradientPaint gp;

        ShadableGradient(GradientPaint p) {
            gp = p;
        }

        public Paint getShaded(float amount, float minbri, float maxbri) {
            if (amount==0)
                return gp;
            // Both end colors get the same amount and limits. The points and the cyclic flag are
            // copied unchanged.
            Color c1 = (Color)new ShadableColor(gp.getColor1()).getShaded(amount,minbri,maxbri);
            Color c2 = (Color)new ShadableColor(gp.getColor2()).getShaded(amount,minbri,maxbri);
            return new GradientPaint(gp.getPoint1(),c1,gp.getPoint2(),c2,gp.isCyclic());
        }
    }

    private final static class ShadableTexture implements ShadablePaint 
    {
        private final TexturePaint tp;

        ShadableTexture(TexturePaint p) {
            tp = p;
        }

        public Paint getShaded(float amount,float minbri,float maxbri) {
            if (amount==0)
                return tp;
            // A scale of 1 with an offset of amount*256 adds to each sample, so amount 0.1 adds
            // 25.6. The brightness limits play no part here, and filter with a null destination
            // builds a new image.
            RescaleOp rop = new RescaleOp(1, amount*256, null);
            return new TexturePaint(rop.filter(tp.getImage(),null),tp.getAnchorRect());
        }
    }

}
