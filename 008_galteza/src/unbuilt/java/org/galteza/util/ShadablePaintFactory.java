/*
 * Lightens or darkens any Paint by a shade amount, picking a wrapper by the Paint's runtime type.
 * Solid colours move in HSB brightness and are held between the dark and lite bounds. Gradients
 * shade both end colours through the same colour logic. Textures have their image rescaled with an
 * offset, and any other Paint is handed back unchanged. getColorAt is a separate helper that
 * blends a gradient's two colours linearly.
 */
package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.image.RescaleOp;

/**
* Factory class for getting a ShadablePaint implementation which mimic the passed in Paint implementation, so
* it can be shaded a similar manner.
*/

public final class ShadablePaintFactory {

    public static ShadablePaint getInstance(Paint p) {
        // ShadablePaint is tested first, so a Paint that already implements it is returned as is
        // rather than wrapped again, even if it is also a Color or GradientPaint.
        if (p instanceof ShadablePaint)
            return (ShadablePaint)p;
        else if (p instanceof Color)
            return new ColorShadablePaint((Color) p);
        else if (p instanceof GradientPaint)
            return new GradientShadablePaint((GradientPaint) p);
        else if (p instanceof TexturePaint)
            return new TextureShadablePaint((TexturePaint) p);
        else
            return new PassthroughShadablePaint(p);
    }

    /**
    * Return the Color at the specified point on this GradientPaint, where this
    * is in the range 0 to 1, expressed as a fraction of its range from color1 to color2
    */
    public static Color getColorAt(GradientPaint p, double point) {
	Color color1 = p.getColor1();
	Color color2 = p.getColor2();
	Color ret = null;

	// Points outside 0..1 are clamped, so they yield one of the end colours.
	if (point<0) point=0; if (point>1) point=1;
	
	try {
	    // Mismatched colour spaces throw on purpose to reach the catch, which blends integer RGB
	    // instead; that branch also covers any other failure here. For black to opaque white at
	    // 0.5, dr is 127 after truncation, giving (127,127,127,255).
	    if (color1.getColorSpace() != color2.getColorSpace())
		throw new Exception();
	    float[] val1 = color1.getColorComponents(null);
	    float[] val2 = color2.getColorComponents(null);
            for (int i=0;i<val1.length;i++)
                val1[i] = (float)(val1[i]+(val2[i]-val1[i])*point);
	    // Alpha is blended on the 0..255 scale and divided by 255 for the float constructor.
	    float a = (float)((color1.getAlpha()+((color2.getAlpha()-color1.getAlpha())*point))/255);
	    ret = new Color(color1.getColorSpace(),val1,a);
	}
	catch (Throwable t) {
	    int dr = (int)((color2.getRed()-color1.getRed())*point);
	    int dg = (int)((color2.getGreen()-color1.getGreen())*point);
	    int db = (int)((color2.getBlue()-color1.getBlue())*point);
	    int da = (int)((color2.getAlpha()-color1.getAlpha())*point);
	    ret = new Color(color1.getRed()+dr, color1.getGreen()+dg, color1.getBlue()+db, color1.getAlpha()+da);
	}
	return ret;
    }

    private static final class PassthroughShadablePaint implements ShadablePaint {
        private final Paint p;

        PassthroughShadablePaint(Paint p) {
            this.p = p;
        }

        public Paint getShaded(float shade, float dark, float lite) {
            return p;
        }
    }

    private static class ColorShadablePaint implements ShadablePaint {
        private final Color c;

        ColorShadablePaint(Color c) {    
            this.c=c;
        }

        public Paint getShaded(float shade, float dark, float lite) {
            // A zero shade returns the colour untouched, so the dark/lite clamping is skipped too.
            if (shade==0)
                return c;

            ColorSpace cs=null;
            try {
                cs = c.getColorSpace();
                // Matching the sRGB space used by Color.red clears cs, so the plain int RGB
                // constructor at the end builds the result directly.
                if (cs==Color.red.getColorSpace())
                    cs=null;
            } catch (Throwable t) { cs = null; }

            float[] hsb = new float[3];
            int a = c.getAlpha();
            Color.RGBtoHSB(c.getRed(),c.getGreen(),c.getBlue(),hsb);
            // With brightness 0.9, shade 0.3 and lite 1, brightness becomes 1.2 and is clamped to
            // 1. If dark exceeds lite, the later dark clamp wins.
            hsb[2] += shade;
            if (lite>1) lite=1;
            if (dark<0) dark=0;
            if (hsb[2]>lite) hsb[2] = lite;
            if (hsb[2]<dark) hsb[2] = dark;
            int rgb = Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]);
            Color newcol = null;
            if (cs!=null) {
                try { 
                    // The hsb array is reused to hold RGB fractions for fromRGB.
                    hsb[0] = ((rgb>>16)&255)/255.0f;
                    hsb[1] = ((rgb>> 8)&255)/255.0f;
                    hsb[2] = (rgb&255)/255.0f;
                    float[] vals = cs.fromRGB(hsb);
                    newcol = new Color(cs, vals,a/255.0f);
                } catch (Throwable t) { cs = null; }
            }
            if (cs==null)
                newcol = new Color((rgb&0xffffff) + (a<<24), true);
            return newcol;
        }
    }

    private static final class GradientShadablePaint implements ShadablePaint {
        private final GradientPaint p;

        GradientShadablePaint(GradientPaint p) {
            this.p = p;
        }

        public Paint getShaded(float shade, float dark, float lite) {
            if (shade==0)
                return p;
            // A shaded Color is always a Color, so the cast holds. Both ends get identical
            // arguments.
            Color c1 = (Color) new ColorShadablePaint(p.getColor1()).getShaded(shade,dark,lite);
            Color c2 = (Color) new ColorShadablePaint(p.getColor2()).getShaded(shade,dark,lite);
            return new GradientPaint(p.getPoint1(),c1,p.getPoint2(),c2,p.isCyclic());
        }
    }

    private static final class TextureShadablePaint implements ShadablePaint {
        private final TexturePaint p;

        TextureShadablePaint(TexturePaint p) {
            this.p = p;
        }

        public Paint getShaded(float shade, float dark, float lite) {
            if (shade==0)
                return p;
            // The scale is 1 and the offset is shade*256, so a shade of 0.25 adds 64 to each
            // sample. The dark and lite bounds are not used here.
            RescaleOp rop = new RescaleOp(1,(shade*256),null);
            return new TexturePaint(rop.filter(p.getImage(),null),p.getAnchorRect());
        }
    }

}
