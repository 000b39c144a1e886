/*
 * Collects the text and images of one page from the content engine's callbacks and passes them to
 * a PageExtractor in page view coordinates. At graphics depth 0, begin must run first: it sets
 * pageTransform and inverseBase, which flushText and emitImage both use. Glyphs build up in the
 * shared buffers text, positions, charCodes and glyphCodes. The buffers are flushed as one block
 * on a kern, on wide glyph spacing, or at end of line, and are cleared otherwise. BDC and EMC set
 * the artifact type that flushed text carries.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 
 * Extension of ContentOperatorAdapter that collects the text and images of a single page
 * and passes them on to its PageExtractor.
 * Consecutive glyphs are grouped into blocks of text, which are flushed to the
 * PageExtractor whenever the text is kerned, ends, or a glyph is followed by a large gap.
 */

class TextImageExtractor extends ContentOperatorAdapter implements TextListener {

    /**
     * Bit flags that can be ORed together; the constructor's default mode leaves inline (BI)
     * images out.
     */
    public static final int EXTRACT_TEXT = 1;
    public static final int EXTRACT_IMAGES = 2;
    public static final int EXTRACT_BI_IMAGES = 4;

    private final PageExtractor extractor;
    private int mode;

    // Page transform, and the inverse of the transform at the start of the page
    private AffineTransform pageTransform, inverseBase;

    /**
     * Position where the current block starts, along the writing direction; every stored position
     * is relative to it.
     */
    private float originX;
    private boolean horizontal;
    /**
     * Buffers for the current block: positions holds a start and end pair for each char of text,
     * and the two code lists hold one entry per char.
     */
    private StringBuilder text;
    private List<Float> positions;
    private List<Integer> charCodes, glyphCodes;
    private String artifactType;
    /**
     * Derived from cachedTransform when it is rebuilt and reused until cachedTransform is set to
     * null again.
     */
    private float skew, scale;
    private AffineTransform cachedTransform;
  
    TextImageExtractor(PageExtractor extractor) {
        this.extractor = extractor;
        this.mode = EXTRACT_TEXT | EXTRACT_IMAGES;
        this.text = new StringBuilder();
        this.positions = new ArrayList<Float>();
        this.charCodes = new ArrayList<Integer>();
        this.glyphCodes = new ArrayList<Integer>();
    }

    /** 
     * Return the bitmap flags of the contents this extractor will find
     */
    public int getMode() {
        return mode;
    }

