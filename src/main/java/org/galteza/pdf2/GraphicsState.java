/*
 * Holds the drawing state for one level of PDF content rendering: the current transform, the
 * stroke settings, the stroke and fill colour spaces with their paints and alpha, the clip, and
 * the text and font parameters. Setting a colour space clears the matching paint, and the getter
 * later rebuilds a paint in that space. The alpha setters fold the alpha into Color paints.
 * `clone` gives a copy whose transform, text matrix and clip are separate objects, so the copy can
 * change them without touching the original. `createStroke` turns the stroke fields into a
 * `BasicStroke`.
 */
package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

final class GraphicsState implements Cloneable {

    private AffineTransform transform;

    // Stroking values
    private float strokeWidth;
    private int lineCap;
    private int lineJoin;
    private float miterLimit;
    private float[] dashArray;
    private float dashPhase;
    private float flatness;
    private ColorSpace strokeSpace;
    private ColorSpace fillSpace;
    private Paint strokePaint;
    private Paint fillPaint;
    private Shape clip;
    private float strokeAlpha, fillAlpha;

    // Text
    private AffineTransform textMatrix;
    private float charSpacing;
    private float wordSpacing;
    private float horizScale;
    private float leading;
    private float fontSize;
    private boolean fontVertical;
    private int textMode;
    private float textRise;
    private Font font;
    private PDFFont pdfFont;

    /**
     * Starts from an identity transform and text matrix, a 1-unit stroke, and a gray space and
     * paint with component 0 at full opacity. The `forText` argument is not read.
     */
    GraphicsState(boolean forText) {
        transform = new AffineTransform();
        strokeWidth = 1;
        lineCap = 0; // BUTT_CAP;
        lineJoin = 0; // MITER_JOIN;
        miterLimit = 10;
        dashArray = null;
        dashPhase = 0;
        flatness = 0;
        strokeSpace = fillSpace = CalibratedGraySpace.getInstance();
        strokePaint = fillPaint = new Color(strokeSpace, new float[]{ 0f }, 1f);
        strokeAlpha = fillAlpha = 1f;
        textMatrix = new AffineTransform();
        charSpacing = 0;
        wordSpacing = 0;
        horizScale = 1;
        leading = 0;
        textMode = 0; // FILL_TEXT;
        textRise = 0;
    }

    /**
     * `super.clone` copies every field by reference, so the mutable geometry is duplicated below.
     * Paints, colour spaces, fonts and the dash array stay shared. The catch is empty because the
     * class implements Cloneable.
     */
    protected Object clone() {
        GraphicsState copy = null;
        try {
            copy = (GraphicsState)super.clone();
        } catch(CloneNotSupportedException e) {
        }
        copy.transform = (transform==null ? null : (AffineTransform)transform.clone());
        copy.textMatrix = (textMatrix==null ? null : (AffineTransform)textMatrix.clone());
        copy.clip = (clip==null ? null : new GeneralPath(clip));
        return copy;
    }

    Font getFont() {
        return font;
    }

    /**
     * `fontSize` keeps the sign it was given. Only the derived font uses the absolute size, so a
     * size of -12 derives a 12-point font.
     */
    void setFont(Font font, float size, boolean vertical) {
        this.fontSize = size;
        this.fontVertical = vertical;
        if (font != null) {
            if (size < 0) {
                size = -size;
            }
            if (!(font instanceof CFFAwtFont) && !(font instanceof EmbeddedFont) && PDF.javaMajorVersion == 3) {
                // scaled and mirrored vertically
                this.font = font.deriveFont(new AffineTransform(size, 0, 0, -size, 0, 0));
            } else {
                this.font = font.deriveFont(size);
            }
        } else {
            this.font = null;
        }
    }

    PDFFont getPdfFont() {
        return pdfFont;
    }

    void setPdfFont(PDFFont pdfFont) {
        this.pdfFont = pdfFont;
    }

    void setStrokePaint(Paint paint) {
        applyStrokePaint(paint, strokeAlpha);
    }

    void setStrokeAlpha(float strokeAlpha) {
        applyStrokePaint(strokePaint,strokeAlpha);
    }

