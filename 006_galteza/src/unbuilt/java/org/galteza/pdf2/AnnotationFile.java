package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A class representing an annotation which links to an {@link EmbeddedFile}.
 * The icon used for this will depend on the current {@link #setType type} of the file.
 */
public final class AnnotationFile extends PDFAnnotation {

    AnnotationFile(PdfDictionary dict) {
        super(dict);
    }

    /** 
     * Create a new <code>AnnotationFile</code>.
     */
    public AnnotationFile() {
        super("FileAttachment");
        // File attachment annotations are created non-printing.
        setPrintable(false);
    }
    
    /** 
     * Set the way the icon for this Annotation will appear.
     * @param type the way the attachment should appear.
     * @param color the color of the annotation icon
     */
    public synchronized void setType(String type, Color color) {
        // The icon is read from a properties resource named after the type, relative to this
        // class's package. An unknown type throws before the annotation is changed.
        InputStream in = getClass().getResourceAsStream("resources/patterns/notes/"+type+".properties");
        if (in==null)
            throw new IllegalArgumentException("'"+type+"' not a recognized type");
        Properties p = new Properties();
        try {
            p.load(in);
        } catch (IOException e) {
            throw PdfObject.wrapException(e);
        } finally {
            try {
                in.close();
            } catch (Exception e) { }
        }
        // The resource must define width, height and action. A missing width or height makes
        // Float.parseFloat throw NullPointerException.
        PDFCanvas canvas = new PDFCanvas(Float.parseFloat(p.getProperty("width")), Float.parseFloat(p.getProperty("height")));
        PDFStyle style = new PDFStyle();
        style.setFillColor(color);
        canvas.setStyle(style);
        canvas.beginText();
        canvas.runAction(p.getProperty("action"));
        getSubDictionary("AP").put("N", canvas);
        canvas.flush();
        // The value returned by put is used as the old value in the change event.
        PdfObject nobj = put("Name", new PDFName(type));
        changes.firePropertyChange("type", nobj instanceof PDFName ? ((PDFName)nobj).getValue(): null, type);
        PdfObject cobj = put("C", new PDFArray(color));
        changes.firePropertyChange("color", cobj instanceof PDFArray ? ((PDFArray)cobj).toColor() : null, color);
    }
    
    /**
     * Set the attached resource of this annotation to the specified {@link EmbeddedFile}.
     */
    public synchronized void setFile(EmbeddedFile file) {
        PdfObject obj = put("FS", file);
        put("Contents", new PDFString(file.getName(), TextEncoding.UCS));
        // Setting a file always resets the icon to a red Paperclip, replacing any earlier setType.
        setType("Paperclip", Color.red);
        changes.firePropertyChange("file", obj instanceof EmbeddedFile ? (EmbeddedFile)obj : null, file);
    }
    
    /**
     * Returns the {@link EmbeddedFile} attached to this annotation.
     */
    public synchronized EmbeddedFile getFile() {
        return (EmbeddedFile)get("FS");
    }

    /**
     * @see PDFAnnotation#rebuild
     */
    @Override
    public synchronized void rebuild() {
        // The icon is regenerated from the stored Name and colour, if a Name entry is present.
        if (getPdfName("Name") != null)
            setType(getPdfName("Name").getValue(), getColor());
        super.rebuild();
    }
}
