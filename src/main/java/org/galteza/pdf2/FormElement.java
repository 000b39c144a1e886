package org.galteza.pdf2;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The base class for a field in a {@link Form}. A field holds its value, flags and
 * actions, and has one or more {@link WidgetAnnotation}s which give its position and
 * appearance on the page.
 * @see Form
 */
public abstract class FormElement extends PDFDictionary {

    /**
     * Only used by the field's own style. When null, getStyle falls back to the form's text style.
     */
    private PDFStyle style;
    private boolean rebuilding;
    /**
     * Tied to this field as the event source. Listeners are not copied to duplicates made through
     * shallowCopy.
     */
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    FormElement(PDFDictionary dict) {
        super(dict,null);
    }
    
    FormElement() {
    }

    /**
     * Duplicate this FormElement. The copy has no "Kids" or "Parent" entries.
     */
    public FormElement duplicate() {
        // Adding a throwaway widget writes the Kids array into the dictionary and turns a leading
        // FormFieldWidget into a separate annotation. Removing it again leaves the field with its
        // real widgets as plain Kids before it is copied.
        WidgetAnnotation ann = new WidgetAnnotation();
        getAnnotations().add(ann);
        getAnnotations().remove(ann);
        FormElement f = (FormElement)shallowCopy();
        f.remove("Kids");
        f.remove("Parent");
        return f;
    }

    // Attach this field to a form, firing a "form" change event
    void attachToForm(Form form) {
        Form oldForm = getForm();
        // Attaching to the form the field already belongs to does nothing and fires no event.
        if (form!=oldForm) {
            setDocument(form.getDocument());
            putExtra("Form", form);
            // With no style of its own, the field takes the form's style, so its appearance is
            // marked for rebuild.
            if (style==null)
                suspendRebuild();
            fireChange("form",oldForm,form);
        }
    }

    /**
     * Return the form this field has been added to, or null if this field hasn't yet been
     * added to a form.
     */
    public Form getForm() {
        return (Form)getExtra("Form");
    }

    PDFObject shallowCopy() {
        FormElement f = (FormElement)super.shallowCopy();
        // Only a real copy gets its own style instance, so the copy and this field never share one
        // mutable PDFStyle. The cached Kids list is dropped so the copy builds its own from its
        // dictionary.
        if (f!=this) {
            if (style!=null) {
                f.style = new PDFStyle(style);
            }
            f.removeExtra("Kids");
            f.suspendRebuild();
        }
        return f;
    }

