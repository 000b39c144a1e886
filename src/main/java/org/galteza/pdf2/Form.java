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
 * A Form is used to manage the set of {@link FormElement}s in the
 * document.
 */
public final class Form extends PDFDictionary {

    private PDFStyle textStyle;
    private PDFStyle backgroundStyle;
    private XFADom xfaForm;

    Form(PDFDictionary dict) {
        super(dict,null);
        makeReferenceable();
        initDefaults();
        setModified(false);
        // A form read from a file: its fields have been upcast by now, so the map of
        // elements is built from the field hierarchy
        normalizeFields();
    }

    Form() {
        makeReferenceable();
        initDefaults();
    }

    private PDFDictionary getElementsDictionary() {
        return (PDFDictionary)getExtra("Elements");
    }

    private void initDefaults() {
        putExtra("Elements", new PDFDictionary());
        PDFStyle defaultBackgroundStyle = new PDFStyle();
        defaultBackgroundStyle.setLineColor(CalibratedGraySpace.BLACK_COLOR);
        defaultBackgroundStyle.setFillColor(CalibratedGraySpace.WHITE_COLOR);
        defaultBackgroundStyle.setFormRadioButtonStyle('\u25cf');
        defaultBackgroundStyle.setFormCheckboxStyle('\u2714');
        setBackgroundStyle(defaultBackgroundStyle);

        PDFStyle defaultTextStyle = new PDFStyle();
        defaultTextStyle.setFont(new StandardFont(4), 0);
        defaultTextStyle.setFillColor(CalibratedGraySpace.BLACK_COLOR);
        setTextStyle(defaultTextStyle);
        putExtra("Fonts", new PDFDictionary());
    }

    /**
     * Return the PDF this Form belongs to
     */
    public PDF getPDF() {
        return getDocument();
    }

    final TextEncoding getTextEncoding() {
        // Any XFA, including XFA already moved to the extras by removeXFA, forces UCSALWAYS.
        TextEncoding ret = (hasXFA() || hasXFAEntry()) ? TextEncoding.UCSALWAYS : TextEncoding.UCS;
        // The loop ends once ret becomes UCSALWAYS. A single key whose decoded bytes are the same
        // under both encodings switches the whole form to UCSALWAYS.
        for(Iterator j=getElementsDictionary().keys().iterator(); ret==TextEncoding.UCS && j.hasNext(); ) {
            String key = (String)j.next();
            if (Arrays.equals(new PDFString(key,TextEncoding.UCS).getDecodedBytes(),new PDFString(key,TextEncoding.UCSALWAYS).getDecodedBytes()))
                ret = TextEncoding.UCSALWAYS;
        }
        return ret;
    }

