/*
 * Turns the engine's text and image callbacks for one page into calls on a PageExtractor. Glyphs
 * collect in a buffer with per-character start and end offsets, CIDs and character codes. A kern,
 * a large spacing gap or the end of a text block flushes the buffer as one run, whose four corners
 * are mapped into page space through a cached matrix. Marked-content sections and form XObjects
 * are tracked on stacks, so each run carries the enclosing artifact type and each MCID is reported
 * with its innermost form. begin at level 0 must come first, because it sets the page matrix and
 * inverse transform that flushText and emitImage rely on.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Receives the callbacks made while the content of a page is parsed,
 * collects the glyphs into runs of text and passes those runs and the
 * images found on the page to the PageExtractor.
 */
class ContentExtractor extends ContentStreamAdapter implements TextListener {

    /**
     * Bits for mode. The constructor sets 1|2, so inline images are only emitted once bit 4 is
     * added through setMode.
     */
    public static final int EXTRACT_TEXT = 1;
    public static final int EXTRACT_IMAGES = 2;
    public static final int EXTRACT_BI_IMAGES = 4;

    private final PageExtractor extractor;
    private int mode;
    private StringBuilder textBuffer;
    private AffineTransform pageMatrix, cachedMatrix, inverseCtm;
    /**
     * Two entries per character in textBuffer: its start and end along the writing direction,
     * relative to textStartX.
     */
    private List<Float> glyphOffsets;
    /**
     * One entry per character in textBuffer; extra characters produced by a single glyph get 0
     * here and in charCodes.
     */
    private List<Integer> cids;
    private List<Integer> charCodes;
    private boolean horizontal;
    /**
     * scaleY, scaleRatio and shearX are computed together with cachedMatrix and reused until that
     * matrix is cleared.
     */
    private float textStartX, scaleY, scaleRatio, shearX;
    private String artifactType;
    private int markedContentId;
    /**
     * Holds the markedContentId and artifactType of each open BMC/BDC section; EMC pops both lists
     * together.
     */
    private List<Integer> outerMarkedContentIds;
    private List<String> outerArtifactTypes;
    private List<PDFNull> formStack;

    ContentExtractor(PageExtractor extractor) {
        this.extractor = extractor;
        mode = 1|2;
        textBuffer = new StringBuilder();
        glyphOffsets = new ArrayList<Float>();
        cids = new ArrayList<Integer>();
        charCodes = new ArrayList<Integer>();
        markedContentId = -1;
        outerMarkedContentIds = new ArrayList<Integer>();
        outerArtifactTypes = new ArrayList<String>();
        formStack = new ArrayList<PDFNull>();
        // The null bottom entry stands for page-level content, so a BDC outside any form reports a
        // null form and never reads an empty stack.
        formStack.add(null);
    }

    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void begin(int level) throws IOException {
        cachedMatrix = null;
        if (level == 0) {
            pageMatrix = extractor.getPage().getPageMatrix();
            try {
                // Inverse of the transform in force at page start. Placing it before the current
                // transform gives a transform relative to the page's starting space, which
                // pageMatrix then maps onto the page.
                inverseCtm = getState().getTransform().createInverse();
            }
            catch (Exception e) {
                // A non-invertible transform, such as one with zero scale, makes createInverse
                // throw; the exception is wrapped before it is rethrown.
                throw PDFObject.wrapException(e);
            }
            extractor.beginPage();
        }
    }
    @Override
    public void end(int level) throws IOException {
        if (level == 0) {
            extractor.endPage();
        }
    }
    @Override
    public void endInterrupted(int level) throws IOException {
        // Unlike end, this reports the interruption whatever the level.
        extractor.endPageInterrupted();
    }

    public void textStart() throws IOException, InterruptedException {
        if (getEngine().isSuppressed()) {
            return;
        }
        resetText();
        // The writing direction is fixed for the whole text block from the font current at its
        // start.
        horizontal = getState().getFont().isHorizontal();
    }

    private float textAdvance() {
        return horizontal ? getState().getTextX() : getState().getTextY();
    }

    public void textKern(float pos) throws IOException, InterruptedException {
        if (getEngine().isSuppressed()) {
            return;
        }
        // The run is closed at the current position, and the text after the kern starts a new run.
        flushText(textAdvance());
        resetText();
    }

