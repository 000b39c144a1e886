package org.galteza.pdf2;

import java.awt.Color;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A Form Element representing scrollable list of options, either single
 * or multi-select, and possibly also a Combobox (a combination of a dropdown
 * field in which the user can also enter some text).
 */
public final class FormChoice extends FormElement 
{
    /** A field which shows a scrollable list from which a single item may be selected. */
	public static final int TYPE_SCROLLABLE=          0;

    /** A field which allows the user to select multiple items from a scrollable list. */
	public static final int TYPE_MULTISCROLLABLE=     0x200000;     // multiple bit

    /** A field which shows a dropdown list. */
	public static final int TYPE_DROPDOWN=            0x20000;      // combo bit

    /** A field which shows a dropdown list in which the user can also enter text. */
	public static final int TYPE_COMBO=               0x60000;
	
	/**
	 * This wraps an existing field dictionary as read from a file.
	 */
	FormChoice(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new Choice field with the specified flags, which should be 
     * one of the TYPE_ constants.
     */
    public FormChoice(int flags) {
        // New fields are marked as choice fields, with the type stored in the Ff flags.
        put("FT",new PDFName("Ch"));
        put("Ff",PDFNumber.valueOf(flags));
    }

    /** @see #addAnnotation */
    public FormChoice(int flags,PDFPage page,float x1,float y1,float x2,float y2) {
        this(flags);
        addAnnotation(page,x1,y1,x2,y2);
    }

    /** Add a widget annotation representing this field. */                                    
    public WidgetAnnotation addAnnotation(PDFPage page,float x1,float y1,float x2,float y2) {
        WidgetAnnotation annot = new WidgetAnnotation();
        annot.setRectangle(x1,y1,x2,y2);
        annot.setPage(page);
        getAnnotations().add(annot);
        return annot;
    }

    /**
     * Return the current type of this field, which will be one of the FormChoice.TYPE_ options
     */
    public int getType() {
        PDFNumber flags = getNumber("Ff");
        // Only the bits that make up the TYPE_ constants are kept, and all other flag bits are
        // ignored. With no Ff entry the field reads as TYPE_SCROLLABLE.
        return flags==null ? 0 : (flags.intValue() & (TYPE_COMBO | TYPE_MULTISCROLLABLE));
    }

    private boolean isCombo() {
        int type = getType();
        // Any type with a bit of TYPE_COMBO set counts, so TYPE_DROPDOWN and TYPE_COMBO are both
        // combos.
        return type != TYPE_MULTISCROLLABLE && type != TYPE_SCROLLABLE;
    }

    /**
     * Return a Map representing the configured options on this field. Returns
     * "displayed text"-> "export value" pairs, so that the value returned when 
     * this field is included in outgoing PDF values may be different to the
     * value shown to the user by the Viewer application. This map may be
     * modified.
     */
    @SuppressWarnings("rawtypes") 
    public synchronized Map getOptions() {
        // The first ancestor holding Opt supplies it, and it is stored under this field's own key.
        // If there is none, an empty array is added. Either way, this read can modify the field
        // dictionary.
        if (!containsKey("Opt")) {
            PDFDictionary parent = getDictionary("Parent");
            while (parent != null && !parent.containsKey("Opt")) {
                parent = parent.getDictionary("Parent");
            } 
            if (parent == null) {
                put("Opt", new PDFArray(2));
            } else {
                put("Opt", parent.get("Opt"));
            }
        }
        final PDFArray opt = getArray("Opt");
        // The map is a live view over the Opt array, in array order. Each element is either one
        // string, used as both key and value, or a two-element array holding the export value at 0
        // and the displayed text at 1. Keys are the displayed text and values the export value.
        // Duplicate keys in the array are kept, not merged.
        return new AbstractMap() {
            @Override
            public Object put(Object k, Object v) {
                if (k==null) throw new NullPointerException("key==null");
                // An equal key and value are stored as a single string rather than a pair.
                if (k.equals(v)) {
                    v = null;
                }
                Object output = null;
                boolean found = false;
                // There is no break, so every entry with a matching displayed text gets the new
                // value. The value returned is the previous value of the last match.
                for (Map.Entry ent : (Set<Map.Entry>)entrySet()) {
                    if (ent.getKey().equals(k)) {
                        output = ent.setValue(v);
                        found = true;
                    }
                }
                // New options are appended, so the indices of existing options, and any selection
                // stored against them, stay the same.
                if (found==false) {
                    if (v==null) {
                        opt.add(new PDFString((String)k, getEncoding()));
                    } else {
                        PDFArray item = new PDFArray(2);
                        item.add(new PDFString((String)v, getEncoding()));
                        item.add(new PDFString((String)k, getEncoding()));
                        opt.add(item);
                    }
                }
                startRebuild();
                return output;
            }
            @Override 
            public Set entrySet() {
                return new AbstractSet() {
                    @Override
                    public int size() {
                        return opt.size();
                    }
                    @Override
                    public Iterator iterator() {
                        return new Iterator() {
                            int index = 0;
                            
                            @Override
                            public boolean hasNext() {
                                // The size is read again on every call, so removals made through
                                // this iterator shrink the bound.
                                return index != size();
                            }
                            @Override
                            public void remove() {
                                // Removing shifts later elements down by one. The index is stepped
                                // back so the next call to next() returns the element that moved
                                // into the removed slot.
                                opt.remove(--index);
                                startRebuild();
                            }
                            @Override
                            public Object next() {
                                // Each entry captures a position, not an element. After a removal
                                // earlier in the array, an old entry reads whatever now sits at
                                // that position.
                                final int current = index++;
                                return new Map.Entry() {
                                    @Override
                                    public Object getKey() {
                                        PDFObject val = opt.get(current);
                                        return val instanceof PDFArray ? ((PDFArray)val).getString(1).decode(getEncoding()) : ((PDFString)val).decode(getEncoding());
                                    }                            
                                    @Override
                                    public Object getValue() {
                                        PDFObject val = opt.get(current);
                                        return val instanceof PDFArray ? ((PDFArray)val).getString(0).decode(getEncoding()) : ((PDFString)val).decode(getEncoding());
                                    }
                                    @Override
                                    public Object setValue(Object value) {
                                        PDFObject val = opt.get(current);
                                        startRebuild();
                                        // Clearing the export value collapses a pair to its
                                        // displayed string alone. The previous export value is
                                        // returned.
                                        if (value==null) {
                                            if (val instanceof PDFArray) {
                                                PDFObject ret = ((PDFArray)val).get(0);
                                                opt.set(current, ((PDFArray)val).get(1));
                                                return ret instanceof PDFString ? ((PDFString)ret).decode(getEncoding()) : null;
                                            } else {
                                                return null;
                                            }
                                        } else if (val instanceof PDFArray) {
                                            PDFObject ret = ((PDFArray)val).get(0);
                                            ((PDFArray)val).set(0,new PDFString((String)value, getEncoding()));
                                            return ret instanceof PDFString ? ((PDFString)ret).decode(getEncoding()) : null;
                                        } else {
                                            // A plain string is promoted to an [export, display]
                                            // pair, keeping the old string as the displayed text.
                                            PDFArray el = new PDFArray(2);
                                            el.add(new PDFString((String)value, getEncoding()));
                                            el.add(val);
                                            opt.set(current, el);
                                            return null;
                                        }
                                    }
                                };
                            }
                        };
                    }
                };
            }
        };
    }

    /**
     * Set whether a change to the selection in this field is committed immediately.
     */
    // Note, doesn't trigger "rebuild" so no need for startRebuild
    public void setImmediatelyCommitted(boolean b) {
        boolean orig = isFlagSet(commitOnSelChangeBit);
        setFlag(commitOnSelChangeBit, b);
        fireBooleanChange("immediatelyCommitted", orig, b);
    }

    /**
     * Return whether a change to the selection in this field is committed immediately.
     */
    public boolean isImmediatelyCommitted() {
        return isFlagSet(commitOnSelChangeBit);
    }

    /** 
     * Decode a text string property on a Choice field, which may be a PDFString
     * or if multi-scrollable a PDFArray of PDFStrings
     */
    private String getText(String key) {
        PDFObject val = get(key);
        if (val instanceof PDFString) {
            return ((PDFString)val).decode(getEncoding());
        } else if (val instanceof PDFArray) {
            TextEncoding enc = getEncoding();
            PDFArray array = (PDFArray)val;
            StringBuffer sb = new StringBuffer();
            for (int i=0;i<array.size();i++) {
                sb.append(array.getString(i).decode(enc));
                sb.append("\n");
            }
            // This drops the newline appended after the last item.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length()-1);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /** 
     * Set a text string property on a Choice field, which may be a PDFString
     * or if multi-scrollable a PDFArray of PDFStrings
     */
    private void setText(String key, String value) {
        if (value==null) {
            setIndices(key, (int[])null);                
        } else {
            int count = 0;
            for (int i=0;i<value.length();i++) {
                if (value.charAt(i)=='\n') {
                    count++;
                }
            }
            // Several selections are joined with newlines, so a newline is only allowed where
            // several items can be selected.
            if (count > 0 && getType()!=TYPE_MULTISCROLLABLE) throw new IllegalArgumentException("Cannot use \\n in non-multiscrollable field");
            int[] indices = new int[count+1];
            String[] values = new String[count+1];
            Map options = getOptions();
            int tcount = 0;
            StringTokenizer st = new StringTokenizer(value,"\n");
            while (st.hasMoreTokens()) {
                values[tcount++] = st.nextToken();
            }
            // StringTokenizer returns no tokens for an empty string, so the empty string is kept
            // as the single value.
            if ("".equals(value)) {
                values[0] = "";
            }

            // Check the options for possible matches. 1st, try and match a value that's
            // already in the Opt array. Otherwise, try and find a key that matches. If
            // neither works, a combo field stores the text as-is and any other field
            // rejects it.

            for (tcount=0;tcount<values.length;tcount++) {
                String val = values[tcount];
                int ki = 0;
                // Export values are tried first and then displayed text. With duplicates, the
                // first match in Opt order wins.
                for (Object o : options.values()) {
                    if (val.equals(o)) {
                        indices[tcount] = ki;
                        break;
                    }
                    ki++;
                }
                if (ki==options.size()) {
                    // See if there's a key with the same name 
                    ki = 0;
                    for (Object k : options.keySet()) {
                        if (val.equals(k)) {
                            indices[tcount] = ki;
                            break;
                        }
                        ki++;
                    }
                    if (ki==options.size()) {
                        // Unmatched text is stored as given on a combo and the method returns
                        // without calling setIndices.
                        if (getType() == TYPE_COMBO) {
                            // Combo fields may hold text that isn't in the options list
                            put(key,new PDFString(val ,getEncoding()));
                            return;
                        }
                        throw new IllegalArgumentException("getOptions() does not contain value \""+val+"\"");
                    }
                }
            }            
            setIndices(key, indices);
        }
    }

    /** 
     * Returns an int[] representing the current selected values of this field - 0 for the 
     * first item in the options list, 1 for the second, etc. If this field is a
     * TYPE_SCROLLABLE like a ListBox, this corresponds to the index of the selected elements. 
     * If this field is a TYPE_DROPDOWN like a combobox, this is the index of the
     * selected option. Note that the array returned will be sorted in ascending order.
     * @see #setSelectedIndices
     */
    public int[] getSelectedIndices() {
        PDFArray i = getArray("I");
        int[] ret;
        String v = getValue();
        if (v==null) {
            ret = new int[0];
        } else if (i != null) {
            ret = new int[i.size()];
            for (int j=0;j<i.size();j++) {
                ret[j] = i.getNumber(j).intValue();
            }
        } else {
            // No /I, so look for a match for /V in the Opt array. If there are
            // multiple matches then choose the 1st.
            Map options = getOptions();
            int ki = 0;
            ret = new int[0];
            for (Object o : options.values()) {
                if (v.equals(o)) {
                    ret = new int[] { ki };
                    break;
                }
                ki++;
            }
        }
        return ret;
    }

    /** 
     * Sets the current selected values of this field - 0 for the 
     * first item in the options list, 1 for the second, etc. If this field is a
     * TYPE_SCROLLABLE like a ListBox, this corresponds to the index of the selected elements. 
     * If this field is a TYPE_DROPDOWN like a combobox, this is the index of the
     * selected option. Setting the array to null or zero-length will have the current
     * field display no default text.
     * @see #getSelectedIndices
     */
    public void setSelectedIndices(int[] indices) {
        int[] orig = getSelectedIndices();
        setIndices("V", indices);
        fireObjectChange("selectedIndices", orig, indices);
    }
    
    private void setIndices(String key, int[] indices) {
        if (key.equals("V")) {
            remove("I");
        }
        // A null or empty selection removes the key entirely.
        if (indices==null || indices.length==0) {
            remove(key);
        } else {
            if (indices.length > 1 && getType() != TYPE_MULTISCROLLABLE) {
                throw new IllegalArgumentException("Can only select a single item in this type of list");
            }
            TextEncoding encoding = getEncoding();
            PDFArray ivalue = new PDFArray(indices.length);
            if (getType() == TYPE_MULTISCROLLABLE) {
                // A multi-scrollable field always stores an array, even for a single selection.
                put(key,new PDFArray(indices.length));
            }
            if (key.equals("V")) {
                put("I",ivalue);
            }
            // The values are export values, so V and DV hold export values rather than the
            // displayed text.
            List<String> vals = new ArrayList(getOptions().values());
            Arrays.sort(indices);
            for (int i=0;i<indices.length;i++) {
                if (indices[i] >= vals.size()) throw new IllegalArgumentException(indices[i]+" outside range 0-"+vals.size());
                ivalue.add(PDFNumber.valueOf(indices[i]));
                if (getType() == TYPE_MULTISCROLLABLE) {
                    getArray(key).add(new PDFString(vals.get(indices[i]), encoding));
                } else {
                    put(key, new PDFString(vals.get(indices[i]), encoding));
                }
            }
        }
    }
    
    /**
     * Set the current value of this field, either to the text for
     * the selected option or the value. 
     * @see #getValue
     */
    public void setValue(String value) {
        String orig = getValue();
        setText("V", value);
        updateFormValue(value);
        startRebuild();
        // A combo whose FormatValue is cached gets it refreshed here. The new export value is
        // mapped to its displayed text, the raw value is kept if nothing matches, and null becomes
        // an empty string.
        if (isCombo() && hasKeyValue("FormatValue")) {
            value = getValue();
            found:
            {
                if (value != null) {
                    for (Map.Entry<String,String> ent : (Set<Map.Entry<String,String>>) getOptions().entrySet()) {
                        if (value.equals(ent.getValue())) {
                            value = ent.getKey();
                            break found;
                        }
                    }
                }
            }
            if (value==null) value = "";
            setCachedValue("FormatValue", new PDFString(value,TextEncoding.UCS));
        }
        // On the combo path, value has been replaced by the displayed text, so listeners receive
        // that rather than the argument.
        fireObjectChange("value", orig, value);
    }

    /**
     * Set the default value of this field.
     */
    public void setDefaultValue(String value) {
        String orig = getText("DV");
        setText("DV", value);
        fireObjectChange("defaultValue", orig, value);
    }

    /**
     * Return the text for the currently selected options, or null if none are selected.
     * @see #setValue
     */
    public String getValue() {
        return getText("V");
    }

    /** 
     * Return the value of this field as set on initialization.
     * @see #setDefaultValue(String)
     */
    public String getDefaultValue() {
        return getText("DV");
    }

    @Override
    void attach() {
        super.attach();
        if (containsKey("I") && !containsKey("V") && getOptions().size() > 0) {
            setSelectedIndices(getSelectedIndices());
            endRebuild();
        }
    }

    @Override
    public void rebuild() {
        // Also lock the form's script if a format action will be run
        Object lock = this;
        // Locks are always taken in the order form script, then field, then annotation. Keeping
        // that order matters when a format action runs script against this field.
        if (getAction(Event.FORMAT) != null) {
            lock = getForm().getScript();
        } 
        synchronized (lock) {
            synchronized (this) {
                super.rebuild();
                List<WidgetAnnotation> annots = getAnnotations();
                for (int index=0;index<annots.size();index++) {
                    WidgetAnnotation annot = annots.get(index);
                    synchronized (annot) {
                        PDFStyle style = new PDFStyle(annot.getTextStyle());
                        float[] rect = annot.getInnerRectangle();
                        PDFCanvas canvas = annot.createAppearance("N",null);
                        if (canvas != null) {
                            // For combos, FormatValue is filled from the format action if there is
                            // one. Otherwise it is filled by mapping the export value to its
                            // displayed text, falling back to the raw value or an empty string.
                            if (hasKeyValue("FormatValue") == false && isCombo()) {
                                if (getAction(Event.FORMAT)!=null) {
                                    getForm().getScript().runEvent(JSEvent.createFieldFormat(annot,0,false));
                                } else {
                                    String value = getValue();
                                    found:
                                    {
                                        if (value != null) {
                                            for (Map.Entry<String,String> ent : (Set<Map.Entry<String,String>>) getOptions().entrySet()) {
                                                if (value.equals(ent.getValue())) {
                                                    value = ent.getKey();
                                                    break found;
                                                }
                                            }
                                        }
                                    }
                                    if (value==null) value = "";
                                    setCachedValue("FormatValue", new PDFString(value,TextEncoding.UCS));
                                }
                            }
                            drawChoice(style, canvas, rect);
                            canvas.flush();
                        }
                        // FormatValue is cleared after every annotation, even when no canvas was
                        // created. Each annotation therefore recomputes it, and a value cached by
                        // setValue serves only the first annotation.
                        clear("FormatValue");
                    }
                }
            }
        }                        
    }

    private void drawChoice(PDFStyle style, PDFCanvas canvas, float[] rect) {
        float width = rect[2]-rect[0];
        float height = rect[3]-rect[1];
        float left = rect[0];
        float top = rect[3]; 
        style.setTextAlign(33);
        // A /Tx marked-content section wraps the variable-text part of the appearance stream, as
        // PDF form appearances conventionally do. It is closed by the EMC at the end.
        canvas.writeOperator("/Tx BMC\n");
        canvas.save();
        canvas.clipRectangle(rect[0], rect[1], rect[2], rect[3]);
        LayoutBox box = new LayoutBox(width);
        if (isCombo()) {
            String value = ((PDFString)getCachedValue("FormatValue")).decode(TextEncoding.UCS);
            if (style.getFontSize()==0) {
                // A font size of 0 means automatic. The text starts at 86.5% of the field height,
                // with one extra character as margin. For example, height 20 gives 17.3pt. If the
                // text measures 125 against a width of 100, the size becomes 17.3*(100/125)=13.84.
                style.setFont(style.getFont(), height*0.865f);
                float txtwid = style.getTextLength(value+"A");
                if (txtwid > width) {
                    style.setFont(style.getFont(), style.getFontSize()*(width/txtwid));
                }
            }
            box.addTextNoBreak(value.toCharArray(), 0, value.length(), style, null);
            box.flush();
            // This centres the single line vertically within the field.
            top -= (height - box.getHeight()) / 2.0f;
        } else {
            if (style.getFontSize()==0) {
                // Automatic size for a list is the field height capped at 12pt.
                style.setFont(style.getFont(), height<12 ? height : 12);
            }
            PDFStyle selectedStyle = new PDFStyle(style);
            selectedStyle.setFillColor(Color.white);
            PDFStyle selectionStyle = new PDFStyle();
            selectionStyle.setFillColor(new Color(0,0,0.5f));
            List<LayoutBox.Box> selectedBoxes = new ArrayList();
            int[] selected = getSelectedIndices();
            int index = 0;
            for (Map.Entry<String,String> ent : (Set<Map.Entry<String,String>>) getOptions().entrySet()) {
                String text = ent.getKey();
                // binarySearch needs the selected indices in ascending order, which setIndices
                // ensures when it writes I.
                if (Arrays.binarySearch(selected, index) >= 0) {
                    selectedBoxes.add(box.addText(text, selectedStyle, null));
                    box.addLineBreak(style);
                } else {
                    box.addText(text, style, null);
                    box.addLineBreak(style);
                }
                index++;
            }
            box.flush();
            if (selectedBoxes.size() > 0) {
                canvas.setStyle(selectionStyle);
                for (int i=0;i<selectedBoxes.size();i++) {
                    LayoutBox.Box b = selectedBoxes.get(i);
                    // The highlight runs from the line's left edge to the right edge of the field,
                    // so it covers the full row width.
                    canvas.drawRectangle(left+b.getLeft(), top+b.getBottom(), left+width, top+b.getTop());
                }                    
            }
        }
        canvas.drawLayoutBox(box, left, top);
        canvas.restore();
        canvas.writeOperator("\nEMC");
    }

    /** 
     * Set whether this field should be spell-checked by the Viewer application.
     */
    public void setSpellCheck(boolean b) {
        boolean orig = isSpellCheck();
        // The PDF flag means "do not spell check", so it is stored inverted.
        setFlag(doNotSpellCheckBit, !b);
        fireBooleanChange("spellCheck", orig, b);
    }

    /** 
     * Return whether this field should be spell-checked by the Viewer application.
     */
    public boolean isSpellCheck() {
       return !isFlagSet(doNotSpellCheckBit); 
    }
}
