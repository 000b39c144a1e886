package org.galteza.pdf2;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.galteza.util.SimpleAffineTransform;

/**
 * <p>An Annotation - a rectangular object attached to a page on top of
 * the page content itself. Annotation types include interactive form
 * fields, links, pop-up notes, file attachments, stamps and many more.</p>
 *
 * <p>When annotations are added to a page, their rectangle should be set
 * by calling the {@link #setRectangle} method, and they should be
 * positioned in "flow coordinates".</p>
 */
public class PDFAnnotation extends PDFDictionary {
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private boolean rebuildRequired;
    
    protected PDFAnnotation(PDFDictionary dict) {
        super(dict, "Annot");
    }

    /**
     * Create an annotation of the given subtype.
     */
    protected PDFAnnotation(String type) {
        super("Annot");
        put("Subtype", new PDFName(type));
        // The order matters. The flags start as visible and printable (F = 4). ensureUniqueID then
        // calls setUniqueID, which touches the annotation, so M is set before CreationDate.
        makeReferenceable();
        setVisibilityFlags(true, true);
        ensureUniqueID();
        // The same subtypes that supportsMarkup excludes; only markup annotations get a
        // CreationDate.
        if (!(type.equals("Link") || type.equals("Popup") || type.equals("Movie") || type.equals("Screen") || type.equals("Widget") || type.equals("PrinterMark") || type.equals("TrapNet") || type.equals("Watermark") || type.equals("3D"))) {
            setCreationDate(Calendar.getInstance());
        }
    }
    
    /**
     * Return the Annotation type, which is the <code>Subtype</code> of the dictionary.
     */
    public String getType() {
        return getName("Subtype").getName();
    }
    
    /**
     * Return true if the Annotation supports markup
     */
    private boolean supportsMarkup() {
        String type = getType();
        return !(type.equals("Link") || type.equals("Popup") || type.equals("Movie") || type.equals("Screen") || type.equals("Widget") || type.equals("PrinterMark") || type.equals("TrapNet") || type.equals("Watermark") || type.equals("3D"));
    }

    /**
     * Set the rectangle for this annotation. Coordinates are the
     * current page's "flow coordinates". Note that the
     * coordinates can be set in any order, but they'll be stored as
     * lowerleft and upper right in the PDF.
     */
    public void setRectangle(float x0, float y0, float x1, float y1) {
        PDFPage page = getPage();
        // Flow coordinates are mapped back to PDF space with the page's inverse transform. With no
        // page, the identity transform is used. getTransformedRectangle applies the forward
        // transform.
        SimpleAffineTransform flow = (page==null) ? null : page.getInverseTransform();
        if (flow==null) flow=new SimpleAffineTransform();
        float nx0=flow.cx(x0,y0),
              ny0=flow.cy(x0,y0),
              nx1=flow.cx(x1,y1),
              ny1=flow.cy(x1,y1);
        // Corners may be given in any order; they are stored with the lower-left corner first.
        if (nx1<nx0) { float t=nx0; nx0=nx1; nx1=t; }
        if (ny1<ny0) { float t=ny0; ny0=ny1; ny1=t; }
        PDFArray ar = getArray("Rect");
        float[] oldValue = null, newValue = { nx0, ny0, nx1, ny1 };
        if (ar!=null) {
            oldValue = new float[] { ar.getNumber(0).getFloat(), ar.getNumber(1).getFloat(), ar.getNumber(2).getFloat(), ar.getNumber(3).getFloat() };
            // A move alone keeps the appearance. A rebuild is flagged only when the width or
            // height changes by more than one unit, or when no rectangle existed before.
            if (Math.abs((oldValue[2]-oldValue[0])-(nx1-nx0))>1 || Math.abs((oldValue[3]-oldValue[1])-(ny1-ny0))>1) setRebuildRequired(true);
        } else {
            setRebuildRequired(true);
        }
        put("Rect", new PDFArray(nx0, ny0, nx1, ny1));
        // Features are reported after Rect is stored, so the on-page test sees the new rectangle.
        if (getPage()!=null) {
            reportFeatures(getPage().getOutputProfile());
        }
        fireChange("rectangle", oldValue, newValue);
    }

