/*
 * Scans the operators of a content stream and records which features it uses as flags on a shared
 * OutputProfile: paths, text, images, shadings, colour spaces, transparency, overprint, halftones,
 * transfer functions and font problems. The content engine drives it through the adapter
 * callbacks, and getState() and getEngine() supply the current graphics state and the engine.
 * Images, colour spaces and fonts are checked against seen-sets, so each object's addFeatures runs
 * only once. Patterns, soft-mask groups and Type 3 glyph procedures are sent back through the
 * engine's processStream so their operators are scanned as well. Colour versus grayscale decisions
 * are made while holding the profile's lock, and they can only move from grayscale up to colour.
 */
package org.galteza.pdf2;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ColorFeature scanner - runs through the contents of a ContentStream and
 * collects information on colour and other Features.
 */
class ColorFeatureScanner extends ContentOperatorAdapter implements TextListener  {

    /**
     * Receives every feature flag. Several colour checks synchronize on this object so that their
     * test and update happen together.
     */
    private OutputProfile profile;
    /**
     * Images, colour spaces and fonts that have already been analysed; add() returning false means
     * the object is skipped.
     */
    private Set<Object> seenResources;
    /**
     * Only used to deduplicate the fill colour spaces of image masks.
     */
    private Set<PDFColorSpace> seenColorSpaces;
    /**
     * Set by non-unit alpha, soft masks, non-normal blend modes and transparency groups; read
     * through isTransparent().
     */
    private boolean transparencyUsed;
    /**
     * Incremented by q and decremented by Q; an unmatched Q can drive it below zero.
     */
    private int nestingDepth;
    /**
     * Maps each colorant name to the Separation space most recently seen for it, so a later space
     * can be compared with the earlier one.
     */
    private Map<String, PDFColorSpace> separations;
    private Set<PDFFont> fonts;

    /**
     * Maps the full and abbreviated inline-image device space names to full names. Any other name
     * maps to null.
     */
    private static final Map<String, String> COLOR_SPACE_ALIASES;
    static {
        Map<String, String> aliases = new HashMap<String, String>();
        aliases.put("DeviceGray", "DeviceGray");
        aliases.put("DeviceRGB",  "DeviceRGB");
        aliases.put("DeviceCMYK", "DeviceCMYK");
        aliases.put("G",          "DeviceGray");
        aliases.put("RGB",        "DeviceRGB");
        aliases.put("CMYK",       "DeviceCMYK");
        COLOR_SPACE_ALIASES = Collections.unmodifiableMap(aliases);
    }

    ColorFeatureScanner(OutputProfile profile) {
        this.profile = profile;
        seenResources = Collections.synchronizedSet(new HashSet<Object>());
        // Pre-adding null makes add(null) return false, so a null resource counts as already seen
        // and addFeatures is never called on it.
        seenResources.add(null);
        seenColorSpaces = Collections.synchronizedSet(new HashSet<PDFColorSpace>());
        seenColorSpaces.add(null);
        separations = Collections.synchronizedMap(new HashMap<String,PDFColorSpace>());
        fonts = new HashSet<PDFFont>();
    }

    // ------------------------------------------ Content processing ----------

    public ContentStreamHandler duplicate(String s) {
        // Returns this same instance, so the handler requested for a nested stream shares this
        // scanner's sets, depth and profile.
        return this;
    }

    @Override
    public void q() {
        // Pre-increment: 28 nested q operators are allowed, and the 29th sets NestingOverflow.
        if (++nestingDepth > 28)
            profile.set(OutputProfile.Feature.NestingOverflow);
    }

    @Override
    public void Q() {
        nestingDepth--;
    }

    @Override
    public void m(float x, float y) {
        profile.set(OutputProfile.Feature.StreamContainsPathOperators);
    }

