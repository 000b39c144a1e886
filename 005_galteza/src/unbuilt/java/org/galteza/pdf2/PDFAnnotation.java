/*
 * Wraps a PDF annotation dictionary (type Annot) and keeps its entries, flag bits and appearance
 * streams consistent as properties change. Setters write dictionary entries, stamp the modify date
 * through touch when a value really changes, and mark the annotation for an appearance rebuild
 * when geometry, colour, opacity or page changes. Property listeners hear about a change only when
 * the old and new values differ. Before output, validate runs any pending rebuild, drops reply
 * links that point to another page and supplies a missing rectangle. addOutputFeatures reports
 * subtype, flags, appearance, colours, opacity and actions into an OutputProfile, and runs when a
 * rectangle is set on a page or the annotation is placed on a page.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PDFAnnotation extends PDFDictionary {

    /**
     * Maps Subtype names to the output-profile feature each one reports; addOutputFeatures reports
     * a subtype that has no entry here as AnnotationUnknown.
     */
    private static final Map subtypeFeatures;
    static {
        subtypeFeatures = new HashMap();
        subtypeFeatures.put("Text", OutputProfile.Feature.AnnotationNote);
        subtypeFeatures.put("Link", OutputProfile.Feature.AnnotationLink);
        subtypeFeatures.put("FreeText", OutputProfile.Feature.AnnotationText);
        subtypeFeatures.put("Line", OutputProfile.Feature.AnnotationLine);
        subtypeFeatures.put("Square", OutputProfile.Feature.AnnotationSquare);
        subtypeFeatures.put("Circle", OutputProfile.Feature.AnnotationCircle);
        subtypeFeatures.put("Polygon", OutputProfile.Feature.AnnotationPolygon);
        subtypeFeatures.put("PolyLine", OutputProfile.Feature.AnnotationPolyLine);
        subtypeFeatures.put("Highlight", OutputProfile.Feature.AnnotationHighlight);
        subtypeFeatures.put("Underline", OutputProfile.Feature.AnnotationUnderline);
        subtypeFeatures.put("Squiggly", OutputProfile.Feature.AnnotationSquiggly);
        subtypeFeatures.put("StrikeOut", OutputProfile.Feature.AnnotationStrikeOut);
        subtypeFeatures.put("Stamp", OutputProfile.Feature.AnnotationStamp);
        subtypeFeatures.put("Caret", OutputProfile.Feature.AnnotationCaret);
        subtypeFeatures.put("Ink", OutputProfile.Feature.AnnotationInk);
        subtypeFeatures.put("Popup", OutputProfile.Feature.AnnotationPopup);
        subtypeFeatures.put("FileAttachment", OutputProfile.Feature.AnnotationFile);
        subtypeFeatures.put("Sound", OutputProfile.Feature.AnnotationSound);
        subtypeFeatures.put("Movie", OutputProfile.Feature.AnnotationMovie);
        subtypeFeatures.put("Widget", OutputProfile.Feature.AnnotationWidget);
        subtypeFeatures.put("Screen", OutputProfile.Feature.AnnotationScreen);
        subtypeFeatures.put("PrinterMark", OutputProfile.Feature.AnnotationPrinterMark);
        subtypeFeatures.put("TrapNet", OutputProfile.Feature.AnnotationTrapNet);
        subtypeFeatures.put("Watermark", OutputProfile.Feature.AnnotationWatermark);
        subtypeFeatures.put("3D", OutputProfile.Feature.Annotation3D);
        subtypeFeatures.put("Projection", OutputProfile.Feature.AnnotationProjection);
        subtypeFeatures.put("RichMedia", OutputProfile.Feature.AnnotationRichMedia);
    }

    /**
     * Set by setters that change geometry, colour, opacity or page, and cleared only at the end of
     * rebuild; validate reads it to decide whether the appearance streams must be wrapped or
     * unwrapped again.
     */
    private boolean rebuildRequired;
    /**
     * Receives events only after the fire helpers have filtered out unchanged values.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Wraps an existing dictionary as it stands; unlike the subtype constructor it sets no flags,
     * unique ID or creation date.
     */
    protected PDFAnnotation(PDFDictionary dictionary) {
        super(dictionary, "Annot");
    }

    protected PDFAnnotation(String subtype) {
        super("Annot");
        put("Subtype", new PDFName(subtype));
        initialize();
        // New annotations start visible and printable, which sets flag 3 (Print) and clears flags
        // 2 (Hidden) and 6 (NoView).
        setVisibilityFlags(true, true);
        // A random NM is assigned so that replies and reviews have an ID to refer to.
        ensureUniqueID();
        // Only markup subtypes get a CreationDate; the excluded names are the same nine that
        // isMarkup treats as non-markup.
        if (!subtype.equals("Link") && !subtype.equals("Popup") && !subtype.equals("Movie") && !subtype.equals("Screen") 
            && !subtype.equals("Widget") && !subtype.equals("PrinterMark") && !subtype.equals("TrapNet") 
            && !subtype.equals("Watermark") && !subtype.equals("3D")) {
            setCreationDate(Calendar.getInstance());
        }
    }

    /**
     * Copy an annotation. The copy will have no "NM" (unique ID) entry.
     * An annotation marked for rebuilding will not be rebuilt - if necessary
     * call {@link #rebuild} before <TT>copy()</TT>
     */
    PDFObject copy() {
        // The NM entry is dropped so that the copy does not share its unique ID with the source
        // annotation.
        PDFAnnotation p = (PDFAnnotation)super.copy();
        p.remove("NM");
        return p;
    }
    
    /**
     * Return the type of Annotation this is as per the "Subtype"
     * field - the values are "Link", "Text" etc.
     */
    public String getType() {
        // Expects a Subtype entry; the subtype constructor always writes one.
        return getName("Subtype").getName();
    }
    
    /**
     * Any subtype outside these nine counts as markup, including unknown ones. Subject, author,
     * reply link, opacity and reviews are only written for markup annotations.
     */
    private boolean isMarkup() {
        String type = getType();
        return !(type.equals("Link") || type.equals("Popup") || type.equals("Movie") || type.equals("Screen")
            || type.equals("Widget") || type.equals("PrinterMark") || type.equals("TrapNet")
            || type.equals("Watermark") || type.equals("3D"));
    }

    /**
     * Set the rectangle (Rect entry) this Annotation should occupy
     */
    public void setRectangle(float x, float y, float x1, float y1) {
        // Takes corner coordinates in user space. When the annotation has a page, they are
        // converted to PDF space with the page's user-to-PDF transform before being stored in
        // Rect.
        PDFPage page = getPage();
        // The old value is read in PDF space so that it can be compared with the converted new
        // value and passed to listeners.
        float[] oldvalue = has("Rect") ? getArray("Rect").toFloats((float[])null) : null;
        float[] newvalue = new float[] { x, y, x1, y1 };
        if (page != null) {
            // Transforms both corner points (four floats) in place.
            page.getUserToPDF().transform(newvalue, 0, newvalue, 0, 2);
        }
        PDFArray.sortRectangle(newvalue);
        // A rebuild is needed only when the width or height changes by more than one unit, so a
        // plain move keeps the appearance. Example: old 0,0,100,50 and new 10,10,110,60.5 differ
        // in height by 0.5, so no rebuild; new 0,0,102,50 differs in width by 2, so a rebuild is
        // flagged.
        if (oldvalue == null || Math.abs((oldvalue[2] - oldvalue[0]) - (newvalue[2]-newvalue[0])) > 1 || Math.abs((oldvalue[3] - oldvalue[1]) - (newvalue[3]-newvalue[1])) > 1) {
            setRebuildRequired(true);
        }
        put("Rect", new PDFArray(newvalue));
        if (page != null) addOutputFeatures(getPage().getOutputProfile());
        // Arrays compare by identity, so this event fires on every call, even when the rectangle
        // is unchanged.
        fireObjectChange("rectangle", oldvalue, newvalue);
    }

    /**
     * Sets profile features describing this annotation. page.getBox is called without a null
     * check, so any subtype except TrapNet and PrinterMark needs a page in its P entry before this
     * is called.
     */
    void addOutputFeatures(OutputProfile profile) {
        final String type = getType();
        final PDFPage page = getPage();
        profile.set(OutputProfile.Feature.Annotations);
        OutputProfile.Feature subtypeFeature = (OutputProfile.Feature)subtypeFeatures.get(type);
        if (subtypeFeature == null) {
            profile.set(OutputProfile.Feature.AnnotationUnknown);
        } else {
            profile.set(subtypeFeature);
        }
        if (!type.equals("TrapNet") && !type.equals("PrinterMark")) {
            // Tries the page boxes from innermost to outermost (Art, Trim, Bleed, Crop, Media) and
            // uses the first one that is present.
            float[] box = page.getBox("Art");
            if (box == null) box = page.getBox("Trim");
            if (box == null) box = page.getBox("Bleed");
            if (box == null) box = page.getBox("Crop");
            if (box == null) box = page.getBox("Media");
            if (box != null) {
                float[] rect;
                if (this instanceof AnnotationNote) {
                    rect = getTransformedRectangle();
                } else {
                    rect = getRectangle();
                }
                // Strict overlap test on both axes, so a rectangle that only touches an edge of
                // the box is not counted. Example: rect 600,0,650,20 against box 0,0,595,842 fails
                // because 600 is not below 595.
                if (rect != null && rect[2] > box[0] && rect[0] < box[2] && rect[3] > box[1] && rect[1] < box[3]) {
                    profile.set(OutputProfile.Feature.AnnotationsInPage);
                }
            }
        }

        // With no F entry every flag is zero, so Print is unset; for text annotations NoZoom and
        // NoRotate are also unset.
        if (!has("F")) {
            profile.set(OutputProfile.Feature.AnnotationPrintFlagNotSet);
            if (this instanceof AnnotationText) {
                profile.set(OutputProfile.Feature.AnnotationTextNoZoomFlagNotSet);
                profile.set(OutputProfile.Feature.AnnotationTextNoRotateFlagNotSet);
            }
        } else {
            // Bit numbers follow the annotation flag positions: 1 Invisible, 2 Hidden, 3 Print, 4
            // NoZoom, 5 NoRotate, 6 NoView.
            if (hasFlag(1)) {
                profile.set(OutputProfile.Feature.AnnotationInvisibleFlagSet);
            }
            if (hasFlag(2)) {
                profile.set(OutputProfile.Feature.AnnotationHiddenFlagSet);
            }
            if (!hasFlag(3)) {
                profile.set(OutputProfile.Feature.AnnotationPrintFlagNotSet);
            }
            if (hasFlag(6)) {
                profile.set(OutputProfile.Feature.AnnotationNoViewFlagSet);
            }
            if (this instanceof AnnotationText) {
                if (!hasFlag(4)) {
                    profile.set(OutputProfile.Feature.AnnotationTextNoZoomFlagNotSet);
                }
                if (!hasFlag(5)) {
                    profile.set(OutputProfile.Feature.AnnotationTextNoRotateFlagNotSet);
                }
            }
        }
        if (has("AP")) {
            PDFDictionary ap = getDictionary("AP");
            // The appearance counts as predictable only when AP has exactly one entry and that
            // entry is N; an AP that also has R or D, or that has no N, is reported.
            if (ap.size() != 1 || !ap.has("N")) {
                profile.set(OutputProfile.Feature.AnnotationWithUnpredictableAppearance);
            } else {
                // For widgets of a PDFFormField, N must be a dictionary of appearance states; a
                // direct N stream is reported, and otherwise the stream test below runs on the N
                // entry of that inner dictionary.
                if (this instanceof WidgetAnnotation && ((WidgetAnnotation)this).getField() instanceof PDFFormField) {
                    if (ap.get("N") instanceof PDFDictionary) {
                        ap = ap.getDictionary("N");
                    } else {
                        profile.set(OutputProfile.Feature.AnnotationWithUnpredictableAppearance);
                    }
                }
                if (!(ap.get("N") instanceof PDFStream)) {
                    profile.set(OutputProfile.Feature.AnnotationWithUnpredictableAppearance);
                }
            }
        }
        // C and IC are classified by their number of components in addColorFeature.
        if (has("C")) {
            addColorFeature(profile, "C");
        }
        if (has("IC")) {
            addColorFeature(profile, "IC");
        }
        // getOpacity truncates, so CA 0.995 gives 99 and still counts as transparency.
        if (getOpacity() != 100) {
            profile.set(OutputProfile.Feature.AnnotationTransparency);
        }
        if (this instanceof AnnotationFile) {
            profile.set(OutputProfile.Feature.EmbeddedFiles);
        } else if (this instanceof WidgetAnnotation) {
            // Each event that has an action reports that action's features plus Actions and
            // ActionsOnWidgets; a non-empty AA dictionary adds AdditionalActions.
            for (int i=0;i<Event.ALL.length;i++) {
                PDFAction action = ((WidgetAnnotation)this).getAction(Event.ALL[i]);
                if (action != null) {
                    action.reportFeatures(profile);
                    profile.set(OutputProfile.Feature.Actions);
                    profile.set(OutputProfile.Feature.ActionsOnWidgets);
                }
                if (((WidgetAnnotation)this).has("AA") && !(((WidgetAnnotation)this).getDictionary("AA").isEmpty())) {
                    profile.set(OutputProfile.Feature.AdditionalActions);
                }
            }
        } else if (this instanceof AnnotationLink) {
            PDFAction action = ((AnnotationLink)this).getAction();
            if (action != null) {
                profile.set(OutputProfile.Feature.Actions);
                action.reportFeatures(profile);
            }
        } else if (type.equals("Movie")) {
            profile.set(OutputProfile.Feature.AnnotationMovie);
        } else if (type.equals("Sound")) {
            profile.set(OutputProfile.Feature.AnnotationSound);
        } else if (type.equals("TrapNet")) {
            // A TrapNet is reported as bad if FontFauxing is non-empty, or if its normal
            // appearance names a PCM other than DeviceCMYK. Without FontFauxing, the AP dictionary
            // is read without a null check.
            PDFArray fontFauxing = getArray("FontFauxing");
            if (fontFauxing != null && fontFauxing.size() > 0) {
                profile.set(OutputProfile.Feature.BadTrapNetAnnotation);
            } else {
                PDFStream normal = getDictionary("AP").getStream("N");
                if (normal != null) {
                    if (normal.getDictionary().getName("PCM") != null && !normal.getDictionary().getName("PCM").getName().equals("DeviceCMYK")) {
                        profile.set(OutputProfile.Feature.BadTrapNetAnnotation);
                    }
                }
            }
        }
    }

    /**
     * Component count selects the colour space: 0 transparent, 1 gray, 3 RGB, 4 CMYK; any other
     * count, such as 2, reports nothing.
     */
    private void addColorFeature(OutputProfile profile, String key) {
        switch(getArray(key).size()) {
            case 0: profile.set(OutputProfile.Feature.AnnotationTransparentColor); break;
            case 1: profile.set(OutputProfile.Feature.AnnotationDeviceGrayColor); break;
            case 3: profile.set(OutputProfile.Feature.AnnotationDeviceRGBColor); break;
            case 4: profile.set(OutputProfile.Feature.AnnotationDeviceCMYKColor); break;
        }
    }

    /**
     * Return the Popup Annotation associated with this Annotation, or
     * null if no popup is set.
     */
    public AnnotationPopup getPopup() {
        // The cast requires any Popup entry to be an AnnotationPopup object.
        return (AnnotationPopup)getDictionary("Popup");
    }
    
    /**
     * Reverses the conversion done in setRectangle: Rect is read in PDF space and mapped back to
     * user space through the page's PDF-to-user transform. Without a page the stored values are
     * returned, only sorted; without Rect the result is null.
     */
    private float[] getTransformedRectangle() {
        float[] value = null;
        PDFArray rect  = getArray("Rect");
        if (rect != null) {
            value = rect.toFloats((float[])null);
            PDFPage page = getPage();
            if (page != null) {
                page.getPDFToUser().transform(value, 0, value, 0, 2);
            }
            PDFArray.sortRectangle(value);
        }
        return value;
    }

    /**
     * Return the rectangle (Rect entry) this Annotation occupies.
     *
     * @return the rectangle, or null if none set
     */
    public float[] getRectangle() {
        return getTransformedRectangle();
    }

    /**
     * Return the page this Annotation is attached to, or null if none is set
     * @return the page, or null if not found
     */
    public PDFPage getPage() {
        // The cast requires any P entry to be a PDFPage object.
        return (PDFPage)getDictionary("P");
    }

    /**
     * Set the page this annotation is attached to
     */
    public void setPage(PDFPage page) {
        // Moves the annotation between the annotation lists of the old and new pages, and reports
        // features to the new page's profile.
        if (page != getPage()) {
            if (getPage() != null) getPage().getAnnotations().remove(this);
            setReference("Page", (PDFObject)null);
            if (page != null) {
                page.getAnnotations().add(this);
                addOutputFeatures(page.getOutputProfile());
            }
        }
        // Runs even when the page is unchanged, so every call forces a rebuild at the next
        // validate.
        setRebuildRequired(true);
    }

    /**
     * Set whether Annotation appears when the page is viewed or printed
     */
    public void setVisible(boolean visible) {
        boolean old = isVisible();
        // Keeps the current printable state and recomputes all three flag bits together.
        setVisibilityFlags(visible, isPrintable());
        fireBooleanChange("visible", old, visible);
    }

    /**
     * Set whether Annotation appears when the page is printed
     */
    public void setPrintable(boolean printable) {
        boolean old = isPrintable();
        setVisibilityFlags(isVisible(), printable);
        fireBooleanChange("printable", old, printable);
    }

    /**
     * Encodes the four combinations in flags 2 (Hidden), 3 (Print) and 6 (NoView). Both true gives
     * Print only; both false gives Hidden plus Print, and isPrintable reads that as not printable
     * because Hidden wins; visible only gives none of the three; printable only gives Print plus
     * NoView. Flag 1 is not touched.
     */
    private void setVisibilityFlags(boolean visible, boolean printable) {
        if (visible && printable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, false);
        } else if (!visible && !printable) {
            setFlag(2, true);
            setFlag(3, true);
            setFlag(6, false);
        } else if (visible && !printable) {
            setFlag(2, false);
            setFlag(3, false);
            setFlag(6, false);
        } else if (!visible && printable) {
            setFlag(2, false);
            setFlag(3, true);
            setFlag(6, true);
        }
    }

    public void setReadOnly(boolean readOnly) {
        boolean old = isReadOnly();
        // Flag 7 is the ReadOnly bit.
        setFlag(7, readOnly);
        fireBooleanChange("readonly", old, readOnly);
    }

    /**
     * Return if the annotation is visible in a viewer
     * @see #setVisible
     */
    public boolean isVisible() {
        // Hidden or NoView hides the annotation in a viewer; flag 1 is not consulted.
        return !hasFlag(2) && !hasFlag(6);
    }

    /**
     * Return if the annotation appears when printed
     * @see #setPrintable
     */
    public boolean isPrintable() {
        // Printing requires the Print bit and no Hidden bit.
        return hasFlag(3) && !hasFlag(2);
    }

    /**
     * Return if the annotation is read-only in a viewer
     */
    public boolean isReadOnly() {
        return hasFlag(7);
    }

    /**
     * Set whether the Annotation can be moved, modified or deleted
     */
    public void setLocked(boolean positionLocked, boolean contentLocked) {
        // Flag 8 locks the position and flag 10 locks the contents. Each event is fired with the
        // value read just before that flag is written.
        fireBooleanChange("positionLocked", isPositionLocked(), positionLocked);
        setFlag(8, positionLocked);
        fireBooleanChange("contentLocked", isContentLocked(), contentLocked);
        setFlag(10, contentLocked);
    }

    /**
     * Return whether the Annotation is locked in position
     */
    public boolean isPositionLocked() {
        return hasFlag(8);
    }

    /**
     * Return whether the Annotation's content is locked
     */
    public boolean isContentLocked() {
        return hasFlag(10);
    }

   /**
    * Sets some arbitrary XML data as meta-data for this object,
    * which will be embedded in the PDF file when it is generated.
    */
    public void setMetaData(String s) {
        super.setMetaData(s);
    }

   /**
    * Retrieves the current meta-data as a Reader.
    */
    public Reader getMetaData() throws IOException {
        return super.getMetaData();
    }

    protected void touch() {
        // Stamps M with the current time; the setters call this only when the stored value
        // actually changes.
        setModifyDate(Calendar.getInstance());
    }

    /**
     * Return the date-and-time this annotation was last modified,
     * as set by <TT>setModifyDate</TT>, or null if not set
     */
    public Calendar getModifyDate() {
        PDFString s = getString("M");
        // Dates are stored as PDF strings and parsed after decoding; an absent entry gives null.
        return s != null ? PDFString.parseDate(s.decode(TextEncoding.UCS)) : null;
    }

    /**
     * Set the date-and-time this annotation was last modified.
     */
    public void setModifyDate(Calendar date) {
        Calendar old = getModifyDate();
        // A null date removes M instead of storing an empty string.
        if (date == null) {
            remove("M");
        } else {
            put("M", new PDFString(date));
        }
        fireObjectChange("modifyDate", old, date);
    }

    /**
     * Return the date-and-time this annotation was created,
     * as set by <TT>setCreationDate</TT>, or null if not set
     */
    public Calendar getCreationDate() {
        PDFString s = getString("CreationDate");
        return s != null ? PDFString.parseDate(s.decode(TextEncoding.UCS)) : null;
    }

    /**
     * Set the date-and-time this annotation was created.
     */
    public void setCreationDate(Calendar date) {
        Calendar old = getCreationDate();
        if (date == null) {
            remove("CreationDate");
        } else {
            put("CreationDate", new PDFString(date));
        }
        fireObjectChange("creationDate", old, date);
    }

    /**
     * Set the subject of this Annotation
     */
    public void setSubject(String s) {
        String old = getSubject();
        // An empty string is treated as null, so "" removes Subj. A call on a non-markup
        // annotation changes nothing and fires no event.
        if ("".equals(s)) s = null;
        if (isMarkup()) {
            if (s == null) {
                if (getSubject() != null) touch();
                remove("Subj");
            } else {
                if (!s.equals(getSubject())) touch();
                PDFString ps = new PDFString(s, TextEncoding.UCS);
                put("Subj", ps);
            }
            // The event compares the value before the call with the normalised one, so replacing
            // an absent subject with "" fires nothing.
            fireObjectChange("subject", old, s);
        }
    }

    /**
     * Return the subject of this Annotation. Returns null if not set.
     */
    public String getSubject() {
        PDFString s = getString("Subj");
        return s != null ? s.decode(TextEncoding.UCS) : null;
    }

    /**
     * Set this Annotation as being a reply to another Annotation
     */
    public void setInReplyTo(PDFAnnotation annot) {
        // Ignored for non-markup annotations. Setting a target also moves this annotation onto the
        // target's page and always updates the modify date; clearing updates it only if a link
        // existed.
        if (isMarkup()) {
            PDFAnnotation old = getInReplyTo();
            if (annot != null) {
                put("IRT", annot);
                setPage(annot.getPage());
                touch();
            } else {
                if (getInReplyTo() != null) touch();
                remove("IRT");
            }
            fireObjectChange("inReplyTo", old, annot);
        }
    }

    /**
     * Returns the Annotation this annotation is in reply to, or null
     * if it isn't set.
     */
    public PDFAnnotation getInReplyTo() {
        PDFObject irt = get("IRT");
        // An IRT entry that is not an annotation object is reported as no link.
        return irt instanceof PDFAnnotation ? (PDFAnnotation)irt : null;
    }

    /**
     * Set a Unique ID for this Annotation. This is useful for drawing
     * relationships between annotations - see <TT>setInReplyTo</TT>
     */
    public void setUniqueID(String id) {
        // Unlike subject and author there is no markup check, so any subtype can have its NM set
        // and its modify date stamped.
        String old = getUniqueID();
        if ("".equals(id)) id = null;
        if (id == null) {
            if (has("NM")) {
                touch();
            }
            remove("NM");
        } else {
            if (!id.equals(getUniqueID())) {
                touch();
            }
            put("NM", new PDFString(id, TextEncoding.UCS));
        }
        fireObjectChange("uniqueID", old, id);
    }

    /**
     * Generates an ID only when NM is absent, so an ID that already exists is kept; the ID is 23
     * random ASCII letters.
     */
    private String ensureUniqueID() {
        if (getUniqueID() == null) {
            char[] seed = new char[23];
            for (int i=0;i<seed.length;i++) {
                // j lies in 0..51. Values 0..25 map to 'A'..'Z' through +65, and 26..51 map to
                // 'a'..'z' through -26+97; for example, j=27 gives 98, which is 'b'.
                int j = new Random().nextInt(52);
                seed[i] = (char)(j < 26 ? j + 65 : j - 26 + 97);
            }
            setUniqueID(new String(seed));
        }
        return getUniqueID();
    }

    /**
     * Get the unique ID for this Annotation. Returns null if it is not set.
     */
    public String getUniqueID() {
        PDFString s = getString("NM");
        return s == null ? null : s.decode(TextEncoding.UCS);
    }

    /**
     * Set the author of the Annotation.
     *
     * @param s the author, or null to unset it.
     */
    public void setAuthor(String s) {
        // Same pattern as setSubject, but stores the T entry; an empty string removes it, and
        // non-markup annotations ignore the call.
        String old = getAuthor();
        if ("".equals(s)) s = null;
        if (isMarkup()) {
            if (s == null) {
                if (getAuthor() != null) touch();
                remove("T");
            } else {
                if (!s.equals(getAuthor())) touch();
                PDFString ps = new PDFString(s, TextEncoding.UCS);
                put("T", ps);
            }
            fireObjectChange("author", old, s);
        }
    }

    /**
     * Return the author of the Annotation. Returns null if not set.
     */
    public String getAuthor() {
        PDFString s = getString("T");
        return s != null ? s.decode(TextEncoding.UCS) : null;
    }

    /**
     * Set the Annotations contents - this is the text
     * that a user will see if an Annotation has a pop-up
     * associated with it.
     */
    public void setContents(String s) {
        String old = getContents();
        // There is no markup check here; null or "" removes Contents.
        if (s == null || s.equals("")) {
            if (getContents() != null) touch();
            remove("Contents");
        } else {
            if (!s.equals(getContents())) touch();
            // Text goes through encodeText before it is stored, and getContents applies decodeText
            // on read, so the two must stay paired.
            PDFString ps = new PDFString(encodeText(s), TextEncoding.UCS);
            put("Contents", ps);
        }
        fireObjectChange("contents", old, s);
    }

    /**
     * Return the Annotations contents
     */
    public String getContents() {
        PDFString s = getString("Contents");
        return s == null ? null : decodeText(s.decode(TextEncoding.UCS));
    }

    /**
     * Set the Annotation color and mark the Annotation as needing a rebuild.
     * @param color the new color, or null
     */
    public void setColor(Color color) {
        Color old = getColor();
        if (color == null) {
            remove("C");
        } else {
            // The number of components in the array built from the colour selects its colour
            // space, which getColor reads back.
            put("C", new PDFArray(color));
        }
        // Runs on every call, even when the colour is unchanged.
        setRebuildRequired(true);
        fireObjectChange("color", old, color);
    }

    /**
     * Return the Annotation color
     */
    public Color getColor() {
        if (has("C")) {
            PDFArray result = getArray("C");
            // One component gives gray, three give RGB and four give CMYK converted by
            // CMYKColorSpace; zero or any other count returns null. Components outside 0 to 1 make
            // the java.awt.Color constructor throw IllegalArgumentException.
            switch(result.size()) {
                case 0:
                    return null;
                case 1:
                    float g = result.getNumber(0).floatValue();
                    return new Color(g, g, g);
                case 3:
                    float r = result.getNumber(0).floatValue();
                    float gt = result.getNumber(1).floatValue();
                    float b = result.getNumber(2).floatValue();
                    return new Color(r, gt, b);
                case 4:
                    return CMYKColorSpace.getColor(result.getNumber(0).floatValue(), result.getNumber(1).floatValue(), result.getNumber(2).floatValue(), result.getNumber(3).floatValue());
            }
        }
        return null;
    }

    /**
     * Set the opacity of the annotation. The default value is 100 (solid), zero is
     * transparent. Values outside 0 to 100 are treated as 100. Changing the opacity
     * marks the Annotation as needing a rebuild.
     */
    public void setOpacity(int op) {
        int old = getOpacity();
        // Out-of-range values become 100; for example, 150 gives 100, while 40 is stored as CA
        // 0.4.
        if (op > 100 || op < 0) op = 100;
        // Nothing is written, rebuilt or fired when the value is unchanged or the annotation is
        // not markup.
        if (isMarkup() && op != getOpacity()) {
            PDFObject o;
            if (op == 100) {
                // Full opacity writes PDFObject.NULL for CA instead of a number.
                o = PDFObject.NULL;
            } else {
                o = PDFNumber.valueOf(op / 100f);
                if (getDocument() != null) {
                    // The document's basic profile is marked at once, without waiting for
                    // addOutputFeatures.
                    getDocument().getBasicOutputProfile().set(OutputProfile.Feature.AnnotationTransparency);
                }
            }
            put("CA", o);
            setRebuildRequired(true);
            fireIntChange("opacity", old, op);
        }
    }

    /**
     * Mark the Annotation as needing a rebuild - this happens
     * automatically if the opacity or rectangle are changed.
     * <p>
     * Setting this to true ensures that <TT>rebuild()</TT>
     * will be called when the annotation is next validated.
     */
    protected void setRebuildRequired(boolean rebuild) {
        this.rebuildRequired = rebuild;
    }

    boolean isRebuildRequired() {
        return rebuildRequired;
    }

    /**
     * Allow subclasses to override the Blendmode (BM) value of the annotations
     * irrespective of any Contents AP settings. Default: Return null.
     */
    PDFName getBlendMode() {
        // A non-null result makes rebuild treat the annotation as transparent, and is written as
        // BM on the R0 graphics state of the wrapper.
        return null;
    }

    /**
     * Rebuild the Annotations Appearance stream(s).
     */
    synchronized void rebuild() {
        // Walks each AP entry (such as N, R or D). A stream is wrapped directly; a dictionary of
        // appearance states has each of its streams wrapped. An entry is replaced only when
        // wrapAppearance returns a different object. The flag is cleared even when there is no AP.
        if (has("AP")) {
            boolean transparent = getOpacity() != 100 || getBlendMode() != null;
            PDFDictionary ap = getDictionary("AP");
            for (Iterator i = ap.keys().iterator(); i.hasNext(); ) {
                Object key = i.next();
                PDFObject o = ap.get(key.toString());
                if (o instanceof PDFStream) {
                    PDFStream entry = wrapAppearance((PDFStream)o, transparent);
                    if (entry != o) ap.put(key.toString(), entry);
                } else if (o instanceof PDFDictionary) {
                    PDFDictionary appdict = (PDFDictionary)o;
                    for (Iterator ii = appdict.keys().iterator(); ii.hasNext(); ) {
                        Object jkey = ii.next();
                        o = appdict.get(jkey.toString());
                        if (o instanceof PDFStream) {
                            PDFStream entry = wrapAppearance((PDFStream)o, transparent);
                            if (entry != o) appdict.put(jkey.toString(), entry);
                        }
                    }
                }
            }
        }
        rebuildRequired = false;
    }

    /**
     * Works in both directions. When transparent, it returns a wrapper form whose R0 graphics
     * state holds the opacity and which paints the original stream as MWFOForm, or it updates R0
     * if the wrapper already exists. When opaque, an existing wrapper is unwrapped back to its
     * inner stream.
     */
    private PDFStream wrapAppearance(PDFStream stream, boolean transparent) {
        PDFDictionary resources = stream.getDictionary().getDictionary("Resources");
        // A stream counts as already wrapped when it carries the same resource names that this
        // method writes.
        boolean wrapped = resources != null && resources.getDictionary("XObject") != null && resources.getDictionary("ExtGState") != null &&
                          resources.getDictionary("XObject").has("MWFOForm") && resources.getDictionary("ExtGState").has("R0");
        if (transparent) {
            // Opacity 40 gives 0.4, which is written as both the fill alpha (ca) and the stroke
            // alpha (CA).
            PDFNumber value = PDFNumber.valueOf(getOpacity()/100f);
            if (wrapped) {
                PDFDictionary state = resources.getDictionary("ExtGState").getDictionary("R0");
                state.put("ca", value);
                state.put("CA", value);
            } else {
                PDFStream wrap = new PDFStream();
                // Content stream that applies graphics state R0 and then paints the original
                // appearance.
                byte[] b = PDFObject.toBytes("/R0 gs\n/MWFOForm Do\n");
                wrap.setData(b, 0, b.length, null, 0, 0);
                wrap.getDictionary().put("Type", new PDFName("XObject"));
                wrap.getDictionary().put("Subtype", new PDFName("Form"));
                // BBox is copied, and Matrix is moved from the original to the wrapper so that it
                // is not applied twice.
                if (stream.getDictionary().has("BBox")) {
                    wrap.getDictionary().put("BBox", stream.getDictionary().get("BBox"));
                }
                if (stream.getDictionary().has("Matrix")) {
                    wrap.getDictionary().put("Matrix", stream.getDictionary().get("Matrix"));
                }
                // If the dictionary refuses removal, the exception is ignored and the inner stream
                // keeps its Matrix.
                try {
                    stream.getDictionary().remove("Matrix");
                } catch (UnsupportedOperationException e) {}
                resources = wrap.getDictionary().ensureDictionary("Resources");
                resources.ensureDictionary("XObject").put("MWFOForm", stream);
                PDFDictionary state = new PDFDictionary();
                state.put("ca", value);
                state.put("CA", value);
                state.put("AIX", PDFBoolean.TRUE);
                resources.ensureDictionary("ExtGState").put("R0", state);
                stream = wrap;
            }
            // resources here belongs to the existing stream in the wrapped case and to the new
            // wrapper otherwise. A failure to set BM is logged, not thrown.
            PDFName blendmode = getBlendMode();
            if (blendmode != null) {
                try {
                    resources.getDictionary("ExtGState").getDictionary("R0").put("BM", blendmode);
                } catch (Exception e) {
                    PDF.logger.warning("AM1", "Failed setting Blendmode", e);
                }
            }
        } else if (wrapped) {
            // Unwrapping returns the inner form and gives it back the Matrix that the wrapper
            // carried, reversing the move made when wrapping.
            PDFStream wrap = resources.getDictionary("XObject").getStream("MWFOForm");
            if (stream.getDictionary().has("Matrix")) {
                wrap.getDictionary().put("Matrix", stream.getDictionary().get("Matrix"));
            }
            stream = wrap;
        }
        return stream;
    }

    /**
     * Return the opacity on the annotation. The default value is 100 (solid), zero is
     * transparent.
     */
    public int getOpacity() {
        if (has("CA")) {
            // CA is scaled to a percentage and truncated toward zero; for example, 0.5 gives 50
            // and 0.555 gives 55.
            return (int)(getNumber("CA").floatValue()*100);
        }
        return 100;
    }

    /**
     * Runs the pending rebuild first, then removes a reply link to an annotation on a different
     * page (which also updates the modify date), then supplies a rectangle if none is set.
     */
    void validate(ObjectTable objects) {
        if (isRebuildRequired()) {
            rebuild();
        }
        PDFAnnotation replyTo = getInReplyTo();
        if (replyTo != null && replyTo.getPage() != getPage()) {
            setInReplyTo(null);
        }
        if (getRectangle() == null) {
            PDF.logger.warning("AN1", "No rectangle set for annotation on page " + getPage().getPageNumber() + ": setting to (0,0,0,0)");
            // A popup takes the rectangle of its Parent annotation; any other annotation gets a
            // zero-size rectangle at the origin.
            if (this instanceof AnnotationPopup) {
                float[] r = ((PDFAnnotation)get("Parent")).getRectangle();
                setRectangle(r[0], r[1], r[2], r[3]);
            } else {
                setRectangle(0, 0, 0, 0);
            }
        }
    }
    
    /**
     * n is a 1-based bit position: n=3 uses mask 1<<2, which is 4. A missing F starts from 0. The
     * new value is copied to the Popup's F so that the popup follows the same visibility.
     */
    final void setFlag(int n, boolean value) {
        PDFNumber f = getNumber("F");
        int flags = f == null ? 0 : f.intValue();
        if (value) flags |= 1 << (n-1);
        else flags &= ~(1 << (n-1));
        PDFNumber newf = PDFNumber.valueOf(flags);
        put("F", newf);
        if (has("Popup")) {
            ((PDFDictionary)getDictionary("Popup")).put("F", newf);
        }
    }

    /**
     * Uses the same 1-based numbering as setFlag; with no F entry every bit reads false.
     */
    final boolean hasFlag(int n) {
        PDFNumber f = getNumber("F");
        int flags = f == null ? 0 : f.intValue();
        return (flags & (1 << (n-1))) != 0;
    }

    /**
     * Add a hidden, non-printing note to the page as a review of this
     * Annotation, recording the given state.
     *
     * @param name an arbitrary name to associate with the review
     * @param state the state to set the review to
     * @return the Annotation reply, or null if this annotation's {@link #isMarkup}
     *     method returns false
     */
    public AnnotationNote addReview(String name, String state) {
        // Builds a Comment note in this annotation's colour, or yellow if none is set, that is
        // linked as a reply and carries state as its status; getReviews and getReplies tell
        // reviews apart from replies by that status.
        if (isMarkup()) {
            if (name == null) {
                throw new IllegalArgumentException("Name must not be null");
            }
            AnnotationNote n = new AnnotationNote();
            n.setType("Comment", getColor() == null ? Color.yellow : getColor());
            // After these two calls the note has Hidden plus Print set, which isVisible and
            // isPrintable both read as false.
            n.setPrintable(false);
            n.setVisible(false);
            n.setSubject(getSubject());
            n.setContents(state + " set by " + name);
            // Linking the reply also places the note on this annotation's page, so the rectangle
            // below is converted with that page's transform.
            n.setInReplyTo(this);
            n.setAuthor(name);
            n.setStatus(state);
            // getRectangle returns user-space values and setRectangle converts them back, so the
            // note covers the same area; this requires a Rect to be present.
            float[] r = getRectangle();
            n.setRectangle(r[0], r[1], r[2], r[3]);
            getPage().getAnnotations().add(n);
            return n;
        }
        return null;
    }
    
    /**
     * Return all replies to this Annotation. The replies are returned in the
     * page order, and this annotation itself is not included.
     *
     * @return the replies, in page order, which may be an empty list
     */
    public List getReplies() {
        // A reply is an annotation on the same page whose IRT is this very object, compared by
        // identity; notes with a status are reviews and are left out.
        List l = new ArrayList();
        PDFPage page = getPage();
        List annots = page == null ? Collections.EMPTY_LIST : page.getAnnotations();
        for (int i=0;i<annots.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)annots.get(i);
            if (annot.getInReplyTo() == this && (!(annot instanceof AnnotationNote) || ((AnnotationNote)annot).getStatus() == null)) {
                l.add(annot);
            }
        }
        return Collections.unmodifiableList(l);
    }

    /**
     * Return all reviews to this Annotation. The reviews are returned in the
     * page then recursive order, and this annotation itself is not included,
     * or any replies it has.
     *
     * @return the reviews, in page then recursion order, which may be 
     *     an empty list
     */
    public List getReviews() {
        // Repeats passes over the page until a pass adds nothing, collecting status-bearing notes
        // whose IRT is already in the list. Example: review R2 replies to review R1, which replies
        // to this annotation. R2 is picked up even if it precedes R1 on the page, on the pass
        // after R1 is added. Plain replies never enter the list, so reviews of replies are not
        // found.
        PDFPage page = getPage();
        List annots = page == null ? Collections.EMPTY_LIST : page.getAnnotations();
        List reviews = new ArrayList();
        reviews.add(this);
        boolean anymore = true;
        while (anymore) {
            anymore = false;
            for (int i=0;i<annots.size();i++) {
                PDFAnnotation annot = (PDFAnnotation)annots.get(i);
                PDFAnnotation irt = annot.getInReplyTo();
                if (irt != null && annot instanceof AnnotationNote && ((AnnotationNote)annot).getStatus() != null) {
                    for (int ii=0;ii<reviews.size();ii++) {
                        if (reviews.get(ii) == irt && !reviews.contains(annot)) {
                            reviews.add(annot);
                            anymore = true;
                            break;
                        }
                    }
                }
            }
        }
        // Removes this annotation, which was added only to seed the search.
        reviews.remove(0);
        return Collections.unmodifiableList(reviews);
    }
    
    void drawAppearance(PDFCanvas canvas, boolean isStar, boolean fillDepressed, PDFStyle style, int numChecks) {
        // Uses the canvas's own size for the drawing.
        drawAppearanceSized(canvas, isStar, fillDepressed, style, numChecks, canvas.getWidth(), canvas.getHeight());
    }

    void drawAppearanceSized(PDFCanvas canvas, boolean isStar, boolean fillDepressed, PDFStyle style, 
                               int numChecks, float width, float height) {
        PDFPage page = getPage();
        // Adds the field orientation to the page orientation. For 90, 180 and 270 a rotating
        // Matrix whose translation keeps the result inside the box is set; any other value,
        // including 0, removes the Matrix. Example: for 90 the matrix 0,1,-1,0,width,0 maps point
        // (0,0) to (width,0).
        int orientation = (style.getFormFieldOrientation() + (page == null ? 0 : page.getPageOrientation())) % 360;
        float radius = Math.min(width, height)/2;
        if (orientation == 90) {
            canvas.getDictionary().put("Matrix", new PDFArray(0,1,-1,0,width,0));
        } else if (orientation == 270) {
            canvas.getDictionary().put("Matrix", new PDFArray(0,-1,1,0,0,height));
        } else if (orientation == 180) {
            canvas.getDictionary().put("Matrix", new PDFArray(-1,0,0,-1,width,height));
        } else {
            canvas.getDictionary().remove("Matrix");
        }
        // BBox always uses the canvas dimensions, even when width and height are passed
        // explicitly.
        canvas.getDictionary().put("BBox", new PDFArray(0, 0, canvas.getWidth(), canvas.getHeight()));
        PDFStyle borderStyle = new PDFStyle();
        borderStyle.setLineColor(null);
        int buttonStyle = style.getFormStyle();
        if (style.getFillColor() != null) {
            // A pressed fill is darkened only for form styles other than 1 and 2; those styles
            // show pressing through their edge colours instead.
            if (fillDepressed && buttonStyle != 2 && buttonStyle != 1) {
                borderStyle.setFillColor(((Color)style.getFillColor()).darker());
            } else {
                borderStyle.setFillColor(style.getFillColor());
            }
            canvas.setStyle(borderStyle);
            if (isStar) {
                canvas.drawCircle(width/2, height/2, radius);
            } else {
                canvas.drawRectangle(0, 0, width, height);
            }
        }
        float lw = style.getLineWeighting();
        if (buttonStyle == 1 || buttonStyle == 2) {
            // Bevel edges: left and top in (px, py), right and bottom in (px2, py2)
            float[] px = new float[6];
            float[] py = new float[6];
            float[] px2 = new float[6];
            float[] py2 = new float[6];
            // Example with width 100, height 20 and lw 1: px,py give the points
            // (1,1),(1,19),(99,19),(98,18),(2,18),(2,2), a band of width lw along the left and top
            // edges; px2,py2 give (99,19),(99,1),(1,1),(2,2),(98,2),(98,18), the matching band
            // along the right and bottom edges.
            px[0]  = px[1]  = py[0]  = px2[2] = py2[1] = py2[2] = lw;
            px[4]  = px[5]  = py[5]  = px2[3] = py2[3] = py2[4] = lw+lw;
            px[2]  = px2[0] = px2[1] = width - lw;
            px[3]  = px2[4] = px2[5] = width - lw - lw;
            py[1]  = py[2]  = py2[0] = height - lw;
            py[3]  = py[4]  = py2[5] = height - lw - lw;
            Color col1;
            Color col2;
            // Style 1 uses gray over light gray, or white over black when pressed. Style 2 uses
            // white over a darkened fill colour (gray if none is set), and swaps the two when
            // pressed.
            if (buttonStyle == 1) {
                col1 = fillDepressed ? Color.white : Color.gray;
                col2 = fillDepressed ? Color.black : new Color(192, 192, 192);
            } else {
                col1 = Color.white;
                col2 = (Color)style.getFillColor();
                if (col2 == null) col2 = Color.gray;
                col2 = col2.darker();
                if (fillDepressed) {
                    Color col = col1;
                    col1 = col2;
                    col2 = col;
                }
            }
            borderStyle.setFillColor(col1);
            canvas.setStyle(borderStyle);
            // Circular fields replace the two polygons with two stroked half arcs, from 225 to 45
            // and from 45 to 225 degrees, at radius minus 1.5 line widths.
            if (isStar) {
                borderStyle.setLineColor(borderStyle.getFillColor());
                borderStyle.setFillColor(null);
                canvas.drawCircleArc(width/2, height/2, radius-lw*1.5f, 225, 45);
            } else {
                canvas.drawPolygon(px, py);
            }
            borderStyle.setFillColor(col2);
            canvas.setStyle(borderStyle);
            if (isStar) {
                borderStyle.setLineColor(borderStyle.getFillColor());
                borderStyle.setFillColor(null);
                canvas.drawCircleArc(width/2, height/2, radius-lw*1.5f, 45, 225);
            } else {
                canvas.drawPolygon(px2, py2);
            }
        }
        if (style.getLineColor() != null) {
            borderStyle.setFillColor(null);
            borderStyle.setLineColor(style.getLineColor());
            borderStyle.setLineDash(style.getLineDashPattern(), style.getLineDashPhase());
            borderStyle.setLineWeighting(style.getLineWeighting());
            canvas.setStyle(borderStyle);
            // Insetting by half the line width keeps the stroke inside the box; for example, lw 2
            // draws the rectangle from 1 to width-1.
            float mid = style.getLineWeighting()/2;
            if (!isStar) {
                // Style 3 draws only the bottom edge.
                if (buttonStyle == 3) {
                    canvas.drawLine(mid, mid, width-mid, mid);
                } else {
                    canvas.drawRectangle(mid, mid, width-mid, height-mid);
                    if (buttonStyle != 2 && buttonStyle != 1 && numChecks > 0) {
                        // Dividers are spaced (width-2*mid)/numChecks apart, starting at the left
                        // edge. Example: width 100, lw 2 and four checks give step 24.5, with
                        // lines at 1, 25.5, 50 and 74.5; 99 is excluded by the strict comparison.
                        for (float i=mid;i<width-mid;i+=(width-mid-mid)/numChecks) {
                            canvas.drawLine(i, mid, i, height-mid);
                        }
                    }
                }
            } else {
                canvas.drawCircle(width/2, height/2, radius-mid);
            }
        }
    }
    
    /**
     * name is an AP key such as N. A stream entry counts directly. For a dictionary of states, the
     * state named by AS is looked up, or "Off" when AS is missing.
     */
    public boolean hasAppearanceState(String name) {
        PDFStream appstream = null;
        PDFDictionary ap = getDictionary("AP");
        if (ap != null) {
            PDFObject o = ap.get(name);
            if (o == null || o instanceof PDFStream) {
                appstream = (PDFStream)o;
            } else {
                PDFName statename = getName("AS");
                if (statename == null) statename = new PDFName("Off");
                appstream = ((PDFDictionary)o).getStream(statename.getName());
            }
        }
        return appstream != null;
    }

    /**
     * Add a PropertyChangeListener to the listener list. A listener that is
     * already in the list is not added again.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Prevents the same listener from being registered twice, so each change reaches it once.
        if (!Arrays.asList(changeSupport.getPropertyChangeListeners()).contains(listener)) {
            changeSupport.addPropertyChangeListener(listener);
        }
    }

    /**
     * Remove a PropertyChangeListener from the listener list.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    void fireObjectChange(String propertyName, Object oldValue, Object newValue) {
        // Fires when exactly one side is null or when equals reports a difference; two nulls fire
        // nothing.
        if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    void fireBooleanChange(String propertyName, boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    void fireIntChange(String propertyName, int oldValue, int newValue) {
        // The int values are boxed before they reach PropertyChangeSupport.
        if (oldValue != newValue) {
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    /**
     * Moves the P entry to the given page; the value returned by put is taken as the previous
     * page. The returned transform maps coordinates from the old page's PDF space to the new
     * page's PDF space: first the old page's PDF-to-user transform, then the new page's
     * user-to-PDF transform. Rect is rewritten in place with it. A missing old or new page
     * contributes identity.
     */
    AffineTransform getPageTransform(PDFPage page) {
        final PDFPage origPage = (PDFPage)put("P", page);
        AffineTransform at = new AffineTransform();
        if (origPage != null) {
            at.concatenate(origPage.getPDFToUser());
        }
        if (page != null) {
            at.preConcatenate(page.getUserToPDF());
        }
        if (has("Rect")) {
            transformRectangle(getArray("Rect"), at);
            normalizeRectangle(getArray("Rect"));
        }
        return at;
    }
    
    /**
     * Swaps corners so that x0<=x1 and y0<=y1; for example, [10,50,0,20] becomes [0,20,10,50].
     */
    static void normalizeRectangle(PDFArray a) {
        float x0 = a.getNumber(0).floatValue();
        float y0 = a.getNumber(1).floatValue();
        float x = a.getNumber(2).floatValue();
        float y = a.getNumber(3).floatValue();
        if (x < x0) {
            a.set(0, PDFNumber.valueOf(x));
            a.set(2, PDFNumber.valueOf(x0));
        }
        if (y < y0) {
            a.set(1, PDFNumber.valueOf(y));
            a.set(3, PDFNumber.valueOf(y0));
        }
    }


    /**
     * Treats the array as successive x,y pairs and transforms each pair in place; an identity
     * transform leaves the array untouched.
     */
    static void transformRectangle(PDFArray a, AffineTransform at) {
        if (!at.isIdentity()) {
            float[] pt = new float[2];
            for (int i=0;i<a.size();i+=2) {
                pt[0] = a.getNumber(i).floatValue();
                pt[1] = a.getNumber(i+1).floatValue();
                at.transform(pt, 0, pt, 0, 1);
                a.set(i, PDFNumber.valueOf(pt[0]));
                a.set(i+1, PDFNumber.valueOf(pt[1]));
            }
        }
    }
}