    /** 
     * Return a live List of the {@link WidgetAnnotation}s belonging to this field.
     * Adding or removing annotations through this list updates the field's "Kids" array.
     */
    public List getAnnotations() {
        // The list is cached in the "Kids" extra. Later calls reuse it, so edits made through one
        // returned list show in every other.
        if (hasExtra("Kids")==false) {
            if (containsKey("Kids")==true) {
                putExtra("Kids", getArray("Kids"));
            }
            else { // No Kids array: the field itself acts as its only widget
                // Without "Rect" the field has no widget of its own, and the list starts empty.
                putExtra("Kids", new PDFArray(1));
                if (containsKey("Rect")==true)
                    ((PDFArray)getExtra("Kids")).add(new FormFieldWidget(this));
            }
        }
        return new PdfArrayList(this, (PDFArray)getExtra("Kids")) {
            public Object set(int i, Object o) {
                // Ignored objects make set a no-op that returns null instead of the replaced
                // widget.
                if (rejectInvalid(o)) return null;
                PDFArray k = (PDFArray)getExtra("Kids");
                if (i==0 && k.get(0) instanceof FormFieldWidget)
                    ((FormFieldWidget)k.get(0)).cleanUp();
                WidgetAnnotation widg = (WidgetAnnotation)o;
                widg.setField(FormElement.this);
                Object previousObj = super.set(i, widg);
                if (previousObj instanceof IndirectReference)
                    previousObj = ((IndirectReference)previousObj).resolve();
                WidgetAnnotation previous = (WidgetAnnotation)previousObj;
                previous.setField((FormElement)null);
                // The replaced widget is taken off its page, but the page is kept in "OldPage" so
                // that adding it again puts it back.
                if (previous.getPage()!=null) {
                    previous.putExtra("OldPage", previous.getPage());
                    previous.getPage().getAnnotations().remove(previous);
                }
                if (widg.getPage()==null && widg.getExtra("OldPage")!=null) {
                    widg.setPage((PDFPage)widg.getExtra("OldPage"));
                    widg.putExtra("OldPage",(PDFObject)null);
                }
                afterKidsChange();
                suspendRebuild();
                return previous;
            }
            public void add(int i, Object o) {
                if (rejectInvalid(o)) return;
                PDFArray k = (PDFArray)getExtra("Kids");
                if (o instanceof FormFieldWidget)
                    throw new IllegalArgumentException("Can't re-add first widget. Email support@vendor.example for info");
                WidgetAnnotation widg = (WidgetAnnotation)o;
                // The array may so far exist only as the cached extra, so the first add stores it
                // in the dictionary.
                if (FormElement.this.get("Kids")!=k) {
                    FormElement.this.put("Kids",k);
                }
                // Once there is more than one widget, the field can no longer double as its own
                // widget, so the first one is turned into a separate annotation.
                if (k.size()>0 && k.get(0) instanceof FormFieldWidget) {
                    k.set(0, ((FormFieldWidget)k.get(0)).toAnnotation());
                }
                if (widg.getPage()==null && widg.getExtra("OldPage")!=null) {
                    widg.setPage((PDFPage)widg.getExtra("OldPage"));
                    widg.putExtra("OldPage",(PDFObject)null);
                }
                suspendRebuild();
                ((WidgetAnnotation)o).setField(FormElement.this);
                super.add(i, widg);
                afterKidsChange();
            }
            public Object remove(int i) {
                WidgetAnnotation widg = (WidgetAnnotation)get(i);
                // Same "OldPage" bookkeeping as in set, so a removed widget can be re-added to the
                // same page.
                if (widg.getPage()!=null) {
                    widg.putExtra("OldPage", widg.getPage());
                    widg.getPage().getAnnotations().remove(widg);
                }
                if (i==0 && widg instanceof FormFieldWidget)
                    ((FormFieldWidget)widg).cleanUp();
                widg.setField((FormElement)null);
                suspendRebuild();
                super.remove(i);
                afterKidsChange();
                return widg;
            }
            private boolean rejectInvalid(Object o) {
                if (o==null)
                    throw new NullPointerException("Widget cannot be null");
                if (o instanceof WidgetAnnotation==false)
                    throw new ClassCastException("Must be a WidgetAnnotation");
                // Returning true makes the caller skip the object silently rather than throw.
                if (contains(o))
                    return true;
                ((WidgetAnnotation)o).getField();
                return false;
            }
        };
    }

    /**
     * Shortcut for {@code getAnnotations().get(i)}
     */
    public WidgetAnnotation getAnnotation(int i) {
        return (WidgetAnnotation)getAnnotations().get(i);
    }
    
    /**
     * Return the value of this field as a String.
     */
    public abstract String getValue();

    /**
     * Return the description of this field (its "TU" entry), or null if none is set.
     */
    public String getDescription() {
        return containsKey("TU") ? getString("TU").decode(TextEncoding.UCS) : null;
    }

    /**
     * Set the description of this field, or remove it if the value is null.
     * @see #getDescription
     */
    public void setDescription(String val) {
        String oldVal = getDescription();
        if (val==null)
            remove("TU");
        else
            put("TU", new PDFString(val,TextEncoding.UCS));
        fireChange("description", oldVal, val);
    }

    /**
     * Set the action to run when an event occurs on this field.
     * @param event the event in question
     * @param action an instance of {@link PDFAction}, or null to remove any action
     * @throws IllegalArgumentException if the event is not valid for a field
     */
    public void setAction(Event event, PDFAction action) {
        // The event is checked before the "AA" dictionary is created, so an invalid event adds
        // nothing.
        if (!Event.isFormEvent(event))
            throw new IllegalArgumentException("Invalid event: "+event);
        PDFDictionary d = getOrCreateDictionary("AA");
        if (action==null)
            d.remove(Event.getFormActionKey(event));
        else {
            d.put(Event.getFormActionKey(event),action);
            // Setting an action needs a document. The output profile is told that actions are used
            // so profile checks can see them.
            OutputProfile outputProfile = getDocument().getBasicOutputProfile();
            outputProfile.set(OutputProfile.Feature.Actions);
            outputProfile.set(OutputProfile.Feature.AdditionalActions);
            outputProfile.set(OutputProfile.Feature.ActionsOnFields);
            action.addRequiredFeatures(outputProfile);
        }
    }

    /**
     * Return the action run when the specified event occurs on this field,
     * or null if no action is set.
     */
    public PDFAction getAction(Event event) {
        PDFDictionary d = getDictionary("AA");
        return d==null ? null : d.getAction(Event.getFormActionKey(event));
    }

    /**
     * Sets whether or not this field is read-only (ie, cannot be changed).
     */
    public void setReadOnly(boolean val) {
        boolean oldVal = getFlag(1);
        setFlag(1, val);
        fireChange("readOnly", oldVal, val);
    }

