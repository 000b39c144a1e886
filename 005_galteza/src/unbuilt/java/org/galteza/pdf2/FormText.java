package org.galteza.pdf2;

import java.util.List;
import java.util.StringTokenizer;

/** 
 * Represents a text field in a form.
 */
public final class FormText extends FormElement
{
    /**
     * Field types, as passed to {@link #setType(int)} and returned from {@link #getType}.
     */
    public static final int TYPE_NORMAL = 0, TYPE_MULTILINE = 4096, TYPE_PASSWORD=8192, TYPE_FILESELECT = 16384, TYPE_BARCODE=-1;
                                                                                                                    
    /**
     * Wraps a field dictionary that already exists, so no default entries or flags are added here.
     */
    FormText(PDFDictionary wrapped)
    {
        super(wrapped);
    }

    /**
     * Create a new, empty FormText
     */
    public FormText()
    {
        // A new field is always a text field ("Tx") with spell checking turned off.
        putEntry("FT", new PDFName("Tx"));
        setFlag(doNotSpellCheckBit, true);
    }

    /**
     * Convenience constructor for single-annotation FormText.
     * The annotation will be created as a WidgetAnnotation. See {@link #getAnnotations}
     * for more details.
     */
    public FormText(PDFPage page, float x0, float y0, float x1, float y1) {
        this();
        addAnnotation(page, x0, y0, x1, y1);
    }


    public WidgetAnnotation addAnnotation(PDFPage page, float x0, float y0, float x1, float y1) {
        WidgetAnnotation ann = new WidgetAnnotation();
        ann.setRectangle(x0, y0, x1, y1);
        ann.setPage(page);
        getAnnotations().add(ann);
        return ann;
    }

    /**
     * Set the type of this field, which must be one of {@link #TYPE_NORMAL}, {@link #TYPE_MULTILINE},
     * {@link #TYPE_PASSWORD} or {@link #TYPE_FILESELECT}.
     * @param type the type of the field
     * @throws IllegalArgumentException if the type is not one of the above
     * @throws IllegalStateException if the type is not TYPE_NORMAL and the number of combs is > 0
     */
    public void setType(int type)
    {
        int oldtype = getType();
        if (type != TYPE_NORMAL && type != TYPE_PASSWORD && type != TYPE_MULTILINE && type != TYPE_FILESELECT) {
            throw new IllegalArgumentException("Invalid type");
        }
        // Comb fields have to stay TYPE_NORMAL. setNumberOfCombs enforces the same rule from the
        // other side.
        if (type != TYPE_NORMAL && getNumberOfCombs() > 0) {
            throw new IllegalStateException("Type must be TYPE_NORMAL when combs > 0");
        }
        PDFNumber f = getNumberEntry("Ff");
        // Only the three type bits (0x7000 = 4096|8192|16384) are replaced, and all other field
        // flags are kept. For example, Ff 0x1002 with TYPE_PASSWORD becomes 0x2002.
        putEntry("Ff", PDFNumber.valueOf( (((f == null ? 0 : f.intValue()) & (~0x7000))) | type));
        startRebuild();
        fireIntChange("type", oldtype, type);
    }
    
    /**
     * Return the type of this form. This is {@link #TYPE_BARCODE} if the field is
     * a barcode, otherwise the type bits of the field flags, for example
     * {@link #TYPE_NORMAL}, {@link #TYPE_MULTILINE}, {@link #TYPE_PASSWORD} or
     * {@link #TYPE_FILESELECT}.
     */
    public int getType()
    {
        Form form = getForm();
        try {
            // The barcode type comes only from the XFA data. Any failure while looking it up falls
            // back to the type stored in the field flags.
            if (form != null && form.hasXFA() && form.getXFAObject().getBarcode(form.getName(this)) != null) {
                return TYPE_BARCODE;
            }
        } catch (Exception ioe) {
            // ignore
        }
        PDFNumber f = getNumberEntry("Ff");
        return (f == null ? 0 : f.intValue()) & 0x7000;
    }	

    private void setEntry(String key, String value)
    {
        if (value == null) {
            removeEntry(key);
        } else {
            // A null value is still removed from a password field. Only non-null values are
            // rejected.
            if (getType() == TYPE_PASSWORD) {
                throw new IllegalStateException("Cannot set the value of a password field");
            }
            if (value.indexOf('\n') >= 0 && getType() != TYPE_MULTILINE) {
                throw new IllegalArgumentException("Value may not contain newlines");
            }
            // The length limit is checked against the encoded value, so encoding has to run before
            // the check.
            value = encodeValue(value);
            if (getMaxLength() != 0 && value.length() > getMaxLength()) {
                throw new IllegalArgumentException("Field has max length of "+getMaxLength()+" chars but value has "+value.length());
            }
            // A barcode value goes through the same checks but is not stored in the dictionary.
            // getValue reads it back from XFA.
            if (getType() != TYPE_BARCODE) {
                putEntry(key, new PDFString(value, getEncoding()));
            }
        }
    }

