package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An annotation that appears as a note symbol or a similar symbol. The location of
 * the note is indicated by the point, or the bottom-left corner.
 * This is an extension of {@link PDFAnnotation}.
 */
public final class AnnotationNote extends PDFAnnotation {

    // The styles of a free-text note, as last set; they are also written to DA, C and BS
    private PDFStyle style, backgroundStyle;
    
    AnnotationNote(PDFDictionary dict) {
        super(dict);
    }
    
    /**
     * Create a new annotation with a default icon
     */
    public AnnotationNote() {
        super("Text");
        setType("Note", Color.yellow);
        setFlagBit(4, true); // No Zoom
        setFlagBit(5, true); // No Rotate
    }

    /**
     * Set the type of annotation to shown on the page. If an icon pattern
     * resource exists for the type, it is used as the appearance.
     */
    public void setType(String name, Color col) {
        // Name and colour are set even when no icon resource exists, so an unknown name does not
        // throw.
        put("Name", new PDFName(name));
        setColor(col);
        InputStream pattern = getClass().getResourceAsStream("resources/patterns/notes/"+name+".properties");
        if (pattern != null) {
            Properties props = new Properties();
            try {
                props.load(pattern);
                pattern.close();
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
            
            PDFCanvas canvas = new PDFCanvas(Float.parseFloat(props.getProperty("width")), Float.parseFloat(props.getProperty("height")));
            PDFStyle sty = new PDFStyle();
            sty.setFillColor(col);
            sty.setLineColor(Color.black);
            canvas.setStyle(sty);
            canvas.applyStyle();
            canvas.writeString(props.getProperty("action"));
            canvas.flush();
            getOrCreateDictionary("AP").put("N", canvas);
            // super.getRectangle gives the note's own rectangle even when it is open. The top-left
            // corner stays fixed while the size comes from the new BBox.
            float[] rect = super.getRectangle();
            if (rect != null) {
                PDFArray bbox = canvas.getDict().getArray("BBox");
                float w = bbox.getNumber(2).getFloat();
                float h = bbox.getNumber(3).getFloat();
                super.setRectangle(rect[0], rect[3] - (h), rect[0] + (w), rect[3]);
            }
            // Each successful setType replaces any existing popup with a new one.
            put("Popup", new PopupAnnotation(this));
            setRebuildRequired(true);
        }
    }
    
    public String getType() {
        PDFName name = getName("Name");
        return (name == null) ? "Note" : name.getName();
    }

    /**
     * Set the rectangle for this note. When the note is closed and has an
     * appearance, its size is taken from the appearance's bounding box.
     */
    public void setRectangle(float x1, float y1, float x2, float y2) {
        // The coordinates are normalised so that x1<=x2 and y1<=y2 before they are used.
        if (x2 < x1) {
            float tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if (y2 < y1) {
            float tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        PopupAnnotation popup = (PopupAnnotation)getDictionary("Popup");
        // The popup takes the rectangle when the note is open, or when the popup has none yet.
        if (popup != null && (isOpen() || popup.getRectangle() == null)) {
            popup.setRectangle(x1, y1, x2, y2);
        }
        // For closed notes, size the rectangle to the appearance's bounding box
        if (!isOpen()) {            
            if (containsKey("AP")) {
                PDFArray bbox = getDictionary("AP").getStream("N").getDict().getArray("BBox");
                float w = bbox.getNumber(2).getFloat();
                float h = bbox.getNumber(3).getFloat();
                // This keeps the top-left corner. For example, rectangle (100,100,300,200) with a
                // 20x18 BBox becomes (100,182,120,200).
                x2 = x1 + w; y1 = y2 - h; 
            }
            // When the note is open only the popup moves, and the note's own rectangle is left
            // unchanged.
            super.setRectangle(x1,y1,x2,y2);
        }
    }

    /**
     * Get the rectangle. If the note is open, and it has a popup window, this
     * is the rectangle of the popup, otherwise it is the note's own rectangle.
     */
    public float[] getRectangle() {
        return (containsKey("Popup") && isOpen()) ? 
            ((PopupAnnotation)getDictionary("Popup")).getRectangle() : super.getRectangle();
    }

    /**
     * Should this annotation be shown open? Set by default to <code>false</code>
     * which leaves it closed. When an annotation is opened, it shows the popup
     * attached to the annotation; one is created if it doesn't exist.
     */
    public void setOpen(boolean bool) {
        PDFBoolean tmp = bool ? PDFBoolean.TRUE : PDFBoolean.FALSE;
        put("Open", tmp);
        // A popup is created even when the note is being closed.
        if (!containsKey("Popup")) {
            put("Popup", new PopupAnnotation(this));
        }
        getDictionary("Popup").put("Open", tmp);
    }

    /**
     * Returns whether this annotation is open or closed. Default is closed.
     * @return if this annotation is open
     */
    public boolean isOpen() {
        return containsKey("Open") ? getBoolean("Open").getValue() : false;
    }

    /**
     * Set the status of this note. This reflects the status of the underlying 
     * object in a review.
     * @param status the valid state for the review. It can be one of: <blockquote>None, Accepted,
     *  Cancelled, Rejected, Completed, Marked, Unmarked - case is important</blockquote>
     */
    public void setStatus(String status) {
        if (status == null) {
            throw new IllegalArgumentException("State cannot be null");
        } else if (!status.equals("None") && !status.equals("Marked") && !status.equals("Unmarked") &&      
                !status.equals("Accepted") && !status.equals("Cancelled") && !status.equals("Rejected") && !status.equals("Completed")) {
            throw new IllegalArgumentException("State must be one of None, Accepted, Cancelled, Rejected, Completed, Marked, Unmarked");
        } else if (!status.equals(getStatus())) {
            touch();
            put("State", new PDFString(status, TextEncoding.UCS));
            // Marked and Unmarked belong to the Marked model. All the other states use Review.
            put("StateModel", new PDFString(status.equals("Marked") || status.equals("Unmarked") ? "Marked" : "Review", TextEncoding.UCS));
        }
    }

    /**
     * Get the current status of this note, or <code>null</code> if none is set.
     */
    public String getStatus() {
        String stateModel = null;
        String state = null;
        // Without StateModel the result is null, even if State is present.
        if (containsKey("StateModel")) {
            stateModel = getString("StateModel").decode(TextEncoding.UCS);
            if (containsKey("State")) {
                state = getString("State").decode(TextEncoding.UCS);
            } else {
                // If State is absent, the default is Unmarked for the Marked model and None for
                // any other model.
                state = stateModel.equals("Marked") ? "Unmarked" : "None";
            }
        }
        return state;
    }

    /**
     * Return the text style of this note (font, size, text colour), as set by
     * {@link #setStyle} or read from its default appearance, or null if it has none.
     */
    public PDFStyle getStyle() {
        if (style==null && containsKey("DA")) {
            style = PDFStyle.fromDictionary(this);
        }
        return style;
    }

    /**
     * Set the text style of this note: the font, size and fill colour of its text,
     * stored as its default appearance (DA).
     */
    public void setStyle(PDFStyle style) {
        PDFStyle old = getStyle();
        this.style = style==null ? null : new PDFStyle(style);
        if (style==null) {
            remove("DA");
        } else {
            PDFStyle.applyToDictionary(this, this.style);
        }
        setRebuildRequired(true);
        fireChange("style", old, style);
    }

    /**
     * Return the style of the box of this note: its fill colour (the C entry, null for none)
     * and its border (line colour and weight from BS, no line colour for no border).
     */
    public PDFStyle getBackgroundStyle() {
        if (backgroundStyle==null) {
            backgroundStyle = new PDFStyle();
            backgroundStyle.setFillColor(getColor());
            PDFDictionary bs = getDictionary("BS");
            float w = bs!=null && bs.containsKey("W") ? bs.getNumber("W").getFloat() : 1;
            backgroundStyle.setLineColor(w>0 ? Color.black : null);
            if (w>0)
                backgroundStyle.setLineWeighting(w);
        }
        return backgroundStyle;
    }

    /**
     * Set the style of the box of this note: its fill colour and border.
     * @see #getBackgroundStyle
     */
    public void setBackgroundStyle(PDFStyle style) {
        PDFStyle old = getBackgroundStyle();
        this.backgroundStyle = style==null ? null : new PDFStyle(style);
        Color fill = style==null || !(style.getFillColor() instanceof Color) ? null : (Color)style.getFillColor();
        if (fill==null) {
            remove("C");
        } else {
            put("C", new PDFArray(fill));
        }
        PDFDictionary bs = getOrCreateDictionary("BS");
        bs.put("W", new PDFNumber(style==null || style.getLineColor()==null ? 0 : style.getLineWeighting()));
        setRebuildRequired(true);
        fireChange("backgroundStyle", old, style);
    }

    /**
     * Return the points of the callout line of this note (the CL entry: 4 or 6
     * numbers, x and y of each point), or an empty array if it has none.
     */
    public float[] getCallout() {
        PDFArray cl = getArray("CL");
        return cl==null ? new float[0] : cl.toFloats((float[])null);
    }

    /**
     * Set the points of the callout line of this note: 4 or 6 numbers, or an empty
     * array or null for none.
     */
    public void setCallout(float[] points) {
        float[] old = getCallout();
        if (points==null || points.length==0) {
            remove("CL");
        } else if (points.length==4 || points.length==6) {
            put("CL", new PDFArray(points));
        } else {
            throw new IllegalArgumentException("Callout must have 4 or 6 values");
        }
        setRebuildRequired(true);
        fireChange("callout", old, points);
    }

    /**
     * Set the line ending drawn at the start of the callout line (the LE entry), such as
     * "OpenArrow", or null for none.
     */
    public void setCalloutEnding(String ending) {
        if (ending==null || ending.equals("None")) {
            remove("LE");
        } else {
            put("LE", new PDFName(ending));
        }
        setRebuildRequired(true);
    }

    /**
     * Set the rich-text body of this note (the RC entry, an XHTML string), and its text
     * without the markup as the plain contents.
     */
    public void setRichTextContents(String rich) {
        if (rich==null) {
            remove("RC");
            setContents(null);
        } else {
            put("RC", new PDFString(rich, TextEncoding.UCS));
            setContents(rich.replaceAll("<[^>]*>", ""));
        }
    }
}
