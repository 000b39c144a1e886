package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>A file attachment annotation, displayed with an icon on the page.</p>
 */

public final class AnnotationFile extends PDFAnnotation {
    AnnotationFile(PDFDictionary root) {
        super(root);
    }

    /**
     * Create a new <code>AnnotationFile</code>.
     */
    public AnnotationFile() {
        // New file annotations start out not printable.
        super("FileAttachment");
        setPrintable(false);
    }
    
    /**
     * Set the Icon type that is used to display the file, filled with the
     * given color. The icon is loaded from a properties resource of that name.
     * 
     * @throws IllegalArgumentException if the type is not recognized
     */
    public synchronized void setType(String type, Color col) {
        // The type name is placed directly into the resource path. An unknown name gives a null
        // stream, and a null type looks for "null.properties".
        InputStream in = getClass().getResourceAsStream("resources/patterns/notes/"+type+".properties");
        if (in != null) {
            Properties props = new Properties();
            try {
                props.load(in);
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            } finally {
                // A failure to close is ignored, because the properties have already been loaded
                // or the load has already thrown.
                try { in.close(); } catch (Exception e) { }
            }
            // The resource must define width and height, otherwise Float.parseFloat(null) throws a
            // NullPointerException.
            PDFCanvas c = new PDFCanvas(Float.parseFloat(props.getProperty("width")), Float.parseFloat(props.getProperty("height")));
            PDFStyle style = new PDFStyle();
            style.setFillColor(col);
            c.setStyle(style);
            c.applyStyle();
            c.writeString(props.getProperty("action"));
            getOrCreateDictionary("AP").put("N", c);
            c.flush();
            PDFObject oldName = put("Name", new PDFName(type));
            // The Name entry it replaces, if any, is reported as the old value of the "type"
            // event.
            fireChange("type", oldName instanceof PDFName ? ((PDFName)oldName).getName() : null, type);

            PDFObject oldColor = put("C", new PDFArray(col));
            fireChange("color", oldColor instanceof PDFArray ? new Color(((PDFArray)oldColor).getNumber(0).getFloat(), ((PDFArray)oldColor).getNumber(1).getFloat(), ((PDFArray)oldColor).getNumber(2).getFloat()) : null, col);
        } else {    
            throw new IllegalArgumentException("'"+type+"' not a recognized type");
        }
    }
    
    /**
     * Set the file to be attached to this annotation.
     */
    public synchronized void setFile(EmbeddedFile file) {
        PDFObject old = put("FS", file);
        // A null file fails here with a NullPointerException, but only after the FS entry has
        // already been written.
        put("Contents", new PDFString(file.getName(), TextEncoding.UCS));
        // Attaching a file always resets the icon to a red Paperclip, replacing any type set
        // earlier.
        setType("Paperclip", Color.red);
        fireChange("file", old instanceof EmbeddedFile ? old : null, file);
    }
    
    /**
     * Return the file attached to this annotation - if one has been
     * set - otherwise return null.
     */
    public synchronized EmbeddedFile getFile() {
        return (EmbeddedFile)getDictionary("FS");
    }

    @Override
    synchronized public void updateAppearanceStreams() {
        // The icon is rebuilt from the stored Name, if there is one. A name with no
        // matching resource stops the rebuild before super.rebuild runs.
        if (getName("Name") != null) {
            setType(getName("Name").getName(), getColor());
        }
        super.updateAppearanceStreams();
    }

    @Override
    void reportFeatures(OutputProfile profile) {
        super.reportFeatures(profile);
        // The attached file, if one is set, is given the same output profile as the annotation.
        EmbeddedFile file = getFile();        
        if (file != null) {
            file.reportFeatures(profile);
        }
    }
}