    public void setValue(String value)
    {
        // The old value is read before the change so the change event reports the real previous
        // value.
        String oldvalue = getValue();
        setEntry("V", value);
        updateFormValue(value);
        startRebuild();
        // FormatValue is only updated when it is already present, so text being drawn by rebuild
        // matches the new value. A null value clears it.
        if (hasProperty("FormatValue")) {
            if (value == null) {
                setProperty("FormatValue", (PDFObject)null);
            } else {
                setProperty("FormatValue", new PDFString(value, StringEncoding.UCS));
            }
        }
        fireObjectChange("value", oldvalue, value);
    }
    public void setDefaultValue(String value)
    {
        String oldvalue = getDefaultValue();
        setEntry("DV", value);
        fireObjectChange("defaultValue", oldvalue, value);
    }
    public String getValue() 
    {
        if (getType() == TYPE_BARCODE) {
            Form form = getForm();
            // getType only reports TYPE_BARCODE when a form is present, so form is not null here.
            return form.getXFAObject().getFieldValue(form.getName(this));
        }
        PDFObject pdfobj = getEntry("V");
        if (pdfobj instanceof PDFString) {
            return decodeValue(((PDFString)pdfobj).getString(getEncoding()));
        } else {
            return null;
        }
    }
    public String getDefaultValue() 
    { 
        return hasEntry("DV") ? decodeValue(getStringEntry("DV").getString(getEncoding())) : null; 
    }

    /**
     * Set whether this form may scroll to accomodate a large value<br />
     * Equivalent to setFlag(doNotScrollBit, !val)
     */
    public void setScrollable(boolean val) {
        boolean oldval = !isFlagSet(doNotScrollBit);
        // Comb fields must not scroll, so scrolling can only be turned back on once combs are 0.
        if (getNumberOfCombs() > 0 && val == true) {
            throw new IllegalStateException("Can't setScrollable(true) when combs > 0");
        }
        setFlag(doNotScrollBit, !val);
        fireBooleanChange("scrollable", oldval, val);
    }
    /**
     * Equivalent to !isFlagSet(doNotScrollBit)
     */
    public boolean isScrollable() { return !isFlagSet(doNotScrollBit); }

    /**
     * Set whether this form has spell checking applied<br />
     * Equivalent to setFlag(doNotSpellCheckBit, !val)
     */
    public void setSpellCheck(boolean val) 
    {
        boolean oldval = isSpellCheck();
        setFlag(doNotSpellCheckBit, !val);
        fireBooleanChange("spellCheck", oldval, val);
    }
    /** Equivalent to !isFlagSet(doNotSpellCheckBit) */
    public boolean isSpellCheck() { return !isFlagSet(doNotSpellCheckBit); }

    /**
     * Set whether this form is split into a number of "combs", or is left as
     * a normal text input area. Setting this to a value > 0 makes the field non-scrollable and
     * automatically sets the maximum number of characters
     * to the number of combs provided using {@link #setMaxLength setMaxLength(numcombs)}.
     * @param numcombs The number of combs to split this form field into, or 0 to disable forced splitting.
     * @throws IllegalArgumentException if numcombs < 0
     * @throws IllegalStateException if numcombs > 0 and (maxLength == 0 or type != TYPE_NORMAL)
     */
    public void setNumberOfCombs(int numcombs) {
        int oldnumcombs = getNumberOfCombs();
        if (numcombs < 0) {
            throw new IllegalArgumentException("Number of combs must be >=0");
        } else if (numcombs > 0) {
            // There must already be a max length and the type must be TYPE_NORMAL. After that, the
            // max length is replaced by numcombs.
            if (getMaxLength() ==0 || getType() !=TYPE_NORMAL) {
                throw new IllegalStateException("Can't set combs > 0 when maxlength==0 or type!=TYPE_NORMAL");
            }
            // This must run before combBit is set. setMaxLength throws once getNumberOfCombs,
            // which reads combBit, is above 0.
            setMaxLength(numcombs);
            setFlag(doNotScrollBit, true);
            setFlag(combBit, true);
        } else {
            setFlag(combBit, false);
            setMaxLength(0);
        }
        fireIntChange("numberOfCombs", oldnumcombs, numcombs);
    }