    @Override
    public void s(boolean close) throws IOException, InterruptedException {
        // If no colour space was explicitly set before this stroke, the default one is passed
        // through stateColorSpace so its features are still recorded.
        if (!getState().isColorSpaceSet(false))
            stateColorSpace(getState().getColorSpace(false), false);
    }

    @Override
    public void f(boolean evenodd) throws IOException, InterruptedException {
        // Same as for stroking: an implicit default fill colour space is recorded when the path is
        // filled.
        if (!getState().isColorSpaceSet(true))
            stateColorSpace(getState().getColorSpace(true), true);
    }

    @Override
    public void scn(String name, PDFObject pd, float[] values, boolean stroke) throws IOException, InterruptedException {
        // For a Pattern space this is the underlying space, and components are only analysed when
        // there is one and values were supplied.
        PDFColorSpace pcs = getState().getColorSpace(stroke).getBaseColorSpace();
        if (pcs != null && values.length > 0) {
            analyzeColorComponents(pcs, values);
        }
        // A dictionary pattern is a shading pattern, so its Shading entry is analysed; a stream
        // pattern is a tiling pattern and is handled below.
        if (pd instanceof PDFDictionary) {
            analyzeShading(((PDFDictionary)pd).get("Shading"));
        } else if (pd instanceof PDFStream) {
            PDFStream pat = (PDFStream)pd;
            // The tiling pattern's content is run with an identity transform and a fixed 100x100
            // box, only so that its operators reach the scanner.
            Rectangle2D.Float size = new Rectangle2D.Float(0, 0, 100, 100);
            AffineTransform at = new AffineTransform();
            getEngine().processStream(pat, null, at, size);
        }
    }

    @Override
    public void sh(String name, PDFObject shading) throws IOException, InterruptedException {
        profile.set(OutputProfile.Feature.ShadingPattern);
        analyzeShading(shading);
    }

    /**
     * Objects that aren't dictionaries are ignored. The shading's colour space features are added
     * on every call, without deduplication.
     */
    private void analyzeShading(PDFObject shading) throws IOException {
        if (shading instanceof PDFDictionary) {
            PDFDictionary shade = (PDFDictionary)shading;
            PDFColorSpace cs = getEngine().fixColorSpace(shade.getColorSpace("ColorSpace"));
            cs.addFeatures(profile, getEngine());
            // Once ColorContent is set this check is skipped. A grayscale shading sets
            // GrayscaleContent; anything else sets ColorContent and clears GrayscaleContent.
            synchronized(profile) {
                if (!profile.isSet(OutputProfile.Feature.ColorContent)) {
                    ColorContentChecker ccc = new ColorContentChecker(shade, null, getEngine(), null);
                    if (ccc.isGrayscale()) {
                        profile.set(OutputProfile.Feature.GrayscaleContent);
                    } else {
                        profile.set(OutputProfile.Feature.ColorContent);
                        profile.clear(OutputProfile.Feature.GrayscaleContent);
                    }
                }
            }
        }
    }

    @Override
    public void BT() {
        profile.set(OutputProfile.Feature.StreamContainsText);
    }

    @Override
    public void Tf(String alias, float size, PDFFont font) throws IOException, InterruptedException {
        fonts.add(font);
    }

    @Override
    public void DoOther(String name, PDFStream xo) throws IOException {
        // Runs the OPI, associated-file and structure checks for every XObject before branching on
        // its Subtype.
        analyzeXObjectFlags(xo);
        PDFName subtype = xo.getDict().getName("Subtype");
        if (subtype.equals("Image")) {
            // Each image stream is analysed once. Its colour space is then deduplicated in the
            // same set.
            if (!seenResources.add(xo))
                return;
            PDFImage image = (PDFImage)xo;
            analyzeImage(image);
            PDFColorSpace cs = getEngine().fixColorSpace(image.getImageColorSpace());
            if (seenResources.add(cs))
                cs.addFeatures(profile, getEngine());
        } else if (subtype.equals("PS")) {
            profile.set(OutputProfile.Feature.PostScriptXObject);
        } else if (subtype.equals("Form")) {
            // A Form XObject whose Subtype2 is PS is also counted as PostScript.
            PDFName isPS = xo.getDict().getName("Subtype2");
            if (isPS != null && isPS.equals("PS")) {
                profile.set(OutputProfile.Feature.PostScriptXObject);
            }
        }
    }

