package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>A file attachment annotation, displayed with an icon on the page.</p>
 */

public final class AnnotationFile extends PDFAnnotation {
    AnnotationFile(be root) {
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
                throw bc.a(e);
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
            c.H();
            c.t(props.getProperty("action"));
            q("AP").b("N", c);
            c.flush();
            bc name = b("Name", bq.b(type));
            // The Name entry it replaces, if any, is reported as the old value of the "type"
            // event.
            l.firePropertyChange("type", name instanceof bq ? ((bq)name).n() : null, type);

            bc co = b("C", new bo(col));
            l.firePropertyChange("color", co instanceof bo ? ((bo)co).s() : null, col);
        } else {    
            throw new IllegalArgumentException("'"+type+"' not a recognized type");
        }
    }
    
    /**
     * Set the file to be attached to this annotation.
     */
    public synchronized void setFile(EmbeddedFile file) {
        bc old = b("FS", file);
        // A null file fails here with a NullPointerException, but only after the FS entry has
        // already been written.
        b("Contents", new bv(file.getName(), aj.UCS));
        // Attaching a file always resets the icon to a red Paperclip, replacing any type set
        // earlier.
        setType("Paperclip", Color.red);
        l.firePropertyChange("file", old instanceof EmbeddedFile ? old : null, file);
    }
    
    /**
     * Return the file attached to this annotation - if one has been
     * set - otherwise return null.
     */
    public synchronized EmbeddedFile getFile() {
        return (EmbeddedFile)k("FS");
    }

    @Override
    synchronized public void rebuild() {
        // The icon is rebuilt from the stored Name. A missing Name entry, or a name with no
        // matching resource, stops the rebuild before super.rebuild runs.
        setType(j("Name").n(), getColor());
        super.rebuild();
    }

    @Override
    void a(OutputProfile profile) {
        super.a(profile);
        // The attached file, if one is set, is given the same output profile as the annotation.
        EmbeddedFile file = getFile();        
        if (file != null) {
            file.a(profile);
        }
    }
}
