package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The interactive form of a PDF document, holding its named {@link FormElement} objects.
 * Elements are stored under their full dot-separated names, for example "rootName.subName1.subName2".
 */
public final class Form extends PDFDictionary {

    private PDFStyle textStyle;
    private PDFStyle backgroundStyle;
    private XFAForm xfaObject;

    Form(PDFDictionary dictionary) {
        super(dictionary,null);
        makeIndirect();
        initDefaults();
        // Defaults set while reading an existing form are not counted as a modification.
        setModified(false);
    }
    
    Form() {
        makeIndirect();
        initDefaults();
    }

    @SuppressWarnings("unchecked")
    private PDFDictionary getElementsDictionary() {
    	return (PDFDictionary)getInternal("Elements");
    }
    
    private void initDefaults() {
    	// Elements maps full dotted names to fields. The Fields tree is kept in step with it
    	// through the map returned by getElements().
    	setInternal("Elements", new PDFDictionary());
        PDFStyle style = new PDFStyle();
        style.setLineColor(CalibratedRGBSpace.BLACK_COLOR);
        style.setFillColor(CalibratedRGBSpace.WHITE_COLOR);
        style.setFormRadioButtonStyle('\u25CF');
        style.setFormCheckboxStyle('\u2714');
        setBackgroundStyle(style);
        style = new PDFStyle();
        style.setFont(new StandardFont(4), 0);
        style.setFillColor(CalibratedRGBSpace.BLACK_COLOR);
        setTextStyle(style);
        setInternal("Fonts", new PDFDictionary());
    }

    /**
     * Return the PDF associated with this element. If the Form hasn't been added
     * to a PDF, this may be <strong>null</strong>.
     */
    public PDF getPDF() {
        return getDocument();
    }

    StringEncoding getTextEncoding() {
        // A form with an XFA entry or stream always uses UCSALWAYS. Otherwise UCS is kept only
        // while no existing string gives the same bytes in both encodings.
        StringEncoding enc = !hasXFA() && !hasXFAStream() ? StringEncoding.UCS : StringEncoding.UCSALWAYS;
        // The loop ends as soon as one string switches the encoding to UCSALWAYS.
        for(Iterator it=getStrings().iterator();enc==StringEncoding.UCS && it.hasNext();) {
            // Switch to UCSALWAYS when both encodings give the same bytes for a string
            String s = (String)it.next();
            if (Arrays.equals(new PDFString(s, StringEncoding.UCS).toBytes(), 
                new PDFString(s, StringEncoding.UCSALWAYS).toBytes())) {
                enc = StringEncoding.UCSALWAYS;
            }
        }
        return enc;
    }

