package org.galteza.pdf2;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Superclass of all Form Elements, such as text fields, buttons and
 * checkboxes, that are part of a Form.
 */
public abstract class FormElement extends PDFDictionary {
    /**
     * Bit positions in the Ff field-flags entry, counted from 1. setFlag and isFlagSet turn a
     * position into a mask.
     */
    static int readOnlyBit = 1;
    static int requiredBit = 2;
    static int noExportBit = 3;
    
    static int multilineBit = 13;
    static int passwordBit = 14;
    static int noToggleToOffBit = 15;
    static int radioBit = 16;
    static int pushButtonBit = 17;
    
    static int comboBit = 18;
    static int editBit = 19;
    static int sortBit = 20;
    static int multiSelectBit = 22;
    static int fileSelectBit = 21; 
    static int doNotSpellCheckBit = 23;
    static int doNotScrollBit = 24;
    static int combBit = 25;
    /**
     * Shares position 26 with richTextBit. In the Ff flags that bit means radios-in-unison on
     * buttons and rich text on text fields.
     */
    static int radioInUnisonBit = 26;
    static int richTextBit = 26;
    static int commitOnSelChangeBit = 27;

    private PDFStyle style;
    /**
     * volatile because validate reads the flag without holding the object lock.
     */
    private volatile boolean rebuilding;

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    FormElement(PDFDictionary dict) {
      super(dict, null);
    }

    FormElement() {
    }
    
    /**
     Returns a duplicate of this Form Element. This is a
     copy of the element with properties like the location
     on the page, the appearance and the widget annotations
     removed.
     */
    public FormElement duplicate() {
        FormElement fe = (FormElement)copy();
        // Strips widget and page-related entries so the duplicate is a bare field with no
        // annotations or appearance.
        fe.remove("Kids");
        fe.remove("Parent");
        fe.remove("Type");
        fe.remove("Subtype");
        fe.remove("P");
        fe.remove("M");
        fe.remove("Rect");
        fe.remove("F");
        fe.remove("Border");
        fe.remove("BS");
        fe.remove("AP");
        fe.remove("AS");
        fe.remove("C");
        fe.remove("A");
        fe.remove("H");
        fe.remove("MK");
        // If AA is indirect, a copy is stored first, so removing triggers does not change the
        // dictionary the original still points to. Only the K, F, V and C triggers are kept, and
        // an empty AA is dropped.
        if (fe.containsKey("AA")) {
            if (fe.getDictionary("AA").isIndirect())
                fe.put("AA", fe.getDictionary("AA").copy());
            fe.getDictionary("AA");
            PDFDictionary.DictionaryIterator i = fe.getDictionary("AA").iterator();
            while (i.next()) {
                String s = i.getKey();
                if (s.equals("K") || s.equals("F") || s.equals("V") || s.equals("C")) {
                } else {
                    i.remove();
                }
            }
            if (fe.getDictionary("AA").isEmpty())
                fe.remove("AA");
        }
        return fe;
    }        

    /**
     * Set the Form that this FormElement is associated with. Usually automatically
     * called when the element is added to the list of fields
     * @param form the Form object
     */
    void setForm(Form form) {
        Form oldform = getForm();
        // form must not be null when it differs from the current form, because its PDF is read.
        // With no style yet, a rebuild is forced so the element gets an appearance.
        if (form != oldform) {
            setPDF(form.getPDF());
            setTransient("Form", form);
            if (style == null) {
                startRebuild(); // Force appearance gen to ensure something is visible
            }
            fireObjectChange("form", oldform, form);
        }
    }
    
    /**
     * Return the Form this FormElement is associated with, or <tt>null</tt> if none
     * @return the Form this FormElement is associated with, or <tt>null</tt> if none
     */
    public Form getForm() {
        return (Form)get("Form");
    }
    
    PDFObject copy() {
        FormElement fe = (FormElement)super.copy();
        if (fe!=this) {
            // The copy gets its own PDFStyle instance. Kids is unresolved so the copy builds its
            // own annotation list, and the copy is marked for appearance rebuild.
            fe.style = style==null ? null : new PDFStyle(style);
            fe.unresolve("Kids");
            fe.startRebuild();
        }
        return fe;
    }