    @Override
    public boolean DoFormBegin(String name, PDFStream xo) throws IOException {
        // Classification follows this precedence: a Subtype2 of PS first, then a Ref entry
        // (reference XObject), then an ordinary form.
        analyzeXObjectFlags(xo);
        if (xo.getDict().has("Subtype2") && xo.getDict().getName("Subtype2").equals("PS")) {
            profile.set(OutputProfile.Feature.PostScriptXObject);
        } else if (xo.getDict().has("Ref")) {
            profile.set(OutputProfile.Feature.ReferenceXObject);
        } else {
            profile.set(OutputProfile.Feature.StreamContainsFormXObject);
        }
        PDFDictionary group = xo.getDictionary("Group");
        // Only a Transparency group counts as transparency. Its optional CS blending space is
        // normalised and its features are added.
        if (group != null && group.getName("S").equals("Transparency")) {
            profile.set(OutputProfile.Feature.TransparencyGroup);
            transparencyUsed = true;
            if (group.has("CS")) {
                PDFColorSpace cs = getEngine().fixColorSpace(group.getColorSpace("CS"));
                cs.addFeatures(profile, getEngine());
            }
        }
        // Returns true in every case.
        return true;
    }

    private void analyzeXObjectFlags(PDFStream xo) {
        if (xo.getDict().has("OPI"))
            profile.set(OutputProfile.Feature.OPI);
        // Every entry in the AF array is treated as an EmbeddedFile and reports its own features.
        if (xo.getDict().has("AF")) {
            PDFArray af = xo.getDict().getArray("AF");
            for (int ii=0; ii < af.size(); ii++) {
                EmbeddedFile f = (EmbeddedFile)af.getDictionary(ii);
                f.reportFeatures(profile);
            }
        }
        // StructParents entries are validated against the XObject's owning document.
        if (xo.getDict().has("StructParents"))
            OutputProfiler.checkStructParent(xo.getOwner(), xo.getDict().getNumber("StructParents"), profile);
    }

    @Override
    public void DP(String tag, String alias, PDFDictionary properties) {
        profile.set(OutputProfile.Feature.MarkedProperties);
    }

    @Override
    public void BDC(String tag, String alias, PDFDictionary properties) {
        profile.set(OutputProfile.Feature.MarkedProperties);
    }

    @Override
    public void BX() {
        profile.set(OutputProfile.Feature.BXEXOperator);
    }

    @Override
    public void PS() {
        profile.set(OutputProfile.Feature.PostScriptXObject);
    }

    @Override
    public void BI(PDFImage image) {
        profile.set(OutputProfile.Feature.InlineImage);
        // Inline images go through the same image analysis as image XObjects.
        analyzeImage(image);

        // Inline images may use either the full or the abbreviated key
        PDFColorSpace cs = null;
        // ColorSpace takes precedence over CS. If getColorSpace cannot resolve the value, the raw
        // entry is converted by toColorSpace.
        if (image.getDict().has("ColorSpace")) {
            cs = image.getColorSpace("ColorSpace");
            if (cs == null)
                cs = toColorSpace(image.getDict().get("ColorSpace"));
        } else if (image.getDict().has("CS")) {
            cs = image.getColorSpace("CS");
            if (cs == null)
                cs = toColorSpace(image.getDict().get("CS"));
        }
        if (cs != null)
            cs.addFeatures(profile, getEngine());
    }