    /**
     * Return the number of combs into which the form would normally be split, or 0
     * if this form won't be forced to split.
     */
    public int getNumberOfCombs() {
        // While combBit is set, "MaxLen" holds the comb count rather than a length limit.
        return isFlagSet(combBit) ? getNumberEntry("MaxLen").intValue() : 0;
    }

    /**
     * Set the maximum number of characters the field will accept, or 0 if
     * there is no arbitrary limit. If {@link #getNumberOfCombs} is > 0 then maxlength cannot
     * be set.
     * @param maxlength The maximum number of characters allowed in the value
     * @throws IllegalStateException if numCombs > 0
     */
    public void setMaxLength(int maxlength) {
        int oldmaxlength = getMaxLength();
        if (getNumberOfCombs() > 0) {
            throw new IllegalStateException("Can't setMaxLength when combs > 0");
        } else if (maxlength > 0) {
            putEntry("MaxLen", PDFNumber.valueOf(maxlength));
        } else {
            removeEntry("MaxLen");
        }
        fireIntChange("maxLength", oldmaxlength, maxlength);
    }

    /**
     * Return the number of characters this form will accept. Returns 0 if this
     * form has no length limit 
     */
    public int getMaxLength() {
        PDFNumber n = getNumberEntry("MaxLen");
        // When combBit is set, "MaxLen" is the comb count, so no separate length limit is
        // reported.
        return n == null || isFlagSet(combBit) ? 0 : n.intValue();
    }

    boolean isRichText() {
        return false;
    }

    PDFArray getRichFonts() {
        return (PDFArray)getProperty("RichFonts");
    }

    void attach() {
        super.attach();
        // Take the value from the XFA data where it differs from the current value
        if (getForm().hasXFA()) {
            String newvalue = getForm().getXFAObject().getFieldValue(getForm().getName(this));
            String value = getValue();
            // The XFA value is copied only when the two values differ. Both being null counts as
            // equal and is skipped.
            if ((value != null || newvalue != null) && (value == null || !value.equals(newvalue))) {
                setValue(newvalue);
            }
        }
    }
    
    public void rebuild() {
        // If a format script will run, the JS manager is locked before this field and each
        // annotation. The script runs through that manager, and rebuilds always take the locks in
        // this order.
        Object invokelock = this;
        if (getAction(Event.FORMAT) != null) {
            invokelock = getOwner().getJSManager();
        }
        synchronized(invokelock) {
            synchronized(this) {
                super.rebuild();
                if (isRichText()) {
                    setProperty("RichFonts", new PDFArray(2));
                }
                List list = getAnnotations();
                for (int i=0;i<list.size();i++) {
                    WidgetAnnotation wa = (WidgetAnnotation)list.get(i);
                    synchronized(wa) {
                        // A copy of the text style is used so that auto-sizing never changes the
                        // annotation's own style.
                        PDFStyle formatstyle = new PDFStyle(wa.getTextStyle());
                        float[] border = wa.getInnerRectangle();
                        PDFCanvas canvas = wa.getAppearanceCanvas("N", (String)null);
                        if (canvas != null) {
                            // A pending FormatValue is drawn as it is. Otherwise the format script
                            // is run, or the raw value is used with null drawn as "".
                            if (!hasProperty("FormatValue")) {
                                if (getAction(Event.FORMAT) != null) {
                                    getOwner().getJSManager().runEvent(JSEvent.createFieldFormat(wa, 0, false));
                                } else {
                                    String value = getValue();
                                    if (value == null) {
                                        value = "";
                                    }
                                    PDFString pdfstring = new PDFString(value, StringEncoding.UCS);
                                    setProperty("FormatValue", pdfstring);
                                }
                            }
                            // The text is clipped to the inner rectangle only when the widget has
                            // a background fill or border colour.
                            drawValue(formatstyle, canvas, border, wa.getBackgroundStyle().getFillColor() != null ||  wa.getBackgroundStyle().getLineColor() != null);
                            canvas.flush();
                        }
                        // FormatValue is cleared after each annotation, so the next annotation
                        // formats its value again.
                        removeProperty("FormatValue");
                    }
                }
            }
        }
    }