    /**
     * Return the list of annotations for this element.
     * Annotations can be added and removed from the List, changes
     * will be reflected in the PDF
     * @return the list of annotations for this element
     */
    public synchronized List getAnnotations() {
        // Kids is resolved lazily into a transient. If there is no Kids entry but there is a Rect,
        // the field dictionary itself serves as the one widget, wrapped as FirstWidgetAnnotation.
        if (!isResolved("Kids")) {
            if (containsKey("Kids")) {
                setTransient("Kids", getArray("Kids"));
            } else {
                setTransient("Kids", new PDFArray(1));
                if (containsKey("Rect"))
                    ((PDFArray)get("Kids")).add(new FirstWidgetAnnotation(this));
            }
        }
        return new PDFArrayList(this, (PDFArray)get("Kids")) {
            public Object set(int pos, Object o) {
                if (isRejected(o)) return null;
                PDFArray a = (PDFArray)FormElement.this.get("Kids");
                // Replacing slot 0 while it holds the field's own widget detaches that widget
                // first.
                if (pos==0 && a.get(0) instanceof FirstWidgetAnnotation)
                    ((FirstWidgetAnnotation)a.get(0)).detachFirst();
                WidgetAnnotation w = (WidgetAnnotation)o;
                w.setField(FormElement.this);
                Object old = super.set(pos, w);
                WidgetAnnotation wa = (WidgetAnnotation)((old instanceof WidgetProxy) ? ((WidgetProxy)old).unwrap() : old);
                wa.setField((FormElement)null);
                // A widget leaving the list is taken off its page, and the page is kept in
                // OldPage. Re-adding it through set or add restores it to that page.
                if (wa.getPage()!=null) {
                    wa.setTransient("OldPage", wa.getPage());
                    wa.getPage().getAnnotations().remove(wa);
                }
                if (w.getPage()==null && w.get("OldPage")!=null) {
                    w.setPage((PDFPage)w.get("OldPage"));
                    w.setTransient("OldPage", (PDFObject)null);
                }
                refreshOptions();
                startRebuild();
                return wa;
            }
            public void add(int pos, Object o) {
                if (isRejected(o)) return;
                PDFArray a = (PDFArray)FormElement.this.get("Kids");
                // The field's own merged widget cannot be added back once removed.
                if (o instanceof FirstWidgetAnnotation) {
                    throw new IllegalArgumentException("Can't re-add first widget. Email support@vendor.example for info");
                }
                WidgetAnnotation w = (WidgetAnnotation)o;
                
                // If Kids existed only as a transient, it is stored into the dictionary now so the
                // new widget is written out.
                if (FormElement.this.getObject("Kids")!=a)
                    FormElement.this.put("Kids", a);
                if (a.size()>0 && a.get(0) instanceof FirstWidgetAnnotation)
                    ((FirstWidgetAnnotation)a.get(0)).attachFirst();
                if (o instanceof WidgetAnnotation && ((WidgetAnnotation)o).getPage()==null) {
                    WidgetAnnotation wa2 = (WidgetAnnotation)o;
                    if (wa2.get("OldPage")!=null) {
                        wa2.setPage((PDFPage)wa2.get("OldPage"));
                        wa2.setTransient("OldPage", (PDFObject)null);
                    }
                }
                startRebuild();
                ((WidgetAnnotation)o).setField(FormElement.this);
                super.add(pos, w);
                refreshOptions();
            }
            public Object remove(int pos) {
                // The widget is fetched before super.remove so it can be detached from its page
                // and field and then returned.
                WidgetAnnotation wa = (WidgetAnnotation)get(pos);
                if (wa.getPage()!=null) {
                    wa.setTransient("OldPage", wa.getPage());
                    wa.getPage().getAnnotations().remove(wa);
                }
                if (pos==0 && wa instanceof FirstWidgetAnnotation) 
                    ((FirstWidgetAnnotation)wa).detachFirst();
                wa.setField((FormElement)null);
                startRebuild();
                super.remove(pos);
                refreshOptions();
                return wa;
            }
            private boolean isRejected(Object o) {
                /* Returns true if the widget is to be silently ignored */
                if (o==null) {
                    throw new NullPointerException("Widget cannot be null");
                } else if (!(o instanceof WidgetAnnotation)) {
                        throw new ClassCastException("Must be a WidgetAnnotation");
                } else if (CalRGBColorSpace.isDetached((PDFObject)o)) {
                    return true;
                }
                return false;
            }
        };
    }
    