    /**
     * Features are recorded only when there is no clip or the clip intersects the 1x1 square at
     * the origin; otherwise nothing is recorded, not even the single-pixel flag.
     */
    private void analyzeImage(PDFImage image) {
        ContentEngine.GraphicsState gs = getState();
        Shape clip = gs.getClip();
        if (clip == null || clip.intersects(new Rectangle(0, 0, 1, 1))) {
            image.addOutputFeatures(profile);
            int width = image.getPixelWidth();
            int height = image.getPixelHeight();
            synchronized(profile) {
                // An image mask paints with the current colour selected by true, so that colour
                // decides the image's colour class.
                if (image.isImageMask()) {
                    PDFColorSpace cs = gs.getColorSpace(true);
                    if (seenColorSpaces.add(cs))
                        cs.addFeatures(profile, getEngine());
                    // For a Pattern colour the base space is used; if the pattern has none, the
                    // classification is skipped.
                    if (cs.getName().equals("Pattern"))
                        cs = cs.getBaseColorSpace();
                    if (cs != null && !profile.isSet(OutputProfile.Feature.ColorImage)) {
                        // Colour type 2 beats 1, and 1 beats 0. ColorImage clears the other two
                        // flags, GrayscaleImage clears BlackAndWhiteImage, and BlackAndWhiteImage
                        // is set only while no grayscale image has been seen.
                        switch (cs.getColorType(gs.getColorComponents(true))) {
                        case 2:
                            profile.set(OutputProfile.Feature.ColorImage);
                            profile.clear(OutputProfile.Feature.GrayscaleImage);
                            profile.clear(OutputProfile.Feature.BlackAndWhiteImage);
                            break;
                        case 1:
                            profile.set(OutputProfile.Feature.GrayscaleImage);
                            profile.clear(OutputProfile.Feature.BlackAndWhiteImage);
                            break;
                        case 0:
                            if (!profile.isSet(OutputProfile.Feature.GrayscaleImage))
                                profile.set(OutputProfile.Feature.BlackAndWhiteImage);
                            break;
                        }
                    }
                }
            }
            // Applies to any visible image, not only to masks.
            if (width == 1 && height == 1) {
                profile.set(OutputProfile.Feature.SinglePixelImage);
            }
        }
    }

    /**
     * Unwraps a one-element array, then handles only Indexed arrays and plain names. For example,
     * [/I /RGB 255 ...] has entries 0 and 1 rewritten to /Indexed and the engine's DeviceRGB
     * space, and /G becomes the engine's DeviceGray. The result is null when the outcome isn't a
     * colour space.
     */
    private PDFColorSpace toColorSpace(PDFObject cso) {
        // Very specific - does NOT cope with the full possible range
        if (cso instanceof PDFArray && ((PDFArray)cso).size() == 1)
            cso = ((PDFArray)cso).get(0);
        if (cso instanceof PDFArray && ((PDFArray)cso).get(0) instanceof PDFName) {
            PDFArray carr = (PDFArray)cso;
            if (carr.getName(0).equals("I") || carr.getName(0).equals("Indexed")) {
                String wspace = carr.getName(1).getName();
                wspace = COLOR_SPACE_ALIASES.get(wspace);
                // Entries 0 and 1 of the array passed in are modified in place before it is
                // converted.
                carr.set(0, new PDFName("Indexed"));
                carr.replace(1, getEngine().getColorSpace(wspace));
                cso = PDFColorSpace.fromArray(carr);
            }
        } else if (cso instanceof PDFName) {
            String wspace = ((PDFName)cso).getName();
            wspace = COLOR_SPACE_ALIASES.get(wspace);
            cso = getEngine().getColorSpace(wspace);
        }
        return (cso instanceof PDFColorSpace) ? (PDFColorSpace)cso : null;
    }

    @Override
    public void unknown(String operator) {
        profile.set(OutputProfile.Feature.UnknownStreamOperator);
    }

    @Override
    public void feature(OutputProfile.Feature feature) {
        profile.set(feature);
    }