    /**
     * Return a Map containing the {@linkplain FormElement} objects in the Form.
     * The keys are the full names of the elements in a dot separated format,
     * eg. "Mr.Smith.First","Mr.Smith.Last". No guarantee is made about iteration
     * order.
     */
    @SuppressWarnings("unchecked")
	public Map getElements() {
        // The returned map is a view over the Elements dictionary. Its add and remove hooks keep
        // the Fields tree, the output profile and the widget pages in step.
        return new PdfDictionaryMap(this, getElementsDictionary()) {

        	@SuppressWarnings("unchecked")
			@Override
        	protected void preAdd(String key, PDFObject value) {
                if (key == null) 
                    throw new NullPointerException("Key cannot be null");
                if (value == null) 
                    throw new NullPointerException("Value cannot be null");
                if (!(value instanceof FormElement)) 
                    throw new ClassCastException("Value must be a FormElement, not "+value.getClass().getName());

                Form.this.getOwnerPDF().checkAllowed("Form.Add");
                String name = (String)key;
                FormElement fo = (FormElement)value;
                // Names must be dot-separated, non-empty parts: ".a", "a." and "a..b" are
                // rejected.
                if (name.charAt(0)=='.' || name.charAt(name.length()-1)=='.' || name.indexOf("..")>=0) {
                    throw new IllegalArgumentException("Invalid name: \""+name+"\"");
                }
                // No element may already exist under the name or any of its parent names
                StringBuffer names = new StringBuffer();
                // For "a.b.c" this checks "a", "a.b" and "a.b.c" in turn, so a name cannot sit
                // beneath an existing element or replace one.
                for(StringTokenizer st=new StringTokenizer(name, "."); st.hasMoreTokens();) {
                    names.append(st.nextToken());
                    if (dictionary.has(names.toString())) 
                        throw new IllegalArgumentException("Form already contains element \""+names+"\"");
                    names.append(".");
                }
                // A pending signature is one whose state is 1, as found by getPendingSignature.
                if (fo instanceof FormSignature && Form.this.getPendingSignature() != null) 
                    throw new IllegalStateException("Only one pending digital signature may be added at a time");
            }
            
            @Override
			protected void postAdd(String name, PDFObject value) {
                FormElement fo = (FormElement)value;
                Form form = Form.this;
                fo.makeIndirect();
                fo.setForm(form);
                form.getDocument().getBasicOutputProfile().set(OutputProfile.Feature.Form);
                StringEncoding enc = Form.this.getTextEncoding();
                
                // Find or create the parent fields for each part of the name
                PDFDictionary parent = form;
                // For "a.b.c", "a" goes in the form's Fields array, and "b" and "c" go in the Kids
                // of the node before them. Existing intermediate nodes are matched by their
                // decoded T value, and missing ones are created.
                for(StringTokenizer st=new StringTokenizer(name, "."); st.hasMoreTokens();) {
                    String f = st.nextToken();
                    PDFArray kids = parent.getOrCreateArray(parent == form ? "Fields" : "Kids", 1);
                    if (st.hasMoreTokens()) {
                        boolean found = false;
                        for(int i=0;!found && i<kids.size();i++) {
                            PDFDictionary kid = kids.getDictionary(i);
                            if (kid.has("T") && kid.getString("T").decode(StringEncoding.UCS).equals(f)) {
                                parent = kid;
                                found = true;
                            }
                        }
                        if (!found) {
                            PDFDictionary grandparent = parent;
                            parent = new PDFDictionary();
                            parent.makeIndirect();
                            PDFString t = new PDFString(f, enc);
                            t.setAlwaysUnicode(enc == StringEncoding.UCSALWAYS);
                            parent.put("T", t);
                            // Top-level fields carry no Parent, the same rule fixFieldTree
                            // enforces when a form is read.
                            if (grandparent != form) { 
                                parent.put("Parent", grandparent);
                            }
                            kids.add(parent);
                        }
                    }
                    else {
                        kids.add(fo);
                        PDFString t = new PDFString(f, enc);
                        t.setAlwaysUnicode(enc == StringEncoding.UCSALWAYS);
                        fo.put("T", t);
                        if (parent != form) { 
                            fo.put("Parent", parent);
                        }
                    }
                }
                // Widgets detached by postRemove keep their page in an internal "Page" entry,
                // which is put back here when the element is added again.
                List kids = fo.getAnnotations();
                for(int i=0;i<kids.size();i++) {
                    WidgetAnnotation wo = (WidgetAnnotation)kids.get(i);
                    PDFPage page = wo.getPage();
                    PDFPage storedPage = (PDFPage)wo.getInternal("Page");
                    if (page==null && storedPage != null) {
                        wo.setPage(storedPage);
                    }
                }
            }

            @Override
            protected void preRemove(Map.Entry entry) {
                Form.this.getOwnerPDF().checkAllowed("Form.Delete");
            }

            @Override
            protected void postRemove(Map.Entry entry) {
                String name = (String)entry.getKey();
                FormElement value = (FormElement)entry.getValue();
                Form form = (Form)owner;
                List kids = value.getAnnotations();

                // Remember the page of each widget so it can be restored if the element is added again
                for(int i=0;i<kids.size();i++) {
                    WidgetAnnotation wo = (WidgetAnnotation)kids.get(i);
                    PDFPage page = wo.getPage();
                    if (page != null) {
                        wo.setPage(null);
                        wo.setInternal("Page", page);
                    }
                }                
                // Removing an unsigned signature clears DigitallySigned only when no other
                // unsigned signature is left.
                if (value instanceof FormSignature && ((FormSignature)value).getState() == 0 && !Form.this.hasUnsignedSignature()) { 
                    owner.getOwnerPDF().getBasicOutputProfile().clear(OutputProfile.Feature.DigitallySigned);
                }
                // size() is the map after the removal; once it is empty the whole Fields array is
                // dropped instead of walking the tree.
                if (size() != 0) {
                    // The walk is repeated until no node matches the path, so every node in the
                    // tree carrying this full name is removed, not just the first.
                    for(;;) {
                        boolean found = false;
                        // The stack holds, for each level walked, the dictionary searched and then
                        // the index of the matching kid in it. For "a.b.c" it reads form, i(a), a,
                        // i(b), b, i(c) before the leaf is removed, so an emptied Kids array can
                        // be removed from its own parent in turn.
                        Stack<Object> stack = new Stack<Object>();
                        PDFDictionary node = form;
                        for(StringTokenizer st=new StringTokenizer(name, "."); st.hasMoreTokens();) {
                            String token = st.nextToken();
                            
                            PDFArray t = ((PDFArray)node.getArray(node == form ? "Fields" : "Kids"));
                            stack.push(node);
                            boolean matched = false;
                            for(int i=0;i<t.size();i++) { 
                                node = t.getDictionary(i);
                                if (node.has("T") && node.getString("T").decode(StringEncoding.UCS).equals(token)) {
                                    matched = true;
                                    stack.push(new Integer(i));
                                    if (!st.hasMoreTokens()) {
                                        found = true;
                                        t.remove(i);
                                        stack.pop();
                                        // These two pops discard the leaf's index and the
                                        // dictionary holding it, so the top of the stack is now
                                        // that dictionary's index within its own parent.
                                        stack.pop();
                                        // If we just made a Kids array empty then remove it from the tree.
                                        while(t.size() == 0 && stack.size() > 0) {
                                            i = (Integer)stack.pop();
                                            node = (PDFDictionary)stack.pop();
                                            t = (PDFArray)node.getArray(node == form ? "Fields" : "Kids"); 
                                            t.remove(i);
                                        }
                                    }
                                    break;
                                }
                            }
                            if (!matched) {
                                break;
                            }
                        }
                        // T and Parent are cleared so the element is detached from the tree and
                        // can be added again under another name, as renameElement does.
                        value.remove("T");
                        value.remove("Parent");
                        if (!found) {
                            break;
                        }
                    }
                }
                else {
                    form.getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.Form);
                    form.remove("Fields");
                }
            }
        };
    }
    
    /**
     * Add the named element to the form. 
     * @param name the rooted name of the fields, eg "rootName.subName1.subName2"
     * @throws IllegalArgumentException if the Form already contains <i>name</i> somewhere in it's
     *           naming hierarchy
     * @throws IllegalStateException if <i>formElement</i> is a {@linkplain FormSignature} and a
     *           pending signature exists in the object
     */ 
    public void addElement(String name, FormElement formElement) {
        getElements().put(name, formElement);
    }

    /**
     * Return the named element, or <strong>null</strong> if none exists.
     * If more than one element appears in the Form with the same description,
     * return <strong>null</strong>.
     */
    public FormElement getElement(String name) {
        if (name == null) 
            return null;

        Map elements = getElements();
        FormElement ret = (FormElement)elements.get(name);
        // Otherwise look for a single element whose description matches the name.
        // return null if 0 or >1 match.
        if (ret == null) {
            boolean multi = false;
            // When no element has this full name, fall back to matching the description, returning
            // null when none or several match.
            for(Iterator it=elements.values().iterator();it.hasNext();) {
                FormElement fe = (FormElement)it.next();
                if (name.equals(fe.getDescription())) {
                    if (ret != null) {
                        multi = true;
                    }
                    ret = fe;
                }
            }
            if (multi) { 
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Remove the FormElement with the specified name.
     * @param name the rooted name of the field, eg "rootName.subName1.subName2"
     */
    public FormElement removeElement(String name) {
        return (FormElement)getElements().remove(name);
    }

    /**
     * Change the name of the specified Form element.
     * @param oldName the old name of the field, eg "rootName.subName1.subName2"
     * @param newName the new name of the field
     */
    public void renameElement(String oldName, String newName) {
        // A rename may remove and re-add the element, so both permissions are checked.
        getDocument().checkAllowed("Form.Add");
        getDocument().checkAllowed("Form.Delete");
        int oldix = oldName.lastIndexOf(".");
        int newix = newName.lastIndexOf(".");
        // The parent part is the text before the last dot. "a.b" to "a.c" keeps the node in place
        // and changes only its T; "a.b" to "c.b", or "b" to "a.b", goes through remove and put,
        // which rebuilds the tree path.
        if ((oldix < 0 && newix < 0) || (oldix>0 && newix>0 && oldName.substring(0, oldix).equals(newName.substring(0, newix)))) {
            // Same parent, so only the last part of the name changes
            StringEncoding enc = getTextEncoding();
            getElement(oldName).set("T", new PDFString(newName.substring(newix+1), enc));
            getElementsDictionary().renameKey(oldName, newName);
        }
        else {
            Map c = getElements();
            c.put(newName, c.remove(oldName));
        }
    }

    /**
     * Rename all the Form elements by adding a fixed prefix and suffix to all names. If prefix ends in a dot (".")
     * and suffix is empty (""), insert the elements into a Group with that name. For example, renameAllElements("foo.", null)
     * will make A and B available as foo.A and foo.B, respectively.
     *
     * @param prefix the prefix to add to all names, or <strong>null</strong>
     * @param suffix the suffix to add to all names, or <strong>null</strong>
     */
    @SuppressWarnings("unchecked")
	public void renameAllElements(String prefix, String suffix) {
        if (prefix == null) { prefix = ""; } 
        if (suffix == null) { suffix = ""; }
        
        // For prefix "x.y." a chain of new group nodes x and y is built. The existing top-level
        // fields become the Kids of y, and the Fields array then holds only x.
        if (prefix.endsWith(".") && suffix.equals("")) {
            PDFDictionary root = null, leaf = null;
            StringEncoding enc = getTextEncoding();
            for(StringTokenizer st=new StringTokenizer(prefix, "."); st.hasMoreTokens();) {
                PDFDictionary parent = leaf;
                leaf = new PDFDictionary();
                leaf.makeIndirect();
                leaf.set("T", new PDFString(st.nextToken(), enc));
                
                if (root == null) {
                    root = leaf;
                }
                else {
                    leaf.put("Parent", parent);
                    PDFArray kids = (PDFArray)parent.getOrCreateArray("Kids", 1);
                    kids.add(leaf);
                }
            }
            // The old Fields array becomes the Kids of the deepest group, so each former top-level
            // field now needs that group as its Parent.
            leaf.put("Kids", getArray("Fields"));
            for(int i=0;i<((PDFArray)leaf.getArray("Kids")).size();i++) {
                PDFDictionary kid = (PDFDictionary)((PDFArray)leaf.getArray("Kids")).getDictionary(i);
                kid.put("Parent", leaf);
            }
            put("Fields", new PDFArray(1));
            ((PDFArray)getArray("Fields")).add(root);
            
            // Have to modify Map keys
            
            PDFDictionary t = new PDFDictionary();
            PDFDictionary elements = getElementsDictionary();

            // New keys are built in a separate dictionary and copied back, so no key is changed
            // while the Elements dictionary is being iterated. "a" becomes "x.y.a".
            for(EntryCursor it=elements.cursor();it.next();) {
                t.put(prefix + it.getKey(), it.getObject());
            }
            elements.clear();
            for(EntryCursor it=t.cursor();it.next();) {
                elements.put(it.getKey(), it.getObject());
            }
        }
        else {
            // The key set is copied because renameElement changes the map while it is being
            // iterated.
            Set<String> c = new HashSet<String>(getElements().keySet());
            for(Iterator<String> it=c.iterator();it.hasNext();) {
                String key = it.next();
                renameElement(key, prefix + key + suffix);
            }
        }
    }
    
    /**
     * Remove all elements in the Form
     */
    public void clear() {
        getElements().clear();
        getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.Form);
        getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.DigitallySigned);
    }
    
    /**
     * Return the full name of the specified element (for example, "rootName.subName1.subName2"),
     * or <strong>null</strong> if it is not part of this form.
     */
    public String getName(FormElement element) {
        for(Iterator<Map.Entry> it=getElements().entrySet().iterator();it.hasNext();) {
            Map.Entry entry = it.next();
            if (entry.getValue() == element) {
                return (String)entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * Set the style used for the background appearance of fields in the form.
     * @param style the new PDFStyle
     * @throws IllegalArgumentException if the fill color is set and is not a plain color
     */
    public void setBackgroundStyle(PDFStyle style) {
        if (style != null && style.getFillColor() != null && !PDFStyle.isPlainColor(style.getFillColor())) { 
            throw new IllegalArgumentException("Background Style fill must be a plain color");
        }
        backgroundStyle = style;
    }
    
    /**
     * Set the style used for text in the fields of the form.
     * The specified style is copied before it is applied, and its font
     * may be replaced with an equivalent font already used in the PDF.
     * @param style the new PDFStyle
     * @throws IllegalArgumentException if style.getFillColor() is unspecified 
     *          or not a plain color, or style.getFont() is unspecified.
     */
    public void setTextStyle(PDFStyle style) {
        if (style == null) {
            textStyle = null;
        }
        else {
            if (style.getFillColor() == null || !PDFStyle.isPlainColor(style.getFillColor())) {
                throw new IllegalArgumentException("Text Style fill must be a plain color");
            }
            PDFFont font = style.getFont();
            if (font == null) {
                throw new IllegalArgumentException("Font must be specified");
            }
            PDF pdf = getDocument();
            synchronized(this) {
                // The style is copied, so later changes to the caller's object do not affect the
                // form. The font may be swapped for an equivalent one the PDF already holds.
                textStyle = new PDFStyle(style);
                if (pdf != null) {
                    PDFFont font2 = pdf.getEquivalentFont(font);
                    if (!font.equals(font2)) {
                        textStyle.setFont(font2, textStyle.getFontSize());
                    }
                }
            }
        }
    }
    
    /**
     * Get the style used for the background appearance of fields in the form.
     */
    PDFStyle getBackgroundStyle() {
        return backgroundStyle;
    }

    /**
     * Get the style used for text fields.
     * @see Form#setTextStyle
     */
    PDFStyle getTextStyle2() {
        return textStyle;
    }

    @Override
    PDFObject copy() {
        Form form = (Form)super.copy();
        // Need to be careful copying PDFStyles
        if (form != this) {
            if (textStyle != null) {
                // The copy gets its own text style instead of sharing this one.
                form.textStyle = new PDFStyle(textStyle);
            }
        }
        return form;
    }

    /**
     * Add the fonts used by the form elements and their annotations to the
     * fonts of the DR dictionary.
     */
    void addFontResources() {
        PDFDictionary fonts = null;
        for(Iterator<FormElement> it=getElements().values().iterator();it.hasNext();) {
        	// DR and its Font dictionary are created only when there is at least one element.
        	// Fonts are keyed by PostScript name.
        	fonts = getOrCreateDictionary("DR").getOrCreateDictionary("Font");
            FormElement fo = it.next();
            PDFStyle style = fo.getStyle();
            PDFFont font = style == null ? null : style.getFont();
            if (font != null) {
                getDocument().getObjectStore().update(fonts.set(font.getPostScriptName(), font), font);
            }
            List kids = fo.getAnnotations();
            for(int i=0;i<kids.size();i++) {
                font = fo.getAnnotation(i).getTextStyle().getFont();
                if (font != null) {
                    getDocument().getObjectStore().update(fonts.set(font.getPostScriptName(), font), font);
                }
            }
            PDFDictionary t = fo.getDictionary("DR");
            // A DR belonging to the element, other than the form's own, loses its Fonts entry.
            if (t != null && t != getDictionary("DR")) {
                t.remove("Fonts");
            }
        }
    }

    /**
     * Update the form dictionary before the PDF is written: the default style,
     * signature flags, calculation order and XFA datasets.
     */
    void prepareForOutput(PdfWriter w) {
        Map elements = getElements();
        // An empty form without XFA has its form-level entries removed instead of written.
        if (elements.size() == 0 && !hasXFA()) { 
            remove("Fields");
            remove("SigFlags");
            remove("DA");
            remove("DR");
        }
        else {
            PDFStyle.writeTo(this, textStyle);
            if (!has("DR")) { 
                put("DR", new PDFDictionary());
            }
            PDFArray coElements = new PDFArray(4);
            for(Iterator it=elements.values().iterator();it.hasNext();) {
                FormElement element = (FormElement)it.next();
                if (element instanceof FormSignature) {
                    int state = ((FormSignature)element).getState();
                    // SigFlags 1 sets SignaturesExist, and 3 also sets AppendOnly. A value of 3 is
                    // never lowered to 1, because the first branch applies only when SigFlags is
                    // absent or 0. State 1 is the pending signature.
                    if (state == 2 && (!has("SigFlags") || getNumber("SigFlags").intValue()==0)) {
                        put("SigFlags", PDFNumber.valueOf(1));
                    }
                    else if (state == 1 && (!has("SigFlags") || getNumber("SigFlags").intValue()!=3)) {
                        put("SigFlags", PDFNumber.valueOf(3));
                    }
                }
                // Elements with an OTHERCHANGE action are listed in the CO array, which gives the
                // calculation order. Their order follows map iteration.
                if (element.getAction(Event.OTHERCHANGE) != null) {
                    coElements.add(element);
                }
            }
            if (coElements.size() > 0) {
                put("CO", coElements);
            }
            else {
                remove("CO");
            }
        }
        if (xfaObject != null) {
            PDFArray xfa = (PDFArray)getArray("XFA");
            // The XFA array alternates packet names and streams, so the datasets stream is at the
            // index after its name.
            for(int i=0;i<xfa.size();i+=2) {
                if (xfa.getString(i).decode(StringEncoding.PDF_2).equals("datasets")) {
                    xfa.set(i+1, xfaObject.getDatasets());
                }
            }
        }
    }

    FormSignature getPendingSignature() {
        for(Iterator<FormElement> it=getElements().values().iterator();it.hasNext();) {
            FormElement fe = it.next();
            if (fe instanceof FormSignature) {
                FormSignature sig = (FormSignature)fe;
                if (sig.getState() == 1) {
                    return sig;
                }
            }
        }
        return null;
    }

    boolean hasUnsignedSignature() {
        for(Iterator<FormElement> it=getElements().values().iterator();it.hasNext();) {
            FormElement fe = it.next();
            if (fe instanceof FormSignature) {
                FormSignature sig = (FormSignature)fe;
                if (sig.getState() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Flatten this Form. Any XFA form is removed, and every element
     * is flattened and removed from the Form.
     */
    public void flatten() {
        // Fonts are added to DR before XFA is removed and form fonts are replaced. Each element is
        // then flattened and removed through the iterator, one at a time.
        synchronized(getPDF()) {
            if (!has("DR")) {
            	addFontResources();
            }
            removeXFA();
            embedFormFonts();
            for(Iterator<FormElement> it=getElements().values().iterator();it.hasNext();) {
                FormElement el = it.next();
                el.flatten();
                it.remove();
            }
            getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.Form);
            getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.DigitallySigned);
        }
    }

    /**
     * True if the Form contains an XFA form
     */
    boolean hasXFA() {
        return has("XFA");
    }

    private boolean hasXFAStream() {
        return hasStream("XFA");
    }

    /**
     * Get the XFAForm object backing this Form. If it can't be created
     * a warning is logged and null is returned
     */
    synchronized XFAForm getXFAObject() {
        // Nothing is cached when creation fails, so it is attempted again on each call.
        if (xfaObject == null && hasXFA()) {
            if (PDF.domParserAvailable) {
                try {
                    xfaObject = new XFAForm(this);
                }
                catch(Exception e) {
                    PDF.logger.warning("F5", "Unable to create XFA form object", e);
                }
            }
            else {
                PDF.logger.warning("F5","Missing DOM parser - required to correctly set field values in XFA forms");
            }
        }
        return xfaObject;
    }

    /**
     * Removes the XFA form from this Form.
     */
    public void removeXFA() {
        if (hasXFA()) {
            // The XFA entry is taken out of the dictionary and kept as an internal value under the
            // same key. The cached XFAForm is dropped.
            setInternal("XFA", remove("XFA"));
            xfaObject = null;
        }
    }

    /**
     * Get an element of an XFA form as an InputStream, for example
     * <code>getXFAElement("template")</code>. Pass null to get the whole form.
     *
     * @param element the element to get, or <strong>null</strong> to
     *      get the whole form
     * @return an InputStream for that element, or null if there is none
     */
    public InputStream getXFAElement(String element) {
        InputStream in = null;
        PDFArray xfa = getArray("XFA");
        if (xfa != null) {
            if (element == null) {
                Vector v = new Vector(xfa.size()/2);
                // Streams sit at the odd indices. With no element named, all packets are joined in
                // array order.
                for(int i=1;i<xfa.size();i+=2) {
                    v.add(xfa.getStream(i).getDecodedStream());
                }
                in = new SequenceInputStream(v.elements());
            }
            else {
                for(int i=0;in==null && i<xfa.size();i+=2) {
                    PDFString pkt = (PDFString)xfa.getString(i);
                    if (pkt.decode(StringEncoding.PDF_2).equals(element)) {
                        in = xfa.getStream(i+1).getDecodedStream();
                        // For a packet other than the first or last, prepend the
                        // "<?...>" declaration that starts the first packet, if any
                        if (i!=0 && i!=xfa.size()-2) {
                            if (xfa.size()>1) {
                                try {
                                    InputStream prefix = xfa.getStream(1).getDecodedStream();
                                    // The declaration is copied up to and including the first '>',
                                    // followed by a newline. If the stream ends before a '>',
                                    // nothing is prepended. A first packet starting "<?xml
                                    // version="1.0"?>" puts that text and a newline ahead of the
                                    // requested packet.
                                    if (prefix!=null && prefix.read()=='<' && prefix.read()=='?') {
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        baos.write('<');
                                        baos.write('?');
                                        int b;
                                        while((b=prefix.read())!='>' && b>=0)
                                            baos.write(b);
                                        if (b=='>') {
                                            baos.write(b);
                                            baos.write('\n');
                                            in = new SequenceInputStream(new ByteArrayInputStream(baos.toByteArray()), in);
                                        }
                                    }
                                    if (prefix!=null) {
                                        prefix.close();
                                    }
                                }
                                catch(IOException e) {
                                    throw wrap(e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return in;
    }

    /**
     * Set the <i>datasets</i> XFA packet as a String.
     * This method is provided as a close analog of <i>getXFAElement("datasets")</i>.
     *
     * @throws IllegalStateException if the Form doesn't contain an XFA form
     */
    public void setXFADatasets(String datasets) throws SAXException {
        if (hasXFA()) {
            try {
                getXFAObject().setDatasets(new InputSource(new StringReader(datasets)));
            }
            catch(Exception e) {
                throw wrap(e);
            }
        }
        else {
            throw new IllegalStateException("Document does not contain an XFA form");
        }
    }

    /**
     * Set an XFA packet as a String. Setting the "datasets" packet is the same as
     * calling {@link #setXFADatasets}. Otherwise the data is written using the encoding
     * declared in the first XFA packet, or UTF-8 if none is declared.
     *
     * @throws IllegalStateException if the document doesn't contain an XFA form
     * @throws IllegalArgumentException if <i>element</i> does not exist as an XFA packet in the form,
     *      or the encoding is not supported
     */
    public void setXFAElement(String element, String data) throws SAXException {
        if (hasXFA()) {
            if (element.equals("datasets")) {
                setXFADatasets(data);
            }
            else {
                // Any XML declaration on the new data is dropped; the encoding is taken from the
                // first packet instead.
                if (data.startsWith("<?xml")) {
                    data = data.substring(data.indexOf("?>")+2).trim();
                }
                
                PDFArray xfa = getArray("XFA");
                boolean done = false;
                // The loop does not stop at a match, so every packet with this name is replaced.
                for(int i=0;i<xfa.size();i+=2) {
                    PDFString pkt = (PDFString)xfa.getString(i);
                    if (pkt.decode(StringEncoding.PDF_2).equals(element)) {
                        PDFStream s = new PDFStream();
                        String encoding = "UTF-8";
                        try {
                            // ISO-8859-1 maps each byte to one char, so the declaration can be
                            // read whatever the packet's real encoding is.
                            Reader rdr = new InputStreamReader(xfa.getStream(1).getDecodedStream(), "ISO-8859-1");
                            StringWriter sw = new StringWriter();
                            int b;
                            while((b=rdr.read())>=0) {
                                sw.write(b);
                            }
                            sw.close();
                            rdr.close();
                            String xml = sw.toString();
                            if (xml.indexOf("encoding='")>=0 || xml.indexOf("encoding=\"")>=0) {
                                // For encoding="UTF-16", the char 9 past the start of "encoding="
                                // is the quote, and the value runs from the next char up to the
                                // matching quote. Only the first occurrence in the packet is used.
                                char quote = xml.charAt(xml.indexOf("encoding=")+9);
                                xml = xml.substring(xml.indexOf("encoding=")+10);
                                encoding = xml.substring(0, xml.indexOf(quote));
                            }
                        }
                        catch(Exception e) { throw wrap(e); }

                        try {
                            PDFStreamWriter out = new PDFStreamWriter(s);
                            Writer w = new OutputStreamWriter(out.getOutputStream(), encoding);
                            w.write(data);
                            w.close();
                            out.finish();
                        }
                        catch(UnsupportedEncodingException e) {
                            throw new IllegalArgumentException("Unsupported encoding \""+encoding+"\" for XFA");
                        }
                        catch(CharConversionException e) {
                            throw wrap("Unable to convert data to \""+encoding+"\"", e);
                        }
                        catch(IOException e) { 
                            throw wrap(e);
                        }
                        xfa.set(i+1, s);
                        done = true;
                    }
                }
                if (!done) {
                    throw new IllegalArgumentException("No XFA packet \""+element+"\"");
                }
            }
        }
        else {
            throw new IllegalStateException("Document does not contain an XFA form");
        }
    }

    /**
     * Fix up the field tree after the form has been read, and fill the
     * "Elements" map from it.
     */
    void fixFieldTree() {
        PDFArray fields = (PDFArray)getArray("Fields");

        // Entries of the Fields array are top-level fields and must not have a Parent
        for(int i=0;fields!=null && i<fields.size();i++) {
            if (fields.get(i) instanceof PDFDictionary) {
                PDFDictionary obj = fields.getDictionary(i);
                if (obj.has("Parent")) {
                    PDF.logger.warning("F4", "Fields array pointing at orphan field "+getDocument().getObjectStore().describe(obj));
                    // A top-level entry of Fields must not have a Parent. One that does is
                    // replaced by null, with a warning.
                    fields.set(i, PDFObject.NULL);
                }
            }
        }
        // Walk the tree collecting all named elements
        collectFields(getElementsDictionary(), (PDFArray)getArray("Fields"), "", 0, null);
        
        // The style read from the form replaces the default text style only when one can be read.
        PDFStyle style = PDFStyle.readFrom(this);
        if (style != null) {
            textStyle = style;
        }
    }
    
    private void collectFields(PDFDictionary dict, PDFArray kids, String treePrefix, int treeDepth, PDFDictionary parent) {
        for(int i=0;kids!=null && i<kids.size();i++) {
            if (kids.get(i) instanceof PDFDictionary) {
                PDFDictionary obj = kids.getDictionary(i);
                // Parent is rewritten to match where the node was actually found, and top-level
                // nodes lose it.
                if ((PDFDictionary)obj.getDictionary("Parent") != parent) {
                    if (parent == null) {
                        obj.remove("Parent");
                    }
                    else {
                        obj.put("Parent", parent);
                    }
                }
                String treeName = treePrefix;
                if (obj.has("T")) {
                    // Names are built with a leading dot: T values "a" then "b" give ".a.b", which
                    // is stored as "a.b". A length under 2 ("" or ".") means the path gave no
                    // name.
                    treeName += "." + obj.getString("T").decode(StringEncoding.UCS);
                }
                // The Kids of a FormElement are not walked further here; only nodes that are
                // neither field nor widget are descended into.
                if (obj instanceof FormElement) {
                    if (treeName.length() < 2) {
                        PDF.logger.warning("F1", "Field has no name - removing");
                        kids.set(i, PDFObject.NULL);
                    }
                    else {
                        dict.put(treeName.substring(1), obj);
                        ((FormElement)obj).setForm(this);
                        ((FormElement)obj).attach();
                        List w = ((FormElement)obj).getAnnotations(); 
                        for(int j=0;j<w.size();j++) {
                            if (w.get(j) instanceof WidgetAnnotation) {
                                ((WidgetAnnotation)w.get(j)).loadStyles();
                            }
                        }
                    }
                }
                else if (obj instanceof WidgetAnnotation) {
                    // A widget met in the tree stands for its parent field, which is stored under
                    // the widget's path name.
                    if (obj.getDictionary("Parent") instanceof FormElement) {
                        if (treeName.length() < 2) {
                            PDF.logger.warning("F2", "Widget has no name - removing");
                            kids.set(i, PDFObject.NULL);
                        }
                        else {
                            dict.put(treeName.substring(1), obj.getDictionary("Parent"));
                        }
                    }
                    else {
                        PDF.logger.warning("F3", "Hit Widget without a Form parent: widg="+obj+" name="+treeName);
                    }
                    ((WidgetAnnotation)obj).loadStyles();
                }
                else if (obj.has("Kids")) {
                    collectFields(dict, (PDFArray)obj.getArray("Kids"), treeName,treeDepth+2, obj);
                }
            }
        }
    }

    /**
     * For text and choice fields, replace each embedded TrueType font that is not
     * also used by the pages with a new copy of the font, and set other OpenType
     * fonts to be subset.
     */
    void embedFormFonts() {
        Map<PDFFont, PDFFont> oldToNew = new HashMap<PDFFont, PDFFont>();
        for(Iterator<FormElement> it=getElements().values().iterator();it.hasNext();) {
            FormElement fo = it.next();
            if (fo instanceof FormText || fo instanceof FormChoice) { 
                List kids = fo.getAnnotations();
                for(int j=0;j<kids.size();j++) {
                    PDFFont font = ((WidgetAnnotation)kids.get(j)).getTextStyle().getFont();
                    if (font == null) {
                        continue;
                    }
                    // TrueType data is found either directly in FontDescriptor or, for a CID font,
                    // in the first descendant font. Such fonts are marked as candidates with a
                    // null value until a copy is loaded.
                    if (font instanceof CIDFont && font.has("DescendantFonts") && font.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor").has("FontFile2")
                        || font.has("FontDescriptor") && font.getDictionary("FontDescriptor").has("FontFile2")) {
                        oldToNew.put(font, null);
                    }
                    else if (font instanceof OpenTypeFont && !((OpenTypeFont)font).isSubset()) {
                        ((OpenTypeFont)font).setSubset(true);
                        fo.startRebuild();
                    }
                }
            }
        }

        // Fonts also used by the pages or their XObjects are left alone. If no
        // font is left to replace, the rest of the PDF need not be traversed
        Stack pending = new Stack();
        Set seen = new HashSet();
        pending.addAll(getDocument().getPages());
        // Pages and the XObjects reachable from their resources are walked depth first, and seen
        // stops an XObject being queued again once visited. Any candidate font found in these
        // resources is kept as it is. The walk ends early once no candidate is left.
        while(!pending.isEmpty() && !oldToNew.isEmpty()) {
            PDFObject current = (PDFObject)pending.pop();
            seen.add(current);
            PDFDictionary resources = (current instanceof PDFDictionary ? (PDFDictionary)current : ((PDFStream)current).getDictionary()).getDictionary("Resources");
            PDFDictionary fonts = resources == null ? null : resources.getDictionary("Font");
            if (fonts != null) {
                for(EntryCursor fiter=fonts.cursor();fiter.next();) {
                    oldToNew.remove(fiter.getObject());
                }
            }
            if (!oldToNew.isEmpty()) {
                PDFDictionary xobjects = resources == null ? null : resources.getDictionary("XObject");
                if (xobjects != null) {
                    for(EntryCursor xiter=xobjects.cursor();xiter.next();) {
                        PDFObject obj = xiter.getObject();
                        if (!seen.contains(obj)) {
                            pending.add(obj);
                        }
                    }
                }
            }
        }
        if (!oldToNew.isEmpty()) {
            // Load a new copy of each font; fonts that fail to load stay mapped to null
            for(Iterator<Map.Entry<PDFFont, PDFFont>> it=oldToNew.entrySet().iterator();it.hasNext();) {
                Map.Entry<PDFFont, PDFFont> entry = it.next();
                PDFFont font1 = (PDFFont)entry.getKey();
                PDFStream s = font1.has("DescendantFonts") ? font1.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor").getStream("FontFile2")
                                                : font1.getDictionary("FontDescriptor").getStream("FontFile2");
                InputStream in = null;
                try {
                    in = s.getDecodedStream();
                    // The second argument is 2 for a font with DescendantFonts and 1 otherwise.
                    // The copy is marked FormClone. If loading fails, the entry stays null and
                    // that font is left in place everywhere.
                    PDFFont font2 = new OpenTypeFont(in, font1.has("DescendantFonts") ? 2 : 1);
                    font2.setInternal("FormClone", PDFBoolean.TRUE);
                    entry.setValue(font2);
                }
                catch(Exception e) {
                }
                finally {
                    if (in!=null) try { in.close(); } catch(Exception e) {}
                }
            }
            // replace all their DR entries
            PDFDictionary fonts = has("DR") ? (PDFDictionary)getDictionary("DR").getDictionary("Font") : null;
            if (fonts != null) {
                for(EntryCursor fiter=fonts.cursor();fiter.next();) {
                    PDFObject newValue = (PDFObject)oldToNew.get(fiter.getObject());
                    if (newValue != null) {
                        fiter.setObject(newValue);
                    }
                }
            }
            // replace all their Form Field and Annotation values
            for(Iterator<FormElement> it=getElements().values().iterator();it.hasNext();) {
                FormElement fo = it.next();
                List kids = fo.getAnnotations();
                for(int j=0;j<kids.size();j++) {
                    WidgetAnnotation w = (WidgetAnnotation)kids.get(j);
                    PDFStyle style = w.getTextStyle();
                    PDFFont oldStyleFont = style == null ? null : style.getFont();
                    if (oldStyleFont != null) {
                        PDFFont newStyleFont = (PDFFont)oldToNew.get(oldStyleFont);
                        if (newStyleFont != null) {
                            style.setFont(newStyleFont, style.getFontSize());
                            fo.startRebuild();
                        }
                    }                        
                    if (!w.has("AP")) {
                        continue;
                    }
                    PDFStream ap;
                    // N is either a single appearance stream or a dictionary of streams by state.
                    // The state in AS is used, or "Off" when AS is absent.
                    if (w.getDictionary("AP").get("N") instanceof PDFDictionary) {
                        PDFName as = w.getPdfName("AS");
                        ap = w.getDictionary("AP").getDictionary("N").getStream((as==null ? "Off" : as.getName()));
                    }
                    else {
                        ap = w.getDictionary("AP").getStream("N");
                    }
                    PDFDictionary fontResources = ap==null || !(ap.getDictionary()).has("Resources") ? null : (PDFDictionary)(ap.getDictionary()).getDictionary("Resources").getDictionary("Font");
                    if (fontResources != null) {
                        for(EntryCursor fiter=fontResources.cursor();fiter.next();) {
                            PDFFont newValue = (PDFFont)oldToNew.get(fiter.getObject());
                            if (newValue != null) {
                                fiter.setObject(newValue);
                            }
                        }
                    }
                }
            }
        }
    }
}