    public void textGlyph(ContentEngine.Glyph tc) throws IOException, InterruptedException {
        if (getEngine().isSuppressed()) {
            return;
        }
        String text = tc.getText();
        if (text != null) {
            ContentEngine.State state = getState();
            int charcode = tc.getCharCode();
            int cid = tc.getCid();
            if (text.length() == 1) {
                char c = text.charAt(0);
                // split ligatures into their component letters
                if (c == '\ufb00') {
                    text = "ff";
                }
                else if (c == '\ufb01') {
                    text = "fi";
                }
                else if (c == '\ufb02') {
                    text = "fl";
                }
                else if (c == '\ufb03') {
                    text = "ffi";
                }
                else if (c == '\ufb04') {
                    text = "ffl";
                }
                else {
                    // A control character such as a tab becomes a space, so it still separates
                    // words in the extracted text.
                    int type = Character.getType(c);
                    if (type==Character.CONTROL) {
                        text = " ";
                    }
                }
            }
            float start = textAdvance();
            if (textBuffer.length() == 0) {
                // The first glyph of a run sets the origin that every offset in glyphOffsets is
                // relative to.
                textStartX = start;
            }
            float x0 = start;

            float w = tc.getSpacing();
            float fontSize = state.getFontSize();
            // With width 500, font size 12 and scaling 1, end is x0 + 6. A glyph without a width
            // is given one em, so end is x0 + 12.
            float end = tc.hasWidth() ? x0 + (tc.getWidth() * fontSize * state.getHorizontalScaling() / 1000) : x0 + fontSize;

            textBuffer.append(text);
            cids.add(cid);
            charCodes.add(charcode);
            glyphOffsets.add(x0 - textStartX);
            glyphOffsets.add(end - textStartX);
            // A ligature such as "ffi" adds three characters. The second and third repeat the
            // glyph's span, so each character still has two offsets.
            for (int i=1;i<text.length();i++) {
                glyphOffsets.add(x0 - textStartX);
                glyphOffsets.add(end - textStartX);
                cids.add(0);
                charCodes.add(0);
            }
            // With font size 12 the limit is 1.2, so a spacing above that splits the run after
            // this glyph.
            if (w > Math.abs(fontSize*0.1)) {
                // Large gap: flush and start a new run of text
                flushText(end);
                resetText();
            }
        }
    }

    public void textEnd(boolean outbt) throws IOException, InterruptedException {
        if (getEngine().isSuppressed()) {
            return;
        }
        if (outbt) {
            // With outbt false, resetText drops the buffered glyphs without reporting them.
            flushText(textAdvance());
        }
        resetText();
    }

    @Override
    public void stateTransform(AffineTransform at) {
        cachedMatrix = null; // don't bother to caculate it per char, will happen on first char instead
    }

    @Override
    public void stateTextMatrix(AffineTransform at) {
        cachedMatrix = null; // don't bother to caculate it per char, will happen on first char instead
    }