    /**
     * Return the annotation of this element at the specified position
     * @param pos the position, starting at 0
     */
    public WidgetAnnotation getAnnotation(int pos) {
        return (WidgetAnnotation)getAnnotations().get(pos);
    }

    /**
     * Return the value associated with this field.
     * @return the value associated with this field, 
     * or <tt>null</tt> if it has no value
     */
    public abstract String getValue();

    /**
     * Get the description associated with this Element, or <tt>null</tt>
     * if none is defined
     * @return the description associated with this Element
     */
    public String getDescription() {
        return containsKey("TU") ? getString("TU").decode(TextEncoding.UCS) : null;
    }
    
    /**
     * Set the description associated with this Element
     * @param description the description, or <tt>null</tt> to remove it
     */
    public void setDescription(String description) {
        String oldDescription = getDescription();
        if (description==null) {
            remove("TU");
        } else {
            put("TU", new PDFString(description, TextEncoding.UCS));
        }
        fireObjectChange("description", oldDescription, description);
    }
    
    /**
     * Set the <tt>PDFAction</tt> associated with the specified
     * <tt>Event</tt>. Set to <tt>null</tt> to clear it.
     * @param event the event to associate with, see {@link Event}
     * @param action a PDFAction describing what to do when <tt>event</tt> occurs, or <tt>null</tt> to remove any existing action
     * @throws IllegalArgumentException if <tt>event</tt> is not
     * a valid event
     */
    public void setAction(Event event, PDFAction action) {
        if (!Event.isValid(event)) throw new IllegalArgumentException("Invalid event: "+event);
        
        // Setting an action marks the output profile as using field actions. Removing one leaves
        // the profile as it was.
        PDFDictionary aa = getOrCreateDictionary("AA");
        if (action == null) {
            aa.remove(Event.getKeyName(event));
        } else {
            aa.put(Event.getKeyName(event), action);
            OutputProfile profile = getPDF().getBasicOutputProfile();
            profile.set(OutputProfile.Feature.Actions);
            profile.set(OutputProfile.Feature.AdditionalActions);
            profile.set(OutputProfile.Feature.ActionsOnFields);
            action.reportFeatures(profile);
        }
    }
    
    /**
     * Return the <tt>PDFAction</tt> associated with the specified
     * <tt>Event</tt>.
     * @param event the event to associate with
     */
    public PDFAction getAction(Event event) {
        PDFDictionary dict = getDictionary("AA");
        if (dict==null) return null;
        return dict.getAction(Event.getKeyName(event));
    }
    
    /**
     * Set whether this field is read-only or not.
     * @param ro whether this field is read-only or not
     */
    public void setReadOnly(boolean ro) {
        // Holds the previous state, not whether it changed, so an event fires only when the value
        // actually flips.
        boolean changed = isFlagSet(readOnlyBit);
        setFlag(readOnlyBit, ro);
        fireBooleanChange("readOnly", changed, ro);
    }

    /**
     * Return whether this field is read-only
     * @return whether this field is read-only
     */
    public boolean isReadOnly() {
        return isFlagSet(readOnlyBit);
    }

    /**
     * Set whether this field is required or not
     * @param req whether this field is required
     */
    public void setRequired(boolean req) {
        boolean changed = isFlagSet(requiredBit);
        setFlag(requiredBit, req);
        fireBooleanChange("required", changed, req);
    }

    /**
     * Return whether this field is required
     * @return whether this field is required
     */
    public boolean isRequired() {
        return isFlagSet(requiredBit);
    }

    /**
     * Set whether this field's value is to be submitted.
     * @param submitted whether this field's value is to be submitted
     */
    public void setSubmitted(boolean submitted) {
        // The Ff bit means "do not export", so it is stored inverted.
        boolean changed = !isFlagSet(noExportBit);
        setFlag(noExportBit, !submitted);
        fireBooleanChange("submitted", changed, submitted);
    }

    /**
     * Return whether this field's value is to be submitted
     * @return whether this field's value is to be submitted
     */
    public boolean isSubmitted() {
        return !isFlagSet(noExportBit);
    }