    /** 
     * Set the bitmap flags of the contents this extractor should find
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void begin(int graphicsDepth) throws IOException {
        // A new content stream or a nested form may change the matrices, so the composed text
        // transform is rebuilt on the next flush.
        cachedTransform = null;
        if (graphicsDepth == 0) {
            pageTransform = extractor.getPage().getViewTransform();
            try {
                // Later CTMs are composed with this inverse, so coordinates are relative to the
                // page's starting CTM; a non-invertible CTM is rethrown wrapped.
                inverseBase = getState().getCTM().createInverse();
            } catch (Exception e) {
                throw PDFObject.wrapException(e);
            }
            extractor.startPage();
        }
    }

    @Override
    public void end(int graphicsDepth) throws IOException {
        if (graphicsDepth == 0)
            extractor.endPage();
    }

    @Override
    public void endInterrupted(int restoreState) throws IOException {
        extractor.abortPage();
    }

    public void textStart() throws IOException, InterruptedException {
        resetText();
        horizontal = getState().getFont().isHorizontal(); 
    }

    private float currentX() {
        // For vertical fonts the text Y is negated so that positions still increase along the
        // line.
        return horizontal ? getState().getTextX() : -getState().getTextY();
    }

    public void textKern(float kern) throws IOException, InterruptedException { 
        // Kerning breaks a block: the text so far is flushed, ending at the current position.
        flushText(currentX());
        resetText();
    }

    public void textGlyph(ContentEngine.TextGlyph textGlyph) throws IOException, InterruptedException {
        String glyph = textGlyph.getText();
        if (glyph != null) {
            ContentEngine.GraphicsState state = getState();
            if (text.length() == 0)
                originX = currentX();
            float pos0 = currentX();
            positions.add(pos0 - originX);
            int ch = textGlyph.getGlyphCode();
            int cc = textGlyph.getCharCode();
            float glyphSpacing = textGlyph.getSpacing();
            float fontSize = state.getFontSize();
            // Advance is in thousandths of the font size, so an advance of 500 at size 12 with
            // scaling 1 ends the glyph 6 units after pos0.
            float pos1 = pos0 + textGlyph.getAdvance() * fontSize * state.getHorizontalScaling() / 1000f;

            // Ligatures need special handling
            if (glyph.length() == 1) {
                char c = glyph.charAt(0);
                if (c == 0xFB00) glyph = "ff";
                else if (c == 0xFB01) glyph = "";
                else if (c == 0xFB02) glyph = "";
                else if (c == 0xFB03) glyph = "";
                else if (c == 0xFB04) glyph = "";
            }

            text.append(glyph);
            positions.add(pos1 - originX);
            charCodes.add(cc);
            glyphCodes.add(ch);
            // A glyph that yields several chars repeats its start and end for each extra char,
            // with zero codes so that only the first char carries the glyph.
            for (int i = 1; i < glyph.length(); i++) {
                positions.add(pos0 - originX);
                positions.add(pos1 - originX);
                charCodes.add(0);
                glyphCodes.add(0);
            }

            // If the spacing after this glyph is large enough the next text will be a new word, so break the block up
            if (glyphSpacing > Math.abs(fontSize * 0.1)) {
                flushText(pos1);
                resetText();
            }
        }
    }

    public void textEnd(boolean endOfLine) throws IOException, InterruptedException {
        // Only at end of line is buffered text passed on; otherwise resetText drops it.
        if (endOfLine)
            flushText(currentX());
        resetText();
    }

    @Override
    public void stateTransform(AffineTransform af) {
        cachedTransform = null;
    }

    @Override
    public void stateTextMatrix(AffineTransform af) {
        cachedTransform = null;
    }

    private void flushText(float pos1) throws IOException, InterruptedException {
        int length = text.length();
        if (length > 0) {
            ContentEngine.GraphicsState state = getState();
            float fpsize = state.getFontSize();
            PDFFont font = state.getFont();
            Paint fpaint = state.getPaint(true);
            // Text space to page view space: the page-start inverse, the current CTM and the text
            // matrix, followed by the page transform.
            if (cachedTransform == null) {
                AffineTransform tmat = new AffineTransform();
                tmat.concatenate(inverseBase);
                tmat.concatenate(state.getCTM());
                tmat.concatenate(state.getTextMatrix());
                tmat.preConcatenate(pageTransform);

                cachedTransform = tmat;
                AffineTransform btmat = new AffineTransform(tmat);
                btmat.translate(-tmat.getTranslateX(), -tmat.getTranslateY());
                // The unit baseline vector (10,0) is transformed so that rotating by its angle
                // takes the rotation out, leaving the scale and shear to be read.
                float[] a = new float[] { 0, 0, 10, 0 };
                tmat.transform(a, 0, a, 0, 2);
                btmat.rotate(Math.atan2(a[1] - a[3], a[2] - a[0]));
                this.scale = (float)btmat.getScaleY();
                this.skew = (float)btmat.getShearX() / scale / 5;
            }

            // Corners run bottom-left, top-left, top-right, bottom-right: from 0.2 font size below
            // the baseline to 0.8 above, shifted by the skew.
            float ox1 = (originX + skew * fpsize), ox2 = (pos1 + skew * fpsize);
            float ydelta = 0.8f;
            float[] coords = new float[] { 
                ox1, (ydelta - 1) * fpsize, // bl
                ox1, ydelta * fpsize, // tl
                ox2,  ydelta * fpsize,  // tr
                ox2, (ydelta - 1) * fpsize, // br
            };
            float[] coordout = new float[8];
            cachedTransform.transform(coords, 0, coordout, 0, 4);

            // Font size and positions are in text space and are scaled here to page units.
            fpsize *= scale;
            float[] finalPositions = new float[length * 2];
            int[] finalCharCodes = new int[length];
            int[] finalGlyphCodes = new int[length];
            boolean hasCharCodes = false;
            for (int i = 0; i < length; i++) {
                finalPositions[i * 2] = positions.get(i * 2) * scale;
                finalPositions[i * 2 + 1] = positions.get(i * 2 + 1) * scale;
                finalCharCodes[i] = charCodes.get(i);
                finalGlyphCodes[i] = glyphCodes.get(i);
                if (finalCharCodes[i] != 0)
                    hasCharCodes = true;
            }
            // Char codes are passed as null when every entry is zero.
            if (!hasCharCodes)
            finalCharCodes = null;
            extractor.addText(text.toString(), 
                    coordout[0], coordout[1],
                    coordout[2], coordout[3],
                    coordout[4], coordout[5],
                    coordout[6], coordout[7],
                    fpsize, 
                    font, fpaint, finalPositions, ydelta, finalCharCodes, 
                    artifactType, finalGlyphCodes);
        }
        glyphCodes.clear();
    }

    private void resetText() {
        text.setLength(0);
        positions.clear();
        charCodes.clear();
        glyphCodes.clear();
    }

    @Override
    public void BDC(String name, String tag, PDFDictionary dict) throws IOException, InterruptedException {
        // Only an Artifact tag with a Type entry sets artifactType, and it stays set until EMC.
        if (name.equals("Artifact")) {
            PDFName type = dict.getName("Type");
            if (type != null)
                artifactType = type.getName();
        }
    }

    // The artifact type holds only up to the end of its marked-content block
    @Override
    public void EMC() throws IOException, InterruptedException {
        artifactType = null;
    }

    @Override
    public void BI(PDFImage image) throws IOException, InterruptedException {
        if ((mode & EXTRACT_BI_IMAGES) != 0)
            emitImage(image);
    }

    // Only image XObjects are passed on
    @Override
    public void DoOther(String resource, PDFStream stream) throws IOException, InterruptedException {
        if ((mode & EXTRACT_IMAGES) != 0) {
            PDFName subtype = stream.getDict().getName("Subtype");
            if (subtype.equals("Image") && (stream instanceof PDFImage))
                emitImage((PDFImage)stream);
        }
    }

    private void emitImage(PDFImage image) {
        ContentEngine.GraphicsState state = getState();
        Color color = null;
        // A colour is passed on only for image masks painted with a plain Color.
        if (image.isImageMask()) {
            Paint paint = state.getPaint(true);
            if (paint instanceof Color)
                color = (Color)paint;
        }

        // Image space is the unit square, so its four corners mapped through the CTM give the
        // placed image's corners on the page.
        AffineTransform imageToSpace = new AffineTransform();
        imageToSpace.concatenate(inverseBase);
        imageToSpace.concatenate(state.getCTM());
        imageToSpace.preConcatenate(pageTransform);
        float[] box = new float[] {
            0, 0,
            0, 1,
            1, 1,
            1, 0
        };
        float[] out = new float[8];
        imageToSpace.transform(box, 0, out, 0, 4);

        extractor.addImage(image, color, out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7]);
    }
}