    @Override
    public void stateLineWidth(float width) throws IOException, InterruptedException {
        // Zero gives ZeroWidthLine and anything up to 0.2 gives Hairline; for example, 0.1 is a
        // hairline and 0.25 sets nothing.
        if (width == 0)
            profile.set(OutputProfile.Feature.ZeroWidthLine);
        else if (width <= 0.2)
            profile.set(OutputProfile.Feature.Hairline);
    }

    @Override
    public void stateRenderingIntent(String ri) throws IOException, InterruptedException {
        profile.set(OutputProfile.Feature.RenderingIntent);
        // RenderingIntent is set for any intent; a name outside the four standard intents also
        // sets RenderingIntentUnknown.
        if (!ri.equals("RelativeColorimetric") && !ri.equals("AbsoluteColorimetric") && !ri.equals("Saturation") && !ri.equals("Perceptual"))
            profile.set(OutputProfile.Feature.RenderingIntentUnknown);
    }

    @Override
    public void stateFont(String name, float size, PDFFont font) throws IOException, InterruptedException {
    }

    @Override
    public void stateAlpha(float alpha, boolean stroke) throws IOException, InterruptedException {
        // Any alpha that isn't exactly 1, including values above 1, counts as transparency.
        if (alpha != 1) {
            profile.set(OutputProfile.Feature.Transparency);
            transparencyUsed = true;
        }
    }

    @Override
    public void stateColorSpace(PDFColorSpace cs, boolean stroke) throws IOException, InterruptedException {
        // The space is normalised before the seen-set check, so the pre-added null keeps a null
        // result from being analysed.
        cs = getEngine().fixColorSpace(cs);
        if (seenResources.add(cs)) {
            cs.addFeatures(profile, getEngine());
        }
    }

    @Override
    public void stateColorComponents(float[] values, boolean stroke) throws IOException, InterruptedException {
        analyzeColorComponents(getState().getColorSpace(stroke), values);
        // Overprint is rechecked because the new colour may now be in a space that matters for
        // overprint.
        analyzeOverprint(stroke);
    }

    /**
     * Pattern spaces are skipped here; scn analyses their base space. Colour type 0 leaves the
     * content flags unchanged.
     */
    private void analyzeColorComponents(PDFColorSpace cs, float[] values) {
        cs = getEngine().fixColorSpace(cs);
        if ("Pattern".equals(cs.getName()))
            return;

        synchronized (profile) {
            if (!profile.isSet(OutputProfile.Feature.ColorContent)) {
                switch (cs.getColorType(values)) {
                case 2:
                    profile.set(OutputProfile.Feature.ColorContent);
                    profile.clear(OutputProfile.Feature.GrayscaleContent);
                    break;
                case 1:
                    profile.set(OutputProfile.Feature.GrayscaleContent);
                    break;
                }
            }
        }
        // Reuse of a colorant name with a space that isn't isSame to the previous one flags
        // DuplicateSeparation; the map then keeps the newer space.
        if (cs.getName().equals("Separation")) {
            String colorant = cs.getColorantName();
            PDFColorSpace curcs  = separations.put(colorant, cs);
            if (curcs != null && !curcs.isSame(cs))
                profile.set(OutputProfile.Feature.DuplicateSeparation);
        }
    }

    @Override
    public void stateSoftMask(PDFDictionary smask) throws IOException, InterruptedException {
        // A null mask means no soft mask and is ignored.
        if (smask != null) {
            profile.set(OutputProfile.Feature.Transparency);
            transparencyUsed = true;
            boolean hasLuminosity = smask.has("S") && smask.getName("S").equals("Luminosity");
            PDFStream group = smask.getStream("G");
            // A Luminosity mask with a BC backdrop colour has its group's CS blending space
            // analysed.
            if (hasLuminosity && smask.has("BC")) {
                PDFDictionary groupAttributes = group.getDictionary("Group");
                PDFColorSpace cs = groupAttributes.getColorSpace("CS");
                getEngine().fixColorSpace(cs).addFeatures(profile, getEngine());
            }
            // The mask group's content is scanned inside its own BBox with an identity transform.
            Rectangle2D bbox = group.getDict().getArray("BBox").toRectangle();
            AffineTransform at = new AffineTransform();
            getEngine().processStream(group, null, at, bbox);
        }
    }