    /*
     * Set a flag bit in the field
     */
    void setFlag(int bitPos, boolean set) {
        PDFNumber num = null;
        PDFDictionary f = this;
        while (f!=null && (num = f.getNumber("Ff"))==null)
            f = f.getDictionary("Parent");
        
        int val = (num==null) ? 0 : num.intValue();
        // Flags are numbered from 1 as in the Ff entry, so bit n has mask 1<<(n-1): readOnlyBit 1
        // gives 1, noExportBit 3 gives 4, multilineBit 13 gives 4096. The value is read from the
        // nearest ancestor that has Ff but always written to this dictionary, so an inherited flag
        // set becomes local here.
        val = set ? (val | (1<<(bitPos-1))) : (val & ~(1<<(bitPos-1)));
        put("Ff", PDFNumber.of(val));
    }
    
    boolean isFlagSet(int bit) {
        PDFNumber num = getNumber("Ff");
        // With no Ff of its own, the element inherits from the first ancestor in the Parent chain
        // that has one. If none has it, every flag reads as clear.
        if (num==null) {
            PDFDictionary f = getDictionary("Parent");
            while (f!=null && (num = f.getNumber("Ff"))==null)
                f = f.getDictionary("Parent");
            if (num==null)
                num = PDFNumber.of(0);
        }
        return (num.intValue() & (1<<(bit-1)))!=0;
    }
    
    synchronized PDFStyle getStyle() {
        PDFStyle ret = style;
        // Without a style of its own, the element falls back to the form's text style. The font is
        // passed through the owning PDF's registerFont only when both a PDF and a font exist.
        if (ret==null && getForm()!=null)
            ret = getForm().getTextStyle2();
        if (getPDF()!=null && ret!=null && ret.getFont()!=null)
            ret.setFont(getPDF().registerFont(ret.getFont()), ret.getFontSize());
        return ret;
    }

    synchronized void setStyle(PDFStyle style) {
        this.style = style;
    }
    
    void attach() {
        PDFArray kids = getArray("Kids");
        for (int i=0;kids!=null && i<kids.size();i++) {
            ((WidgetAnnotation)kids.get(i)).setField(this);
        }
        // Widgets loaded from the file are bound to this field, and the style is read from the
        // dictionary. Existing appearances are kept, so no rebuild is pending.
        style = PDFStyle.create(this);
        endRebuild();
    }

    void validate(ObjectTable objectTable) {
        String name = containsKey("T") ? getString("T").decode(TextEncoding.UCS) : null;
        // A field with no T entry is treated as deleted and emptied.
        if (name==null) {
            PDF.log.warning("FE3", "Document still contains reference to deleted form field");
            clear();
        } else {
            List annot = getAnnotations();
            List pages = getPDF().getPages();
            // Widgets with no page, or on a page of another PDF, are dropped. Template pages of
            // this PDF are kept even though they are not in the page list. j-- rechecks the
            // shifted slot.
            for (int j=0;j<annot.size();j++) {
                PDFPage p = ((WidgetAnnotation)annot.get(j)).getPage();
                if (p==null) {
                    PDF.log.warning("FE1", "Annotation "+(j+1)+"/"+annot.size()+" for \""+name+"\" has not been assigned to a page - removing");
                    annot.remove(j--);
                } else if (!pages.contains(p) && (!p.getName("Type").matches("Template") || p.getPDF()!=getPDF())) {
                    PDF.log.warning("FE2", "Annotation "+(j+1)+"/"+annot.size()+" for \""+name+"\" is on page from another PDF - removing");
                    annot.remove(j--);
                }
            }
            // Appearances are regenerated only when a rebuild was requested, for example by copy,
            // setForm or widget changes.
            if (isRebuilding()) {
                rebuild();
                if (annot.size()>0 && annot.get(0) instanceof FirstWidgetAnnotation)
                    ((FirstWidgetAnnotation)annot.get(0)).validate(objectTable);
            }
            PDFStyle.resolve(this, style);
        }
    }
    
    final void startRebuild() { rebuilding = true; }
    
    final void endRebuild() { rebuilding = false; }
    
    final boolean isRebuilding() { return rebuilding; }
    
    /**
     * Rebuild any appearance streams associated with this element,
     * if required
     */
    public void rebuild() { endRebuild(); }
    
    protected final TextEncoding getEncoding() {
        PDFStyle style = getStyle();
        // Only when the font's base name is one of the two listed is the font's own encoding used.
        // Every other case, including no style, uses UCS.
        return (style!=null && style.getFont()!=null && (style.getFont().getBaseFont().equals("Symbol") || style.getFont().getBaseFont().equals("ZapfDingbats"))) 
                ? style.getFont().getEncoding() : TextEncoding.UCS;
    }

