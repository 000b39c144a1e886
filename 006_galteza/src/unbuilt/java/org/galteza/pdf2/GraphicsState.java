/*
 * Holds the current PDF graphics and text state: the transform, stroke settings, fill and stroke
 * colour spaces with their paints and alphas, the clip, the composite, text spacing and
 * positioning, and the current font. Callers change it through package-level setters and copy it
 * with clone, which duplicates both transforms and the clip so the copy can change on its own,
 * while paints, colour spaces, fonts and the dash array stay shared. Paint and alpha are kept in
 * step: setting either rebuilds a Color with the clamped alpha, and changing a colour space drops
 * the paint so the getter builds a zero-component default. createStroke turns the stroke fields
 * into a BasicStroke.
 */
package org.galteza.pdf2;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

import org.galteza.util.AdobeComposite;

/**
 * Private, internal class that represents possible elements of a PDF graphics state.
 */
final class GraphicsState implements Cloneable {

    /**
     * Current transformation matrix; concatenateTransform changes this object in place, and
     * setTransform replaces it with the caller's object without copying it.
     */
    private AffineTransform transform;
    private float lineWidth;
    private int lineCap;
    private int lineJoin;
    private float miterLimit;
    /**
     * Dash lengths, or null for a solid line; createStroke also treats an empty array or a zero
     * first entry as solid.
     */
    private float[] dashArray;
    /**
     * setDash keeps this in the range 0 up to the total dash length.
     */
    private float dashPhase;
    private float flatness;
    private ColorSpace fillColorSpace, strokeColorSpace;
    private Paint fillPaint, strokePaint;
    private Shape clip;
    /**
     * Each is in 0..1 once the apply methods clamp it, and it becomes the alpha of any Color
     * paint.
     */
    private float fillAlpha, strokeAlpha;
    /**
     * Defaults to source-over; setCompositeByName replaces it only for a name that AdobeComposite
     * recognises.
     */
    private Composite composite = AlphaComposite.SrcOver;

    private AffineTransform textTransform;
    private float charSpacing;
    private float wordSpacing;
    private float horizontalScale;
    private float leading;
    /**
     * Signed size as passed to setFont; the derived font uses its absolute value.
     */
    private float fontSize;
    private boolean underline;
    private boolean strikeout;
    private int textRenderMode;
    private float textRise;
    private boolean visible;

    /**
     * Both are null until setFont is called.
     */
    private Font font;
    private FontHandle fontHandle;

    /**
     * A single gray component of 0 at full alpha, used as the initial fill and stroke paint.
     */
    static final Color DEFAULT_COLOR = new Color(GrayColorSpace.getInstance(), new float[] {0.0f}, 1.0f);
    
    GraphicsState(boolean initial) {
        transform = new AffineTransform();
        lineWidth = 1;
        lineCap = BasicStroke.CAP_BUTT;
        lineJoin = BasicStroke.JOIN_MITER;
        miterLimit = 10.0f;
        dashArray = null;
        dashPhase = 0;
        flatness = 0;
        fillColorSpace = strokeColorSpace = GrayColorSpace.getInstance();
        fillPaint = strokePaint = DEFAULT_COLOR;
        fillAlpha = strokeAlpha = 1f;

        textTransform = new AffineTransform();
        charSpacing = 0f;
        wordSpacing = 0f;
        horizontalScale = 1f;
        leading = 0f;
        textRenderMode = 0;
        textRise = 0f;
        visible = true;
    }
    
    @Override
    protected Object clone() {
        GraphicsState cl = null;
        try { 
            cl = (GraphicsState)super.clone(); 
        } catch(CloneNotSupportedException e) {}
        // Object.clone copies every field by reference, so the mutable transforms and the clip are
        // replaced with copies here, and changing the copy leaves this state untouched.
        cl.transform = (transform == null) ? null : (AffineTransform)transform.clone();
        cl.textTransform = (textTransform == null) ? null : (AffineTransform)textTransform.clone();
        cl.clip = (clip == null) ? null : new GeneralPath(clip);
        return cl;
    }

    Font getFont() {
        return font;
    }
    
    /**
     * Returns false and keeps the current composite when AdobeComposite has no instance for the
     * name.
     */
    boolean setCompositeByName(String name) {
        Composite c = AdobeComposite.getInstance(name);
        if (c == null) {
            return false;
        } else {
            composite = c;
            return true;
        }
    }
    
    Composite getComposite() {
        return composite;
    }
    