    /**
     * Alpha is clamped to [0,1], so 1.4 becomes 1. A Color is rebuilt only when its 0–255 alpha
     * differs from round(alpha*255). For example, alpha 0.5 needs 128. Other Paint types are
     * stored unchanged, but the alpha is still recorded.
     */
    private void applyStrokePaint(Paint paint, float alpha) {
        alpha = Math.max(0, Math.min(1, alpha));
        if (paint instanceof Color && ((Color)paint).getAlpha() != Math.round(alpha*255)) {
            Color color = (Color)paint;
            // An sRGB colour is rebuilt from its RGB values. Any other colour keeps its own space
            // and components, with the new alpha.
            if (color.getColorSpace() == PDFColorSpace.SRGB) {
                paint = new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha*255));
            } else {
                paint = new Color(color.getColorSpace(), color.getColorComponents(null), alpha);
            }
        }
        this.strokePaint = paint;
        this.strokeAlpha = alpha;
    }
    
    /**
     * After `setStrokeSpace` clears the paint, this builds a Color in the new space with every
     * component 0 and the current stroke alpha. A three-component space gives {0,0,0}.
     */
    Paint getStrokePaint() {
        if (strokePaint == null && strokeSpace != null) {
            float[] components = new float[strokeSpace.getNumComponents()];
            strokePaint = new Color(strokeSpace, components, strokeAlpha);      
        }
        return strokePaint;
    }
    
    void setFillPaint(Paint paint) {
        applyFillPaint(paint, fillAlpha);
    }

    void setFillAlpha(float fillAlpha) {
        applyFillPaint(fillPaint, fillAlpha);
    }

    /**
     * Works the same way as `applyStrokePaint`, but for the fill paint and fill alpha.
     */
    private void applyFillPaint(Paint paint, float alpha) {
        alpha = Math.max(0, Math.min(1, alpha));
        if (paint instanceof Color && ((Color)paint).getAlpha() != Math.round(alpha*255)) {
            Color color = (Color)paint;
            if (color.getColorSpace() == PDFColorSpace.SRGB) {
                paint = new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(alpha*255));
            } else {
                paint = new Color(color.getColorSpace(), color.getColorComponents(null), alpha);
            }
        }
        this.fillPaint = paint;
        this.fillAlpha = alpha;
    }
    
    /**
     * Lazily rebuilds the fill paint in `fillSpace`, with zero components and `fillAlpha`, after
     * `setFillSpace` has cleared it.
     */
    Paint getFillPaint() {
        if (fillPaint == null && fillSpace != null) {
            float[] components = new float[fillSpace.getNumComponents()];
            fillPaint = new Color(fillSpace, components, fillAlpha);      
        }
        return fillPaint;
    }

    float getFillAlpha() {
        return fillAlpha;
    }
    
    /**
     * The paint is cleared so that a colour from the old space is not used in the new one.
     */
    void setStrokeSpace(ColorSpace space) {
        strokeSpace = space;
        strokePaint = null;
    }

    ColorSpace getStrokeSpace() {
        return strokeSpace;
    }
       
    void setFillSpace(ColorSpace space) {
        fillSpace = space;
        fillPaint = null;
    }

    ColorSpace getFillSpace() {
        return fillSpace;
    }
    
    void setCharSpacing(float charSpacing) {
        this.charSpacing = charSpacing;
    }

    float getCharSpacing() {
        return charSpacing;
    }
    
    void setWordSpacing(float wordSpacing) {
        this.wordSpacing = wordSpacing;
    }

    float getWordSpacing() {
        return wordSpacing;
    }

    void setHorizScale(float horizScale) {
        this.horizScale = horizScale;
    }

    float getHorizScale() {
        return horizScale;
    }

    void setLeading(float leading) {
        this.leading = leading;
    }

    float getLeading() {
        return leading;
    }

    void setTextRise(float textRise) {
        this.textRise = textRise;
    }

    float getTextRise() {
        return textRise;
    }

    void setTextMode(int textMode) {
        this.textMode = textMode;
    }

    int getTextMode() {
        return textMode;
    }

    float getFontSize() {
        return fontSize;
    }

    boolean isFontVertical() {
        return fontVertical;
    }

    AffineTransform getTransform() {
        return transform;
    }

    AffineTransform getTextMatrix() {
        return textMatrix;
    }

    /**
     * Copies the values into the existing matrix, so the object returned by `getTextMatrix` stays
     * the live one and the caller's matrix is not kept.
     */
    void setTextMatrix(AffineTransform textMatrix) {
        this.textMatrix.setTransform(textMatrix);
    }

    /**
     * Stores the given object itself. Later calls to `concatenateTransform` change that same
     * object in place.
     */
    void setTransform(AffineTransform transform) {
        this.transform = transform;
    }

    void concatenateTransform(AffineTransform transform) {
        this.transform.concatenate(transform);
    }

    void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    void setClip(Shape clip) {
        this.clip = clip;
    }

    Shape getClip() {
        return clip;
    }

    void setLineCap(int lineCap) {
        this.lineCap = lineCap;
    }

    void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
    }

    void setMiterLimit(float miterLimit) {
        this.miterLimit = miterLimit;
    }

    /**
     * The phase is reduced into [0, pattern length). With {3,2} the length is 5, and a phase of -1
     * gives (-1%5+5)%5 = 4.
     */
    void setDashPattern(float[] array, float phase) {
        this.dashArray = array;
        float pe = 0;
        if (array != null) {
            for (int i=0;i< array.length;i++) {
                pe += array[i];
            }
        }
        if (pe < 0.1) { // pattern too short, phase is left as it was
            phase = 0;
        } else {
            this.dashPhase = (phase%pe+pe)%pe;
        }
    }

    /**
     * Create the correct BasicStroke based on current settings
     */
    BasicStroke createStroke() {
        // A width of 0 asks for the thinnest line. It is replaced by the reciprocal of half the
        // sum of the absolute scale and shear entries. With scale 2 and no shear, (2+0+2+0)/2 = 2,
        // so the width is 0.5 user units, about one device unit.
        float sw = strokeWidth;
        if (sw==0) {
            sw = (float)(1 / ((transform==null ? 1 :
                (Math.abs(transform.getScaleX()) + Math.abs(transform.getShearX()) + Math.abs(transform.getScaleY()) + Math.abs(transform.getShearY())) / 2)));
        }
        // A null or empty dash array, or one whose first entry is 0, gives a solid line.
        if (dashArray == null || dashArray.length==0 || dashArray[0]==0) {
            return new BasicStroke(sw, lineCap, lineJoin, miterLimit);
        } else {
            return new BasicStroke(sw, lineCap, lineJoin, miterLimit, dashArray, dashPhase);
        }
    }

}
