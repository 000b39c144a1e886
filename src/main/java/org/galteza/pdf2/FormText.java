package org.galteza.pdf2;

import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>A text field. Text fields can have a maximum length, can be scrollable (the
 * value can be larger than can fit in the space specified), can have multiple lines
 * of text, or can be divided into combs.</p>
 *
 * <p>Text fields have both a value and a default value.</p>
 */
public final class FormText extends FormElement {   

    /**
	 * A normal text field
	 */
    public static final int TYPE_NORMAL = 0x0000;
    
    /**
	 * A multiline text field
	 */
    public static final int TYPE_MULTILINE = 0x1000;
    
    /**
	 * A password text field
	 */
    public static final int TYPE_PASSWORD = 0x2000;

    /**
	 * A file selection field
	 */
    public static final int TYPE_FILESELECT = 0x4000;

    /**
	 * The type returned by {@link #getType} when the value of this field is
	 * loaded from the form data of the form. The value of such a field is
	 * not stored in the field itself.
	 */
	public static final int TYPE_BARCODE = -1;
	
    /**
     * Wraps an existing field dictionary without writing anything to it, unlike the public
     * constructor.
     */
    FormText(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create a new, single row text field with the default style. Note that
     * the text field must have annotations - {@link #addAnnotation} must be
     * called to attach one or more widget annotation objects to the field,
     * otherwise it won't be visible.
     */
    public FormText() {
        // A new field is marked as a text field and has flag 23 set, so isDoNotSpellCheck returns
        // true until changed.
        put("FT", new PDFName("Tx"));
		setFlag(23, true);
    }
    
	/**
	 * Convenience function to equivalent of calling the no-arg constructor
	 * with the {@link PDFPage} and bounding boxes specified, if you only wish to attach a single annotation
	 */
	public FormText(PDFPage page, float x, float y, float width, float height) {
		this();
		addAnnotation(page, x, y, width, height);
	}

	/**
	 * Add a widget annotation for this field at the specified rectangle on the
	 * given page, and return it.
	 */
	public WidgetAnnotation addAnnotation(PDFPage page, float x, float y, float width, float height) {
		WidgetAnnotation annot = new WidgetAnnotation();
		annot.setRectangle(x, y, width, height);
		annot.setPage(page);
		getAnnotations().add(annot);
		return annot;
	}

	/**
	 * Set the type of the text field
     * @throws IllegalArgumentException if <tt>type</tt> isn't one of {@link #TYPE_NORMAL},
     * {@link #TYPE_MULTILINE}, {@link #TYPE_PASSWORD} or {@link #TYPE_FILESELECT}
     * @throws IllegalStateException if <tt>type</tt> isn't {@link #TYPE_NORMAL} and
     * there are combs (see {@link #setNumberOfCombs})
     */
    public void setType(int type) {
        // Read before the flags change so the change event carries the previous type.
        int oldtype = getType();
        if (type!=TYPE_NORMAL && type!=TYPE_PASSWORD && type!=TYPE_MULTILINE && type!=TYPE_FILESELECT)
            throw new IllegalArgumentException("Invalid type");
        // Combs need a plain single-line field, so any other type is refused while combs are on.
        if (type!=TYPE_NORMAL && getNumberOfCombs()>0)
            throw new IllegalStateException("Type must be TYPE_NORMAL when combs > 0");
        PDFNumber ff = getNumber("Ff");
        int flags = ff==null ? 0 : ff.getInt();
        // Clears all three type bits (0x1000, 0x2000, 0x4000) so only one type is stored. For
        // example, flags 0x3002 set to TYPE_FILESELECT become 0x4002.
        flags &= ~0x7000;
        flags |= type;
        put("Ff", new PDFNumber(flags));
		suspendRebuild();
        fireChange("type", oldtype, type);
    }

    /**
	 * Return the type of this text field. This will return <tt>TYPE_BARCODE</tt>
	 * if the value for this field is being loaded from a FormData object.
     */
    public int getType() {
		// Any exception while looking up form data is ignored, and the type is then taken from the
		// flags.
		try {
			if (getForm().getXFAForm()!=null && getForm().getXFAForm().getFieldEntry(getForm().getName(this))!=null)
				return -1;
		} catch (Exception e) {
		}
        PDFNumber f = getNumber("Ff");
        // A loaded dictionary with more than one type bit set gives a value that matches none of
        // the constants.
        return f==null ? 0 : f.getInt() & 0x7000;
    }

    /**
     * Null removes the entry without any checks, so even a password field can be cleared.
     * Otherwise the checks run in order: password, newline, max length. A barcode field is checked
     * but nothing is stored.
     */
    private void putValue(String key, String value) {
        if (value==null)
            remove(key);
        else {
            if (getType()==TYPE_PASSWORD)
                throw new IllegalStateException("Cannot set the value of a password field");
            if (value.indexOf('\n')>=0 && getType()!=TYPE_MULTILINE)
                throw new IllegalArgumentException("Value may not contain newlines");
            // Newlines are stored as carriage returns, and the getters turn them back. The length
            // does not change, so the max-length check sees the same count.
            value = value.replace('\n', '\r');
            // Zero means no limit. getMaxLength also reports 0 while combs are on.
            if (getMaxLength()!=0 && value.length()>getMaxLength())
                throw new IllegalArgumentException("Field has max length of "+getMaxLength()+" chars but value has "+value.length() );
            if (getType()!=TYPE_BARCODE)
                put(key, new PDFString(value, getEncoding()));
        }
    }
            
    /**
     * Convenience function to set the value of this text field. If a formatted
	 * value is currently held for this field, it is replaced with the new value.
     * @param value the string to use as the value of this text field
     * @throws IllegalArgumentException if this isn't a multi-line text field and <tt>value</tt> contains newlines, or
     * if there is a maximum length set with {@link #setMaxLength} and the value is longer than the max length
     * @throws IllegalStateException if this is a password text field
     */
    public void setValue(String value) {
		// Read before the write so the change event carries the previous value.
		String oldvalue = getValue();
        putValue("V", value);
		updateFormData(value);
		suspendRebuild();
		// Only an existing formatted value is replaced, so no formatted value is created here.
		if (hasExtra("FormatValue"))
        	putExtra("FormatValue", new PDFString(value, TextEncoding.UCS));
		fireChange("value", oldvalue, value);
    }

    /**
     * Convenience function to set the default value of this text field. 
     * @param defaultValue the string to use as the default value of this text field
     * @throws IllegalArgumentException if this isn't a multi-line text field and <tt>defaultValue</tt> contains newlines, or
     * if there is a maximum length set with {@link #setMaxLength} and the default value is longer than the max length
     * @throws IllegalStateException if this is a password text field
     */
    public void setDefaultValue(String defaultValue) {
		String oldvalue = getDefaultValue();
        putValue("DV", defaultValue);
		fireChange("defaultValue", oldvalue, defaultValue);
    }

    /**
     * Convenience function to return the value of the text field.
     */
    public String getValue() {
		if (getType()==TYPE_BARCODE) {
			return getForm().getXFAForm().getFieldValue(getForm().getName(this));
		} else {
			PDFObject v = get("V");
			// An entry that is not a string gives null, the same as a missing one.
			return (v instanceof PDFString) ? ((PDFString)v).decode(getEncoding()).replace('\r','\n') : null;
		}
    }

    /**
     * Convenience function to return the default value of the text field.
     */
    public String getDefaultValue() {
        return containsKey("DV") ? getString("DV").decode(getEncoding()).replace('\r','\n') : null;
    }

    /**
     * Set whether or not this field can be scrolled. A scrollable text field
     * accepts more text than fits into the space provided. The default is true.
	 * @throws IllegalStateException if <tt>combs > 0</tt>.
     */
    public void setScrollable(boolean scrollable) { 
        // Flag 24 set means not scrollable, so the stored bit is the inverse of the argument.
        boolean oldscrollable = !getFlag(24);
		if (getNumberOfCombs()>0 && scrollable)
			throw new IllegalStateException("Can't setScrollable(true) when combs > 0");
        setFlag(24, !scrollable);
		fireChange("scrollable", oldscrollable, scrollable);
    }

    /**
     * Return whether this field is scrollable
     */
    public boolean isScrollable() { 
        return !getFlag(24);
    }

    /**
     * Set whether or not this field should not be spellchecked.
     */
    public void setDoNotSpellCheck(boolean donotspellcheck) { 
        boolean oldspellcheck= getFlag(23);
        setFlag(23, donotspellcheck);
		fireChange("doNotSpellCheck", oldspellcheck, donotspellcheck);
    }

    /**
     * Return whether this field should not be spellchecked
     */
    public boolean isDoNotSpellCheck() { 
        return getFlag(23);
    }

    /**
     * Set the number of combs.
     * If the number of combs is nonzero, this must be a {@link #TYPE_NORMAL} field
     * with a maximum length set. Setting combs also makes the field non-scrollable.
     * @param combs the number of combs for the text field; zero to not use combs.
     * @throws IllegalArgumentException if <tt>combs</tt> is negative
     * @throws IllegalStateException if <tt>combs > 0</tt> and the field has no maximum
     * length or isn't a {@link #TYPE_NORMAL} field
     */
    public void setNumberOfCombs(int combs) { 
        // Read before any change so the event carries the old count.
        int oldcombs = getNumberOfCombs();
		if (combs<0)
			throw new IllegalArgumentException("Number of combs must be >=0");
		else if (combs>0) {
			// A max length must already be set. The comb count then replaces it.
			if (getMaxLength()==0 || getType()!=TYPE_NORMAL)
				throw new IllegalStateException("Can't set combs > 0 when maxlength==0 or type!=TYPE_NORMAL");
			// Must come before flag 25 is set: setMaxLength throws once getNumberOfCombs is
			// nonzero. For example, combs 5 stores MaxLen 5.
			setMaxLength(combs);
			setFlag(24, true);
			setFlag(25, true);
		} else {
			setFlag(25, false);
			setMaxLength(0);
		}
		fireChange("numberOfCombs", oldcombs, combs);
    }

    /**
     * Return the number of combs, 0 if no combs are being used.
     */
    public int getNumberOfCombs() {
        // The count lives in MaxLen. Flag 25 decides whether MaxLen means combs or a length limit.
        return getFlag(25) ? getNumber("MaxLen").getInt() : 0;
    }

    /** 
	 * Set the maximum number of characters to accept. A value of zero
	 * or less removes the limit.
	 * @throws IllegalStateException if <tt>combs > 0</tt>
	 */
    public void setMaxLength(int length) {
        int oldlength = getMaxLength();
		if (getNumberOfCombs()>0)
			throw new IllegalStateException("Can't setMaxLength when combs > 0");
		// Zero or negative removes the entry, so no limit remains.
		if (length>0)
            put("MaxLen", new PDFNumber(length));
        else
            remove("MaxLen");
		fireChange("maxLength", oldlength, length);
	}

    /**
     * Return the maximum number of characters to accept
     */
    public int getMaxLength() {
        PDFNumber n = getNumber("MaxLen");
        // With flag 25 set, MaxLen holds the comb count, so no length limit is reported.
        return n==null || getFlag(25) ? 0 : n.getInt();
    }
	
	boolean isRichText() {
		return false;
	}

    PDFArray getRichFonts() {
        return (PDFArray)getExtra("RichFonts");
    }
	
	void resetStyle() {
		super.resetStyle();
		// Take the value from the form data, if there is any
		if (getForm().getXFAForm()!=null) {
			String value = getForm().getXFAForm().getFieldValue(getForm().getName(this));
			String oldvalue = getValue();
			// setValue is called only when the stored and form-data values differ, with null
			// handled on either side. Equal values fire no change event.
			if ((oldvalue!=null || value!=null) && (oldvalue==null || !oldvalue.equals(value)))
				setValue(value);
		}
	}
	
    public synchronized void rebuild() {
        super.rebuild();
        if (isRichText())
            putExtra("RichFonts", new PDFArray(2));
        // Each widget gets its own appearance. FormatValue is worked out again for each one
        // because it is removed at the end of every pass.
        List widgets = getAnnotations();
        for (int i=0;i<widgets.size();i++) {
            WidgetAnnotation wa = (WidgetAnnotation)widgets.get(i);
            PDFStyle style = new PDFStyle(wa.getTextStyle());
            float[] box = wa.getInnerRectangle();
            PDFCanvas canvas = wa.generateAppearance("N", null);
            if (canvas!=null) {
                if (!hasExtra("FormatValue")) {
                    // With a format action, the JS Format event stores FormatValue on the field.
                    // Without one, the raw value is used, and null is drawn as empty.
                    if (getAction(Event.FORMAT)!=null)
                        getDocument().getJSEngine().runEvent(JSEvent.createFieldFormat(wa, 0, false));
                    else {
                        String value = getValue();
                        if (value==null)
                            value = "";
                        putExtra("FormatValue", new PDFString(value, TextEncoding.UCS));
                    }
                }
                // Clipping is forced only when the widget's background has a fill or line color.
                drawValue(style, canvas, box, wa.getBackgroundStyle().getFillColor()!=null || wa.getBackgroundStyle().getLineColor()!=null);
                canvas.flush();
            }
            // Removed even when no canvas was made, so the next widget and later value changes
            // never draw a stale formatted value.
            removeExtra("FormatValue");
        }
    }

    // Draw the formatted value into the canvas, choosing a font size to fit if the style has none
    private void drawValue(PDFStyle style, PDFCanvas canvas, float[] box, boolean forceclip) {
        // box is [x1, y1, x2, y2]. For example, [10,10,110,30] gives w=100 and h=20.
        float w = box[2]-box[0], h = box[3]-box[1];
        String value = ((PDFString)getExtra("FormatValue")).decode(TextEncoding.UCS).replace('\r','\n');
        
        // A barcode field draws nothing, not even the marked-content wrapper.
        if (value==null || getType()==TYPE_BARCODE)
          return;
            
        // A font size of 0 means fit to the box.
        if (style.getFontSize()==0 && !isRichText()) {
            if (getType()==TYPE_MULTILINE) {
                style.setFont(style.getFont(), 1f);
                // The text is laid out at size 1 in a width of w/h, so the layout height counts
                // lines. For example, h=50 and a layout height of 3.25 give 49/4 = 12.25, which is
                // clamped to 12.
                LayoutBox layout = new LayoutBox(w/h);
                StringTokenizer st = new StringTokenizer(value, "\n\r", true);
                while (st.hasMoreTokens()) {
                    String l = st.nextToken();
                    if (l.equals("\r") || l.equals("\n"))
                        layout.addLineBreak(style);
                    else
                        layout.addText(l.toCharArray(),0,l.length(), style, null);
                }
                layout.flush();
                float size = (h-1f) / (layout.getHeight()+0.75f);
                if (size>12f)
                    size = 12f;
                if (size<4f)
                    size = 4f;
                style.setFont(style.getFont(), size);
            } else {
                // The font starts at 86.5% of the height and shrinks in proportion if the text is
                // too wide. For example, h=20 gives 17.3, and a text length of 200 in w=100 brings
                // it to 8.65.
                style.setFont(style.getFont(), h * 0.865f);
                float width = style.getTextLength(value);
                if (width>w)
                    style.setFont(style.getFont(), style.getFontSize() * (w/width));
            }
        }
        // The appearance is wrapped in a /Tx marked-content sequence, which is closed by EMC
        // below.
        canvas.writeBytes(PDFObject.toBytes("/Tx BMC "));
        if (forceclip) {
            // The save here and the restore below are made under the same condition, so the
            // graphics state stays balanced.
            canvas.save();
            canvas.clipRectangle(box[0], box[1], box[2], box[3]);
        }
        canvas.setStyle(style);
        if (getNumberOfCombs()==0) {
            LayoutBox layout = new LayoutBox(w);
            if (isRichText() && PDF.isLicenseLibPresent) {
                XfdfParser.RichTextHandler handler = new XfdfParser.RichTextHandler();
                handler.parse(value, layout, style, getRichFonts());
            } else {
                if (getType()==TYPE_MULTILINE) {
                    StringTokenizer st = new StringTokenizer(value, "\n\r", true);
                    while (st.hasMoreTokens()) {
                        String l = st.nextToken();
                        if (l.equals("\r") || l.equals("\n"))
                            layout.addLineBreak(style);
                        else
                            layout.addText(l.toCharArray(),0,l.length(), style, null);
                    }
                } else {
                    layout.addTextNoBreak(value.toCharArray(),0,value.length(), style, null);
                }
            }
            layout.flush();
            float liney = box[3];
            if (getType()==TYPE_MULTILINE) {
                // Multiline text starts a third of the font size below the top. Single-line text
                // is centred vertically.
                liney -= style.getFontSize()/3f;
            } else {
                liney -= (h-layout.getHeight())/2f;
            }
            canvas.drawLayoutBox(layout, style.getTextAlign()==PDFStyle.TEXTALIGN_RIGHT ? 0 : (box[0]*2), liney-1f);
        } else {
            // At most one character is drawn per comb, and extra characters are not drawn. For
            // example, w=100 with 5 combs puts character i at box[0]+20*i.
            for (int i=0;i<Math.min(getNumberOfCombs(),value.length());i++) {
                char[] c = value.toCharArray();
                LayoutBox layout = new LayoutBox(w/(float)getNumberOfCombs());
                style.setTextAlign(PDFStyle.TEXTALIGN_CENTER);
                layout.addTextNoBreak(c, i, 1, style, null);
                layout.flush();
                float liney = box[3] - (h-layout.getHeight())/2f;
                canvas.drawLayoutBox(layout, box[0]+(i*(w/getNumberOfCombs())), liney-2f);
            }
        }
        if (forceclip)
            canvas.restore();
        canvas.writeBytes(PDFObject.toBytes("EMC\n"));
    }
}