    /**
     * Returns whether or not this field is read-only -- that is, cannot be changed.
     */
    public boolean isReadOnly() {
        return getFlag(1);
    }
    
    /**
     * Sets whether or not this field is required.
     */
    public void setRequired(boolean val) {
        boolean oldVal = getFlag(2);
        setFlag(2, val);
        fireChange("required", oldVal, val);
    }

    /**
     * Returns whether or not this field is required -- that is, must be completed.
     */
    public boolean isRequired() {
        return getFlag(2);
    }

    /**
     * Sets whether or not this field is submitted when the Form is submitted.
     */
    public void setSubmitted(boolean val) {
        // Flag 3 is stored inverted: a set bit means the field is not submitted.
        boolean oldVal = !getFlag(3);
        setFlag(3, !val);
        fireChange("submitted", oldVal, val);
    }

    /**
     * Return if this field should be submitted when the form is.
     * @return whether the field should be submitted
     */
    public boolean isSubmitted() {
        return !getFlag(3);
    }
    

    // Set or clear a bit of the "Ff" flags, starting from the value inherited from the nearest ancestor
    void setFlag(int bit, boolean b) {
        PDFNumber ff = null;
        PDFDictionary d = this;
        // Ff is inheritable, so the starting value comes from the nearest ancestor that has one.
        // The result is always written to this field, which then overrides its parent. For
        // example, parent Ff=2 and setFlag(1,true) on a child with no Ff gives the child Ff=3.
        while (d!=null) {
            if ((ff=d.getNumber("Ff"))!=null)
                break;
            d = d.getDictionary("Parent");
        }
        int flags = (ff==null?0:ff.getInt());
        if (b) {
            // Shift binds looser than minus, so this is 1<<(bit-1): flags are 1-based, and
            // flag 3 is bit value 4.
            flags = flags | (1<<bit-1);
        }
        else {
            flags = flags & ~(1<<bit-1);
        }
        put("Ff",new PDFNumber(flags));
    }

    boolean getFlag(int bit) {
        PDFNumber ff = getNumber("Ff");
        if (ff==null) {
            PDFDictionary d = getDictionary("Parent");
            while (d!=null) {
                if ((ff=d.getNumber("Ff"))!=null)
                    break;
                d = d.getDictionary("Parent");
            }
            // If no ancestor has Ff, every flag reads as false.
            if (ff==null)
                ff = new PDFNumber(0);
        }
        return (ff.getInt() & (1<<(bit-1)))!=0;
    }


    /**
     * Return the style with which this field will be displayed, falling back
     * to the form's style if none is set on the field.
     */
    PDFStyle getStyle() {
        PDFStyle style = this.style;
        if (style==null && getForm()!=null)
            style = getForm().getTextStyle();
        // The font is replaced in place by the document's cached instance. This changes the
        // returned style object, even when it is the form's.
        if (getDocument()!=null && style!=null && style.getFont()!=null) {
            style.setFont(getDocument().cacheFont(style.getFont()),style.getFontSize());
        }
        return style;
    }

    /**
     * Reattach the kids to this field and reload the style from the field.
     */
    void resetStyle() {
        PDFArray kids = getArray("Kids");
        for (int i=0;kids!=null && i<kids.size();i++)
            ((WidgetAnnotation)kids.get(i)).setField(this);
        // Reading the style back from the dictionary clears the pending rebuild.
        this.style = PDFStyle.fromDictionary(this);
        resumeRebuild();
    }

    void onAttach(XRefTable xref) {
        String name = containsKey("T") ? getString("T").decode(TextEncoding.UCS) : null;
        // A field with no "T" name is treated as deleted and its dictionary is emptied.
        if (name==null) {
            PDF.reportWarning("FE3", "Document still contains reference to deleted form field");
            clear();
        }
        else {
            List ant = getAnnotations();
            List pg = getDocument().getPages();
            for (int i=0;i<ant.size();i++) {
                PDFPage pp = ((WidgetAnnotation)ant.get(i)).getPage();
                if (pp==null) {
                    PDF.reportWarning("FE1","Annotation "+(i+1)+"/"+ant.size()+" for \""+name+"\" has not been assigned to a page - removing");
                    // The index is stepped back so the widget that moves into this slot is not
                    // skipped.
                    ant.remove(i--);
                }
                else if (!pg.contains(pp) && !(pp.getName("Type").equals("Template") && pp.getPDF()==getDocument())) {
                    PDF.reportWarning("FE2","Annotation "+(i+1)+"/"+ant.size()+" for \""+name+"\" is on page from another PDF - removing");
                    ant.remove(i--);
                }
            }
            // The rebuild runs only when one is pending. After it, the first widget, if it is the
            // field itself, is attached as well.
            if (isRebuilding()) {
                rebuild();
                if (ant.size()>0 && ant.get(0) instanceof FormFieldWidget)
                    ((FormFieldWidget)ant.get(0)).onAttach(xref);
            }
            PDFStyle.applyToDictionary(this, style);
        }
    }