    void setComposite(Composite comp) {
        composite = comp;
    }
    
    /**
     * The handle, the signed size and the decoration flags are stored as given; the font itself is
     * derived at the absolute size, and a null font clears it.
     */
    void setFont(FontHandle fontHandle, Font font, float fontSize, boolean underline, boolean strikeout) {
        this.fontHandle = fontHandle;
        this.fontSize = fontSize;
        this.underline = underline;
        this.strikeout = strikeout;
        if (font != null) {
            float fs = fontSize;
            if (fs < 0) {
                fs = -fs;
            }
            // Adapter and wrapper fonts, and any fontMode other than 3, get a plain size;
            // otherwise the font is derived with a matrix that scales by fs and flips the y axis,
            // so size 12 gives [12 0 0 -12 0 0].
            if ((font instanceof FontAdapter) || (font instanceof FontWrapper) || PDF.fontMode != 3) {
                font = font.deriveFont(fs);
            } else {
                font = font.deriveFont(new AffineTransform(fs,0,0,-fs,0,0));
            }
            this.font = font;
        } else {
            this.font = null;
        }
    }
    
    FontHandle getFontHandle() {
        return fontHandle;
    }
    
    void setFillPaint(Paint p) {
        applyFillPaint(p, fillAlpha);
    }
    
    /**
     * Reapplies the current paint; if a colour space change left it null, null is stored and
     * getFillPaint later builds the default with this alpha.
     */
    void setFillAlpha(float alpha) {
        applyFillPaint(fillPaint, alpha);
    }
    
    /**
     * The parameter shadows the field, so the clamped value reaches the field only at the end.
     */
    private void applyFillPaint(Paint p, float fillAlpha) {
        fillAlpha = Math.max(0, Math.min(fillAlpha, 1));
        // A Color is rebuilt only when its 0..255 alpha differs from the rounded target: alpha 0.5
        // gives (int)(127.5 + 0.5) = 128. Other Paint types are stored unchanged, and only the
        // alpha field is updated.
        if (p instanceof Color && ((Color)p).getAlpha() != (int)((fillAlpha*255)+0.5f)) {
            // sRGB colours are rebuilt from their integer components; others keep their own colour
            // space and float components.
            if (((Color)p).getColorSpace() == ColorSpaceConstants.SRGB) {
                p = new Color(((Color)p).getRed(), ((Color)p).getGreen(), ((Color)p).getBlue(), (int)((fillAlpha*255)+0.5f));
            } else {
                p = new Color(((Color)p).getColorSpace(), ((Color)p).getColorComponents(null), fillAlpha);
            }            
        }
        this.fillPaint = p;
        this.fillAlpha = fillAlpha;
    }
    
    Paint getFillPaint() {
        // After a colour space change the paint is null, so the default is built here: all
        // components 0, at the stored fill alpha.
        if (fillPaint == null && fillColorSpace != null) {
            float[] cpv = new float[fillColorSpace.getNumComponents()];
            fillPaint = new Color(fillColorSpace, cpv, fillAlpha);
        }
        return fillPaint;
    }
    
    void setStrokePaint(Paint p) {
        applyStrokePaint(p, strokeAlpha);
    }
    
    void setStrokeAlpha(float alpha) {
        applyStrokePaint(strokePaint, alpha);
    }
    
    /**
     * Same clamping and rebuilding as applyFillPaint, applied to the stroke paint and alpha.
     */
    private void applyStrokePaint(Paint p, float strokeAlpha) {
        strokeAlpha = Math.max(0, Math.min(strokeAlpha, 1));
        if (p instanceof Color && ((Color)p).getAlpha() != (int)((strokeAlpha*255)+0.5f)) {
            if (((Color)p).getColorSpace() == ColorSpaceConstants.SRGB) {
                p = new Color(((Color)p).getRed(), ((Color)p).getGreen(), ((Color)p).getBlue(), (int)((strokeAlpha*255)+0.5f));
            } else {
                p = new Color(((Color)p).getColorSpace(), ((Color)p).getColorComponents(null), strokeAlpha);
            }            
        }
        this.strokePaint = p;
        this.strokeAlpha = strokeAlpha;
    }

    Paint getStrokePaint() {
        // Same lazy default as getFillPaint, built at the stored stroke alpha.
        if (strokePaint == null && strokeColorSpace != null) {
            float[] cpv = new float[strokeColorSpace.getNumComponents()];
            strokePaint = new Color(strokeColorSpace, cpv, strokeAlpha);
        }
        return strokePaint;
    }