    @Override
    public void stateBlendMode(String blendmode) throws IOException, InterruptedException {
        // Only Normal and Compatible count as simple; any other blend mode marks transparency.
        if (!blendmode.equals("Normal") && !blendmode.equals("Compatible")) {
            profile.set(OutputProfile.Feature.ComplexBlendMode);
            transparencyUsed = true;
        }
    }

    @Override
    public void stateOverprint(boolean overprint, boolean stroke) throws IOException, InterruptedException {
        if (overprint) {
            profile.set(OutputProfile.Feature.Overprint);
            analyzeOverprint(stroke);
        }
    }

    private void analyzeOverprint(boolean stroke) {
        ContentEngine.GraphicsState gs = getState();
        if (gs.getOverprint(stroke)) {
            PDFColorSpace cs = gs.getColorSpace(stroke);
            if (cs != null) {
                // The check compares object references: an ICC CMYK space flags OverprintInICCCMYK
                // only if it isn't the exact object the engine returns for DeviceCMYK.
                if (cs.getName().equals("ICCBased") && cs.isCMYK() && cs != getEngine().getColorSpace("DeviceCMYK"))
                    profile.set(OutputProfile.Feature.OverprintInICCCMYK);
            }
        }
    }

    @Override
    public void stateHalftoneDictionary(PDFObject halftone) throws IOException, InterruptedException {
        if (halftone instanceof PDFDictionary) {
            PDFDictionary dict = (PDFDictionary)halftone;
            // A named halftone sets HalftoneName and skips the type test. Otherwise any type other
            // than 1 or 5, for example 6, is flagged; non-dictionary values are ignored.
            if (dict.has("HalftoneName")) {
                profile.set(OutputProfile.Feature.HalftoneName);
            } else {
                int type = dict.getNumber("HalftoneType").intValue();
                if (type != 1 && type != 5)
                    profile.set(OutputProfile.Feature.HalftoneNot1or5);
            }
        }
    }

    @Override
    public void stateTransferFunction(PDFObject tf, boolean stroke) throws IOException, InterruptedException {
        profile.set(OutputProfile.Feature.TransferFunction);
        // Default is only recognised when stroke is true; otherwise it falls through to the
        // Identity test and ends up as Other.
        if (stroke && tf instanceof PDFName && ((PDFName)tf).equals("Default")) {
            profile.set(OutputProfile.Feature.TransferFunctionIsDefault);
        } else if (tf instanceof PDFName && ((PDFName)tf).equals("Identity")) {
            profile.set(OutputProfile.Feature.TransferFunctionIsIdentity);
        } else {
            profile.set(OutputProfile.Feature.TransferFunctionIsOther);
        }
    }

    public void textKern(float distance) throws IOException, InterruptedException {
        return;
    }