    final void suspendRebuild() {
        rebuilding = true;
    }

    final void resumeRebuild() {
        rebuilding = false;
    }

    final boolean isRebuilding() {
        return rebuilding;
    }

    /**
     * Rebuild the appearance of this field. Subclasses override this; the base
     * implementation only clears the pending-rebuild flag.
     */
    public synchronized void rebuild() {
        resumeRebuild();
    }

    protected final TextEncoding getEncoding() {
        PDFStyle s = getStyle();
        // Only the Symb and ZaDb fonts use the font's own encoding. Every other case, including no
        // style or no font, uses UCS.
        return s==null || s.getFont()==null || (!s.getFont().getShortName().equals("Symb") && !s.getFont().getShortName().equals("ZaDb")) ? TextEncoding.UCS : s.getFont().getTextEncoding();
    }

    /** Skip the "P" key when copying entries **/
    boolean acceptEntry(Map.Entry e) {
        if (e.getKey().equals("P"))
            return false;
        else
            return super.acceptEntry(e);
    }

    /** 
     * Flatten this field: draw the current appearance of each visible annotation
     * onto its page, then remove the annotations.
     */
    public void flatten() {
        List k = getAnnotations();
        for (int idx=0;idx<k.size();idx++) {
            PDFPage pg = ((WidgetAnnotation)k.get(idx)).getPage();
            if (pg!=null)
                pg.getCanvas();
        }
        // This drops widgets that have no page or sit on another document's page, and runs any
        // pending rebuild, so the appearances drawn below are current.
        onAttach(getDocument().getXref());
        for (int idx=0;idx<k.size();idx++) {
            WidgetAnnotation w = (WidgetAnnotation)k.get(idx);
            PDFStream s = null;
            if (w.isVisible() && w.containsKey("AP")) {
                if (w.getDictionary("AP").get("N") instanceof PDFDictionary) {
                    PDFName apstate = w.getName("AS");
                    // For a state dictionary, the current "AS" state is drawn, or "Off" when "AS"
                    // is missing.
                    s = w.getDictionary("AP").getDictionary("N").getStream(apstate!=null ? apstate.getName() : "Off");
                }
                else
                    s = w.getDictionary("AP").getStream("N");
            }
            PDFPage p = w.getPage();
            if (s!=null && p!=null) {
                float[] r = w.getRectangle();
                int rot = w.getRotation();
                float xx = r[2]-r[0];
                float yy = r[3]-r[1];
                // For 90 and 270 the rotated appearance is as wide as the rectangle is tall. For
                // example, rect [10,20,110,40] at 90 gives xx=20 and yy=100.
                if (rot==90 || rot==270) {
                    float x = xx;
                    xx = yy;
                    yy = x;
                }
                s.getDict().put("Type", new PDFName("XObject"));
                s.getDict().put("Subtype", new PDFName("Form"));
                PDFCanvas c = p.getCanvas();
                // Copy the content inline if the resources can be merged, otherwise draw as an XObject
                if (mergeResources(p.getDictionary("Resources"), s.getDict().getDictionary("Resources"), false)) {
                    mergeResources(p.getDictionary("Resources"), s.getDict().getDictionary("Resources"), true);
                    c.writeString("q\n");
                    c.writeString("1 0 0 1 "+new PDFNumber(r[0])+" "+new PDFNumber(r[1])+" cm\n");
                    if (rot==90) {
                        c.writeString("0 1 -1 0 "+new PDFNumber(yy)+" 0 cm\n");
                    }
                    else if (rot==270) {
                        c.writeString("0 -1 1 0 0 "+new PDFNumber(xx)+" cm\n");
                    }
                    else if (rot==180) {
                        c.writeString("-1 0 0 -1 "+new PDFNumber(xx)+" "+new PDFNumber(yy)+" cm\n");
                    }
                    // Clips to the appearance box, and q/Q keep the transform and clip out of the
                    // rest of the page. The newline before Q covers streams that do not end in
                    // one.
                    c.writeString("0 0 "+new PDFNumber(xx)+" "+new PDFNumber(yy)+" re W n\n");
                    try {
                        InputStream in = s.getDecodedStream();
                        PDFObject.copyStream(in, c.getContentWriter().getOutputStream());
                        in.close();
                    }
                    catch (IOException e) {
                        throw PDFObject.wrapException(e);
                    }
                    c.writeString("\nQ\n");
                }
                else {
                    if (rot==90)
                        s.getDict().put("Matrix",new PDFArray(new float[] {0f, 1f, -1f, 0f, yy, 0f}));
                    else if (rot==270)
                        s.getDict().put("Matrix",new PDFArray(new float[] {0f, -1f, 1f, 0f, 0f, xx}));
                    else if (rot==180)
                        s.getDict().put("Matrix",new PDFArray(new float[] {-1f, 0f, 0f, -1f, xx, yy}));
                    else
                        s.getDict().remove("Matrix");
                    c.drawForm(s, r[0], r[1], r[2], r[3]);
                }
                p.getAnnotations().remove(w);
            }
            // Every widget leaves the field, including those with nothing drawn. Stepping idx back
            // keeps the loop on the next one.
            k.remove(idx--);
        }
    }
    
