package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A sound annotation.
 *
 */
public final class AnnotationSound extends PDFAnnotation {

    AnnotationSound(final TypedDictionary dict) {
        super(dict);
    }

    /**
     * Create a new AnnotationSound. The annotation is not printable.
     */
    public AnnotationSound() {
        super("Sound");
        setPrintable(false);
    }

    /**
     * Set the appearance of the annotation to a pre-defined icon, drawn in the specified color.
     * @throws IllegalArgumentException if the type is not recognized
     */
    public synchronized void setType(final String type, final Color color) throws Exception {
        // The type names a bundled properties resource that supplies the icon's width, height and
        // drawing action. A type with no resource throws IllegalArgumentException.
        InputStream in = getClass().getResourceAsStream("resources/patterns/notes/"+type+".properties");
        if (in != null) {
            Properties props = new Properties();
            try {
                props.load(in);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            } finally {
                // A failure on close is ignored, since the properties are already loaded or the
                // load failure is being thrown.
                try { in.close(); } catch (Exception e) {}
            }
            PDFCanvas canvas = new PDFCanvas(Float.parseFloat(props.getProperty("width")),Float.parseFloat(props.getProperty("height")));
            PDFStyle style = new PDFStyle();
            style.setFillColor(color);
            canvas.setStyle(style);
            canvas.applyStyle();
            canvas.writeString(props.getProperty("action"));
            getOrCreateDictionary("AP").put("N",canvas);
            canvas.flush();
            PDFObject old = null;
            // Speaker is the PDF default icon name for sound annotations, so no Name entry is
            // written for it, and any earlier icon name is removed.
            if (type.equals("Speaker")) {
                old = remove("Name");
            } else {
                old = put("Name",new PDFName(type));
            }
            fireChange("type", (old instanceof PDFName) ? ((PDFName)old).getName() : null, type);
            // The colour is stored as C as well as being drawn into the appearance.
            old = put("C",new PDFArray(color));
            fireChange("color", (old instanceof PDFArray) ? ((PDFArray)old).toColor() : null, color);
            return;
        }
        throw new IllegalArgumentException("'"+type+"' not a recognized type");
    }

    /**
     * Set the sound to reference to the supplied PDFSound. This also sets the
     * icon to a blue speaker, which can be changed with {@link #setType} afterwards.
     */
    public synchronized void setSound(final PDFSound sound) throws Exception {
        PDFObject old = put("Sound",sound);
        // setType fires its "type" and "color" events before the "sound" event below.
        setType("Speaker",Color.blue);
        fireChange("sound",(old instanceof PDFSound) ? (PDFSound)old : null,sound);
    }

    /**
     * Return the PDFSound currently being rendered by this AnnotationSound. It may
     * be either a new PDFSound object that has been set with {@link #setSound}, or
     * it may be one supplied in the original PDF.
     */
    public synchronized PDFSound getSound() {
        return (PDFSound)get("Sound");
    }

}