    /**
     * Return the FormElements held by this object, in a Map.
     * <p>
     * Keys are fully qualified field names; periods separate hierarchical
     * levels. A partial name that already belongs to an element cannot be
     * used as a prefix of another element's name.
     *
     * @see #renameElement
     * @see #renameAllElements
     */
    public Map getElements() {
        return new DictionaryMap(this,getElementsDictionary()) {
            protected void preAdd(String key, PDFObject value) {
                if (key == null)
                    throw new NullPointerException("Key cannot be null");
                if (value == null)
                    throw new NullPointerException("Value cannot be null");
                if (!(key instanceof String))
                    throw new ClassCastException("Key must be a String, not "+key.getClass().getName());
                if (!(value instanceof FormElement))
                    throw new ClassCastException("Value must be a FormElement, not "+value.getClass().getName());
                Form.this.getDocument().checkReaderExtension("Form.Add");

                String name = key;
                FormElement element = (FormElement)value;
                // Rejects empty name parts: ".a", "a." and "a..b" all fail. An empty name throws
                // StringIndexOutOfBoundsException from charAt(0) instead.
                if (name.charAt(0) == '.' || name.charAt(name.length()-1) == '.' || name.indexOf("..") >= 0)
                    throw new IllegalArgumentException("Invalid name: \""+name+"\"");

                // Every leading part is checked, including the full name. Adding "a.b.c" fails if
                // "a" or "a.b" is already an element, and so does adding a name that is already
                // present.
                StringBuffer buf = new StringBuffer();
                for(StringTokenizer t=new StringTokenizer(name,"."); t.hasMoreTokens(); ) {
                    buf.append(t.nextToken());
                    if (store.containsKey(buf.toString()))
                        throw new IllegalArgumentException("Form already contains element \""+buf+"\"");
                    buf.append(".");
                }
                // State 1 is the pending state tested by getPendingSignature, so at most one such
                // signature can be in the map.
                if (element instanceof FormSignature && getPendingSignature() != null)
                    throw new IllegalStateException("Only one pending digital signature may be added at a time");
            }
            protected void postAdd(String key, PDFObject value) { // Add the field to the field hierarchy
                String name = key;
                FormElement element = (FormElement)value;

                Form form = Form.this;
                element.makeReferenceable();
                element.attachToForm(form);
                form.getDocument().getBasicOutputProfile().set(OutputProfile.Feature.Form);

                // The encoding is read before the new T strings are written, so the new element
                // does not influence it.
                TextEncoding enc = Form.this.getTextEncoding();
                PDFDictionary parent = form;
                StringTokenizer t = new StringTokenizer(name,".");
                while (t.hasMoreTokens()) {
                    String part = t.nextToken();
                    // Top-level parts go in the form's Fields array and deeper parts in a node's
                    // Kids. For "a.b.c", the element gets T "c" inside b's Kids, and b sits inside
                    // a's Kids.
                    PDFArray kids = parent.getOrCreateArray(parent==form ? "Fields" : "Kids", 1);
                    if (t.hasMoreTokens()) {
                        boolean found = false;
                        for(int i=0; !found && i<kids.size(); i++) {
                            PDFDictionary kid = kids.getDictionary(i);
                            // An existing intermediate node is matched by its decoded T, so
                            // siblings that share a prefix share one node.
                            if (kid.containsKey("T") && kid.getString("T").decode(TextEncoding.UCS).equals(part)) {
                                found = true;
                                parent = kid;
                            }
                        }
                        if (!found) {
                            PDFDictionary newparent = new PDFDictionary();
                            newparent.makeReferenceable();
                            PDFString tstring = new PDFString(part,enc);
                            // Under UCSALWAYS, T strings are written in hex form.
                            tstring.setHex(enc==TextEncoding.UCSALWAYS);
                            newparent.put("T",tstring);
                            // Top-level nodes get no Parent entry; postRemove and normalizeFields
                            // rely on this.
                            if (parent != form)
                                newparent.put("Parent",parent);
                            kids.add(newparent);
                            parent = newparent;
                        }
                    } else {
                        kids.add(element);
                        PDFString tstring = new PDFString(part,enc);
                        tstring.setHex(enc==TextEncoding.UCSALWAYS);
                        element.put("T",tstring);
                        if (parent != form)
                            element.put("Parent",parent);
                    }
                }
            }
            protected void preRemove(Map.Entry entry) {
                Form.this.getDocument().checkReaderExtension("Form.Delete");
            }
            protected void postRemove(Map.Entry entry) { // Remove a field
                String name = (String)entry.getKey();
                FormElement element = (FormElement)entry.getValue();

                Form form = (Form)owner;
                List annots = element.getAnnotations();
                for(int i=0; i<annots.size(); i++) {
                    WidgetAnnotation annot = (WidgetAnnotation)annots.get(i);
                    // Widgets are taken off their pages before the field entries are removed from
                    // the hierarchy.
                    annot.setPage(null);
                }
                if (element instanceof FormSignature) {
                    // Clears DigitallySigned only when removing a state-0 signature leaves no
                    // other state-0 signature.
                    if (((FormSignature)element).getState()==0) {
                        if (!hasUnsignedSignature())
                            owner.getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.DigitallySigned);
                    }
                }

                // On this early return the hierarchy is not walked, so the element keeps its T and
                // Parent entries.
                if (size() == 0) { // That was the last element - remove
                               // all traces of our existence.
                    form.getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.Form);
                    form.remove("Fields");
                    return;
                }
                // Repeat until no more matching entries are found in the hierarchy
                boolean finished;
                // A pass that removed something sets finished to false, so the walk repeats until
                // no dictionary with this name remains, catching repeated entries of the same
                // name.
                do {
                    finished = true;
                    // The stack alternates a dictionary holding a Kids or Fields array with the
                    // Integer index of the matching child in that array, so two pops undo one
                    // level of descent.
                    Stack stack = new Stack();
                    PDFDictionary field = form;
                    StringTokenizer t = new StringTokenizer(name,".");
                    while (t.hasMoreTokens()) {
                        String part = t.nextToken();
                        PDFArray kids = field.getArray(field==form ? "Fields" : "Kids");
                        stack.push(field);
                        boolean found = false;
                        for(int i=0;i<kids.size();i++) {
                            field = kids.getDictionary(i);
                            if (field.containsKey("T") && field.getString("T").decode(TextEncoding.UCS).equals(part)) {
                                stack.push(new Integer(i));
                                found = true;
                                if (!t.hasMoreTokens()) {
                                    finished = false;
                                    // Only a match on the last name part removes anything; when an
                                    // intermediate part is missing, the pass ends with finished
                                    // still true.
                                    kids.remove(i);
                                    // These two pops discard the removed child's index and the
                                    // dictionary holding it, leaving the stack topped by that
                                    // dictionary's own index in its parent.
                                    stack.pop();
                                    stack.pop();
                                    // Remove any parents left without children
                                    while (kids.size()==0 && stack.size() > 0) {
                                        // Pops index then dictionary, the reverse of the push
                                        // order; each step removes one childless intermediate
                                        // node, up to the top-level Fields array.
                                        int j = ((Integer)stack.pop()).intValue();
                                        field = (PDFDictionary)stack.pop();
                                        kids = field.getArray(field==form ? "Fields" : "Kids");
                                        kids.remove(j);
                                    }
                                }
                                break;
                            }
                        }
                        if (!found)
                            break;
                    }
                    element.remove("T");
                    element.remove("Parent");
                } while (!finished);
            }
        };
    }

    /**
     * Add a named element to the Form. Equivalent to
     * <code>getElements().put(fullname, element)</code>
     * @see #getElements
     */
    public void addElement(String fullname, FormElement element) {
        getElements().put(fullname, element);
    }

    /**
     * Return the {@link FormElement} with the given fully qualified name in the form.
     * Equivalent to <code>getElements().get(fullname)</code>, although
     * if the element is not found, a check is made for a FormElement whose
     * description exactly matches that parameter. If only one such matching
     * FormElement is found, this is returned.
     * @see #getElements
     */
    public FormElement getElement(String name) {
        FormElement ret = (FormElement)getElements().get(name);
        boolean multiplematches = false;
        // The description fallback runs only when the exact name is missing. If two or more
        // descriptions match, null is returned rather than the last match.
        if (ret == null) {
            for(Iterator i = getElements().values().iterator(); i.hasNext(); ) {
                FormElement e = (FormElement)i.next();
                String descr = e.getDescription();
                if (name.equals(descr)) {
                    if (ret != null) 
                        multiplematches = true;
                    ret = e;
                }
            }
        }
        return multiplematches ? null : ret;
    }

    /**
     * Remove the given {@link FormElement} from the Form. Equivalent to <code>
     * getElements().remove(fullname)</code>
     * @return the removed element
     * @see #getElements
     */
    public FormElement removeElement(String fullname) {
        return (FormElement)getElements().remove(fullname);
    }

    /**
     * Rename a single Element. The new name cannot contain a part that is a prefix
     * of another name (in the same way as per {@link #getElements}), unless that prefix
     * already <i>is</i> that name.
     */
    public void renameElement(String oldName, String newName) {
        getDocument().checkReaderExtension("Form.Add");
        getDocument().checkReaderExtension("Form.Delete");
        int doti1 = oldName.lastIndexOf(".");
        int doti2 = newName.lastIndexOf(".");
        // Fast path when both names are top-level or share the same parent path. Only the
        // element's T and the map key change, so "a.b.x" to "a.b.y" leaves the field tree
        // untouched. A leading-dot name has doti 0 and takes the slower path.
        if ((doti1<0 && doti2<0) || (doti1>0 && doti2>0 && oldName.substring(0,doti1).equals(newName.substring(0,doti2)))) { 
            TextEncoding enc = getTextEncoding();
            getElement(oldName).put("T", new PDFString(newName.substring(doti2+1), enc));
            getElementsDictionary().renameKey(oldName, newName);
        } else {
            // Otherwise the element is removed and re-added, so postRemove prunes the old branch
            // and preAdd and postAdd check and rebuild the new one.
            Map elements = getElements();
            elements.put(newName, elements.remove(oldName));
        }
    }

    /**
     * Rename all Elements, prepending and appending the given prefix and suffix.
     * The final names cannot contain any part that is a prefix
     * of another name (in the same way as per {@link #getElements}), unless that prefix
     * already <i>is</i> that name.
     */
    public void renameAllElements(String startPrefix, String endPrefix) {
        if (startPrefix==null)
            startPrefix = "";
        if (endPrefix==null)
            endPrefix="";
        // A dotted prefix with no suffix is applied by wrapping the existing tree. Prefix "x.y."
        // over fields "a" and "b.c" yields Fields [x], x.Kids [y], y.Kids [a, b], and keys "x.y.a"
        // and "x.y.b.c". No prefix checks from preAdd run on this path.
        if (startPrefix.endsWith(".") && endPrefix.equals("")) {
            PDFDictionary top = null;
            PDFDictionary dict = null;
            TextEncoding enc = getTextEncoding();
            for(StringTokenizer t=new StringTokenizer(startPrefix,"."); t.hasMoreTokens(); ) {
                String name = t.nextToken();
                PDFDictionary newdict = dict;
                dict = new PDFDictionary();
                dict.makeReferenceable();
                dict.put("T", new PDFString(name, enc));
                if (top==null) {
                    top = dict;
                } else {
                    dict.put("Parent", newdict);
                    newdict.getOrCreateArray("Kids", 1).add(dict);
                }
            }
            // dict is now the deepest new node; the old top-level fields become its Kids and are
            // given it as Parent, since top-level fields have no Parent.
            dict.put("Kids", getArray("Fields"));
            for(int ii=0; ii<dict.getArray("Kids").size(); ii++)
                dict.getArray("Kids").getDictionary(ii).put("Parent",dict);
            put("Fields", new PDFArray(1));
            getArray("Fields").add(top);
            // Keys are gathered into a separate dictionary first so the element dictionary is not
            // changed while its cursor is still in use.
            PDFDictionary newMap = new PDFDictionary();
            PDFDictionary elements = getElementsDictionary();
            for(PDFDictionary.EntryCursor it=elements.cursor(); it.next(); )
                newMap.put(startPrefix + it.getKey(), it.getObject());
            elements.clear();
            for(PDFDictionary.EntryCursor it=newMap.cursor(); it.next(); )
                elements.put(it.getKey(), it.getObject());
        } else {
            // Each element goes through renameElement individually, so the same naming rules apply
            // to every new name.
            for(Iterator i=Arrays.asList(getElements().keySet().toArray()).iterator(); i.hasNext(); ) {
                String name = (String)i.next();
                renameElement(name, startPrefix + name + endPrefix);
            }
        }

    }

    /**
     * Remove all Elements from this Form.
     */
    public void clear() {
        getElements().clear();
        getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.Form);
        getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.DigitallySigned);
    }

    /**
     * Return the name of the given element, or null if not a member of this Form.
     */
    public String getName(FormElement element) {
        for(Iterator i=getElements().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            // Compares by identity, so an equal but distinct element gives null.
            if (e.getValue() == element)
                return (String)e.getKey();
        }
        return null;
    }

    /**
     * Set the default background style of the Form, to be used for
     * setting the initial appearance of any FormElements in the Form.
     * @see #setTextStyle
     * @throws IllegalArgumentException if the fill is set and is not a plain color
     */
    public void setBackgroundStyle(PDFStyle backgroundStyle) {
        if (backgroundStyle.getFillColor() != null && !PDFStyle.isColor(backgroundStyle.getFillColor()))
            throw new IllegalArgumentException("Background Style fill must be a plain color");
        // The style is kept by reference; later changes the caller makes to it change the form's
        // default.
        this.backgroundStyle = backgroundStyle;
    }

    /**
     * Set the default text style of the Form, to be used for
     * setting the initial appearance of any FormElements in the Form.
     * @see #setBackgroundStyle
     * @throws IllegalArgumentException if the fill is not a plain color or no font is set
     */
    public void setTextStyle(PDFStyle textStyle) {
        if (textStyle.getFillColor() == null || !PDFStyle.isColor(textStyle.getFillColor()))
            throw new IllegalArgumentException("Text Style fill must be a plain color");
        if (textStyle.getFont() == null)
            throw new IllegalArgumentException("Font must be specified");
        // A new PDFStyle is stored, so the instance passed in is not the one held.
        this.textStyle = new PDFStyle(textStyle);
    }

    PDFStyle getBackgroundStyle() {
        return backgroundStyle;
    }

    PDFStyle getTextStyle() {
        // The font is swapped for the document's cached instance on every call, but only once the
        // form belongs to a document.
        if (getDocument() != null)
            textStyle.setFont(getDocument().cacheFont(textStyle.getFont()), textStyle.getFontSize());
        return textStyle;
    }

    PDFObject shallowCopy() {
        Form f = (Form)super.shallowCopy();
        // Gives the copied form its own PDFStyle object, so the two forms never share one
        // mutable text style.
        if (f != this && textStyle != null)
            f.textStyle = new PDFStyle(textStyle);
        return f;
    }

    /**
     * Add the PDFFonts used by the form's Elements and their Annotations to the
     * "Font" sub-dictionary of the Form's DR, and remove the "Fonts" entry from
     * any Element's own DR.
     */
    void registerFonts() {
        for(Iterator i=getElements().values().iterator(); i.hasNext(); ) {
            // DR and its Font dictionary are created only when there is at least one element.
            PDFDictionary dr = getOrCreateDictionary("DR");
            PDFDictionary fonts = dr.getOrCreateDictionary("Font");
            FormElement element = (FormElement)i.next();
            PDFFont font = element.getStyle().getFont();
            if (font != null)
                getDocument().getXref().replaceObject(fonts.put(font.getDisplayName(),font), font);
            List annots = element.getAnnotations();
            for(int j=0; j<annots.size(); j++) {
                font = element.getAnnotation(j).getTextStyle().getFont();
                if (font != null)
                    getDocument().getXref().replaceObject(fonts.put(font.getDisplayName(),font), font);
            }
            PDFDictionary drOfElement = element.getDictionary("DR");
            // The element's own DR is left alone when it is the same dictionary as the form's DR.
            if (drOfElement != null && drOfElement != getDictionary("DR"))
                drOfElement.remove("Fonts");
        }
    }

    void onAttach(XRefTable xref) {
        Map elements = getElements();
        // An empty form with no XFA drops all form-level entries. An XFA form keeps them even with
        // no elements.
        if (elements.size() == 0 && !hasXFA()) {
            remove("Fields");
            remove("SigFlags");
            remove("DA");
            remove("DR");
        } else {
            PDFStyle.applyToDictionary(this, textStyle);
            if (!containsKey("DR"))
                put("DR",new PDFDictionary());
            PDFArray calcorder = new PDFArray(4);
            for(Iterator i=elements.values().iterator(); i.hasNext(); ) {
                FormElement element = (FormElement)i.next();
                if (element instanceof FormSignature) {
                    int state = ((FormSignature)element).getState();
                    // SigFlags only rises. A state-2 signature sets 1 only if it is missing or 0;
                    // a state-1 signature sets 3, so a pending signature wins whatever the element
                    // order.
                    if (state == 2 && (!containsKey("SigFlags") || (getNumber("SigFlags").getInt() == 0)))
                        put("SigFlags", new PDFNumber(1));
                    else if (state == 1 && (!containsKey("SigFlags") || getNumber("SigFlags").getInt()!=3))
                        put("SigFlags", new PDFNumber(3));
                }
                // CO lists elements with an OTHERCHANGE action, in map iteration order, and is
                // removed when none qualify.
                if (element.getAction(Event.OTHERCHANGE) != null)
                    calcorder.add(element);
            }
            if (calcorder.size() > 0)
                put("CO", calcorder);
            else
                remove("CO");
        }
        if (xfaForm != null) {
            PDFArray xfa = getArray("XFA");
            // The XFA array holds name and stream pairs: even indices are packet names, odd
            // indices their streams. Only the stream after a "datasets" name is replaced.
            for(int i=0;i<xfa.size(); i+=2) {
                if (xfa.getString(i).decode(TextEncoding.PDF_2).equals("datasets")) {
                    xfa.set(i+1, xfaForm.toStream());
                }
            }
        }
    }

    /**
     * Returns the signature that has had content added, but is not yet signed,
     * or null if there is none.
     */
    FormSignature getPendingSignature() {
        for(Iterator i=getElements().values().iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof FormSignature && (((FormSignature)o).getState() == 1))
                return (FormSignature)o;
        }
        return null;
    }

    /**
     * Returns true if there is at least one signature in the document that
     * has not been added to yet.
     */
    boolean hasUnsignedSignature() {
        for(Iterator i=getElements().values().iterator(); i.hasNext(); ) {
            Object o = i.next();
            if (o instanceof FormSignature && (((FormSignature)o).getState() == 0))
                return true;
        }
        return false;
    }

    /**
     * Flattens all elements in the Form and removes them, so after this method
     * is complete the {@link #getElements} map will be empty. Any XFA data is
     * removed as well.
     */
    public void flatten() {
        // Fonts are registered into DR only when no DR exists yet. XFA is removed and fonts are
        // subset before any element is flattened, so flattening sees the replacement fonts.
        synchronized (getPDF()) {
            if (!containsKey("DR"))
                registerFonts();
            removeXFA();
            subsetFonts();
            for(Iterator i=getElements().values().iterator(); i.hasNext(); ) {
                FormElement element = (FormElement)i.next();
                element.flatten();
                // Removal through the iterator leaves getElements empty, as flatten promises.
                i.remove();
            }
            getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.Form);
            getDocument().getBasicOutputProfile().clear(OutputProfile.Feature.DigitallySigned);
        }
    }

    /**
     * Returns true if widgets must keep an /MK dictionary, even an empty one: when
     * NeedAppearances is set the viewer draws the widgets itself, from /MK.
     */
    boolean requiresMK() {
        PDFBoolean b = getBoolean("NeedAppearances");
        return b != null && b.getValue();
    }

    /**
     * Returns true if the Form has an associated XFA object
     */
    boolean hasXFA() {
        return containsKey("XFA");
    }

    private boolean hasXFAEntry() {
        return hasExtra("XFA");
    }

    XFADom getXFAForm() {
        if (xfaForm == null && hasXFA()) {
            // When the parser is missing or construction fails, xfaForm stays null and
            // construction is tried again on the next call.
            if (PDF.isLicenseLibPresent) {
                try {
                    xfaForm = new XFADom(this);
                } catch (Exception e) {
                    PDF.handleError("F5", "Unable to create XFA form object", e);
                }
            } else {
                PDF.reportWarning("F5", "Missing DOM parser - required to correctly set field values in XFA forms");
            }
        }
        return xfaForm;
    }

    /**
     * Removes the document's XFA data.
     */
    public void removeXFA() {
        if (hasXFA()) {
            // The XFA entry is moved into the extras rather than discarded, so hasXFAEntry stays
            // true and getTextEncoding keeps returning UCSALWAYS after removal.
            putExtra("XFA", remove("XFA"));
            xfaForm = null;
        }
    }

    /**
     * Retrieve a single XFA Element from the Document, returning it as an
     * InputStream. If <tt>name</tt> is specified, the element with that
     * name will be returned if available. If it is null, a concatenation of
     * all the elements of the XFA form will be returned.
     * <p>
     * For example, to retrieve the contents of the XFA "form" part:
     * <pre>
     * InputStream in = form.getXFAElement("form");</pre>
     * <p>To retrieve the entire XFA form:
     * <pre>
     * InputStream in = form.getXFAElement(null);</pre>
     * @see #hasXFA
     */
    public InputStream getXFAElement(String name) {
        InputStream in = null;
        PDFArray xfa = getArray("XFA");
        if (xfa != null) {
            if (name == null) {
                // With a null name, every odd-index stream is joined in array order, with no
                // separator.
                Vector v = new Vector(xfa.size() / 2);
                for(int i=1;i<xfa.size();i+=2)
                    v.add(xfa.getStream(i).getDecodedStream());
                in = new SequenceInputStream(v.elements());
            } else {
                for(int i=0;in==null&&i<xfa.size(); i+=2) {
                    if (xfa.getString(i).decode(TextEncoding.PDF_2).equals(name)) {
                        in = xfa.getStream(i+1).getDecodedStream();
                        // A packet that is neither first nor last gets the XML declaration of the
                        // first packet, index 1, placed in front of it.
                        if (i!=0 && i!=xfa.size()-2 && xfa.size()>1) { // Add the <?xml ...?> header from the first packet
                            try {
                                InputStream headin = xfa.getStream(1).getDecodedStream();
                                // The header is copied only if the first stream begins with "<?".
                                // Copying stops at the first '>', and the header is used only if
                                // that '>' was actually found. A newline is then appended.
                                if (headin != null && headin.read() == '<' && headin.read() == '?') {
                                    ByteArrayOutputStream headout = new ByteArrayOutputStream();
                                    headout.write('<'); headout.write('?');
                                    int b;
                                    for(; (b=headin.read())!='>'&&b>=0;)
                                        headout.write(b);
                                    if (b=='>') {
                                        headout.write(b);
                                        headout.write('\n');
                                        in = new SequenceInputStream(new ByteArrayInputStream(headout.toByteArray()),in);
                                    }
                                }
                                if (headin != null) headin.close();
                            } catch (IOException e) {
                                throw PDFObject.wrapException(e);
                            }
                        }
                    }
                }
            }
        }
        // Null when there is no XFA array or no packet with that name.
        return in;
    }

    /**
     * Set the XFA "datasets" element (the set of values that are set into
     * a pre-existing XFA document). The value is an XML document supplied
     * as a String.
     * @throws IllegalStateException if the document does not contain an XFA form
     */
    public void setXFADatasets(String data) throws SAXException {
        if (hasXFA()) {
            try {
                getXFAForm().load(new InputSource(new StringReader(data)));
            } catch (Exception e) { 
                // Every failure, including parse errors, is rethrown through wrapException rather
                // than as a SAXException.
                throw PDFObject.wrapException(e);
            }
        } else {
            throw new IllegalStateException("Document does not contain an XFA form");
        }
    }

    /**
     * Replace an existing XFA Element. Setting "datasets" is equivalent to calling
     * {@link #setXFADatasets}; all other elements are set without checking the new value.
     * <p>
     * For example, to replace the contents of the XFA "form" part:
     * <pre>
     * String data = "&lt;?xml ... content grabbed from somewhere ... ";
     * form.setXFAElement("form", data);</pre>
     *
     * @param packet the name of the XFA packet to replace
     * @param content the new content of the packet
     * @throws IllegalArgumentException if no packet with that name exists
     * @throws IllegalStateException if the document does not contain an XFA form
     */
    public void setXFAElement(String packet, String content) throws SAXException {
        if (hasXFA()) {
            if (packet.equals("datasets")) {
                setXFADatasets(content);
            } else {
                // A leading XML declaration is removed from the content, up to and including "?>",
                // and surrounding whitespace is trimmed.
                if (content.startsWith("<?xml"))
                    content = content.substring(content.indexOf("?>")+2).trim();
                PDFArray  xfa = getArray("XFA");
                boolean found = false;
                for(int i=0;i<xfa.size(); i+=2) {
                    if (xfa.getString(i).decode(TextEncoding.PDF_2).equals(packet)) {
                        PDFStream xfaStream = new PDFStream();
                        String encoding = "UTF-8";
                        // Get the data back and find out if it has an encoding header
                        try {
                            // The whole first packet, index 1, is read to find an encoding
                            // declaration. ISO-8859-1 maps each byte to one char, so any bytes can
                            // be read.
                            Reader reader = new InputStreamReader(xfa.getStream(1).getDecodedStream(), "ISO-8859-1");
                            StringWriter writer = new StringWriter();
                            for(int ch; (ch=reader.read())>=0; ) {
                                writer.write(ch);
                            }
                            writer.close();
                            reader.close();
                            encoding = writer.toString();
                            if (encoding.indexOf("encoding='")>=0 || encoding.indexOf("encoding=\"")>=0) {
                                // Skips the nine characters of encoding= plus the opening quote,
                                // ten in all. The value runs to the matching closing quote:
                                // encoding="UTF-16" gives UTF-16.
                                char quote = encoding.charAt(encoding.indexOf("encoding=")+9);
                                encoding = encoding.substring(encoding.indexOf("encoding=")+10);
                                encoding = encoding.substring(0, encoding.indexOf(quote));
                            } else {
                                encoding = "UTF-8";
                            }
                        } catch (Exception e) { }
                        try {
                            PDFStreamWriter cw = new PDFStreamWriter(xfaStream);
                            Writer w = new OutputStreamWriter(cw.getOutputStream(), encoding);
                            w.write(content);
                            w.close();
                            cw.finish();
                        } catch (UnsupportedEncodingException e) {
                            throw new IllegalArgumentException("Unsupported encoding \""+encoding+"\" for XFA");
                        } catch (CharConversionException e) {
                            throw PDFObject.wrapExceptionWithMessage("Unable to convert data to \""+encoding+"\"", e);
                        } catch (IOException e) {
                            throw PDFObject.wrapException(e);
                        }
                        // The loop does not stop at the first match, so every packet with this
                        // name is replaced.
                        xfa.set(i+1, xfaStream);
                        found = true;
                    }
                }
                if (!found) {
                    throw new IllegalArgumentException("No XFA packet \""+packet+"\"");
                }
            }
        } else {
            throw new IllegalStateException("Document does not contain an XFA form");
        }
    }

    // Build the map of elements from the field hierarchy
    void normalizeFields() {
        PDFArray fields = getArray("Fields");
        for(int i=0;fields != null && i<fields.size();i++) {
            if (fields.get(i) instanceof PDFDictionary) {
                PDFDictionary field = fields.getDictionary(i);
                // Top-level entries that have a Parent are set to NULL rather than removed, so the
                // array indices stay valid while looping.
                if (field.containsKey("Parent")) { // A field with a parent should be
                                            // referenced via that parent.
                    PDF.reportWarning("F4",
                            "Fields array pointing at orphan field "+
                            getDocument().getXref().findEntry(field));
                    fields.set(i, PDFObject.NULL);
                }
            }
        }
        registerFields(getElementsDictionary(), getArray("Fields"), "", 0);
        PDFStyle style = PDFStyle.fromDictionary(this);
        if (style != null)
            textStyle = style;
    }

    private void registerFields(final PDFDictionary map, final PDFArray fields, String name, final int level) {
        for(int i=0;fields != null && i<fields.size();i++) {
            if (!(fields.get(i) instanceof PDFDictionary))
                continue;
            PDFDictionary field = fields.getDictionary(i);
            String fieldName;
            if (field.containsKey("T"))
                fieldName = name+"."+(field.getString("T").decode(TextEncoding.UCS));
            else
                fieldName = name;
            if (field instanceof FormElement) {
                // A length under 2 means no node on the path had a T, so the field has no usable
                // name.
                if (fieldName.length()<2) {
                    PDF.reportWarning("F1", "Field has no name - removing");
                    fields.set(i, PDFObject.NULL);
                } else {
                    map.put(fieldName.substring(1), field);
                    ((FormElement)field).attachToForm(this);
                    ((FormElement)field).resetStyle();
                    List annots = ((FormElement)field).getAnnotations();
                    for(int j=0;j<annots.size(); j++) {
                        if (annots.get(j) instanceof WidgetAnnotation)
                            ((WidgetAnnotation)annots.get(j)).readStyles();
                    }
                }
            } else if (field instanceof WidgetAnnotation) {
                PDFObject parent = ((WidgetAnnotation)field).getDictionary("Parent");
                if (parent instanceof FormElement) {
                    if (fieldName.length()<2) {
                        PDF.reportWarning("F2", "Widget has no name - removing");
                        fields.set(i, PDFObject.NULL);
                    } else {
                        // A widget that appears in the tree registers its FormElement parent under
                        // the widget's path.
                        map.put(fieldName.substring(1), ((WidgetAnnotation)field).getDictionary("Parent"));
                    }
                } else {
                    PDF.reportWarning("F3", "Hit Widget without a Form parent: widg="+field+" name="+fieldName);
                }
                ((WidgetAnnotation)field).readStyles();
            } else if (field.containsKey("Kids")) {
                // The tree is only descended through plain nodes. The Kids of FormElements and
                // widgets are not walked.
                registerFields(map, field.getArray("Kids"), fieldName, level+2);
            }
        }
    }

    /** 
     * Subset the fonts used by text and choice fields where possible. Embedded
     * TrueType fonts that are not used by any page or XObject are replaced with
     * newly loaded copies, and OpenType fonts are marked to be subset.
     */
    void subsetFonts() {
        Map replaceFonts = new HashMap(); // fonts to replace, mapped to their replacements
        Iterator e1 = getElements().values().iterator();
        while (e1.hasNext()) {
            FormElement element = (FormElement)e1.next();
            if (element instanceof FormText || element instanceof FormChoice) {
                List annots = element.getAnnotations();
                for(int i=0; i<annots.size(); i++) {
                    PDFFont font = ((WidgetAnnotation)annots.get(i)).getTextStyle().getFont();
                    // Candidates are fonts with a TrueType program (FontFile2), either in the
                    // first descendant font's descriptor or in the font's own descriptor. Only
                    // text and choice fields are considered.
                    if ((font instanceof LoadedFont && 
                        font.containsKey("DescendantFonts") && font.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor").containsKey("FontFile2")) ||
                            (font.containsKey("FontDescriptor") && font.getDictionary("FontDescriptor").containsKey("FontFile2"))) {
                        replaceFonts.put(font, null);
                    } else if (font instanceof OpenTypeFont && !((OpenTypeFont)font).isSubsetFont()) {
                        ((OpenTypeFont)font).setSubset(true);
                        // OpenType fonts are subset in place rather than replaced.
                        element.suspendRebuild();
                    }
                }
            }
        }
        // Now iterate the pages and XObjects, leaving out any font they also use
        Stack pages = new Stack();
        Set visited = new HashSet();
        // Depth-first walk over pages and the XObjects they reference. Any candidate used by a
        // page or XObject is kept as it is.
        pages.addAll(getDocument().getPages());
        // The walk stops as soon as no candidates remain.
        while (!pages.isEmpty() && !replaceFonts.isEmpty()) {
            PDFObject p = (PDFObject)pages.pop();
            visited.add(p);
            PDFDictionary page = p instanceof PDFDictionary ? (PDFDictionary)p : ((PDFStream)p).getDict();
            PDFDictionary r = page.getDictionary("Resources");
            PDFDictionary f = r == null ? null : r.getDictionary("Font");
            if (f != null) {
                for(PDFDictionary.EntryCursor it = f.cursor(); it.next(); ) { // scan page resources
                    replaceFonts.remove(it.getObject());
                }
            }
            // XObjects are scanned only while candidates remain; visited prevents an XObject
            // shared by several pages from being scanned again.
            PDFDictionary xobjects = r == null || replaceFonts.isEmpty() ? null : r.getDictionary("XObject");
            if (xobjects != null) {
                for(PDFDictionary.EntryCursor it = xobjects.cursor(); it.next(); ) { // scan page resources
                    PDFObject o = it.getObject();
                    if (!visited.contains(o))
                        pages.add(o);
                }
            }
        }
        LoadedFont extraFont = null;
        LoadedFont extraFontCP = null;
        if (!replaceFonts.isEmpty()) {
            for(Iterator i=replaceFonts.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry e = (Map.Entry)i.next();
                PDFFont f = (PDFFont)e.getKey();
                PDFStream s = f.containsKey("DescendantFonts") ? 
                    f.getArray("DescendantFonts").getDictionary(0).getDictionary("FontDescriptor").getStream("FontFile2") :
                    f.getDictionary("FontDescriptor").getStream("FontFile2");
                InputStream in=null;
                try {
                    in = s.getDecodedStream();
                    OpenTypeFont newFont = new OpenTypeFont(in, f.containsKey("DescendantFonts") ? 2 : 1);
                    // The FormClone flag marks the font as a replacement copy.
                    newFont.putExtra("FormClone", PDFBoolean.TRUE);
                    e.setValue(newFont);
                } catch (Exception ex) {
                } finally {
                    if (in!=null) { try { in.close(); } catch (Exception ex){} }
                }
            }
            PDFDictionary drFonts = containsKey("DR") ? getDictionary("DR").getDictionary("Font") : null;
            if (drFonts != null) {
                for(PDFDictionary.EntryCursor it = drFonts.cursor(); it.next(); ) {
                    // Each DR font that has a replacement is swapped in place, keeping its
                    // resource name.
                    PDFObject o = (PDFObject)replaceFonts.get(it.getObject());
                    if (o != null)
                        it.setObject(o);
                }
            }
            for(Iterator i=getElements().values().iterator(); i.hasNext(); ) {
                FormElement element = (FormElement)i.next();
                List annots = element.getAnnotations();
                for(int j=0; j<annots.size(); j++) {
                    WidgetAnnotation annot = (WidgetAnnotation)annots.get(j);
                    PDFStyle style =annot.getTextStyle();
                    PDFFont newFont = style == null ? null : (PDFFont)replaceFonts.get(style.getFont());
                    if (newFont != null) {
                        style.setFont(newFont, style.getFontSize());
                        element.suspendRebuild();
                    }
                    if (annot.containsKey("AP")) { // Replace the fonts in the current appearance stream
                        PDFStream p;
                        // When N is a dictionary of appearance states, the stream for the current
                        // AS state is used, or "Off" when AS is absent. Only that one stream's
                        // fonts are replaced.
                        if (annot.getDictionary("AP").get("N") instanceof PDFDictionary) {
                            PDFName name = annot.getName("AS");
                            p = annot.getDictionary("AP").getDictionary("N").getStream(name==null ? "Off" : name.getName());
                        } else {
                            p = annot.getDictionary("AP").getStream("N");
                        }
                        PDFDictionary dict = p != null && p.getDict().containsKey("Resources") ? p.getDict().getDictionary("Resources").getDictionary("Font") : null;
                        if (dict != null) {
                            for(PDFDictionary.EntryCursor it = dict.cursor(); it.next(); ) {
                                PDFFont subst = (PDFFont)replaceFonts.get(it.getObject());
                                if (subst != null)
                                    it.setObject(subst);
                            }
                        }
                    }
                }
            }
        }
    }
}
