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
 * A Choice form field - this includes both Combo Boxes and ListBoxes.
 * All values are passed around as simple Strings (and not as PDFString
 * objects, which in PDF can take up more than one object when accompanied by
 * font information.)  The document data is automatically in the Document's default
 * character encoding
 * 
 */
public final class FormChoice extends FormElement {
	
    /** A combobox without an editable text field. */
    public static final int TYPE_DROPDOWN = 0x020000;
        
    /** A scrolling list box. */
    public static final int TYPE_SCROLLABLE = 0;

    /** Indicates a multi-selectable list. */
    public static final int TYPE_MULTISCROLLABLE = 0x200000;

    /** Indicates a combo box with an editable text field as well as scrollable options. */
    public static final int TYPE_COMBO = 0x60000;

    FormChoice(PDFDictionary dictionary) {
	super(dictionary);
    }
    
    /**
     * Create an empty FormChoice
     */
    public FormChoice(int type) {
	put("FT", new PDFName("Ch"));
	put("Ff", new PDFNumber(type));
    }	

    /**
     * Create a FormChoice with a WidgetAnnotation using the supplied 
     * rectangle on the supplied page.
     */
    public FormChoice(int type, PDFPage page, float x1, float y1, float x2, float y2) {
	this(type);
	addAnnotation(page, x1, y1, x2, y2);
    }
    
    /**
     * Add a new WidgetAnnotation to this FormField with the supplied 
     * rectangle on the supplied page
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {
	WidgetAnnotation widgetannotation = new WidgetAnnotation();
	widgetannotation.setRectangle(x1, y1, x2, y2);
	widgetannotation.setPage(page);
	getAnnotations().add(widgetannotation);
	return widgetannotation;
    }
    
    /**
     * Get the type of list - one of {@link #TYPE_SCROLLABLE}, {@link #TYPE_DROPDOWN},
     * {@link #TYPE_COMBO} or {@link #TYPE_MULTISCROLLABLE}.
     */
    public int getType() {
	PDFNumber n = getNumber("Ff");
	// Only the combo, edit and multi-select bits are kept, so other Ff flags never affect the
	// result. A missing Ff counts as 0, a plain scrolling list.
	return n == null ? 0 : (n.getInt() & (TYPE_COMBO | TYPE_MULTISCROLLABLE));
    }
    
    private boolean isSingleSelect() {
	// Dropdowns and combos show a single line of text; plain and multi-select lists both draw
	// every option, so both count as not single-select.
	return getType() != TYPE_SCROLLABLE && getType() != TYPE_MULTISCROLLABLE;
    }
    
    // The option array was changed, so the appearance must be rebuilt
    void optionsChanged() {
	suspendRebuild();
    }

