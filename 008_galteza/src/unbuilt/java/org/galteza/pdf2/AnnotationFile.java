package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An annotation that appears as an icon and supports optional file attachments.
 * This is an extension of {@link PDFAnnotation}
 */
public final class AnnotationFile extends PDFAnnotation {
    
    AnnotationFile(PDFDictionary dict) {
        super(dict);
    }
    
    /**
     * Create a new annotation
     */
    public AnnotationFile() {
        super("FileAttachment");
        // File attachments are not printed unless the caller turns printing on.
        setPrintable(false);
    }

    /**
     * Set the type of annotation to shown on the page. The type is the name
     * of an icon pattern resource; an unknown type throws an
     * <tt>IllegalArgumentException</tt>.
     */
    public void setType(String s, Color col) {
        // The type name becomes part of a resource path relative to this class's package. If no
        // such resource exists, the IllegalArgumentException below is thrown.
        InputStream pattern = getClass().getResourceAsStream("resources/patterns/notes/"+s+".properties");
        if (pattern != null) {
            Properties props = new Properties();
            try {
                props.load(pattern);
                pattern.close();
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
            
            // The resource must define width, height and action. If width or height is missing,
            // Float.parseFloat throws a NullPointerException.
            PDFCanvas canvas = new PDFCanvas(Float.parseFloat(props.getProperty("width")), Float.parseFloat(props.getProperty("height")));
            PDFStyle sty = new PDFStyle();
            sty.setFillColor(col);
            canvas.setStyle(sty);
            canvas.applyStyle();
            canvas.writeString(props.getProperty("action"));
            getOrCreateDictionary("AP").put2("N", canvas);
            canvas.flush();
            put2("Name", new PdfName(s));
            put2("C", new PDFArray(col));
        } else {
            throw new IllegalArgumentException("'"+s+"' not a recognized type");
        }
    }

    /**
     * Attach a file to this annotation, and set the type to Paperclip.
     */
    public void setFile(EmbeddedFile file) {
        put2("FS", file);
        put2("Contents", new PdfTextString(file.getName(), TextEncoding.UTF16_AUTO));
        // This replaces any icon set before with a red paperclip. Call setType afterwards to
        // change it while keeping the file.
        setType("Paperclip", Color.red);
    }

    /**
     * Get the file attached to this annotation
     * @return the file attached to this annotation, as an <tt>EmbeddedFile</tt>, or <code>null</code>
     */
    public EmbeddedFile getFile() {
        return (EmbeddedFile)getDictionary("FS");
    }
}