    private void drawValue(PDFStyle formatstyle, PDFCanvas canvas, float[] border, boolean preventoutsideborder)
    {
        float width = border[2] - border[0];
        float height = border[3] - border[1];
        PDFString pdfstring = (PDFString)getProperty("FormatValue");
        String s = decodeValue(pdfstring.getString(StringEncoding.UCS));

        if (s != null && getType() != TYPE_BARCODE) {
            // A font size of 0 means auto-size to the box. Rich text keeps its own sizes.
            if (formatstyle.getFontSize() == 0f && !isRichText()) {
                if (getType() == TYPE_MULTILINE) {
                    // Assume text is 10pt, we'll scale up or down later.
                    formatstyle.setFont(formatstyle.getFont(), 10f);
                    LayoutBox layoutbox = new LayoutBox(width);
                    StringTokenizer st = new StringTokenizer(s, "\n", true);
                    while (st.hasMoreTokens()) {
                        String line = st.nextToken();
                        if (line.equals("\n")) {
                            layoutbox.addLineBreak(formatstyle);
                        } else {
                            layoutbox.addText(line.toCharArray(), 0, line.length(), formatstyle, null);
                        }
                    }                    
                    layoutbox.flush();
                    // The line count is measured at 10pt and then scaled, clamped to 4..12pt. For
                    // example, box height 30 and layout height 36 gives 29/(0.75+3.6), about
                    // 6.7pt.
                    float nfontsize = Math.max(4f, Math.min(12f, (height - 1f) / (0.75f + layoutbox.getHeight() / 10f)));
                    formatstyle.setFont(formatstyle.getFont(), nfontsize);
                } else {
                    // A single line starts at 86.5% of the box height and then shrinks in
                    // proportion. For example, text 150 wide in a 100-wide box is scaled by 2/3.
                    formatstyle.setFont(formatstyle.getFont(), height * 0.8650f);
                    float textwidth = formatstyle.getTextLength(s);
                    if (textwidth > width) {
                        // Adjust text size to fit on a single line
                        formatstyle.setFont(formatstyle.getFont(), formatstyle.getFontSize() * (width/textwidth));
                    }
                }
            }

            // The text is wrapped in a /Tx marked-content section, which is closed by the EMC
            // below.
            canvas.writeOperand(PDFObject.raw("/Tx BMC "));

            if (preventoutsideborder) {
                // This save must be matched by the restore after drawing, which uses the same
                // condition.
                canvas.save();
                canvas.clipRectangle(border[0], border[1], border[2], border[3]);
            }
            canvas.setStyle(formatstyle);
            if (getNumberOfCombs() == 0) {
                LayoutBox layoutbox = new LayoutBox(width);
                if (isRichText() && PDF.richTextSupported) {
                    new RichText.Parser().parse(s, layoutbox, formatstyle, getRichFonts());
                } else {
                    if (getType() == TYPE_MULTILINE) {
                        StringTokenizer st = new StringTokenizer(s, "\n", true);
                        while (st.hasMoreTokens()) {
                            String line = st.nextToken();
                            if (line.equals("\n")) {
                                layoutbox.addLineBreak(formatstyle);
                            } else {
                                layoutbox.addText(line.toCharArray(), 0, line.length(), formatstyle, null);
                            }
                        }
                    } else {
                        layoutbox.addTextNoBreak(s.toCharArray(), 0, s.length(), formatstyle, null);
                    }
                }
                layoutbox.flush();

                float startx = 0;
                float starty = border[3];
                if (getType() == TYPE_MULTILINE) {
                    // Multiline text starts a third of the font size below the top. Single-line
                    // text is centred vertically.
                    starty -= formatstyle.getFontSize() / 3;
                } else {
                    starty -= (height - layoutbox.getHeight()) / 2;
                }
                if (formatstyle.getTextAlign() != 2) {
                    startx = border[0] * 2;
                }
                canvas.drawLayoutBox(layoutbox, startx, starty - 1);
            } else {
                // Each character gets its own equal-width cell, and characters past the comb count
                // are not drawn. For example, width 100 with 5 combs puts character i at
                // border[0]+20*i.
                for (int i=0; i<Math.min(getNumberOfCombs(), s.length());i++) {
                    char[] c = s.toCharArray();
                    LayoutBox layoutbox = new LayoutBox(width / getNumberOfCombs());
                    formatstyle.setTextAlign(4);
                    layoutbox.addTextNoBreak(c, i, 1, formatstyle, null);
                    layoutbox.flush();
                    float startx = border[0] + (i * (width / getNumberOfCombs()));
                    float starty = border[3] - (height - layoutbox.getHeight()) / 2;
                    canvas.drawLayoutBox(layoutbox, startx, starty - 2);
                }
            }
            if (preventoutsideborder) {
                canvas.restore();
            }
            canvas.writeOperand(PDFObject.raw("EMC\n"));
        }
    }

    /**
     * Equivalent to setSpellCheck(!val)
     */
    public void setDoNotSpellCheck(boolean val) { setSpellCheck(!val); }
    /**
     * Equivalent to !isSpellCheck()
     */
    public boolean isDoNotSpellCheck() { return !isSpellCheck(); }
}
