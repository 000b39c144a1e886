package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A note annotation of subtype "Text". When the note is closed, its rectangle is the icon. When it
 * is open, the rectangle read and written is the one on the attached popup.
 */
public final
class AnnotationNote extends PDFAnnotation {

    AnnotationNote(PDFDictionary dict) {
        super(dict);
    }

    /**
     * Create an note annotation of type "Note", with an appearance as yellow text balloon
     */
    public AnnotationNote() {
        super("Text");
        setType("Note", Color.yellow);
        setFlag(4, true);
        setFlag(5, true);
    }

    /**
     * Set the type of note icon to use. Any word may be used as the type; if a built-in icon
     * exists for the type, it is used as the appearance of the note.
     * @param type the type of note to use. Some of the standard possibilities are "Comment", "Graph",
     * "Insert", "Key", "NewParagraph", "Paragraph", "Note" (the default), and "Check"
     * @param color the Color of the note
     */
    public void setType(String type, Color color) {
        // The name is stored even when no built-in icon matches, so getType still returns it. Only
        // the appearance and popup depend on a matching resource being found.
        put("Name", new PDFName(type));
        setColor(color);
        InputStream in = getClass().getResourceAsStream("resources/patterns/notes/"+type+".properties");
        if (in != null) {
            Properties p = new Properties();
            try {
                p.load(in);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            } finally {
                // A failure to close is ignored because the properties have already been read by
                // this point.
                try {
                in.close();
                } catch (Exception e) {}
            }
            float width = Float.parseFloat(p.getProperty("width"));
            float height = Float.parseFloat(p.getProperty("height"));
            PDFCanvas canvas = new PDFCanvas(width,height);
            PDFStyle style = new PDFStyle();
            style.setFillColor(color);
            style.setLineColor(Color.black);
            canvas.setStyle(style);
            canvas.applyStyle();
            canvas.writeOperator(p.getProperty("action"));
            canvas.flush();
            getDictionary("AP").put("N",canvas);
            // The superclass rectangle is read, so the icon area is used even when the note is
            // open.
            float[] rect = super.getRectangle();
            if (rect != null) {
                PDFArray bbox = canvas.getDictionary().getArray("BBox");
                width = bbox.getNumber(2).floatValue();
                height = bbox.getNumber(3).floatValue();
                // The top-left corner stays fixed and the size follows the appearance BBox. For
                // example, left 100 and top 700 with a 20 by 18 box gives (100, 682, 120, 700).
                super.setRectangle(rect[0],rect[3]-height,rect[0]+width,rect[3]);
            }
            // Any existing popup is replaced by a new one.
            put("Popup",new AnnotationPopup(this));
            setRebuildRequired(true);
        }
    }

    /**
     * Return the type of note icon to use, or "Note" if none is set.
     */
    public String getType() {
        PDFName type = getName("Name");
        return (type == null) ? "Note" : type.getName();
    }

    /**
     * Set the rectangle (in the default co-ordinate system) for the note. If the note is open -
     * see {@link #setOpen} - then this sets the popup area, otherwise it sets a small area to the
     * top-left corner.
     * <p>Values may be passed out of order - this method will do the necessary swapping if
     * required.
     */
    public void setRectangle(float left, float bottom, float right, float top) {
        if (right < left) {
            float tmp = left; left = right; right = tmp;
        }
        if (top < bottom) {
            float tmp = top; top = bottom; bottom = tmp;
        }
        AnnotationPopup popup = (AnnotationPopup)get("Popup");
        // The popup takes the rectangle when the note is open, or when it has none yet. This means
        // the first call also sizes the popup of a closed note.
        if (popup != null && (isOpen() || popup.getRectangle() == null)) {
            popup.setRectangle(left,bottom,right,top);
        }
        // While the note is open, the annotation's own rectangle is left unchanged.
        if (!isOpen()) {
            // When an appearance exists, only left and top are kept, and the width and height come
            // from its BBox.
            if (containsKey("AP")) {
                PDFArray bbox = get("AP").getStream("N").getDictionary().getArray("BBox");
                float width = bbox.getNumber(2).floatValue();
                float height = bbox.getNumber(3).floatValue();
                right = left + width;
                bottom = top - height;
            }
            super.setRectangle(left,bottom,right,top);
        }
    }

    /**
     * Return the rectangle (in the default co-ordinate system) for the note. If the note is open
     * - see {@link #setOpen} - then this returns the popup area, otherwise it returns a small
     * area in the top-left corner.
     */
    public float[] getRectangle() {
        if (containsKey("Popup") && isOpen()) {
            return ((AnnotationPopup)get("Popup")).getRectangle();
        } else {
            return super.getRectangle();
        }
    }

    /**
     * Open or close this note
     * @param state true to open the note, false to close it
     */
    public void setOpen(boolean state) {
        PDFBoolean val = (state ? PDFBoolean.TRUE : PDFBoolean.FALSE);
        put("Open", val);
        // A popup is created if missing, so the Open value is always mirrored on it.
        if (!containsKey("Popup")) {
            put("Popup", new AnnotationPopup(this));
        }
        get("Popup").put("Open", val);
    }

    /**
     * Return true if this note is currently set to be opened as a popup
     */
    public boolean isOpen() {
        // A missing Open entry means the note is closed.
        return (containsKey("Open") ? getBoolean("Open").getValue() : false);
    }

    /**
     * Set the status of this note.
     * @param state "None", "Accepted", "Cancelled", "Rejected", "Completed", "Marked" or "Unmarked"
     */
    public void setStatus(String state) {
        if (state == null) throw new IllegalArgumentException("State cannot be null");
        if (!state.equals("None") && !state.equals("Marked") && !state.equals("Unmarked") && !state.equals("Accepted") && !state.equals("Cancelled") && !state.equals("Rejected") && !state.equals("Completed")) {
            throw new IllegalArgumentException("State must be one of None, Accepted, Cancelled, Rejected, Completed, Marked, Unmarked");
        }
        // Writing only on a change means that setting the current status again does not call
        // touch().
        if (!state.equals(getStatus())) {
            touch();
            put("State", new PDFString(state,TextEncoding.UCS));
            // Marked and Unmarked belong to the "Marked" model, and every other state belongs to
            // "Review".
            put("StateModel", new PDFString((state.equals("Marked") || state.equals("Unmarked")) ? "Marked" : "Review",TextEncoding.UCS));
        }
    }

    /**
     * Get the status of this note, or null if no state model is set.
     * @return "None", "Accepted", "Cancelled", "Rejected", "Completed", "Marked" or "Unmarked"
     */
    public String getStatus() {
        String state = null;
        if (containsKey("StateModel")) {
            // Model and state may be stored either as names or as strings, and both forms are
            // read.
            String model = getRawObject("StateModel") instanceof PDFName ? getName("StateModel").getName() : getString("StateModel").decode(TextEncoding.UCS);
            if (containsKey("State")) {
                state = getRawObject("State") instanceof PDFName ? getName("State").getName() : getString("State").decode(TextEncoding.UCS);
            } else {
                // When a model is set but State is absent, the state reads as "Unmarked" for the
                // Marked model and as "None" for any other.
                state = model.equals("Marked") ? "Unmarked" : "None";
            }
        }
        return state;
    }
}