    // Returns false if a resource name in resources2 refers to a different object in resources.
    // If force is true, missing entries are copied into resources.
    private boolean mergeResources(PDFDictionary resources, PDFDictionary resources2, boolean force) {
        if (resources==null || resources2==null)
            return resources2==null;
        for (EntryCursor i = resources2.cursor();i.next();) {
            String key = i.getKey();
            // ProcSet entries are never compared or copied.
            if (key.equals("ProcSet"))
                continue;
            if (!resources.containsKey(key)) {
                if (force) {
                    PDFDictionary k = new PDFDictionary();
                    for (EntryCursor i2 = i.getDictionary().cursor();i2.next();) {
                        k.put(i2.getKey(), i2.getObjectOrRef());
                    }
                    resources.put(key, k);
                }
            }
            else {
                PDFDictionary resResources = resources.getDictionary(key);
                for (EntryCursor i2 = resources2.getDictionary(key).cursor();i2.next();) {
                    String key2 = i2.getKey();
                    PDFObject obj = i2.getObject();
                    if (!resResources.containsKey(key2)) {
                        if (force)
                            resResources.put(key2, obj);
                    }
                    else if (resResources.get(key2)==obj || key.equals("ColorSpace"))
                        ;
                    else
                        return false;
                }
            }
        }
        return true;
    }


    void updateFormData(String val) {
        if (getForm()!=null && getForm().getXFAForm()!=null) {
            getForm().getXFAForm().setFieldValue(getForm().getName(this),val);
        }
    }

    void setValueInternal(String s) {
    	String old = getValue();
    	// Null counts as an empty value. A missing old value counts as "0" for checkboxes and ""
    	// otherwise, so setting the same value does nothing.
    	if (s==null)
    	    s = "";
        if (old==null)
            old = this instanceof FormCheckbox ? "0" : "";
    	if (!s.equals(old)) {
            if (this instanceof FormRadioButton) {
                ((FormRadioButton)this).setValue(s);
            }
            else if (this instanceof FormCheckbox) {
                // "0" and "Off" both clear the checkbox.
                if (s.equals("0") || s.equals("Off")) {
                    ((FormCheckbox)this).setValue(null);
                }
                else {
                    ((FormCheckbox)this).setValue(s);
                }
            }
            else if (this instanceof FormText) {
                ((FormText)this).setValue(s);
            }
            else if (this instanceof FormChoice) {
                ((FormChoice)this).setValue(s);
            }
        }
    }

    /**
     * Add a {@link PropertyChangeListener} to this field, which will be notified
     * when a property of this field is changed. A listener that has already been
     * added is not added again.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // PropertyChangeSupport would register the same listener twice and notify it twice, so
        // duplicates are filtered here.
        if (!Arrays.asList(changeSupport.getPropertyChangeListeners()).contains(listener))
            changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Remove a PropertyChangeListener that was added by {@link #addPropertyChangeListener}
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
       changeSupport.removePropertyChangeListener(listener);
    }

    void fireChange(String propertyName, Object oldValue, Object newValue) {
        // Unlike PropertyChangeSupport alone, this also stays silent for a null-to-null change.
        if ((oldValue==null && newValue!=null) || (oldValue!=null && !oldValue.equals(newValue)))
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    void fireChange(String propertyName, boolean oldValue, boolean newValue) {
        if (oldValue!=newValue)
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    void fireChange(String propertyName, int oldValue, int newValue) {
        if (oldValue!=newValue)
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    // Called after the list of annotations has changed
    void afterKidsChange() {}
}