    public void textGlyph(ContentEngine.TextGlyph glyph) throws IOException, InterruptedException {
        ContentEngine.GraphicsState gs = getState();
        int type = gs.getTextRenderingMode();
        // Maps text rendering modes to bits (1 fill, 2 stroke, 4 clip): mode 0 becomes 1, mode 2
        // becomes 3, mode 5 becomes 6, mode 7 becomes 4 (clip only), and the invisible mode 3
        // becomes 0.
        int flags = type == 3 ? 0 : type == 7 ? 4 : type+1; // change to bitmask
        PDFFont font = gs.getFont();
        String name = glyph.getName();

        // A visible fill or stroke records any implicit default colour space, as the s and f
        // handlers do for paths.
        if ((flags & 1) != 0 && !gs.isColorSpaceSet(true)) {
            stateColorSpace(gs.getColorSpace(true), true);
        }
        if ((flags & 2) != 0 && !gs.isColorSpaceSet(false)) {
            stateColorSpace(gs.getColorSpace(false), false);
        }

        if (".notdef".equals(name)) {
            profile.set(OutputProfile.Feature.FontWithMissingGlyphs);
        }

        // Type 3 glyphs are scanned by running their CharProcs stream. An unnamed or .notdef glyph
        // flags missing glyphs, and a missing procedure or invisible text runs nothing.
        if (ContentEngine.isType3Font(font)) {
            if (name == null || name.equals(".notdef")) {
                profile.set(OutputProfile.Feature.FontWithMissingGlyphs);
                return;
            }

            PDFStream cp = font.getDictionary("CharProcs").getStream(name);
            if (cp == null || flags == 0)
                return;

            // Run the glyph procedure in text space
            float fontsize = gs.getFontSize();
            // The matrix is built as CTM, then the text position, then the FontMatrix, then the
            // font size, so the procedure draws in text space. The box from -1000 to 2000 is a
            // generous bound on glyph space.
            AffineTransform at = new AffineTransform(gs.getTransform());
            at.translate(gs.getTextX(), gs.getTextY());
            at.concatenate(font.getArray("FontMatrix").toTransform());
            at.scale(fontsize, fontsize);
            Rectangle2D.Double size = new Rectangle2D.Double(-1000, -1000, 3000, 3000);
            getEngine().processStream(cp, font.getDictionary("Resources"), at, size);
            return;
        }

        GlyphVector glyphVector = glyph.getGlyphVector();
        // Other checks need the engine's own AbstractGlyphVector and are skipped for any other
        // kind.
        if (glyphVector == null || !(glyphVector instanceof AbstractGlyphVector)) {
            return;
        }
        // A missing glyph in invisible text sets NotdefGlyph, and in visible text sets
        // FontWithMissingGlyphs.
        if (((AbstractGlyphVector)glyphVector).getMissingGlyphs()) {
            if (flags == 0)
                profile.set(OutputProfile.Feature.NotdefGlyph);
            else
                profile.set(OutputProfile.Feature.FontWithMissingGlyphs);
        }
        if (flags != 0) {
            // Converts the glyph's advance back to 1000-unit glyph space and compares it with the
            // declared width. For example, width 500 and actual 510 give min(0.980, 1.02) = 0.980,
            // which is not flagged, while 520 gives 0.96, which is.
            float actual = glyphVector.getGlyphMetrics(0).getAdvance() * 1000 / Math.abs(gs.getFontSize()) * glyph.getScale();
            if (Math.min(glyph.getWidth()/actual, actual / glyph.getWidth()) < 0.98) {
                profile.set(OutputProfile.Feature.FontWidthsNotConsistent);
            }
        }
    }

    public void textStart() throws IOException, InterruptedException {}
    public void textEnd(boolean useful) throws IOException, InterruptedException {
        // Only a useful text object in a mode other than invisible triggers font checks, so a font
        // is loaded and checked only once it paints something.
        if (getState().getTextRenderingMode() != 3 && useful) {
            // Fonts are only loaded and checked once they paint something visible
            PDFFont font = getState().getFont();
            // Each font is loaded once. Any failure marks InvalidFont, but an InterruptedException
            // is rethrown so cancellation still propagates.
            if (seenResources.add(font)) {
                try {
                    getEngine().loadFont(font);
                    font.addFeatures(profile);
                } catch (Exception e) {
                    if (e instanceof InterruptedException)
                        throw (InterruptedException)e;
                    profile.set(OutputProfile.Feature.InvalidFont);
                }
            }
        }
    }

    /**
     * True once any transparency-related operator, state or group has been seen.
     */
    boolean isTransparent() {
        return transparencyUsed;
    }
}