    /**
     * Get the map of keys and possible values for this List box. For a FormChoice
     * this map can be a bit trickier than normal. The {@link Map.Entry#setValue} method
     * replaces the value, storing the entry in the PDF as a <code>[value key]</code> pair - the
     * {@link Map.Entry#getKey} will return the "key" (the item the user sees) and the
     * {@link Map.Entry#getValue} the "value" (identifying the item in the form
     * data and scripts).
     */
    public Map getOptions() {
	// With no Opt of its own, the field takes the Opt entry of the nearest ancestor that has one,
	// or else a new empty array, so the map below always has an array behind it.
	if (!containsKey("Opt")) {
	    PDFDictionary parent = getDictionary("Parent");
	    while (parent != null && !parent.containsKey("Opt"))
	    	parent = parent.getDictionary("Parent");
	    if (parent == null) {
		put("Opt", new PDFArray(2));
	    } else {
		put("Opt", parent.get("Opt"));
	    }
	}
	final PDFArray opt = getArray("Opt");
	return new AbstractMap() {
	    public Object put(Object key, Object value) {
		if (key == null)
		    throw new NullPointerException("key==null");
		// An entry whose key equals its value is stored as a plain string rather than a [value
		// key] pair.
		if (key.equals(value)) 
		    value = null;

		boolean found = false;
		Object previous = null;
		// Every entry with this key is updated, not just the first; with duplicate keys the
		// returned previous value is the one from the last match.
		for (Iterator i=entrySet().iterator(); i.hasNext();) {
		    Map.Entry e = (Map.Entry)i.next();
		    if (e.getKey().equals(key)) {
			previous = e.setValue(value);
			found = true;
		    }
		}
		if (!found) {
		    if (value == null) {
			opt.add(new PDFString((String)key, FormChoice.this.getEncoding()));
		    } else {
			// Pairs are stored value first and key second, the order getKey and getValue read them
			// in.
			PDFArray a = new PDFArray(2);
			a.add(new PDFString((String)value, FormChoice.this.getEncoding()));
			a.add(new PDFString((String)key, FormChoice.this.getEncoding()));
			opt.add(a);
		    }
		}
		suspendRebuild();
		return previous;
	    }
	    
	    public Set entrySet() {
		return new AbstractSet() {
	    	    public int size() {
			return opt.size();
	    	    }
	    	    public Iterator iterator() {
			return new Iterator() {
			    int i=0;
			    public boolean hasNext() {
				// Compared against the live size, so entries added or removed during iteration
				// change where iteration stops.
				return i != size();
			    }
			    public void remove() {
				opt.remove(--i);
				suspendRebuild();
			    }
			    public Object next() {
				// The entry keeps only its index and reads Opt each time it is called, so it
				// reflects whatever is at that position now.
				final int x = i++;
				return new Map.Entry() {
		    		    public Object getKey() {
					PDFObject el = opt.get(x);
					if (el instanceof PDFArray) 
					    return ((PDFArray)el).getString(1).decode(getEncoding());
					return ((PDFString)el).decode(getEncoding());
		    		    }
		    		    public Object getValue() {
					PDFObject el = opt.get(x);
					if (el instanceof PDFArray) 
					    return ((PDFArray)el).getString(0).decode(getEncoding());
					return ((PDFString)el).decode(getEncoding());
		    		    }
		    		    public Object setValue(Object v) {
					PDFObject el = opt.get(x);
					suspendRebuild();
					// A null value turns a pair back into its plain key string and returns the
					// value that was dropped.
					if (v == null) {
					    if (el instanceof PDFArray) {
						PDFObject o = ((PDFArray)el).get(0);
						opt.set(x, ((PDFArray)el).get(1));
						return o instanceof PDFString ? ((PDFString)o).decode(getEncoding()) : null;
					    } else {
						return null;
					    }
					} else if (el instanceof PDFArray) {
					    PDFObject old = ((PDFArray)el).get(0);
					    ((PDFArray)el).set(0, new PDFString((String)v, getEncoding()));
					    return old instanceof PDFString ? ((PDFString)old).decode(getEncoding()) : null;
					} else {
					    // A plain entry becomes a [value key] pair. Null is returned even though
					    // the implied old value was the key.
					    PDFArray a = new PDFArray(2);
					    a.add(new PDFString((String)v, getEncoding()));
					    a.add(el);
					    opt.set(x, a);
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
     * Set whether the value of the FormChoice should be committed immediately
     * when the selection is changed.
     */
    public void setImmediatelyCommitted(boolean ic) {
	boolean b = getFlag(27);
	setFlag(27, ic);
	fireChange("immediatelyCommitted", b, ic);
    }            

    /**
     * Get whether the value of the FormChoice should be committed immediately
     */
    public boolean isImmediatelyCommitted() {
	return getFlag(27);
    }            

    
    private String getFieldText(String key) {
	PDFObject o = get(key);
	String text = null;
	if (o instanceof PDFString) {
	    text = ((PDFString)o).decode(getEncoding());
	} else if (o instanceof PDFArray) {
	    TextEncoding encoding = getEncoding();
	    PDFArray a = (PDFArray)o;
	    StringBuffer sb = new StringBuffer();
	    // Multiple values from an array are joined with newlines, the same form setFieldText
	    // splits.
	    for (int i=0;i<a.size();i++) {
		sb.append(a.getString(i).decode(encoding));
		sb.append("\n");
	    }
	    if (sb.length() > 0)
		sb.deleteCharAt(sb.length() - 1);
	    text = sb.toString();
	}
	return text;
    }
        
    private void setFieldText(String key, String text) {
	if (text == null) {
	    setFieldIndices(key, null);
	} else {
	    int n = 0;
	    for (int i=0;i<text.length();i++)
	    	if (text.charAt(i) == '\n')
	    	    n++;
	    // Only multi-select lists may take several newline-separated items.
	    if (n > 0 && getType() != TYPE_MULTISCROLLABLE)
	    	throw new IllegalArgumentException("Cannot use \\n in non-multiscrollable field");
	    
	    int[] indices = new int[n + 1];
	    String[] list = new String[n + 1];
	    Map opts = getOptions();
	    
	    // Split the string up by newlines
	    n=0;
	    for (StringTokenizer st = new StringTokenizer(text, "\n"); st.hasMoreTokens(); n++)
		list[n] = st.nextToken();
	    // StringTokenizer gives no tokens for "", so the empty string is kept as one item to look
	    // up.
	    if ("".equals(text))
		list[0] = "";
	    
	    // We have a list of items to select, first try and look them up as values
	    for (int i=0;i<list.length;i++) {
		String v = list[i];
		int x = 0;
		for (Iterator it = opts.values().iterator(); it.hasNext(); x++) {
		    if (v.equals(it.next())) {
			indices[i] = x;
			break;
		    }
		}
		
		// If that fails, next try and look them up as keys
		if (x == opts.size()) {
		    x=0;
		    for (Iterator it = opts.keySet().iterator(); it.hasNext(); x++) {
			if (v.equals(it.next())) {
			    indices[i] = x;
			    break;
			}
		    }
		    
		    // Not found among the options: a combo box accepts the free text, anything else fails
		    if (x == opts.size()) {
			// A combo accepts free text: it is stored as the raw string and no indices are
			// written.
			if (getType() == TYPE_COMBO) {
			    put(key, new PDFString(v, getEncoding()));
			    return;
			} else {
			    throw new IllegalArgumentException("getOptions() does not contain value \"" + v + "\"");
			}
		    }
		}
	    }
	    setFieldIndices(key, indices);
	}
    }
    
    /**
     * Get the list of indices currently selected as an array of integers.
     * If no options are selected, returns an empty array.
     */
    public int[] getSelectedIndices() {
	PDFArray a = getArray("I");
	String v = getValue();
	int[] indices;
	if (v == null) {
	    indices = new int[0];
	} else if (a == null) {
	    Map opt = getOptions();
	    indices = new int[0];
	    int x=0;
	    for (Iterator i = opt.values().iterator(); i.hasNext(); x++) {
		if (v.equals(i.next())) {
		    indices = new int[] { x };
		    break;
		}
	    }
	} else {
	    indices = new int[a.size()];
	    for (int i=0;i<a.size();i++)
		indices[i] = a.getNumber(i).getInt();
	}
	return indices;
    }
    
    /**
     * Select the supplied list of indices. The values are taken from
     * {@link #getOptions()}.{@link Map#values() values()}, and
     * the supplied number of indices will be selected. If the widget
     * only supports a single selected option, an IllegalArgumentException
     * will be thrown unless only one option is selected.
     * @param indices the list of selected indexes
     */
    public void setSelectedIndices(int[] indices) {
	int[] oldindices = getSelectedIndices();
	setFieldIndices("V", indices);
	fireChange("selectedIndices", oldindices, indices);
    }
    
    private void setFieldIndices(String key, int[] indices) {
	if (indices == null || indices.length == 0) {
	    if (key.equals("V"))
		remove("I");
	    remove(key);
	} else {
	    if (indices.length > 1 && getType() != TYPE_MULTISCROLLABLE)
		throw new IllegalArgumentException("Can only select a single item in this type of list");
	    List l = new ArrayList(getOptions().values());
	    // Every index is checked before the field changes. For example, with 3 options, -1 and 3 are rejected.
	    for (int i=0;i<indices.length;i++) {
		if (indices[i] < 0 || indices[i] >= l.size())
		    throw new IllegalArgumentException(indices[i] + " outside range 0-" + l.size());
	    }
	    TextEncoding encoding = getEncoding();
	    PDFArray a = new PDFArray(indices.length);
	    if (getType() == TYPE_MULTISCROLLABLE) 
		put(key, new PDFArray(indices.length));
	    if (key.equals("V")) {
		put("I", a);
	    }
	    Arrays.sort(indices);
	    for (int i=0;i<indices.length;i++) {
		a.add(new PDFNumber(indices[i]));
		if (getType() == TYPE_MULTISCROLLABLE) {
		    getArray(key).add(new PDFString((String)l.get(indices[i]), encoding));
		} else {
		    // A single-select field stores its one value as a plain string, not an array.
		    put(key, new PDFString((String)l.get(indices[i]), encoding));
		}
	    }
	}
    }
    
    /**
     * Set the value of the FormChoice. Any currently selected options are overwritten.
     * @param v the value to set. Unless this is a {@link #TYPE_COMBO} field, it must be
     * one of the values or keys of {@link #getOptions()}.
     * @see #setSelectedIndices
     */
    public void setValue(String v) {
	String old = getValue();
	setFieldText("V", v);
	updateFormData(v);
	
	// If a display text is already stored, replace it with the key of the new value
	suspendRebuild();
        // The display text is refreshed only if one is already stored. It becomes the key shown to
        // the user for the new value, or "" if there is none.
        if (isSingleSelect() && hasExtra("FormatValue")) {
            v = getValue();
            if (v != null) {
        	Iterator it = getOptions().entrySet().iterator();
        	boolean found = false;
        	while (it.hasNext() && !found) {
        	    Map.Entry entry = (Map.Entry)it.next();
        	    if (v.equals(entry.getValue())) {
        		found = true;
        		v = (String)entry.getKey();
        	    }
        	}
            }
	    v = v != null ? v : "";
            putExtra("FormatValue", new PDFString(v, TextEncoding.UCS));
        }
	fireChange("value", old, v);
    }
    
    /**
     * Set the default value to be used when the file is reset. Unless this is a
     * {@link #TYPE_COMBO} field, the value must be one of the values or keys of
     * {@link #getOptions()}.
     */
    public void setDefaultValue(String v) {
	String old = getFieldText("DV");
	setFieldText("DV", v);
	fireChange("defaultValue", old, v);
    }
    
    /** 
     * Get the value of this FormChoice
     * @see #setValue
     */
    public String getValue() {
	return getFieldText("V");
    }

    /** 
     * Get the default value of this FormChoice
     * @see #setDefaultValue
     */
    public String getDefaultValue() {
	return getFieldText("DV");
    }
    
    void resetStyle() {
	super.resetStyle();
	// Only the indices are stored: derive the value from them
	if (containsKey("I") && !containsKey("V") && getOptions().size() > 0) {
	    setSelectedIndices(getSelectedIndices());
	    resumeRebuild();
	}
    }
    
    public synchronized void rebuild() {
	super.rebuild();
	
	getEncoding();
	List l = getAnnotations();
	for (int x=0;x<l.size();x++) {
	    WidgetAnnotation annot = (WidgetAnnotation)l.get(x);
	    // A copy of the style is made, so paintField's font size and alignment changes never alter
	    // the widget's own style.
	    PDFStyle prototypet = new PDFStyle(annot.getTextStyle());
	    float[] rect = annot.getInnerRectangle();
	    PDFCanvas canvas = annot.generateAppearance("N", (String) null);
	    if (canvas != null) {
                // Work out the display text of a single-select field, unless one is already stored
                if (!hasExtra("FormatValue") && isSingleSelect()) {
            	    // When a format action exists, the script event is left to produce the display
            	    // text; otherwise the key of the matching option is used.
            	    if (getAction(Event.FORMAT) != null) {
            		getDocument().getJSEngine().runEvent(JSEvent.createFieldFormat(annot, 0, false));
            	    } else {
            		String v = getValue();
            		if (v != null) {
            		    Iterator it = getOptions().entrySet().iterator();
            		    boolean found = false;
            		    while (it.hasNext() && !found) {
            			Map.Entry entry = (Map.Entry)it.next();
            			if (v.equals(entry.getValue())) {
            			    found = true;
            			    v = (String)entry.getKey();
            			}
            		    }
            		}
            		v = v != null ? v : "";
            		putExtra("FormatValue", new PDFString(v, TextEncoding.UCS));
            	    }
                }
                
                // Paint field
                paintField(prototypet, canvas, rect);
		canvas.flush();
	    }
	    // Cleared after each widget, so the next widget and the next rebuild work out the display
	    // text again.
	    removeExtra("FormatValue");
	}
    }
	
    private void paintField(PDFStyle prototypet, PDFCanvas canvas, float[] rect) {
	// If single select, the display text on one line
	// Otherwise every option on its own line, with the selected ones highlighted
	float w = rect[2] - rect[0];
	float h = rect[3] - rect[1];
	float x = rect[0];
	float y = rect[3];
	PDFStyle t = prototypet;
	t.setTextAlign(PDFStyle.TEXTALIGN_LEFT | PDFStyle.TEXTALIGN_MIDDLE);
	
	// The field text is wrapped in a /Tx BMC ... EMC marked-content section, closed at the end of
	// this method.
	canvas.writeString("/Tx BMC\n");
	canvas.save();
	canvas.clipRectangle(rect[0], rect[1], rect[2], rect[3]);
	
	LayoutBox box = new LayoutBox(w);
	if (isSingleSelect()) {
            String v = ((PDFString)getExtra("FormatValue")).decode(TextEncoding.UCS);
            // A font size of 0 means auto-size. The text is set to 86.5% of the height, then
            // scaled down to fit the width with one spare character. For example, with h=20 and
            // w=100 it starts at 17.3; if the measured length is 125, it becomes 17.3*100/125 = 13.84.
            if (t.getFontSize() == 0) {
                t.setFont(t.getFont(), h * 0.865f);
                float l = t.getTextLength(v + "A"); // Measured with one extra character
                if (l > w)
                    t.setFont(t.getFont(), t.getFontSize() * (w / l));
            }
            box.addTextNoBreak(v.toCharArray(), 0, v.length(), t, null);
            box.flush();
            // y starts at the top edge and moves down half the spare height to centre the line.
            // For example, h=20 and a box height of 16 lowers it by 2.
            y -= (h - box.getHeight()) / 2f;
	} else {
            if (t.getFontSize() == 0) 
                t.setFont(t.getFont(), h < 12f ? h : 12f);
            PDFStyle reverse = new PDFStyle(t);
            reverse.setFillColor(Color.white);
            PDFStyle hi = new PDFStyle();
            hi.setFillColor(new Color(0, 0, 0.5f));
            List highlight = new ArrayList();
            
            int i=0;
            int[] selected = getSelectedIndices();
            for (Iterator it = getOptions().entrySet().iterator(); it.hasNext(); i++) {
            	Map.Entry entry = (Map.Entry)it.next();
            	String v = (String)entry.getKey();
            	// binarySearch needs the selected indices in ascending order.
            	if (Arrays.binarySearch(selected, i) >= 0) {
            	    LayoutBox.Box b = box.addText(v, reverse, null);
            	    box.addLineBreak(t);
            	    highlight.add(b);
            	} else {
            	    box.addText(v, t, null);
            	    box.addLineBreak(t);
            	}
            }
            box.flush();
            if (highlight.size() > 0) {
            	canvas.setStyle(hi);
            	for (i=0;i<highlight.size();i++) {
            	    LayoutBox.Box b = (LayoutBox.Box)highlight.get(i);
            	    // Box coordinates are relative to the layout origin (x, y). Each highlight
            	    // runs from the text's left edge to the right side of the field.
            	    canvas.drawRectangle(x + b.getLeft(), y + b.getBottom(), x + w, y + b.getTop());
            	}
            }
	}
	canvas.drawLayoutBox(box, x, y);
	canvas.restore();
	canvas.writeString("\nEMC");
    }

}