    // Accumulated some text. Flush it now. 'end' refers to the end of the entire
    // accumulated text.
    private void flushText(float end) throws IOException, InterruptedException {
        int len = textBuffer.length();
        if (len > 0) {
            ContentEngine.State state = getState();
            float fontSize = state.getFontSize();
            PDFFont font = state.getFont();
            boolean horizontal = font.isHorizontal();
            Paint fp, sp;
            int mode = state.getTextRenderMode();

            // Turn the render mode into bits: 1 for fill, 2 for stroke
            if (mode == 3) {
                mode = 0;
            }
            else if (mode == 7) {
                mode = 4;
            }
            else {
                mode++;
            }
            // A paint is looked up only for the bits that are set, so invisible text is reported
            // with both paints null.
            fp = (mode & 1)!=0 ? state.getPaint(true) : null;
            sp = (mode & 2)!=0 ? state.getPaint(false) : null;

            // The four corners of the text are built in text space, then
            // transformed to find where they are on the page.

            float rawoffs[] = new float[len*2];
            int cids[] = new int[len];
            int charCodes[] = new int[len];
            float segment[] = new float[8];
            float at[] = new float[8];
            float shear;
            if (horizontal) {
                if (cachedMatrix == null) {
                    // Text space to page space, along with the scale, aspect ratio
                    // and shear of that transform once its rotation is removed
                    AffineTransform at2 = new AffineTransform();
                    // Points pass through the text matrix first, then the current transform and
                    // then the inverse start transform, and pageMatrix is applied last.
                    at2.concatenate(inverseCtm);
                    at2.concatenate(state.getTransform());
                    at2.concatenate(state.getTextMatrix());
                    at2.preConcatenate(pageMatrix);
                    cachedMatrix = at2;

                    AffineTransform at3 = new AffineTransform(at2);
                    at3.translate(-at2.getTranslateX(), -at2.getTranslateY());
                    float[] segment2 = new float[] { 0, 0, 10, 0 };
                    at2.transform(segment2, 0, segment2, 0, 2);
                    // The mapped 10-unit baseline gives the rotation; rotating by its negative
                    // leaves only scale and shear. For a pure scale of 2, scaleY is 2, scaleRatio
                    // is 1 and shearX is 0.
                    at3.rotate(Math.atan2(segment2[1]-segment2[3],segment2[2]-segment2[0]));
                    scaleY = (float)at3.getScaleY();
                    scaleRatio = (float)(at3.getScaleX() / at3.getScaleY());
                    shearX = (float)at3.getShearX()/scaleY/5.0f;
                }
                // The box runs from 0.2 em below the baseline to 0.8 em above it: with font size
                // 10, y goes from -2 to 8.
                shear = 0.8f;
                segment[0] = textStartX + fontSize*shearX;
                segment[1] = fontSize*(shear-1);

                segment[2] = segment[0];
                segment[3] = fontSize*shear;

                segment[4] = end + fontSize*shearX;
                segment[5] = segment[3];

                segment[6] = segment[4];
                segment[7] = segment[1];
                // The font size is reported in page units, so a size of 10 under a vertical scale
                // of 2 becomes 20.
                fontSize *= scaleY;
            }
            else {
                // Vertical text: the run extends along the Y axis of text space
                if (cachedMatrix == null) {
                    AffineTransform at2 = new AffineTransform();
                    at2.concatenate(inverseCtm);
                    at2.concatenate(state.getTransform());
                    at2.concatenate(state.getTextMatrix());
                    at2.preConcatenate(pageMatrix);
                    cachedMatrix = at2;
                }
                shear = 0.5f;
                segment[0] = fontSize*(shear-1);
                // Vertical runs are 1 em wide, centred on x = 0, and their start and end positions
                // are multiplied by the font size.
                segment[1] = textStartX*fontSize;

                segment[2] = fontSize*shear;
                segment[3] = segment[1];

                segment[4] = segment[2];
                segment[5] = end*fontSize;

                segment[6] = segment[0];
                segment[7] = segment[5];
                // This also stores 1 in the scaleY field, so the font size passes through
                // unchanged.
                fontSize *= scaleY = 1;
                scaleRatio = 1;
            }

            // The four box corners are mapped to page space and passed on in the order built
            // above.
            cachedMatrix.transform(segment, 0, at, 0, 4);

            boolean hasCids = false;
            for (int i=0;i<len;i++) {
                float f1 = glyphOffsets.get(i*2);
                float f2 = glyphOffsets.get(i*2+1);
                // scaleY*scaleRatio equals the horizontal scale of the unrotated matrix: with X
                // scale 3 and Y scale 2, an offset of 4 becomes 12.
                f1 = f1*scaleY*scaleRatio;
                f2 = f2*scaleY*scaleRatio;
                rawoffs[i*2] = f1;
                rawoffs[i*2+1] = f2;
                cids[i] = this.cids.get(i);
                charCodes[i] = this.charCodes.get(i);
                if (cids[i] != 1) {
                    hasCids = true;
                }
            }
            // When every CID equals 1, no CID array is passed.
            if (!hasCids) {
                cids = null;
            }
            extractor.addText(textBuffer.toString(), horizontal, at[0], at[1], at[2], at[3],
                at[4], at[5], at[6], at[7], fontSize, scaleRatio, font, fp, sp, rawoffs, shear, cids, artifactType, charCodes);
        }
        charCodes.clear();
    }
    private void resetText() {
        textBuffer.setLength(0);
        glyphOffsets.clear();
        cids.clear();
        charCodes.clear();
    }