    boolean accept(Map.Entry e) {
        // The P entry is never accepted, whatever super.accept returns.
        return !e.getKey().equals("P") && super.accept(e);
    }
             
    /**
     * Draw the appearance stream of each annotation of this field onto its page,
     * and remove the annotations from the page and from this field.
     */
    public void flatten() {
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            PDFPage page = ((WidgetAnnotation)annots.get(i)).getPage();
            if (page!=null)
                page.getCanvas();
        }
        validate(getPDF().getObjectTable());
        for (int i=0;i<annots.size();i++) {
            WidgetAnnotation wa = (WidgetAnnotation)annots.get(i);
            PDFStream ap=null;
            if (wa.isVisible() && wa.containsKey("AP")) {
                if (wa.getDictionary("AP").getObject("N") instanceof PDFDictionary) { // an Appearance State
                    PDFName as = wa.getName("AS");
                    // When N holds appearance states, the one named by AS is used, or "Off" if AS
                    // is absent.
                    ap = wa.getDictionary("AP").getDictionary("N").getStream(as!=null?as.getValue() : "Off");
                } else {
                    ap = wa.getDictionary("AP").getStream("N");
                }
            }
            PDFPage p = wa.getPage();
            if (ap!=null && p!=null) {
                float[] r = wa.getRectangle();
                int orientation = wa.getOrientation();
                // Example: Rect [100 200 300 250] gives cw 200 and ch 50. At 90 or 270 degrees
                // these swap to 50 and 200, so the rotation matrix translates by 200.
                float cw = r[2]-r[0];
                float ch = r[3]-r[1];
                if (orientation==90 || orientation==270) {
                    float temp = cw;
                    cw = ch;
                    ch = temp;
                }
                ap.getStreamDictionary().put("Type", new PDFName("XObject"));
                ap.getStreamDictionary().put("Subtype", new PDFName("Form"));
                PDFCanvas canvas = p.getCanvas();
                // First pass is a dry run with copy false. Only if no resource name clashes are
                // the appearance resources merged into the page and the stream copied inline.
                // Otherwise it is drawn as a separate XObject.
                if (matchResources(p.getDictionary("Resources"), ap.getStreamDictionary().getDictionary("Resources"), false)) {
                    matchResources(p.getDictionary("Resources"), ap.getStreamDictionary().getDictionary("Resources"), true);
                    canvas.writeOperator("q\n");
                    canvas.writeOperator("1 0 0 1 "+PDFNumber.format(r[0])+" "+PDFNumber.format(r[1])+" cm\n");
                    if (orientation==90) {
                        canvas.writeOperator("0 1 -1 0 "+PDFNumber.format(ch)+" 0 cm\n");
                    } else if (orientation==270) {
                        canvas.writeOperator("0 -1 1 0 0 "+PDFNumber.format(cw)+" cm\n");
                    } else if (orientation==180) {
                        canvas.writeOperator("-1 0 0 -1 "+PDFNumber.format(cw)+" "+PDFNumber.format(ch)+" cm\n");
                    }
                    // Clips to the widget box so appearance content outside the rectangle is not
                    // painted onto the page.
                    canvas.writeOperator("0 0 "+PDFNumber.format(cw)+" "+PDFNumber.format(ch)+" re W n\n"); /* Avoid overdraw */
                    try {
                        InputStream in = ap.getInputStream();
                        PDFObject.copyStream(in, canvas.getContentWriter().getOutputStream());
                        in.close();
                    } catch (IOException e) {
                        throw PDFObject.wrapException(e);
                    }
                    canvas.writeOperator("\nQ\n");
                } else {
                    if (orientation==90) {
                        ap.getStreamDictionary().put("Matrix", new PDFArray(new float[] { 0, 1, -1, 0, ch, 0}));
                    } else if (orientation==270) {
                        ap.getStreamDictionary().put("Matrix", new PDFArray(new float[] { 0, -1, 1, 0, 0, cw}));
                    } else if (orientation==180) {
                        ap.getStreamDictionary().put("Matrix", new PDFArray(new float[] { -1, 0, 0, -1, cw, ch}));
                    } else {
                        ap.getStreamDictionary().remove("Matrix");
                    }
                    canvas.drawXObject(ap, r[0], r[1], r[2], r[3]);
                }
                p.getAnnotations().remove(wa);
            }
            // The widget leaves the field even when nothing was drawn. i-- keeps the index on the
            // entry that moved into this slot.
            annots.remove(i--);
        }
    }

    private boolean matchResources(final PDFDictionary resources1, final PDFDictionary resources2, boolean copy) {
        if (resources1==null || resources2==null)
            return resources2==null;
    	PDFDictionary.DictionaryIterator i = resources2.iterator();
        while (i.next()) {
            String type = i.getKey();
            // ProcSet entries are never compared or copied.
            if (type.equals("ProcSet")) {
            } else if (!resources1.containsKey(type)) {
                if (copy) {
                    // A whole category missing from the page gets a new dictionary holding the
                    // same entries, or references, rather than the appearance's own dictionary.
                    PDFDictionary dict = new PDFDictionary();
                    PDFDictionary.DictionaryIterator j = i.getValue().iterator();
                    while (j.next())
                        dict.put(j.getKey(), j.getObjectOrRef());
                    resources1.put(type, dict);
                }
            } else {
                PDFDictionary d1 = resources1.getDictionary(type);
                PDFDictionary.DictionaryIterator j = resources2.getDictionary(type).iterator();
                // A ColorSpace name bound to a different object is not treated as a clash. Any
                // other category with the same name and a different object makes the resources
                // incompatible.
                boolean allowmissing = type.equals("ColorSpace");
                while (j.next()) {
                    String key = j.getKey();
                    PDFObject o = j.getObject();
                    if (!d1.containsKey(key)) {
                        if (copy)
                            d1.put(key, o);
                    } else if (d1.getObject(key)!=o && !allowmissing) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    void updateFormValue(String s) {
        Form form = getForm();
        if (form!=null) {
            // The value is mirrored into the XFA form only when the form has one.
            XFAForm xfa = form.getXFAObject();
            if (xfa!=null)
                xfa.setFieldValue(form.getName(this), s);
        }
    }
    
    void applyValue(String value1) {
        // null on either side counts as "". A checkbox with no value counts as "0". Nothing is set
        // when the values are already equal.
        String value0 = getValue();
        if (value1==null) value1 = "";
        if (value0==null) value0 = this instanceof FormCheckbox ? "0" : "";
        if (!value1.equals(value0)) {
            if (this instanceof FormRadioButton) {
                ((FormRadioButton)this).setValue(value1);
            } else if (this instanceof FormCheckbox) {
                // "0" or "Off" clears the checkbox instead of storing that text as its value.
                if (value1.equals("0") || value1.equals("Off"))
                    ((FormCheckbox)this).setValue(null);
                else
                    ((FormCheckbox)this).setValue(value1);
            } else if (this instanceof FormText) {
                ((FormText)this).setValue(value1);
            } else if (this instanceof FormChoice) {
                ((FormChoice)this).setValue(value1);
            }
        }
    }
    
    /**
     * Add a {@link PropertyChangeListener} to receive notifications when properties change in this
     * object.
     */
    public void addPropertyChangeListener(PropertyChangeListener p) {
        // PropertyChangeSupport would register the same listener twice. This check stops it being
        // notified twice per change.
        if (!Arrays.asList(changeSupport.getPropertyChangeListeners()).contains(p))
            changeSupport.addPropertyChangeListener(p);
    }
    
    /**
     * Remove a {@link PropertyChangeListener} previously added via {@link #addPropertyChangeListener}
     */
    public void removePropertyChangeListener(PropertyChangeListener p) {
        changeSupport.removePropertyChangeListener(p);
    }
    
    void fireObjectChange(String name, Object oldval, Object newval) {
        // null-safe comparison. No event fires when old and new are equal or both null.
        if (oldval==null ? newval!=null : !oldval.equals(newval))
            changeSupport.firePropertyChange(name, oldval, newval);
    }

    void fireBooleanChange(String name, boolean oldval, boolean newval) {
        if (oldval!=newval)
            changeSupport.firePropertyChange(name, oldval, newval);
    }
    
    void fireIntChange(String name, int oldval, int newval) {
        if (oldval!=newval)
            changeSupport.firePropertyChange(name, oldval, newval);
    }

    void refreshOptions() {
        // Only PDFFormField instances are affected. Other elements are left unchanged.
        if (this instanceof PDFFormField) {
            PDFFormField pdfField = (PDFFormField)this;
            pdfField.setOptions(pdfField.getOptions());
        }
    }
}