    float getStrokeAlpha() {
        return strokeAlpha;
    }

    void setFillColorSpace(ColorSpace fillColorSpace) {
        this.fillColorSpace = fillColorSpace;
        // Dropping the paint makes getFillPaint build a zero-component colour in the new space
        // instead of keeping a colour from the old one.
        this.fillPaint = null;
    }
    
    ColorSpace getFillColorSpace() {
        return fillColorSpace;
    }

    void setStrokeColorSpace(ColorSpace strokeColorSpace) {
        this.strokeColorSpace = strokeColorSpace;
        // Dropped for the same reason as in setFillColorSpace.
        this.strokePaint = null;
    }
    
    ColorSpace getStrokeColorSpace() {
        return strokeColorSpace;
    }
    
    void setCharSpacing(float x) {
        charSpacing = x;
    }

    float getCharSpacing() {
        return charSpacing;
    }

    void setWordSpacing(float x) {
        this.wordSpacing = x;
    }
    
    float getWordSpacing() {
        return wordSpacing;
    }

    void setHorizontalScale(float x) {
        this.horizontalScale = x;
    }

    float getHorizontalScale() {
        return horizontalScale;
    }

    void setLeading(float x) {
        this.leading = x;
    }
    
    float getLeading() {
        return leading;
    }

    void setVisible(boolean x) {
        this.visible = x;
    }

    boolean isVisible() {
        return visible;
    }

    void setTextRenderMode(int x) {
        this.textRenderMode = x;
    }
    
    int getTextRenderMode() {
        return textRenderMode;
    }

    void setTextRise(float x) {
        this.textRise = x;
    }
    
    float getTextRise() {
        return textRise;
    }

    boolean isUnderline() {
        return underline;
    }

    boolean isStrikeout() {
        return strikeout;
    }

    float getFontSize() {
        return fontSize;
    }

    AffineTransform getTransform() {
        return transform;
    }
    
    AffineTransform getTextTransform() {
        return textTransform;
    }
    
    void setTextTransform(AffineTransform tx) {
        // Copies the values into the existing text transform, so the caller's object is not kept.
        textTransform.setTransform(tx);
    }
    
    void setTransform(AffineTransform tx) {
        transform = tx;
    }
    
    void concatenateTransform(AffineTransform tx) {
        transform.concatenate(tx);
    }
    
    void setLineWidth(float x) {
        lineWidth = x;
    }
    
    void setClip(Shape c) {
        clip = c;
    }
    
    Shape getClip() {
        return clip;
    }
    
    void setLineCap(int x) {
        lineCap = x;
    }
    
    void setLineJoin(int x) {
        lineJoin = x;
    }
    
    void setMiterLimit(float x) {
        miterLimit = x;
    }
    
    /**
     * The array reference is stored as given, and its entries are summed into the pattern length
     * dx.
     */
    void setDash(float[] a, float x) {
        float dx = 0;
        dashArray = a;
        if (a != null) {
            for (int i=0;i<a.length;i++) {
                dx += a[i];
            }
        }
        // The phase is left unchanged when the dash pattern is too short
        if (!(dx < 0.1)) {
            // Brings the phase into 0..dx even when it is negative: pattern {3, 2} with phase -1
            // gives dx = 5, then -1 % 5 = -1, then (-1 + 5) % 5 = 4.
            this.dashPhase = ((x % dx) + dx) % dx;
        }
    }
    
    BasicStroke createStroke() {
        float lw = lineWidth;
        // A zero line width becomes 1 divided by half the sum of the absolute scale and shear
        // terms; with scale 2 on both axes the sum is 4, halving gives 2, and the width becomes
        // 0.5 user units.
        if (lw == 0) {
            int i = 2;
            lw = (float)(1 / (transform == null ? 1 : (Math.abs(transform.getScaleX()) + Math.abs(transform.getShearX()) + Math.abs(transform.getScaleY()) + Math.abs(transform.getShearY())) / i));
        }
        // An empty dash array, or one that starts with 0, gives a solid stroke instead of being
        // passed to BasicStroke.
        return ((dashArray == null || dashArray.length == 0 || dashArray[0] == 0) ?  
                new BasicStroke(lw, lineCap, lineJoin, miterLimit) : 
                new BasicStroke(lw, lineCap, lineJoin, miterLimit, dashArray, dashPhase));
    }
}