    @Override
    public void BDC(String type, String tag, PdfDictionary dict) throws IOException, InterruptedException {
        // The enclosing id and artifact type are saved and restored at the matching EMC. The id is
        // cleared even when suppressed, so that EMC only ends marked content that was actually
        // started.
        outerMarkedContentIds.add(markedContentId);
        outerArtifactTypes.add(artifactType);
        markedContentId = -1;
        if (getEngine().isSuppressed()) {
            return;
        }
        // Any enclosing artifact type stays in force unless a nested Artifact names its own type;
        // EMC restores the previous value.
        if (type.equals("Artifact") && dict != null) {
            PDFBoolean val = dict.getName("Type");
            if (val != null) {
                artifactType = val.getValue();
            }
        }
        if (dict != null) {
            PDFObject val = dict.get("MCID");
            if (val instanceof PDFNumber) {
                markedContentId = ((PDFNumber)val).intValue();
                // The MCID is reported against the innermost form being drawn, or null at page
                // level.
                PDFNull form = formStack.get(formStack.size()-1);
                extractor.startMarkedContent(form, markedContentId);
            }
        }
    }
    @Override
    public void BMC(String type) throws IOException, InterruptedException {
        // A section without properties is saved too, so its EMC restores the enclosing state.
        outerMarkedContentIds.add(markedContentId);
        outerArtifactTypes.add(artifactType);
        markedContentId = -1;
    }
    @Override
    public void EMC() throws IOException, InterruptedException {
        // Only a section that reported an MCID is ended, so BMC and sections without an MCID cause
        // no endMarkedContent call.
        if (markedContentId != -1) {
            extractor.endMarkedContent();
            markedContentId = -1;
        }
        // An EMC with no open section leaves the current state as it is.
        if (!outerMarkedContentIds.isEmpty()) {
            markedContentId = outerMarkedContentIds.remove(outerMarkedContentIds.size()-1);
            artifactType = outerArtifactTypes.remove(outerArtifactTypes.size()-1);
        }
    }

    @Override
    public void BI(PDFImage im) throws IOException, InterruptedException {
        if (getEngine().isSuppressed()) {
            return;
        }
        if ((mode&EXTRACT_BI_IMAGES)==0) {
            return;
        }
        emitImage(im);
    }

    @Override
    public boolean DoFormBegin(String type, PDFNull form) throws IOException, InterruptedException {
        // This returns true for every form. Each push is matched by the pop in DoFormEnd, so the
        // top entry is always the form now being drawn.
        formStack.add(form);
        return true;
    }

    @Override
    public void DoFormEnd(String type, PDFNull form, boolean show) throws IOException, InterruptedException {
        formStack.remove(formStack.size()-1);
    }

    @Override
    public void DoOther(String type, PDFNull form) throws IOException, InterruptedException {
        if (getEngine().isSuppressed()) {
            return;
        }
        if ((mode&EXTRACT_IMAGES)==0) {
            return;
        }
        PDFBoolean subtype = form.getName("Subtype");
        // XObjects whose Subtype is not Image are ignored, and only those that are PDFImage
        // instances are emitted.
        if (!subtype.matches("Image")) {
            return;
        }
        if (form instanceof PDFImage) {
            emitImage((PDFImage)form);
        }
    }

    private void emitImage(PDFImage image) {
        ContentEngine.State state = getState();
        Color c = null;
        // An image mask takes the fill colour when that paint is a plain Color; otherwise c stays
        // null.
        if (image.isImageMask()) {
            Paint paint = state.getPaint(true);
            if (paint instanceof Color) {
                c = (Color)paint;
            }
        }
        AffineTransform at2 = new AffineTransform();
        // Images use the current transform without the text matrix, mapped relative to the page's
        // starting space.
        at2.concatenate(inverseCtm);
        at2.concatenate(state.getTransform());
        at2.preConcatenate(pageMatrix);
        // The unit square is mapped to page space, so the image's four corners follow rotation and
        // skew.
        float[] img = new float[] { 0,0, 0,1, 1,1, 1,0 };
        float[] screen = new float[8];
        at2.transform(img, 0, screen, 0, 4);
        extractor.addImage(image, c, screen[0], screen[1], screen[2], screen[3], screen[4], screen[5], screen[6], screen[7]);
    }

}