    /**
     * Records on the profile which features this annotation uses. The page must be set, because
     * its boxes are read for any type except TrapNet and PrinterMark.
     */
    void reportFeatures(OutputProfile profile) {          
        String type = getType();
        PDFPage page = getPage();
        profile.set(org.galteza.pdf2.OutputProfile.Feature.Annotations);
        if (!(type.equals("TrapNet") || type.equals("PrinterMark"))) {
            // The first page box present is used, in the order Art, Trim, Bleed, Crop, Media.
            float[] box = page.getBox("Art");
            if (box == null) box = page.getBox("Trim");
            if (box == null) box = page.getBox("Bleed");
            if (box == null) box = page.getBox("Crop");
            if (box == null) box = page.getBox("Media");
            if (box != null) {
                float[] r = (this instanceof AnnotationNote) ? getTransformedRectangle() : getRectangle();
                // Strict comparisons, so a rectangle that only touches the box edge does not count
                // as on the page.
                if (r != null && r[2] > box[0] && r[0] < box[2] && r[3] > box[1] && r[1] < box[3]) {
                    profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationsInPage);
                }
            }
        }
        // With no F entry every flag is clear, so the Print flag counts as not set.
        if (!containsKey("F")) {
            profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationPrintFlagNotSet);
            if (this instanceof AnnotationNote) {
                profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationTextNoZoomFlagNotSet);
                profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationTextNoRotateFlagNotSet);
            }
        } else {
            if (isFlagSet(1)) profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationInvisibleFlagSet);
            if (isFlagSet(2)) profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationHiddenFlagSet);
            if (!isFlagSet(3)) profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationPrintFlagNotSet);
            if (isFlagSet(6)) profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationNoViewFlagSet);
            if (this instanceof AnnotationNote) {
                if (!isFlagSet(4)) {
                    profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationTextNoZoomFlagNotSet);
                }
                if (!isFlagSet(5)) {
                    profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationTextNoRotateFlagNotSet);
                }
            }
        }
        if (containsKey("AP")) {
            PDFDictionary ap = getDictionary("AP");
            if (ap.containsKey("R") || ap.containsKey("D")) {
                profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationWithUnpredictableAppearance);
            }
        }
        if (this.getOpacity() != 100) {
            profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationTransparency);
        }
        if (this instanceof AnnotationFile) {
            profile.set(org.galteza.pdf2.OutputProfile.Feature.EmbeddedFiles);
        } else if (this instanceof WidgetAnnotation) {
            profile.set(org.galteza.pdf2.OutputProfile.Feature.ActionsOnWidgets);
            for (int i=0;i<Event.ALL.length;i++) {
                PDFAction action = ((WidgetAnnotation)this).getAction(Event.ALL[i]);
                if (action != null) {
                    action.addRequiredFeatures(profile);
                    profile.set(org.galteza.pdf2.OutputProfile.Feature.Actions);
                    profile.set(org.galteza.pdf2.OutputProfile.Feature.ActionsOnWidgets);
                }
                if (((WidgetAnnotation)this).containsKey("AA") && !((WidgetAnnotation)this).getDictionary("AA").isEmpty()) {
                    profile.set(org.galteza.pdf2.OutputProfile.Feature.AdditionalActions);
                }
            }
        } else if (this instanceof AnnotationLink) {
            PDFAction action = ((AnnotationLink)this).getAction();
            if (action != null) {
                profile.set(org.galteza.pdf2.OutputProfile.Feature.Actions);
                action.addRequiredFeatures(profile);
            }
        } else if (type.equals("Movie")) {
            profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationMovie);
        } else if (type.equals("Sound")) {
            profile.set(org.galteza.pdf2.OutputProfile.Feature.AnnotationSound);
        } else if (type.equals("TrapNet")) {
            PDFArray fauxing = getArray("FontFauxing");
            if (fauxing!=null && fauxing.size()>0)
                profile.set(org.galteza.pdf2.OutputProfile.Feature.BadTrapNetAnnotation);
            else {
                // A TrapNet without FontFauxing entries is expected to have an AP dictionary here.
                PDFStream normal = getDictionary("AP").getStream("N");
                if (normal!=null && normal.getDict().getName("PCM")!=null && !normal.getDict().getName("PCM").equals("DeviceCMYK"))
                    profile.set(org.galteza.pdf2.OutputProfile.Feature.BadTrapNetAnnotation);
            }
        }

    }


    /**
     * Get the Popup for this annotation, or null for none.
     */
    public PopupAnnotation getPopup() {
        return (PopupAnnotation)getDictionary("Popup");
    }

    /*
     * Get the rectangle this annotation is drawn in, given the coords of the current flow/media
     * in the PDFPage its attached to
     */
    private float[] getTransformedRectangle() {
        PDFArray ar = getArray("Rect");
        if (ar==null) return null;
        PDFPage page = getPage();
        SimpleAffineTransform flow = (page==null) ? null : page.getTransform();
        if (flow==null) flow=new SimpleAffineTransform();
        float x0=ar.getNumber(0).getFloat(),
              y0=ar.getNumber(1).getFloat(),
              x1=ar.getNumber(2).getFloat(),
              y1=ar.getNumber(3).getFloat();
        float[] retval = new float[4];
        retval[0] = flow.cx(x0, y0);
        retval[1] = flow.cy(x0, y0);
        retval[2] = flow.cx(x1, y1);
        retval[3] = flow.cy(x1, y1);
        if (retval[0]>retval[2]) {
            float t=retval[0];
            retval[0]=retval[2];
            retval[2]=t;
        }
        if (retval[1]>retval[3]) {
            float t=retval[1];
            retval[1]=retval[3];
            retval[3]=t;
        }
        return retval;
    }

    /**
     * Get the rectangle this annotation is drawn in, or null if not set.<br>
     * Please compare with {@link #setRectangle}<br>
     */
    public float[] getRectangle() {
        return getTransformedRectangle();
    }

    /**
     * Return the page this annotation is attached to, or null for none
     */
    public PDFPage getPage() {
        return (PDFPage)getDictionary("P");
    }

    /**
     * Attach this annotation to a new page, or null to remove it
     * from the current page.
     */
    public void setPage(PDFPage page) {
        // Moves the annotation from its old page's list to the new one. The rebuild flag is set
        // even when the page is unchanged.
        if (page!=getPage()) {
            if (getPage()!=null) {
                getPage().getAnnotations().remove(this);
            }
            if (page!=null) {
                page.getAnnotations().add(this);
                reportFeatures(page.getOutputProfile());
            }
        }
        setRebuildRequired(true);
    }
    
    /**
     * Set whether the annotation should be visible on the screen,
     * irrespective of whether its visible when printed.<br>
     *
     * Setting this value false sets the
     * <i>Hidden</i> or <i>NoView</i> flag on the annotation.
     */
    public void setVisible(boolean visible) {
        boolean wasVisible = isVisible();
        setVisibilityFlags(visible, isPrintable());
        fireChange("visible", wasVisible, visible);
    }

    /**
     * Set whether the annotation should be visible when printed,
     * irrespective of whether its visible on the screen.
     */
    public void setPrintable(boolean printable) {
        boolean wasPrintable = isPrintable();
        setVisibilityFlags(isVisible(), printable);
        fireChange("printable", wasPrintable, printable);
    }

    /**
     * Flag bits used: 2 Hidden, 3 Print, 6 NoView. Hiding and not printing sets Hidden and leaves
     * Print set; isPrintable still returns false because Hidden wins. Hidden on screen but printed
     * uses NoView instead of Hidden.
     */
    private void setVisibilityFlags(boolean visible, boolean printable) {
        if (visible && printable) {
            setFlagBit(2, false);
            setFlagBit(3, true);
            setFlagBit(6, false);
        } else if (!visible && !printable) {
            setFlagBit(2, true);
            setFlagBit(3, true);
            setFlagBit(6, false);
        } else if (visible && !printable) {
            setFlagBit(2, false);
            setFlagBit(3, false);
            setFlagBit(6, false);
        } else if (!visible && printable) {
            setFlagBit(2, false);
            setFlagBit(3, true);
            setFlagBit(6, true);
        }
    }

    /**
     * Set whether the annotation should be read-only
     */
    public void setReadOnly(boolean readonly) {
        boolean wasReadOnly = isReadOnly();
        setFlagBit(7, readonly);
        fireChange("readonly", wasReadOnly, readonly);
    }

    /**
     * Return true if the annotation should be visible on the screen,
     * regardless of how its rendered if printed out.
     */
    public boolean isVisible() {
        // Visible only if neither Hidden (2) nor NoView (6) is set.
        return !isFlagSet(2) && !isFlagSet(6);
    }


    /**
     * Return true if the annotation should be printed.
     */
    public boolean isPrintable() {
        // Printable needs Print (3) set and Hidden (2) clear.
        return isFlagSet(3) && !isFlagSet(2);
    }

    /**
     * Return true if the annotation should be read-only
     */
    public boolean isReadOnly() {
        return isFlagSet(7);
    }

    /**
     * Update the <i>M</i> modification date for this annotation to
     * the current date and time.
     */
    protected void touch() {
        setModifyDate(Calendar.getInstance());
    }

    /**
     * Return the modification date for this Annotation, or null if not set.
     */
    public Calendar getModifyDate() {
        PDFString dv = getString("M");
        return (dv==null) ? null : PDFString.parseDate(dv.decode(TextEncoding.UCS));
    }

    /**
     * Set the modification date for this Annotation.
     */
    public void setModifyDate(Calendar date) {
        Calendar old = getModifyDate();
        put("M", new PDFString(date));
        fireChange("modifyDate", old, date);
    }

    /**
     * Return the creation date, or the modification date if no
     * creation date is set.
     */
    public Calendar getCreationDate() {
        // Falls back to the modification date when no CreationDate is stored.
        PDFString dv = getString("CreationDate");
        if (dv==null) dv = getString("M");
        return (dv==null) ? null : PDFString.parseDate(dv.decode(TextEncoding.UCS));
    }

    /**
     * Set the creation date for this Annotation.
     */
    public void setCreationDate(Calendar date) {
        Calendar old = getCreationDate();
        put("CreationDate", new PDFString(date));
        fireChange("creationDate", old, date);
    }

    /**
     * Set the subject for this Annotation.
     * The value can be removed by passing null or the empty string.
     */
    public void setSubject(String text) {
        String oldText = getSubject();
        if ("".equals(text)) text=null;
        if (supportsMarkup()) {
            if (text==null) {
                // touch only runs when the stored value actually changes.
                if (getSubject()!=null) touch();
                remove("Subj");
            } else {
                if (!text.equals(getSubject())) touch();
                put("Subj", new PDFString(text, TextEncoding.UCS));
            }
            fireChange("subject", oldText, text);
        }
    }

    /**
     * Return the subject string for this annotation
     */
    public String getSubject() {
        PDFString ts = getString("Subj");
        return (ts == null) ? null : ts.decode(TextEncoding.UCS);
    }

    /**
     * Set this annotation as "in reply to" the specified annotation,
     * moving it to the same page, or pass null to remove the reply.
     */
    public void setInReplyTo(PDFAnnotation annot) {
        if (supportsMarkup()) {
            PDFAnnotation oldAnnot = getInReplyTo();
            if (annot!=null) {
                put("IRT", annot);
                // The reply is moved to the page of the annotation it answers. onAttach drops the
                // link again if the two pages differ.
                setPage(annot.getPage());
                touch();
            } else {
                if (getInReplyTo()!=null) touch();
                remove("IRT");
            }
            fireChange("inReplyTo", oldAnnot, annot);
        }
    }

    /**
     * Return the annotation this annotation is "in reply to", or null.
     */
    public PDFAnnotation getInReplyTo() {
        PDFObject irt = get("IRT");
        return (irt instanceof PDFAnnotation) ? (PDFAnnotation)irt : null;
    }

    /**
     * Set the unique id NM for this Annotation.
     * The value can be removed by passing null or the empty string.
     */
    public void setUniqueID(String uid) {
        String old = getUniqueID();
        if ("".equals(uid)) uid = null;
        if (uid==null) {
            if (containsKey("NM")) touch();
            remove("NM");
        } else {
            if (!uid.equals(getUniqueID())) touch();
            put("NM", new PDFString(uid, TextEncoding.UCS));
        }
        fireChange("uniqueID", old, uid);
    }

    /**
     * Assign a random unique id if none is set, and return the id.
     */
    private String ensureUniqueID() {
        if (getUniqueID()==null) {
            // 23 random letters. Values 0 to 25 become 'A' to 'Z' and 26 to 51 become 'a' to 'z';
            // for example, 30 gives 'e'.
            char[] id = new char[23];
            for (int i=0;i<id.length;i++) {
                int c = new Random().nextInt(52);
                id[i] = c<26 ? (char)(c+65) : (char)(c-26+97);
            }
            setUniqueID(new String(id));
        }
        return getUniqueID();
    }

    /**
     * Return the unique id (NM field) for this Annotation, or null for none.
     */
    public String getUniqueID() {
        PDFString ts = getString("NM");
        return (ts==null) ? null : ts.decode(TextEncoding.UCS);
    }

    /**
     * Set the author of this Annotation.
     * The value can be removed by passing null or the empty string.
     */
    public void setAuthor(String author) {
        String old = getAuthor();
        if ("".equals(author)) author=null;
        if (supportsMarkup()) {
            if (author==null) {
                if (getAuthor()!=null) touch();
                remove("T");
            } else {
                if (!author.equals(getAuthor())) touch();
                put("T", new PDFString(author, TextEncoding.UCS));
            }
            fireChange("author", old, author);
        }
    }

    /**
     * Return the author of this Annotation
     */
    public String getAuthor() {
        PDFString ts = getString("T");
        return (ts==null) ? null : ts.decode(TextEncoding.UCS);
    }

    /**
     * The text for this Annotation.
     * The value can be removed by passing null or the empty string.
     */
    public void setContents(String text) {
        String oldText = getContents();
        if ("".equals(text)) text=null;
        if (text==null) {
            if (getContents()!=null) touch();
            remove("Contents");
        } else {
            if (!text.equals(getContents()))  touch();
            // Newlines are stored as carriage returns and turned back on read. Because of this, a
            // '\r' passed in comes back as '\n'.
            put("Contents", new PDFString(text.replace('\n','\r'), TextEncoding.UCS));
        }
        fireChange("contents", oldText, text);
    }

    /**
     * Return the text for this Annotation
     */
    public String getContents() {
        PDFString ts = getString("Contents");
        return (ts==null) ? null : ts.decode(TextEncoding.UCS).replace('\r','\n');
    }

    /**
     * Set the colour for this annotation. For instance for a
     * link, it's the colour of the border.
     */
    public void setColor(Color c) {
        Color old = getColor();
        put("C", new PDFArray(c));
        setRebuildRequired(true);
        fireChange("color", old, c);
    }

    /**
     * Return the colour of this annotation, or null if not set.
     */
    public Color getColor() {
        Color c = null;
        if (containsKey("C")) {
            PDFArray ar = getArray("C");
            // Expects three colour components, each from 0 to 1 as java.awt.Color requires.
            float r = ar.getNumber(0).getFloat(),
                  g = ar.getNumber(1).getFloat(),
                  b = ar.getNumber(2).getFloat();
            c = new Color(r,g,b);
        }
        return c;
    }

    /**
     * Set the opacity for this annotation as a percentage from 0 to 100.
     * This is the entry <i>CA</i> in the PDF. Values outside that range
     * are treated as 100 (fully opaque).
     */
    public void setOpacity(int percent) {
        int oldPercent = getOpacity();
        if (percent>100 || percent<0) {
            percent = 100;
        }
        if (supportsMarkup() && percent!=getOpacity()) {
            PDFObject obj;
            // 100 is stored as a PDF null, which in PDF means the entry is absent. Out-of-range
            // input has already become 100, and only markup types store CA.
            if (percent==100) {
                obj = PDFObject.NULL;
            } else {
                obj = new PDFNumber(percent/100f);
                if (getDocument()!=null)
                    getDocument().getBasicOutputProfile().set(org.galteza.pdf2.OutputProfile.Feature.AnnotationTransparency);
            }
            put("CA", obj);
            setRebuildRequired(true);
            fireChange("opacity", oldPercent, percent);
        }
    }

    /**
     * Manually set the rebuild flag, so the appearance streams are
     * updated before the annotation is written.
     */
    protected void setRebuildRequired(boolean rebuild) {
        this.rebuildRequired = rebuild;
    }

    /**
     * Return true if the appearance streams need to be rebuilt
     */
    boolean isRebuildRequired() {
        return this.rebuildRequired;
    }

    /**
     * Allow subclasses to override the Blendmode (BM) value of the annotations
     * irrespective of any Contents AP settings. Default: Return null.
     */
    PDFName getBlendMode() {
        return null;
    }

    /**
     * Apply the opacity of this annotation to each of its appearance
     * streams, then clear the rebuild flag.
     */
    void updateAppearanceStreams() {
        if (containsKey("AP")) {
            // Highlight appearances are always wrapped, even at 100 percent opacity. Every other
            // type is wrapped only when the opacity is below 100.
            boolean needsOpacity = "Highlight".equals(getType()) || getOpacity()!=100 || getBlendMode()!=null;
            PDFDictionary ap = getDictionary("AP");
            // AP entries are either a single stream or a dictionary of state streams; both shapes
            // are handled. A value is written back only when the wrapper replaced the stream.
            for (String key : (Set<String>)ap.keys()) {
                PDFObject obj = ap.get(key);
                if (obj instanceof PDFStream) {
                    PDFStream stream = applyOpacityToAppearance((PDFStream)obj, needsOpacity);
                    if (stream!=obj) {
                        ap.put(key, stream);
                    }
                } else if (obj instanceof PDFDictionary) {
                    PDFDictionary states = (PDFDictionary)obj;
                    for (String state : (Set<String>)states.keys()) {
                        obj = states.get(state);
                        if (obj instanceof PDFStream) {
                            PDFStream stream = applyOpacityToAppearance((PDFStream)obj, needsOpacity);
                            if (stream!=obj) {
                                states.put(state, stream);
                            }
                        }
                    }
                }
            }
        }
        rebuildRequired = false;
    }

    /**
     * Wraps an appearance so it can be drawn with an opacity. The original stream becomes the form
     * XObject "MWFOForm" inside a new stream whose content sets graphics state "R0" and then draws
     * it. "altered" spots a stream already wrapped this way, so repeated updates change the
     * opacity in place instead of nesting a second wrapper.
     */
    private PDFStream applyOpacityToAppearance(PDFStream appearance, boolean needsOpacity) {
        PDFDictionary pageResources = appearance.getDict().getDictionary("Resources");
        boolean altered = (pageResources!=null && pageResources.getDictionary("XObject")!=null && pageResources.getDictionary("ExtGState")!=null &&
                           pageResources.getDictionary("XObject").containsKey("MWFOForm") && pageResources.getDictionary("ExtGState").containsKey("R0"));
        if (needsOpacity) {
            PDFNumber op = new PDFNumber(getOpacity()/100f);
            if (altered) {
                PDFDictionary gs = pageResources.getDictionary("ExtGState").getDictionary("R0");
                gs.put("ca", op);
                gs.put("CA", op);
            } else {
                PDFStream newtop = new PDFStream();
                byte[] content = PDFObject.toBytes("/R0 gs\n/MWFOForm Do\n");
                newtop.setData(content, 0, content.length, null, 0, 0);
                newtop.getDict().put("Type", new PDFName("XObject"));
                newtop.getDict().put("Subtype", new PDFName("Form"));
                if (appearance.getDict().containsKey("BBox"))
                    newtop.getDict().put("BBox", appearance.getDict().get("BBox"));
                if (appearance.getDict().containsKey("Matrix"))
                    newtop.getDict().put("Matrix", appearance.getDict().get("Matrix"));
                // The Matrix moves from the inner stream to the wrapper so it is applied once, at
                // the outer level. If the inner dictionary refuses the removal, the exception is
                // ignored and wrapping goes on.
                try {
                    appearance.getDict().remove("Matrix");
                } catch (UnsupportedOperationException e) {
                }
                PDFDictionary resources = newtop.getDict().getOrCreateDictionary("Resources");
                resources.getOrCreateDictionary("XObject").put("MWFOForm", appearance);
                PDFDictionary gs = new PDFDictionary();
                // Both "ca" and "CA" are set so fill and stroke get the same alpha. For example,
                // an opacity of 40 gives 0.4 for both.
                gs.put("ca", op);
                gs.put("CA", op);
                gs.put("AIX", PDFBoolean.FALSE);
                resources.getOrCreateDictionary("ExtGState").put("R0", gs);
                appearance = newtop;
            }
        } else {
            // With no opacity needed, a previous wrapper is undone. The inner stream is returned
            // with the wrapper's Matrix copied back, so the placement is kept.
            if (altered) {
                PDFStream master = pageResources.getDictionary("XObject").getStream("MWFOForm");
                if (appearance.getDict().containsKey("Matrix"))
                    master.getDict().put("Matrix", appearance.getDict().get("Matrix"));
                appearance = master;
            }
        }
        return appearance;
    }

    /**
     * Return the opacity for this annotation as a percentage between 0 and 100
     */
    public int getOpacity() {
        if (containsKey("CA")) {
            // The cast truncates, so a stored 0.5 reads back as 50.
            return ((int)(getNumber("CA").getFloat()*100));
        } else return 100;
    }

    /**
     * Rebuild the appearance streams if required, drop a reply link to an
     * annotation on another page and make sure a rectangle is set.
     */
    void onAttach(XRefTable ev) {
        // Needs a page: the warning reads its page number. A Popup with no rectangle takes its
        // Parent's rectangle instead of zeros.
        if (isRebuildRequired())
            updateAppearanceStreams();

        PDFAnnotation irt = getInReplyTo();
        if (irt!=null && irt.getPage()!=getPage())
            setInReplyTo(null);

        if (getRectangle()==null) {
            PDF.reportWarning("AN1", "No rectangle set for annotation on page "+getPage().getPageNumber()+": setting to (0,0,0,0)");
            if (this instanceof PopupAnnotation) {
                float[] r = ((PDFAnnotation)get("Parent")).getRectangle();
                setRectangle(r[0], r[1], r[2], r[3]);
            } else {
                setRectangle(0,0,0,0);
            }
        }
    }

    // Set a flag bit in an annotation - copied into /Popup too if needed
    final void setFlagBit(int bit, boolean value) {
        PDFNumber ar = getNumber("F");
        int flag = (ar==null) ? 0 : ar.getInt();
        if (value)
            flag |= 1<<(bit-1);
        else
            flag &= ~(1<<(bit-1));
        ar = new PDFNumber(flag);
        put("F", ar);
        if (containsKey("Popup"))
            getDictionary("Popup").put("F", ar);
    }

    // Check a flag bit is set in an annotation
    final boolean isFlagSet(int bit) {
        PDFNumber ar = getNumber("F");
        int flag = (ar==null) ? 0 : ar.getInt();
        return (flag&(1<<(bit-1)))!=0;
    }

    /**
     * Add a hidden, non-printing review note in reply to this annotation,
     * setting the review status on behalf of the named author. Returns
     * null if this annotation type does not support markup.
     */
    public AnnotationNote addReview(String name, String status) {
        // The rectangle is set after setInReplyTo, because setInReplyTo attaches the note to this
        // page and setRectangle maps through that page's transform. This annotation must have a
        // rectangle and a page.
        if (supportsMarkup()) {
            if (name==null) {
                throw new IllegalArgumentException("Name must not be null");
            }
            AnnotationNote note = new AnnotationNote();
            // Yellow is used when this annotation has no colour.
            note.setType("Comment", getColor()==null ? Color.yellow : getColor());
            note.setPrintable(false);
            note.setVisible(false);
            note.setSubject(getSubject());
            note.setContents(status+" set by "+name);
            note.setInReplyTo(this);
            note.setAuthor(name);
            note.setStatus(status);
            float[] r = getRectangle();
            note.setRectangle(r[0], r[1], r[2], r[3]);
            getPage().getAnnotations().add(note);
            return note;
        }
        return null;
    }

    /**
     * Return the annotations on the same page that are replies to this
     * annotation, excluding review notes.
     */
    public List getReplies() {
        List replies = new ArrayList<>();
        List annotations = getPage().getAnnotations();
        for (int i=0;i<annotations.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)annotations.get(i);
            // Notes with a status are reviews and are left out here. Matching is by identity, not
            // by equality.
            if (annot.getInReplyTo()==this && (!(annot instanceof AnnotationNote) || ((AnnotationNote)annot).getStatus()==null)) {
                replies.add(annot);
            }
        }
        return Collections.unmodifiableList(replies);
    }

    /**
     * Return the review notes on the same page made on this annotation,
     * directly or on one of its other reviews.
     */
    public List getReviews() {
        List annotations = getPage().getAnnotations();
        List reviews = new ArrayList<>();
        reviews.add(this);
        boolean changed = true;
        // Repeats the scan until a full pass adds nothing. A review of a review can appear earlier
        // in the page list than its target. The contains check stops duplicates and ensures the
        // loop ends. This annotation seeds the list and is removed before returning.
        while (changed) {
            changed = false;
            for (int i=0;i<annotations.size();i++) {
                PDFAnnotation annot = (PDFAnnotation)annotations.get(i);
                PDFAnnotation irt = annot.getInReplyTo();
                if (irt!=null && annot instanceof AnnotationNote && ((AnnotationNote)annot).getStatus()!=null) {
                    for (int j=0;j<reviews.size();j++) {
                        if (reviews.get(j)==irt && !reviews.contains(annot)) {
                            reviews.add(annot);
                            changed = true;
                            break;
                        }
                    }
                }
            }
        }
        reviews.remove(0);
        return Collections.unmodifiableList(reviews);
    }

    // Return the /Rotate value of this annotation, or 0 if not set
    int getRotation() {
        PDFNumber rotate = getNumber("Rotate");
        return (rotate==null) ? 0 : rotate.getInt();
    }

    // Draw the background, bevel and border of a form field appearance on the
    // canvas, rotated to match the field and page orientation
    void drawWidgetBorder(PDFCanvas canvas, boolean round, boolean down, PDFStyle style, int combs) {
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        // Field and page orientation are added modulo 360. For 90 and 270, width and height swap
        // and the Matrix rotates the drawing back. For example, a 100x20 canvas at 90 gets BBox 0
        // 0 20 100, and the Matrix maps its corner (20,100) to (0,20).
        int orientation = (style.getFormFieldOrientation()+getPage().getPageOrientation())%360;
        // Taken before the swap; the smaller side is the same either way.
        float radius = Math.min(width, height)/2;
        if (orientation==90 || orientation==270) {
            float t=width;
            width=height;
            height=t;
        }
        if (orientation==90) {
            canvas.getDict().put("Matrix", new PDFArray(0.0F, 1.0F, -1.0F, 0.0F, height, 0.0F));
        } else if (orientation==270) {
            canvas.getDict().put("Matrix", new PDFArray(0.0F, -1.0F, 1.0F, 0.0F, 0.0F, width));
        } else if (orientation==180) {
            canvas.getDict().put("Matrix", new PDFArray(-1.0F, 0.0F, 0.0F, -1.0F, width, height));
        } else {
            canvas.getDict().remove("Matrix");
        }
        canvas.getDict().put("BBox", new PDFArray(0.0F, 0.0F, width, height));
        PDFStyle border = new PDFStyle();
        border.setLineColor(null);
        int formStyle = style.getFormStyle();
        if (style.getFillColor()!=null) {
            // A pressed field darkens the fill, except for styles 1 and 2, which show the press
            // through their bevel colours.
            if (down && formStyle!=2 && formStyle!=1) {
                border.setFillColor(((Color)style.getFillColor()).darker());
            } else {
                border.setFillColor(style.getFillColor());
            }
            canvas.setStyle(border);
            if (round) {
                canvas.drawCircle(width/2, height/2, radius);
            } else {
                canvas.drawRectangle(0, 0, width, height);
            }
        }
        float lw = style.getLineWeighting();
        if (formStyle==1 || formStyle==2) {
            // Two L-shaped bevels of width lw: the light one runs along the left and top, the dark
            // one along the bottom and right.
            float[] lightX = { lw, lw, width-lw, width-lw-lw, lw+lw, lw+lw };
            float[] lightY = { lw, height-lw, height-lw, height-lw-lw, height-lw-lw, lw+lw };
            float[] darkX = { width-lw, width-lw, lw, lw+lw, width-lw-lw, width-lw-lw };
            float[] darkY = { height-lw, lw, lw, lw+lw, lw+lw, height-lw-lw };
            Color light;
            Color dark;
            // Style 1 uses fixed greys, with white and black when pressed. Style 2 uses white and
            // a darker fill (grey if there is no fill), and swaps the two when pressed.
            if (formStyle==1) {
                light = down ? Color.white : Color.gray;
                dark = down ? Color.black : new Color(192, 192, 192);
            } else {
                light = Color.white;
                Color fill = (Color)style.getFillColor();
                if (fill==null) fill = Color.gray;
                dark = fill.darker();
                if (down) {
                    Color t=light;
                    light=dark;
                    dark=t;
                }
            }
            border.setFillColor(light);
            canvas.setStyle(border);
            // Round fields draw each bevel as a stroked half circle, inset by 1.5 line widths,
            // instead of a polygon.
            if (round) {
                border.setLineColor(border.getFillColor());
                border.setFillColor(null);
                canvas.drawCircleArc(width/2, height/2, radius-lw*1.5f, 225.0F, 45.0F);
            } else {
                canvas.drawPolygon(lightX, lightY);
            }
            border.setFillColor(dark);
            canvas.setStyle(border);
            if (round) {
                border.setLineColor(border.getFillColor());
                border.setFillColor(null);
                canvas.drawCircleArc(width/2, height/2, radius-lw*1.5f, 45.0F, 225.0F);
            } else {
                canvas.drawPolygon(darkX, darkY);
            }
            float inset = lw*2;
        }
        if (style.getLineColor()!=null) {
            border.setFillColor(null);
            border.setLineColor(style.getLineColor());
            border.setLineDash(style.getLineDashPattern(), style.getLineDashPhase());
            border.setLineWeighting(style.getLineWeighting());
            canvas.setStyle(border);
            float half = style.getLineWeighting()/2;
            if (!round) {
                // Style 3 draws only the bottom edge of the border.
                if (formStyle==3) {
                    canvas.drawLine(half, half, width-half, half);
                } else {
                    canvas.drawRectangle(half, half, width-half, height-half);
                    if (formStyle!=2 && formStyle!=1 && combs>0) {
                        // Comb dividers start at the left edge. For example, width 100, line
                        // weight 2 and 4 combs give a step of 24.5, so lines fall at 1, 25.5, 50
                        // and 74.5.
                        for (float x=half;x<width-half;x+=(width-half-half)/combs) {
                            canvas.drawLine(x, half, x, height-half);
                        }
                    }
                }
            } else {
                canvas.drawCircle(width/2, height/2, radius-half);
            }
        }
    }

    // Return true if the AP dictionary has a stream for the named appearance; for
    // a dictionary of states, the stream for the current appearance state is used
    public boolean hasAppearanceState(String name) {
        PDFDictionary ap = getDictionary("AP");
        PDFStream stream = null;
        if (ap!=null) {
            PDFObject obj = null;
            // A non-stream entry is taken to be a dictionary of states. The current AS state picks
            // the stream, and a missing AS counts as "Off".
            if ((obj=ap.get(name))!=null && !(obj instanceof PDFStream)) {
                PDFName attr = getName("AS");
                if (attr==null) attr = new PDFName("Off");
                stream = ((PDFDictionary)obj).getStream(attr.getName());
            } else {
                stream = (PDFStream)obj;
            }
        }
        return stream!=null;
    }

    /**
     * Add a listener to changes in the properties of this object
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Skips a listener that is already registered, so it is notified only once per change.
        if (!Arrays.asList(propertyChangeSupport.getPropertyChangeListeners()).contains(l))
            propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Remove a listener for changes in the properties of this object
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }


    void fireChange(String key, Object oldValue, Object newValue) {
        // Fires only when the values differ; null to null never fires.
        if (oldValue==null && newValue!=null || oldValue!=null && !oldValue.equals(newValue)) 
            propertyChangeSupport.firePropertyChange(key, oldValue, newValue);
    }

    void fireChange(String key, boolean oldValue, boolean newValue) {
        if (oldValue!=newValue)
            propertyChangeSupport.firePropertyChange(key, oldValue, newValue);
    }

    void fireChange(String key, int oldValue, int newValue) {
        if (oldValue!=newValue)
            propertyChangeSupport.firePropertyChange(key, oldValue, newValue);
    }

    /**
     * Sets P to the new page and returns the transform built from the old page's PDF-to-user and
     * the new page's user-to-PDF transforms. Rect is rewritten in place with that transform and
     * then normalized. With no pages the result is the identity. Subclasses move their own
     * coordinates with the transform returned.
     */
    AffineTransform getPageTransform(PDFPage page) {
        final PDFPage origPage = getPage();
        if (page != null) {
            put("P", page);
        } else {
            remove("P");
        }
        AffineTransform at = new AffineTransform();
        if (origPage != null) {
            at.concatenate(toAffineTransform(origPage.getTransform()));
        }
        if (page != null) {
            at.preConcatenate(toAffineTransform(page.getInverseTransform()));
        }
        if (containsKey("Rect")) {
            transformRectangle(getArray("Rect"), at);
            normalizeRectangle(getArray("Rect"));
        }
        return at;
    }

    static AffineTransform toAffineTransform(SimpleAffineTransform t) {
        return t == null ? new AffineTransform() : new AffineTransform(t.getScaleX(), t.getShearY(), t.getShearX(), t.getScaleY(), t.getTranslateX(), t.getTranslateY());
    }

    /**
     * Reorders corners in place so the lower-left comes first. For example, [10,20,5,2] becomes
     * [5,2,10,20].
     */
    static void normalizeRectangle(PDFArray a) {
        float x0 = a.getNumber(0).getFloat();
        float y0 = a.getNumber(1).getFloat();
        float x = a.getNumber(2).getFloat();
        float y = a.getNumber(3).getFloat();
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
     * Reorders the corners of a rectangle held as x0,y0,x1,y1 so the lower-left comes first,
     * and returns the same array.
     */
    static float[] normalizeRectangle(float[] r) {
        if (r[2] < r[0]) { float t = r[0]; r[0] = r[2]; r[2] = t; }
        if (r[3] < r[1]) { float t = r[1]; r[1] = r[3]; r[3] = t; }
        return r;
    }

    /**
     * Transforms every x,y pair of an even-length array. The identity transform leaves the numbers
     * untouched.
     */
    static void transformRectangle(PDFArray a, AffineTransform at) {
        if (!at.isIdentity()) {
            float[] pt = new float[2];
            for (int i=0;i<a.size();i+=2) {
                pt[0] = a.getNumber(i).getFloat();
                pt[1] = a.getNumber(i+1).getFloat();
                at.transform(pt, 0, pt, 0, 1);
                a.set(i, PDFNumber.valueOf(pt[0]));
                a.set(i+1, PDFNumber.valueOf(pt[1]));
            }
        }
    }
}
